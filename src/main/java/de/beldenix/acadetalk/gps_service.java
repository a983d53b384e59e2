/*
 * Runs a foreground service that keeps the CPU awake and feeds GPS status into static fields of
 * main. onCreate takes a partial wake lock and onDestroy releases it. onStartCommand goes
 * foreground, registers a gps_status listener on main.gps_lm and sets main.gps_service_ok, which
 * onDestroy clears again. After that, each status event refreshes main.gps_gs and increments
 * main.gps_sat_cnt.
 */
package de.beldenix.acadetalk;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.os.IBinder;
import android.os.PowerManager;

/* ------------------------------------------------------------------------- */

public class gps_service extends Service {

	/**
	 * This field is static, so it holds the lock of the most recently created instance, and
	 * onDestroy releases whatever lock it holds.
	 */
	static PowerManager.WakeLock wakeLock = null;
	static Notification notification = null;

	/* --------------------------------------------------------------------- */

	void trace (String s)
	{ main.static_trace ("gps_service: " + s); }

	/* --------------------------------------------------------------------- */
	/* --------------------------------------------------------------------- */

	@Override
	public void onCreate ()
	{
		trace ("onCreate ()");
		super.onCreate ();
		PowerManager powerManager = (PowerManager) getSystemService (Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen is off, so status callbacks
		// keep arriving.
		wakeLock = powerManager.newWakeLock (PowerManager.PARTIAL_WAKE_LOCK, "AcadeTalkTag");
		wakeLock.acquire ();
	}

	/* --------------------------------------------------------------------- */

	@Override
	public void onDestroy ()
	{
		trace ("onDestroy ()");
		super.onDestroy ();
		wakeLock.release ();
		main.gps_service_ok = false;
	}

	/* --------------------------------------------------------------------- */

	@Override
	public IBinder onBind (Intent intent)
	{
		trace ("onBind ()");
		return null;
	}

	/* --------------------------------------------------------------------- */

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		trace ("onStartCommand ()");
		super.onStartCommand (intent, flags, startId);
		notification = new Notification ();
		// Foreground status makes the system much less likely to kill the service to reclaim
		// memory.
		startForeground (1, notification);
		main.gps_lm.addGpsStatusListener (new gps_status ());
		main.gps_service_ok = true;
		// If the system kills the service, it is not restarted on its own, and a new start call is
		// needed.
		return START_NOT_STICKY;
	}

	/* --------------------------------------------------------------------- */
	/* --------------------------------------------------------------------- */

	class gps_status implements GpsStatus.Listener
	{
		public void onGpsStatusChanged (int event)
		{
			// Passing null makes getGpsStatus return a fresh GpsStatus object, which replaces the
			// shared one.
			main.gps_gs = main.gps_lm.getGpsStatus (null);
			// The counter rises once per callback of any event type, not once per satellite.
			main.gps_sat_cnt++;
		}
	}


}
