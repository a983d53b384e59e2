/*
 * Shows the page named by the "url" intent extra in a WebView with built-in zoom controls. If that
 * extra is missing, it beeps and closes at once. The other callbacks only log before and after
 * their super calls.
 */
package web;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

import au.Utils;

public class WebActivity extends Activity {

	private static final String CNAME = "web";

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		Utils.log (CNAME, "ENTER onCreate");
		super.onCreate (savedInstanceState);

		Intent intent = getIntent ();
		Bundle extras = intent.getExtras ();
		if (extras != null) {
			String url = extras.getString ("url");
			if (url != null) {
				LinearLayout ll = new LinearLayout (this);
				WebView wv = new WebView (this);
				wv.getSettings ().setBuiltInZoomControls (true);
				ll.addView (wv);

				setContentView (ll);

				wv.loadUrl (url);

				Utils.log (CNAME, "LEAVE onCreate");
				// The early return keeps the activity open; any other path falls through to the
				// beep and finish.
				return;
			}
		}
		Utils.beep ();
		finish ();
	}

	/*
	 * *** onDestroy ******************************************************
	 */

	@Override
	public void onDestroy ()
	{
		Utils.log (CNAME, "ENTER onDestroy");
		super.onDestroy ();
		Utils.log (CNAME, "LEAVE onDestroy");
	}

	/*
	 * *** onConfigurationChanged *****************************************
	 */

	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		Utils.log (CNAME, "ENTER onConf.Changed");
		super.onConfigurationChanged (newConfig);
		Utils.log (CNAME, "LEAVE onConf.Changed");
	}

}
