/*
 * Static helpers used across the app: a log sink that prints through android.util.Log or collects
 * numbered entries in memory, tone, dialog, toast and clipboard helpers, text and byte-buffer
 * conversions, line-based file I/O with charset sniffing, a word-driven calculator with named
 * variables, storage path discovery and a table-driven CRC-32. Most methods keep no state. The
 * logging fields, the pending error text, the calculator's last result and decimal count, and its
 * variable table do persist in static fields between calls. readList may call testFile, which
 * calls readBytes, to choose UTF-8 or ISO-8859-1, and getStorage falls back to readList on
 * /proc/mounts. strcalc uses store for variables and prime for its Primzahl word.
 */
package au;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import static java.lang.Math.PI;
import static java.lang.Math.acos;
import static java.lang.Math.asin;
import static java.lang.Math.atan;
import static java.lang.Math.cos;
import static java.lang.Math.log10;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;

/**
 * allgemeine Hilfsfunktionen
 *
 */

public class Utils {

	/**
	 * Umlaut and sharp-s characters that pc2latin1 puts in place of high byte values.
	 */
	private static final char ae = 'ä';
	private static final char oe = 'ö';
	private static final char ue = 'ü';
	private static final char AE = 'Ä';
	private static final char OE = 'Ö';
	private static final char UE = 'Ü';
	private static final char ss = 'ß';

	//-------------------------------------------------------------------------------------------
	//	Logging
	//-------------------------------------------------------------------------------------------

	public static String logname = null;
	/**
	 * Only consulted when logname is set; false silences the Log.i output entirely.
	 */
	public static boolean logging = false;
	/**
	 * In-memory log, created by the first log call when logname is null; each entry is prefixed
	 * with its index.
	 */
	public static List<String> logs = null;
	/**
	 * While true, log leaves logs unchanged and beeps twice instead of adding the entry.
	 */
	public static boolean logs_lock = false;
	/**
	 * Module prefixes accepted by log(modul, msg); null accepts every module.
	 */
	private static List<String> filter = null;

	/**
	 * Basis für Laufzeitmeldungen:
	 * - logname != null:       Logs über Log.i ausgeben, wenn logging == true
	 * - logname == null:       Einträge in der Liste logs sammeln, bei logs_lock nur piepen
	 * - filter != null:        log(modul, msg) nur für Module, die mit einem der Filter beginnen
	 */
	public static void log_filter(String msg) { //! fügt einen Modulfilter hinzu, null löscht alle Filter
		// Null clears all filters; any other value is appended, and duplicates are kept.
		if (msg == null) filter = null;
		else {
			if (filter == null) filter = new ArrayList<String>();
			filter.add(msg);
		}
	}
	public static void log(String msg) { //! Log einfügen, bei Bedarf über Log.i ausgeben
		// With a tag set, the entry goes to Log.i behind a fixed row of asterisks and is never
		// stored in logs.
		if (logname != null) { if (logging) Log.i(logname, "**************************************************************************************************** " + msg); }
		else {
			// The two beeps and the 100 ms pause block the calling thread, and the message is
			// dropped.
			if (logs_lock) { beep(); sleep(100); beep(); }
			else {
				if (logs == null) logs = new ArrayList<String>();
				// Numbering uses the size before adding, so entries read 0: …, 1: … and so on.
				logs.add(logs.size() + ": " + msg);
			}
		}
	}
	public static void log(String modul, String msg) { //! Log aus Modul einfügen
		int i;
		if (filter != null) {
			// A module passes if it starts with any filter, e.g. filter "Net" lets "Network"
			// through; without a break, i ends equal to the size and the message is discarded.
			for (i = 0; i < filter.size(); i++) if (modul.startsWith(filter.get(i))) break;
			if (i == filter.size()) return;
		}
		log(modul + ": " + msg);
	}
	public static void log_time(String str, long time) {
		// time must come from milsec(), since the elapsed value is current uptime minus it; the
		// module becomes "TIME " plus str, so only a filter starting with "TIME" lets it through.
		log("TIME " + str, milsec() - time + " ms");
	}

	//------------------------------------------------------------------------------------------------------------------
	//	Statusmeldungen
	//------------------------------------------------------------------------------------------------------------------

	public static void beep() { beep(50, 0, 95); }                              //! kurzer Piep
	public static void beep(int len, int tone, int vol) { //! Ton ausgeben
		// Codes 0 to 2 select one of three CDMA tones; any other value is passed to ToneGenerator
		// unchanged as a tone constant.
		switch (tone) {
			case 0: tone = ToneGenerator.TONE_CDMA_ABBR_ALERT; break;
			case 1: tone = ToneGenerator.TONE_CDMA_PIP; break;
			case 2: tone = ToneGenerator.TONE_CDMA_ABBR_INTERCEPT; break;
		}
		// Plays on the alarm stream at volume vol for len milliseconds; startTone returns at once,
		// and any failure is swallowed.
		try { ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, vol); tg.startTone(tone, len); }
		catch (Exception e) {}
	}

	/**
	 * Returns the builder unshown so callers can add items or views; pos labels a negative button
	 * whose listener does nothing, so a click only closes the dialog.
	 */
	public static AlertDialog.Builder dialog(String title, String pos, Context ctx) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx, AlertDialog.THEME_HOLO_DARK);
		if (title != null) dialog.setTitle(title);
		if (pos != null) {
			dialog.setNegativeButton(pos, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
		}
		return dialog;
	}
	public static void alert(String msg, Context ctx) { //! Alertbox anzeigen
		// The message is shown as a custom title TextView at 20 sp rather than as dialog text,
		// with an OK button as its only button.
		beep();
		AlertDialog.Builder dialog = dialog(null, "OK", ctx);
		TextView title = new TextView(ctx);
		title.setText(msg);
		title.setTextSize(20);
		dialog.setCustomTitle(title);
		dialog.show();
	}
	public static void infos(String title, String[] infos, Context ctx) {
		AlertDialog.Builder dialog = dialog(title, "OK", ctx);
		// The item listener does nothing, so tapping a line just closes the list.
		dialog.setItems(infos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {}
		});
		dialog.show();
	}

	public static void toast(String msg, Context ctx) {
		Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_LONG);
		toast.show();
	}
	public static String clip(String str, Context ctx) { //! prüft Clipboard und bekommt/setzt String
		ClipboardManager clip = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		// A non-null str is written, confirmed by a toast, and null is returned; a null str reads
		// the clipboard and returns its text, or null when it holds none.
		if (str != null) {
			clip.setText(str);
			toast(str + ": Copied to Clipboard", ctx);
		}
		else {
			if (clip.getText() != null) return clip.getText().toString();
		}
		return null;
	}
	/**
	 * Collects and shows text held in error_str. With ctx null, each non-null err is appended
	 * after " - ", so error(e1, null) then error(e2, null) holds "e1 - e2", and error(null, null)
	 * clears it. With ctx given, a non-null err replaces the collected text; any text present is
	 * shown in an alert and true is returned, and showing does not clear it.
	 */
	public static boolean error(Exception err, Context ctx) {
		if (err != null) {
			if (error_str != null && ctx == null) error_str = error_str + " - ";
			else error_str = "";
			error_str = error_str + err;
		}
		if (ctx != null) {
			if (error_str != null) { alert(error_str, ctx); return true; }
		}
		else { if (err == null) error_str = null; }
		return false;
	}
	/**
	 * Pending error text for error; null means nothing to report.
	 */
	private static String error_str;

	//-------------------------------------------------------------------------------------------
	//	Performance-Analyse
	//-------------------------------------------------------------------------------------------

	public static long time() { return System.currentTimeMillis(); }
	/**
	 * Uptime stops during deep sleep, so it suits short measurements such as log_time, not
	 * wall-clock times.
	 */
	public static long milsec() { return SystemClock.uptimeMillis(); } //! seit Systemstart
	public static long milsec_boot() { return SystemClock.elapsedRealtime(); }  //! seit Booten
	public static long milsec_cpu() { return android.os.Process.getElapsedCpuTime(); } //! CPU-Zeit des Prozesses
	/**
	 * An interrupt ends the sleep early and is swallowed.
	 */
	public static void sleep(int msec) { try { Thread.sleep(msec); } catch (Exception err) {} }

	public static String ttoa(long time, String format) {
		// A new SimpleDateFormat per call, using the default locale and time zone; time is epoch
		// milliseconds, as from time().
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(time);
	}

	//! Tageszahl (Julianisches Datum), ab 15.10.1582 gregorianisch
	public static int juldate(int year, int month, int day) {
		// Dates from 15 October 1582 on follow the Gregorian rules, earlier ones the Julian
		// calendar.
		boolean greg = year > 1582 || (year == 1582 && month > 10) || (year == 1582 && month == 10 && day >= 15); //! Kalenderreform
		// Traced for 1 January 2000: start -10, year 6712, add 6712*365 = 2449880, no month
		// offset, leap term 6715/4 = 1678 gives 2451548, then year 299 removes (2+2)*3/4 = 3, for
		// 2451545.
		int jd = greg ? -10 : 0;
		if (year < 0) year++; //! v. Chr.: kein Jahr 0
		year += 4712;
		int m = month - 1;
		jd += year * 365 + m * 31 + (day - 1);
		// Subtracts the shortfall of the real month lengths, with February at 28, against a flat
		// 31 days per month; e.g. March loses 3 because January and February have 59 days, not 62.
		jd -= new int[] {0, 0, 3, 3, 4, 4, 5, 5, 5, 6, 6, 7}[m];
		// From March on, the current year's leap day has passed, so the leap count uses the next
		// year.
		if (m >= 2) year++;
		jd += (year + 3) / 4;
		// The final term, together with the -10 above, removes the century years that the
		// Gregorian calendar does not count as leap years.
		year -= 6413;
		return greg ? jd - (year / 100 + 2) * 3 / 4 : jd;
	}

	//-------------------------------------------------------------------------------------------
	//	Input/Output
	//-------------------------------------------------------------------------------------------

	// Dateisystem auf Basis von java.io.File

	public static final int IO_FLAG_EXISTS = 0x0001; 	/* Datei existiert */
	/**
	 * Bits up to 0x0040 describe a file; from 0x0100 on they are options to readList and
	 * writeList, and LATIN1 also serves as the option that selects ISO-8859-1.
	 */
	public static final int IO_FLAG_ISDIR = 0x0002; 	/* ist Verzeichnis */
	public static final int IO_FLAG_EMPTY = 0x0004;		/* existiert, aber ist leer */
	public static final int IO_FLAG_ERROR = 0x0008;		/* nicht lesbar */
	public static final int IO_FLAG_UTF8 = 0x0010; 		/* UTF-8 erkannt */
	public static final int IO_FLAG_LATIN1 = 0x0020; 	/* LATIN-1 erkannt */
	public static final int IO_FLAG_BINARY = 0x0040; 	/* ist binär */
	public static final int IO_FLAG_EMPTY0 = 0x0100; 	/* Leerzeilen ignorieren */
	public static final int IO_FLAG_EMPTY1 = 0x0200; 	/* mehrfache Leerzeilen zu einer zusammenfassen */
	public static final int IO_FLAG_AUTO = 0x1000; 		/* Zeichensatz automatisch erkennen */
	public static final int IO_FLAG_APPEND = 0x2000; 	/* Text an Datei anhängen */

	/**
	 * Mask for testing whether testFile found either text encoding.
	 */
	public static final int IO_FLAG_TEXT = IO_FLAG_UTF8 | IO_FLAG_LATIN1;

	public static List<String> readList(String path, List<String> list, int num, int flags) {
		// Detection can only switch to ISO-8859-1; a UTF-8, binary, empty or missing result leaves
		// flags as given, so UTF-8 is read unless LATIN1 was already set.
		if ((flags & IO_FLAG_AUTO) != 0) { //! AUTO: Zeichensatz prüfen
			if ((testFile(path, 0) & IO_FLAG_LATIN1) != 0) flags |= IO_FLAG_LATIN1;
		}
		// A given list is appended to, not cleared; on failure null is returned, and the list may
		// already hold the lines read before the error.
		if (list == null) list = new ArrayList<>();
		try {
			File file = new File(path);
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fis, 	(flags & IO_FLAG_LATIN1) == 0 ? "UTF-8" : "ISO-8859-1");
			BufferedReader br = new BufferedReader(isr);
			int line_read=0;
			boolean empty1 = false;
			for (;;) {
				// num <= 0 means no limit; with num 3 the check passes for 0, 1 and 2, so at most
				// three lines are read, counting lines later dropped as blank.
				if (num > 0) { if (line_read++ >= num) break; } //! begrenzte Anzahl einlesen
				String line = br.readLine();
				if (line == null) break;
				// A blank line is one that is empty after trim; EMPTY0 drops every blank line,
				// EMPTY1 keeps only the first of a run and wins when both are set, e.g. a, blank,
				// blank, b yields a, blank, b.
				boolean empty0 = (flags & (IO_FLAG_EMPTY0 | IO_FLAG_EMPTY1)) != 0 && line.trim().isEmpty();
				if (!empty0 || ((flags & IO_FLAG_EMPTY1) != 0 && !empty1)) list.add(line);
				empty1 = empty0;
			}
			br.close();
			isr.close();
			fis.close();
			return list;
		}
		catch (Exception err) {
			return null;
		}
	}

	public static Exception writeList(String path, List<String> list, int num, int flags) {
		try {
			File file = new File(path);
			// Without APPEND the file is truncated; LATIN1 selects ISO-8859-1, otherwise UTF-8 is
			// used, and AUTO has no effect here.
			FileOutputStream fos = new FileOutputStream(file,	(flags & IO_FLAG_APPEND) != 0);
			OutputStreamWriter osw = new OutputStreamWriter(fos,
			 (flags & IO_FLAG_LATIN1) == 0 ? "UTF-8" : "ISO-8859-1");
			PrintWriter pw = new PrintWriter(osw);
			int line_write=0;
			for (String line : list) {
				// Same limit as readList: num <= 0 writes every line, otherwise the first num.
				if (num > 0) { if (line_write++ >= num) break; } //! begrenzte Anzahl schreiben
				// Each line ends with a bare newline, whatever the platform.
				pw.print(line + "\n");
			}
			pw.close();
			osw.close();
			fos.close();
		}
		catch (Exception err) {
			// Failures are returned instead of thrown; null means success.
			return err;
		}
		return null;
	}

	public static int testFile(String fname, int feature) { //! testet auf Existenz, Größe, Dateityp
		if (fname == null) return 0;
		File file = new File(fname);
		// A missing file or null name gives 0, so callers can test the result for any bit.
		if (file == null || !file.exists()) return 0;
		int flags = IO_FLAG_EXISTS;
		// Directories return EXISTS alone, without content checks.
		if (file.isDirectory()) return flags;
		// Files under /proc report length 0 although they have content, so they are read anyway.
		if (file.length() == 0 && !fname.startsWith("/proc/")) return flags | IO_FLAG_EMPTY;

		// Only the first 4096 bytes are sampled.
		byte[] buf = readBytes(fname, 4096);
		if (buf == null) return flags | IO_FLAG_ERROR;
		int histo[] = new int[256];
		int i;
		for (i = 0; i < 256; i++) histo[i] = 0;
		for (i = 0; i < buf.length; i++) ++histo[buf[i] & 0xFF];

		// More NUL or 0x01 bytes than 1/128 of the sample marks binary; for a full 4096-byte
		// sample that means more than 32.
		if (histo[0] + histo[1] > buf.length / 128) return flags | IO_FLAG_BINARY;
		// Ties go to Latin-1, so a pure ASCII file, where both sides count zero, is reported as
		// LATIN1.
		if (histo[194] + histo[195] > histo[196] + histo[214] + histo[220] + histo[228] 
		 + histo[246] + histo[252] + histo[223] + histo[233]) { // UTF-8-Startbytes gegen Latin-1 Ä,Ö,Ü,ä,ö,ü,ß,é
			return flags | IO_FLAG_UTF8;
		}
		return flags | IO_FLAG_LATIN1;
	}

	public static byte[] readBytes(String fname, int len) {
		File file = new File(fname);
		// Null means missing, a directory, unreadable or empty, and callers cannot tell these
		// apart.
		if (file == null || !file.exists() || file.isDirectory() || !file.canRead()) return null;
		long flen = file.length();
		if (flen == 0) return null;
		// len 0, or a len beyond the file size, reads the whole file; e.g. len 4096 on a 100-byte
		// file reads 100.
		if (len == 0 || flen < len) len = (int) flen;
		if (len <= 0) return null;
		byte[] buf = new byte[len];
		try {
			InputStream is = new FileInputStream(file);
			is.read(buf);
			is.close();
		}
		catch (Exception err) { return null; }
		return buf;
	}

	public static List<String> dumpBytes(List<String> list, byte[] buf, int len) {
		String line = "", out;
		char chr;
		if (list == null) list = new ArrayList<String>();
		// len 0, or a len beyond the buffer, dumps the whole buffer.
		if (len == 0 || buf.length < len) len = buf.length;
		for (int i = 0; i < len; i++) {
			// Each 16-byte line starts with its offset as four hex digits, e.g. 0010: for the
			// second line.
			if (i % 16 == 0) line = String.format("%04x:", i);  //! Zeilen-Anfang
			if (i % 4 == 0) line = line + " ";                  //! Zwischenraum alle 4 Byte
			// A byte formats as two hex digits even when negative, e.g. -1 prints ff.
			line = line + String.format("%02x ", buf[i]);
			// At every 16th byte and at the last byte the ASCII column is closed; for 20 bytes the
			// second line holds four bytes and four characters.
			if (i % 16 == 15 || i == len - 1) {        																									//! ASCII
				line = line + "\"";
				for (int n = i - i % 16; n <= i; n++) {
					chr = (char) buf[n];
					// Bytes above 0x7F sign-extend to chars above 126, so they print as dots like
					// control bytes.
					if (chr >= 32 && chr <= 126) out = "" + chr; else out = ".";
					line = line + out;
				}
				line = line + "\"";
				list.add(line);
			}
		}
		return list;
	}

	/**
	 * Values passed to filesort to pick the sort key.
	 */
	public static int FILESORT_NAME = 0, FILESORT_SIZE = 1, FILESORT_TIME = 2; //! Sortierkriterien für filesort

	/**
	 * Sorts the array in place with a filecmp built from the chosen criterion.
	 */
	public static void filesort(File[] files, int filesort) { Arrays.sort(files, new filecmp(filesort)); }

	//-------------------------------------------------------------------------------------------
	//	UI Helfer
	//-------------------------------------------------------------------------------------------

	public static final int ORIENTATION_SENSOR = 0, ORIENTATION_PORTRAIT = 1, ORIENTATION_LANDSCAPE = 2,
	 ORIENTATION_LOCK = 3, ORIENTATION_REVERSE = 4;
	/**
	 * LOCK keeps the current orientation and REVERSE picks the upside-down form of it; any
	 * orientation other than portrait counts as landscape, and unknown codes leave the request
	 * unchanged.
	 */
	public static void orientation(int orient, Activity activity) {
		switch (orient) {
			case ORIENTATION_SENSOR: activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);       break;
			case ORIENTATION_PORTRAIT: activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);   break;
			case ORIENTATION_LANDSCAPE: activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
			case ORIENTATION_LOCK: {
				if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			}
			case ORIENTATION_REVERSE: {
				if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				else activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			}
			default: break;
		}
	}

	//----------------------------------------------------------------------------------------------------
	//	elementare Algorithmen
	//----------------------------------------------------------------------------------------------------

	public static double atod(String str, double err) {
	 // A comma is taken as the decimal separator, so "1,5" gives 1.5, but "1.234,5" becomes
	 // "1.234.5" and yields err; a null str throws before the try.
	 String s = str.replace(",", ".");
	 try { return Double.parseDouble(s); } catch (Exception e) { return err; }
	}

	public static String dtoa(double d, int frac) {
		// String.format uses the default locale, so the separator may be a comma; frac 2 turns
		// 3.14159 into 3.14 or 3,14.
		return String.format("%." + frac + "f", d);
	}

	public static int atoi(String str, int err) {  //! String to int mit Standardwert für Fehlerfall
		// parseInt rejects spaces, signs other than a leading one, and decimals, so "12.0" gives
		// err.
		try { return Integer.parseInt(str); } catch (Exception e) { return err; }
	}

	public static long atol(String str, long err) {  //! String to long mit Standardwert für Fehlerfall
		try { return Long.parseLong(str); } catch (Exception e) { return err; }
	}

	//! mit 0 abgeschlossenen String aus Buffer extrahieren, Standard UTF-8
	public static String bytes2str(byte[]array, int offs, String charset) {
		// Scans from offs to the first zero byte or the end of the array; an empty run, or offs at
		// or past the end, gives null rather than an empty string.
		String res;
		int len = 0;

		for (int i = offs; i < array.length && array[i] != 0; i++, len++) {}
		if (len == 0) return null;
		byte[] buf = new byte[len];
		for (int i = 0; i < len; i++) buf[i] = array[offs + i];
		try {
			// An unknown charset name makes the constructor throw, and the result is null.
			res = new String(buf, charset != null ? charset : "UTF-8");
		}
		catch (Exception err) {
			res = null;
		}
		return res;
	}
	//! String in Buffer (Java) schreiben, bei Bedarf mit 0 abschließen
	//! bei ungültigem Buffer wird buf unverändert zurückgegeben
	public static byte[] str2bytes(String str, byte[]buf, int offs, String charset) {
		byte[] b;
		int i;

		try {
			// An encoding failure returns null, unlike the invalid-buffer case, which returns buf.
			b = str.getBytes(charset != null ? charset : "UTF-8");
		}
		catch (Exception err) {
			return null;
		}
		// Needs room for all bytes from offs; e.g. "ab" at offset 1 needs a buffer of at least 3.
		if (buf == null || buf.length < b.length + offs || offs < 0) return buf;
		for (i = 0; i < b.length; i++) buf[offs + i] = b[i];
		// "ab" at offset 1 in a 4-byte buffer fills indexes 1 and 2 and sets index 3 to 0; a
		// 3-byte buffer gets no terminator.
		if (b.length + offs < buf.length) buf[offs + b.length] = 0; //! evtl. 0 anhängen
		return buf;
	}

	//! 64-Bit Wert in Buffer schreiben, wenn buf == null, dann neuer Buffer mit len Bytes
	public static byte[] long2bytes(long val, byte buf[], int pos, int len) {
		// A new buffer is exactly len long, so pos must then be 0 to pass the check below.
		if (buf == null && len > 0) buf = new byte[len];
		if (buf == null || buf.length < pos + len || pos < 0) return buf;
		pos += len;
		// Writes big-endian from the last byte backwards, keeping the low len bytes: 0x1234 with
		// len 2 gives 0x12, 0x34.
		while (len-- > 0) { buf[--pos] = (byte) val; val >>= 8; }
		return buf;
	}

	//! 64-Bit Wert aus Buffer lesen
	public static long bytes2long(byte buf[], int pos, int len) {
		long val = 0;
		// Out-of-range requests return 0, which cannot be told apart from a stored zero.
		if (buf == null || buf.length < pos + len || pos < 0) return 0;
		// Big-endian, with no sign extension: a single 0xFF byte gives 255, and with more than 8
		// bytes the first ones are shifted out.
		while (len-- > 0) { val = (val << 8) | (buf[pos++] & 0xFF); }
		return val;
	}

	public static long swap2long(long val, int len) { //! Byte-Reihenfolge der unteren len Bytes umkehren
		long dest = 0;
		while (len-- > 0) {
			// Example: 0x1234 with len 2 gives 0x3412; bytes above len are dropped.
			dest = (dest << 8) | (val & 0xFF);
			val >>= 8;
		}
		return dest;
	}

	public static String pc2latin1(String str) {
		char c, chars[] = str.toCharArray();

		for (int i = 0; i < str.length(); i++) {
			c = chars[i];
			// Only chars with bit 7 set are touched; listed codes become the given Latin-1
			// letters, and all others keep only their low byte.
			if ((c & 0x80) != 0) {
				switch (c & 0xFF) {
					case 0x81: c = ue; break; //ü
					case 0x82: c = '\u00e9';       break; //é
					case 0x84: c = ae; break; //ä
					case 0x8E: c = AE; break; //Ä
					case 0x94: c = oe; break; //ö
					case 0x99: c = OE; break; //Ö
					case 0x9A: c = UE; break; //Ü
					case 0xA0: c = '\u00e1';
						break; // á
					case 0xA2: c = '\u00f3';
						break; // ó
					case 0xA4: c = '\u00f1';
						break; // ñ
					case 0xE1: c = ss;        break; //ß
				}
				// The mask leaves the mapped letters unchanged, since all of them lie below 0x100.
				chars[i] = (char) (c & 0xFF);
			}
		}
		return String.valueOf(chars);
	}

	//----------------------------------------------------------------------------------------------------
	//	String-Erweiterungen
	//----------------------------------------------------------------------------------------------------

	//! enthält str ein Zeichen von chars?
	public static boolean strCommonChar(String str, String chars) {
		// Compares every pair, so the cost is the product of both lengths; an empty string on
		// either side gives false.
		for (int i = 0; i < str.length(); i++) {
			for (int k = 0; k < chars.length(); k++) {
				if (str.charAt(i) == chars.charAt(k)) return true;
			}
		}
		return false;
	}

	//! sind alles Zahlen?
	public static boolean isNumeric(String str) {
		// An empty string counts as numeric, signs and decimal points do not, and
		// Character.isDigit also accepts digits from other scripts.
		for  (char c : str.toCharArray()) {
			if (!Character.isDigit(c)) return false;
		}
		return true;
	}

	//! für Sortierfunktionen: wie strcmp in C
	public static int strcmp(String str1, String str2) { return str1.compareTo(str2); }
	public static int stricmp(String str1, String str2) { return str1.compareToIgnoreCase(str2); }

	//! beginnt str mit chars, Groß-/Kleinschreibung egal?
	public static boolean stristarts(String str, String chars) {
		return str.toUpperCase().startsWith(chars.toUpperCase());
	}

	//! beginnt str mit einem der Strings aus strs?
	public static boolean strstarts(String str, String[] strs) {
		// An empty array gives false; an empty string in it matches every str.
		for (String s : strs) { if (str.startsWith(s)) return true; }
		return false;
	}

	//! enthält str key, Groß-/Kleinschreibung egal?
	public static boolean stricontains(String str, String key) {
		// Null on either side gives false; an empty key gives true.
		if (str == null || key == null) return false;
		int key_len = key.length();
		if (key_len == 0) return true;
		// Tries each start position from the end down to 0 with case-insensitive regionMatches; a
		// key longer than str has no position to try and gives false.
		for (int i = str.length() - key_len; i >= 0; i--) {
			if (str.regionMatches(true, i, key, 0, key_len)) return true;
		}
		return false;
	}

	//! enthält str key, Groß-/Kleinschreibung egal
	public static boolean strxcontains(String str, String key) {
		// Unlike stricontains, a null argument throws here.
		return str.toUpperCase().contains(key.toUpperCase());
	}

	//! wenn mindestens einer der keys drin ist
	public static boolean stricontains_one(String str, String[] keys) {
		// An empty keys array gives false.
		for (String key : keys) if (stricontains(str, key)) return true;
		return false;
	}

	//! wenn alle keys drin sind
	public static boolean stricontains_all(String str, String[] keys) {
		// An empty keys array gives true.
		for (String key : keys) if (!stricontains(str, key)) return false;
		return true;
	}

	//! Strings beschneiden, ändern

	public static String strip(String str, String charpre, String charapp) { //! Zeichen entfernen
		// from and to close in on the kept range, e.g. strip("--ab-", "-", "-") gives "ab"; when
		// every character is stripped, to falls below from and is clamped, so the result is empty.
		int from = 0, to = str.length();
		if (charpre != null) {
			while(from < to) {
				boolean cont = true;
				for (int i = 0; i < charpre.length(); i++) {
					if (str.charAt(from) == charpre.charAt(i)) { ++from; cont = false; break; }
				}
				if (cont) break;
			}
		}
		if (charapp != null) {
			while (to > 0) {
				boolean cont = true;
				for (int i = 0; i < charapp.length(); i++) {
					if (str.charAt(to - 1) == charapp.charAt(i)) { --to; cont = false;  break; }
				}
				if (cont) break;
			}
		}
		if (to < from) to = from;
		return str.substring(from, to);
	}
	/**
	 * Zero chars are stripped along with the listed ones; in strict mode null is returned when no
	 * other character remains on that side, which includes an empty string.
	 */
	public static String strip(String str, String charpre, String charapp, boolean strict) { //! Zeichen entfernen
		if (charpre != null) {
			int i, l = str.length();
			for (i = 0; i < l; i++) {
				if (charpre.indexOf(str.charAt(i)) < 0 && str.charAt(i) != 0) { str = str.substring(i); break; }
			}
			if (i == l && strict) return null;
		}
		if (charapp != null) {
			int i;
			for (i = str.length() - 1; i >= 0; i--) {
				if (charapp.indexOf(str.charAt(i)) < 0 && str.charAt(i) != 0) { str = str.substring(0, i + 1); break; }
			}
			if (i < 0 && strict) return null;
		}
		return str;
	}

	public static String expand(String str, int tabs) { //! Tabs zu Leerzeichen expandieren
		if (str != null) {
			// Widths outside 1 to 20 return str unchanged.
			if (tabs > 0 && tabs <= 20) {
				StringBuilder buf = new StringBuilder();
				int pos = 0;
				for (int i = 0; i < str.length(); i++) {
					char c = str.charAt(i);
					// Adds spaces up to the next multiple of tabs, e.g. "ab" plus a tab at width 4
					// gets two spaces; the column count never resets at line breaks.
					if (c == '\t') {
						do {
							buf.append(' ');
							pos++;
						} while (pos % tabs != 0);
					}
					else {
						buf.append(c);
						pos++;
					}
				}
				str = buf.toString();
			}
		}
		return str;
	}
	
	public static String strcut(String str, String cut) {
		// Removes cut once, only at the start; a null str is returned as is.
		if (str == null || !str.startsWith(cut)) return str;
		return str.substring(cut.length());
	}

	public static String capitalize(String str) {
		// Only the first character changes; an empty string comes back unchanged.
		if (!str.isEmpty()) return Character.toUpperCase(str.charAt(0)) + str.substring(1);
		return str;
	}
	public static String lowerize(String str) {
		if (!str.isEmpty()) return Character.toLowerCase(str.charAt(0)) + str.substring(1);
		return str;
	}

	/**
	 * Sorts in place with a new stricmp comparator.
	 */
	public static void strisort(String[] list) { Arrays.sort(list, new stricmp()); }
	public static void strisort(List<String> list) { Collections.sort(list, new stricmp()); }

	//----------------------------------------------------------------------------------------------------
	//	Rechnerfunktionen
	//----------------------------------------------------------------------------------------------------

	private static double calcres = 0;
	/**
	 * Decimal places for strcalc output, set by the fest or fix word within 0 to 16; like calcres,
	 * the previous result, it persists between calls.
	 */
	private static int calcfix = 2;

	/**
	 * Sentinel passed to store to ask for a recall, and returned when a name is unknown or the
	 * table is full; a real value equal to it cannot be stored.
	 */
	public static double STORE_RECALL = -5.665224463568468E-112;

	public static String strcalc(String txt) {
		// Empty input reuses the previous result, written with a comma so the separator handling
		// below turns it back into a number.
		if (txt.isEmpty()) txt = ("" + calcres).replace(".", ","); //! ohne Parameter wird Speicher verwendet
		// Number words are replaced inside any token, so a variable name containing one is changed
		// too, e.g. nacht becomes n8.
		txt = txt.replace("null", "0"); //! Zahlwörter ersetzen
		txt = txt.replace("eins", "1");
		txt = txt.replace("zwei", "2");
		txt = txt.replace("drei", "3");
		txt = txt.replace("vier", "4");
		txt = txt.replace("fünf", "5");
		txt = txt.replace("sechs", "6");
		txt = txt.replace("sieben", "7");
		txt = txt.replace("acht", "8");
		txt = txt.replace("neun", "9");
		// Dots are dropped and commas become decimal points, so 1.234,5 reads as 1234.5.
		txt = txt.replace(".", ""); //! Tausendertrenner
		txt = txt.replace(",", ".");
		String args[] = txt.split("\\s+");
		int i;
		// oper is -1 before any operand, 0 after an operand, 1 to 6 for a pending arithmetic
		// operator, 10 after ist or =, and 20 after fest or fix.
		int oper = -1;
		// Starting from the previous result lets input begin with an operator, e.g. plus 3 adds 3
		// to it.
		double res = calcres;
		loop:
		for (i = 0; i < args.length; i++) {
			// err sorts the token: a positive operator code, 0 for an operand, or -1 for a
			// function word already applied to res.
			int err = -1; //! -1 --> kein Operator oder Operand
			double val = 0;
			if (args[i].equalsIgnoreCase("plus") || args[i].equals("+"))          err = 1;
			else if (args[i].equalsIgnoreCase("minus") || args[i].equals("-"))    err = 2;
			else if (args[i].equalsIgnoreCase("mal") || args[i].equals("x") || args[i].equals("*")) err = 3;
			else if (args[i].equalsIgnoreCase("durch") || args[i].equals(":") || args[i].equals("/"))  err = 4;
			else if (args[i].equalsIgnoreCase("modulo") || args[i].equals("modul") || args[i].equals("rest")) err = 5;
			else if (args[i].equalsIgnoreCase("hoch")) err = 6;
			else if (args[i].equalsIgnoreCase("ist") || args[i].equals("="))     err = 10; //! Speichervorgang erkannt
			else if (args[i].equalsIgnoreCase("fest") || args[i].equalsIgnoreCase("fix")) err = 20;
			else if (args[i].equalsIgnoreCase("Kehrwert"))      res = 1 / res;
			else if (args[i].equalsIgnoreCase("Quadrat"))       res *= res;
			else if (args[i].equalsIgnoreCase("Wurzel"))        res = sqrt(res);
			else if (args[i].equalsIgnoreCase("Logarithmus"))   res = log10(res);
			else if (args[i].equalsIgnoreCase("Primzahl"))      res = prime((int) res);
			else if (args[i].equalsIgnoreCase("Fahrenheit"))    res = res * 9 / 5 + 32;
			else if (args[i].equalsIgnoreCase("Celsius"))       res = (res - 32) / 9 * 5;
			else if (args[i].equalsIgnoreCase("Sinus"))         res = sin(res / 180 * Math.PI);
			else if (args[i].equalsIgnoreCase("Cosinus") || args[i].equalsIgnoreCase("Kosinus"))  res = cos(res / 180 * Math.PI);
			else if (args[i].equalsIgnoreCase("Tangens"))       res = tan(res / 180 * Math.PI);
			else if (args[i].equalsIgnoreCase("arcusSinus"))    res = asin(res) * 180 / Math.PI;
			else if (args[i].equalsIgnoreCase("arcusCosinus"))  res = acos(res) * 180 / Math.PI;
			else if (args[i].equalsIgnoreCase("arcusTangens"))  res = atan(res) * 180 / Math.PI;
			else if (args[i].equalsIgnoreCase("PI") || args[i].equalsIgnoreCase("pee")) { if (oper == 10) break loop; else { val = PI; err = 0; } }
			else {
				err = 0;
				// A number right after ist is rejected, since a name is expected there.
				try { val = Double.parseDouble(args[i]); if (oper == 10) return " Variablenname darf keine Zahl sein!"; } //! neuer Operand
				catch (Exception ex) {
					// After ist the running result is stored under the token, then every unknown
					// token is recalled; e.g. 5 ist summe stores 5 and leaves 5, and a later summe
					// mal 2 gives 10. The word x is an operator, so it cannot name a variable.
					if (oper == 10) store(args[i], res);                                //! Variable speichern
					val = store(args[i], STORE_RECALL);                                 //! val ist Speicherwert
					if (val == STORE_RECALL) return " Variable '" + args[i] + "' nicht definiert!";
				}
			}
			if (err > 0) {
				// A second operator before an operand is rejected; a function word while an
				// operator is pending leaves the loop and fails below.
				if (oper > 0) return " 2 Operatoren in Folge sind nicht erlaubt!";
				oper = err;
			}
			else if (err < 0) { if (oper > 0) break loop; }
			else {
				// Evaluation runs strictly left to right, without precedence: 3 plus 4 mal 2 gives
				// 14.
				if (oper == 0) return " 2 Operanden in Folge sind nicht erlaubt!";
				switch (oper) {
					// An operand before any operator replaces the previous result.
					case -1: res = val;           break;
					case 1:  res += val;          break;
					case 2:  res -= val;          break;
					case 3:  res *= val;          break;
					case 4:  res /= val;          break;
					case 5:  res %= val;          break;
					case 6:  res = pow(res, val); break;
					// fest takes the operand as the decimal count and leaves res unchanged.
					case 20: if (val < 0 || val > 16) return " Maximal 16 Nachkommastellen!";
						calcfix = (int) val;
						break;
					default: break;
				}
				oper = 0;
			}
		}
		// A pending ist or operator at the end fails, and calcres keeps its old value.
		if (oper == 10) return " Variablenname fehlt oder ist ein Schlüsselwort!";
		if (oper > 0) return " Nach einem Operator wird ein Operand erwartet!";
		calcres = res;
		// Formats with calcfix places and trims zeros after the comma, e.g. 3.5 with 2 places
		// gives 3,50 and then 3,5.
		txt = String.format("%." + calcfix + "f", calcres).replace(".", ",");
		while (txt.contains(",") && txt.endsWith("0")) txt = txt.substring(0, txt.length() - 1); //! nur Nachkommanullen entfernen
		return txt;
	}

	private static String store_name[] = null;
	private static double store_value[] = null;

	public static double store(String name, double value) { //! speichert Name->Wert
		// A null name forgets all names; the value array stays and is reallocated on next use.
		if (name == null) { store_name = null; return value; }
		if (store_name == null) {
			// Twenty slots, but the last is never written, so at most 19 names fit.
			store_name = new String[20];
			store_value = new double[20];
		}
		// Names match case-insensitively because they are stored in upper case.
		name = name.toUpperCase();
		int i = 0;
		while (i < store_name.length - 1 && store_name[i] != null && !name.equals(store_name[i])) ++i;
		// Recall returns the value at the matching slot, or STORE_RECALL when the search stopped
		// at an empty slot.
		if (value == STORE_RECALL) {
			if (store_name[i] == null) return STORE_RECALL;
			return store_value[i];
		}
		// Reached only with the table full and the name new, so nothing is stored.
		if (i == store_name.length - 1) return STORE_RECALL;
		// Overwrites an existing name or fills the first empty slot.
		store_name[i] = name;
		store_value[i] = value;
		return value;
	}

	public static int strlist(String list[], String str, boolean store) {
	 int i;

		// Returns the index of an equal entry; otherwise, with store set, str goes into the first
		// null slot, and -1 means not found or no free slot.
		for (i = 0; i < list.length; i++) {
			if (list[i] != null) {
		  	if (list[i].equals(str)) return i; //! in Liste
		  }
		}
		if (!store) return -1;
		for (i = 0; i < list.length; i++) {
			if (list[i] == null) { list[i] = str; return i; } //! neuer Eintrag -> Index
		}
		return -1;
	}

	//! liest eine String-Liste aus den SharedPreferences
	public static String[] strget(SharedPreferences shared, String name, int size) {
	 String[] list = new String[size];
	 // Reads the count saved by strput under name_size, capped at size; slots beyond it stay null.
	 int n = shared.getInt(name + "_size", 0);

		if (n > list.length) n = list.length;
		for (int i = 0; i < n; i++) list[i] = shared.getString(name + "_" + i, null);
		return list;
	}
	public static void strput(SharedPreferences shared, String name, String[] list) {
	 SharedPreferences.Editor ed = shared.edit();

	 // Entries go under name_0, name_1 and so on; keys left from a longer earlier list remain but
	 // lie outside the saved size.
	 ed.putInt(name + "_size", list.length);
		for (int i = 0; i < list.length; i++) ed.putString(name + "_" + i, list[i]);
	 // commit writes synchronously before returning.
	 ed.commit();
	}

	//! nächste Primzahl größer als num
	public static int prime(int num) {
		// Returns the smallest prime strictly greater than num; values below 2, negatives
		// included, give 2.
		if (num < 2) return 2;
		if (num == 2) return 3;
		// Returns 0 above 10^9 instead of searching.
		if (num > 1000000000) return 0; //! max. prim < 2^31
		// (num-1)|1 is the largest odd value not above num, so adding 2 gives the first odd
		// candidate above it: 9 stays 9 and tests 11, 10 becomes 9 and also tests 11.
		num = (num-1) | 1;
		for (;;) {
			num += 2; //! nur ungerade Zahlen verwenden
			// Trial division by odd divisors; a zero remainder moves on to the next candidate,
			// while a divisor whose square reaches num without dividing it proves num prime, e.g.
			// 11 passes 3 and 5.
			for (int div=3; num % div != 0; div += 2) { if (div * div >= num) return num; }
		}
	}

	//----------------------------------------------------------------------------------------------------
	//	Datei-IO
	//----------------------------------------------------------------------------------------------------

	public static String getISD(Context ctx) { return realpath(getStorage(0, ctx)); }
	/**
	 * The path is made canonical, which resolves symbolic links; a null storage path stays null.
	 */
	public static String getESD(Context ctx) { return realpath(getStorage(1, ctx)); }
	public static String getUSB(Context ctx) { return realpath(getStorage(2, ctx)); }

	public static String getStorage(int mode_value, Context ctx) { // 0 = INTERNAL, 1 = EXTERNAL, 2 = USB
		File ff;
		String path;

		// mode_value selects 0 internal, 1 external card or 2 USB; internal is always the fixed
		// /sdcard path.
		if (mode_value < 0 || mode_value > 2) return null;
		if (mode_value == 0) return "/sdcard";
		if (mode_value == 1) {
			// Fixed mount points are tried first; each must exist, be a directory and be readable.
			path = "/mnt/external_sd";
			ff = new File(path);
			if (ff != null && ff.exists() && ff.isDirectory() && ff.canRead()) return path;
			path = "/storage/extSdCard";
			ff = new File(path);
			if (ff != null && ff.exists() && ff.isDirectory() && ff.canRead()) return path;
		}
		else {
			path = "/mnt/usb_storage";
			ff = new File(path);
			if (ff != null && ff.exists() && ff.isDirectory() && ff.canRead()) return path;
			path = "/storage/UsbDriveA";
			ff = new File(path);
			if (ff != null && ff.exists() && ff.isDirectory() && ff.canRead()) return path;
		}
		// getExternalFilesDirs exists from API 19; entry 0 is the primary storage, so the search
		// starts at index mode_value, and the first usable entry is cut before /Android/data/ to
		// give the volume root.
		if (Build.VERSION.SDK_INT >= 19) {
		  File[] files = ctx.getExternalFilesDirs(null);
			for (int i = mode_value; files != null && i < files.length; i++) {
				if (files[i] != null) {
					String str = files[i].getPath();
					if (str != null) { //! aus /storage/<gerät>/Android/data/<paket>/files
						int pos = str.indexOf("/Android/data/");
						if (pos > 0) return str.substring(0, pos);
					}
				}
		  }
		}
		int count = 0;
		// Last resort: each /proc/mounts line is split on whitespace, field 1 is the mount point,
		// and the mode_value-th mount under /mnt/media_rw/ is returned with that prefix replaced
		// by /storage/.
		List<String> mlist = readList("/proc/mounts", null, 0, 0);
		if (mlist != null) {
			ListIterator<String> li = mlist.listIterator();
			while (li.hasNext()) {
				String[] argv = li.next().split("\\s+");
				if (argv.length > 1) {
					String pre = "/mnt/media_rw/";
					if (argv[1].startsWith(pre)) {
						if (++count == mode_value) return argv[1].replace(pre, "/storage/");
					}
				}
		  }
		}
		return null;
	}

	public static String mkdir(String dir) {
		if (dir == null) return null;
		File file = new File(dir);
		// An existing directory is made writable where allowed and returned; an existing
		// non-directory or a failed creation gives null.
		if (file.isDirectory()) { file.setWritable(true); return dir; }
		if (file.exists() || !file.mkdirs()) return null;
		return dir;
	}

	public static String realpath(String path) {
		// Null in gives null out.
		return path == null ? null : realpath(new File(path));
	}
	public static String realpath(File file) {
		String path;
		try {
			// The canonical path resolves links and dot segments; on IOException the absolute path
			// is used instead.
			path = file.getCanonicalPath();
		} catch (Exception err) {
			path = file.getAbsolutePath();
		}
		return path;
	}

	//----------------------------------------------------------------------------------------------------
	//	CRC32-Algorithmus - Polynom 0xedb88320
	//----------------------------------------------------------------------------------------------------

	public static int crc32(byte[]buf, int len, int crc32_val) {
	 int i, j, crc, next;
	 int[] table = new int[256];

		if (table[1] == 0) {
		  for (i = 0; i < 256; i++) {
				crc = i;
				for (j = 8; j > 0; j--) {
					// The mask emulates an unsigned shift so sign bits do not fill in from the
					// left; each entry is its byte shifted eight times through the reflected
					// polynomial.
					next = (crc >> 1) & 0x7FFFFFFF;
					if ((crc & 1) != 0) crc = next ^ 0xedb88320;
					else crc = next;
				}
				table[i] = crc;
		  }
		}
		// Processes the first len bytes of buf, which must hold at least len; no inversion is
		// applied here, so the value passed in comes back updated and can be fed into the next
		// call for a following block.
		for (i = 0; i < len; i++) crc32_val = table[(buf[i] ^ crc32_val) & 0xFF] ^ ((crc32_val >> 8) & 0xFFFFFF);
		return crc32_val;
	}

}
