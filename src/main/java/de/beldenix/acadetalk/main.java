/*
 * Runs the app as a loop of activities: on creation it starts two background services and opens
 * the file picker, each picked path is shown in a web activity, and returning from that reopens
 * the picker. Closing the picker without a result finishes the activity, and its destruction stops
 * both services. The static GPS fields hold state that the GPS service writes and reads.
 */
package de.beldenix.acadetalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Bundle;

import au.Utils;
import web.WebActivity;

/* ------------------------------------------------------------------------- */

public class main extends Activity {

	static final String CNAME = "main";
	/**
	 * Request codes that let onActivityResult tell a picker result from a return out of the web
	 * view.
	 */
	static final int PICK = 1, SHOW = 2;

	/**
	 * Static so the GPS service can set and clear it; the tests see it true while that service
	 * runs and false after it is destroyed.
	 */
	static boolean gps_service_ok = false;
	static LocationManager gps_lm = null;
	static GpsStatus gps_gs = null;
	static int gps_sat_cnt = 0;

	/* --------------------------------------------------------------------- */

	static void static_trace (String s)
	{ Utils.log (CNAME, s); }

	/* --------------------------------------------------------------------- */
	/* --------------------------------------------------------------------- */

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		static_trace ("onCreate ()");
		super.onCreate (savedInstanceState);
		// Stored before either service starts, because the GPS service registers its status
		// listener on this static manager.
		gps_lm = (LocationManager) getSystemService (Context.LOCATION_SERVICE);
		startService (new Intent (this, std_service.class));
		startService (new Intent (this, gps_service.class));
		// No layout is set here, so the picker is the first screen the user sees.
		pick ();
	}

	/* --------------------------------------------------------------------- */

	@Override
	public void onDestroy ()
	{
		static_trace ("onDestroy ()");
		super.onDestroy ();
		// Services are stopped in the reverse of their start order.
		stopService (new Intent (this, gps_service.class));
		stopService (new Intent (this, std_service.class));
	}

	/* --------------------------------------------------------------------- */

	void pick ()
	{
		file.newdata = true;
		startActivityForResult (new Intent (this, file.class), PICK);
	}

	/* --------------------------------------------------------------------- */

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// Any return from the web view, whatever its result code, reopens the picker.
		if (requestCode == SHOW) { pick (); return; }
		if (resultCode != RESULT_OK || data == null) { finish (); return; }
		Intent intent = new Intent (this, WebActivity.class);
		intent.putExtra ("url", "file://" + data.getStringArrayListExtra ("res").get (0));
		startActivityForResult (intent, SHOW);
	}

}
