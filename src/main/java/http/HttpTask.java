/*
 * Fetches a URL on a background thread and either keeps its first text line or saves the whole
 * body to a file. The parameters are the URL, the target path (null for text mode) and the
 * User-Agent (null for the default). Callers read the public fields afterwards: result holds the
 * text line, and code is 0 on success. If newer was set before execution, it tells whether the
 * file was actually replaced. The returned string is null on success, otherwise an error message.
 */
package http;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTask extends AsyncTask <String, String, String>
{
	public String result;
	public int    code;
	public long   date;
	public boolean newer;

	public HttpTask ()
	{
		code  = 0;
		date  = 0;
		newer = false;
	}

	/* --------------------------------------------------------------------- */
	/* --------------------------------------------------------------------- */

	@Override
	protected String doInBackground (String... params)
	{
		try {
			// The listed characters are left as they are, so the URL structure and existing
			// %-escapes survive; other characters are escaped, so a space becomes %20.
			String encodedUrl = Uri.encode (params [0], "@#&=*+-_.,:!?()/~'%");
			URL url = new URL (encodedUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection ();
			if (params [2] != null)
				con.setRequestProperty ("User-Agent", params [2]);
			code = con.getResponseCode ();
			// This is the server's Last-Modified time in milliseconds, or 0 if the header is
			// absent.
			date = con.getHeaderFieldDate ("Last-Modified", 0);
			// For a status of 400 or above this call throws, so code keeps that status (for
			// example 404) and the exception text is returned.
			InputStream is = con.getInputStream ();
			if (params [1] == null) {
				InputStreamReader isr = new InputStreamReader (is);
				BufferedReader br = new BufferedReader (isr);
				result = br.readLine ();
				br.close ();
				isr.close ();
			} else {
				File file = new File (params [1]);
				// Skips the download when newer was requested and the local file is not older than
				// the server copy; with a server date of 1000 and a file time of 1000 it skips.
				// newer=false then tells the caller that nothing changed.
				if (file != null && file.exists () && newer && date > 0 && date <= file.lastModified ()) {
					newer = false;
				} else {
					FileOutputStream fos = new FileOutputStream (file);
					byte [] buf = new byte [4 * 1024];
					int size;
					while ((size = is.read (buf)) > 0) {
						fos.write (buf, 0, size);
					}
					fos.close ();
					// Stamping the file with the server date lets the next newer check compare
					// like with like.
					if (newer && date > 0)
						file.setLastModified (date);
					else
						newer = false;
				}
			}
			is.close ();
			con.disconnect ();
		} catch (Exception e) {
			if (code == 0)
				code = -1;
			return "" + e;
		}
		if (params [1] != null) {
			if (code == 0)
				code = -2;
			File file = new File (params [1]);
			if (!file.exists ()) {
				return "no download file";
			}
			// Empty files are deleted so that a failed transfer leaves no zero-byte file behind.
			if (file.length () == 0) {
				file.delete ();
				return "download empty / SSL problem";
			}
		}
		// This point is reached only on success, so even a 200 response ends with code 0.
		code = 0;
		return null;
	}

}
