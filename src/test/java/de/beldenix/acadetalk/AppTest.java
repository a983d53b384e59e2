/*
 * Robolectric tests that drive the main activity through a whole pick, show and cancel cycle, then
 * run each service on its own, and load the web view with and without a URL. The GPS test writes
 * to main's static fields directly, because the service reads its location manager from there.
 * Those fields outlive a single test, so that test resets them first.
 */
package de.beldenix.acadetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.LocationManager;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToneGenerator;

import web.WebActivity;

// jobs 1, 2, 3 and 12: main, its services, and the web view
@RunWith(RobolectricTestRunner.class)
public class AppTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Fully qualified class name of the component an intent targets.
   */
  static String started(Intent intent) { return intent.getComponent().getClassName(); }

  static WebView webView(Activity web)
  {
    // Assumes the web activity's content view holds one container, with the WebView as that
    // container's first child.
    return (WebView) ((ViewGroup) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
  }

  @Test
  public void appPicksAFileShowsItAndStopsOnLeaving() throws Exception
  {
    File doc = tmp.newFile("doc.txt");
    // The picker opens in the folder stored under "cwd", so the temporary doc.txt appears as a
    // row.
    RuntimeEnvironment.getApplication().getSharedPreferences("acadefile", Context.MODE_PRIVATE)
      .edit().putString("cwd", tmp.getRoot().getPath()).commit();
    // setup() runs create, start and resume, so onCreate has already started both services and the
    // picker.
    ActivityController<main> app = Robolectric.buildActivity(main.class).setup();
    ShadowActivity shadow = shadowOf(app.get());
    ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
    // Services are expected in the order onCreate starts them.
    assertEquals(std_service.class.getName(), started(android.getNextStartedService()));
    assertEquals(gps_service.class.getName(), started(android.getNextStartedService()));

    Intent pick = shadow.getNextStartedActivityForResult().intent;
    assertEquals(file.class.getName(), started(pick));
    // The picker is built from the captured intent, so it behaves as the child that main launched.
    file picker = Robolectric.buildActivity(file.class, pick).setup().get();
    FileTest.click(picker, "doc.txt");
    // Hands the picker's result back to main, which must then launch the web view.
    shadow.receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

    Intent show = shadow.getNextStartedActivityForResult().intent;
    WebActivity web = Robolectric.buildActivity(WebActivity.class, show).setup().get();
    assertEquals("file://" + doc.getPath(), shadowOf(webView(web)).getLastLoadedUrl());
    // Even a cancelled web view returns main to the picker.
    shadow.receiveResult(show, Activity.RESULT_CANCELED, null);

    Intent again = shadow.getNextStartedActivityForResult().intent;
    assertEquals(file.class.getName(), started(again));
    shadow.receiveResult(again, Activity.RESULT_CANCELED, null);
    // Cancelling the picker finishes main.
    assertTrue(app.get().isFinishing());
    app.pause().stop().destroy();
    // Stops are checked in reverse start order.
    assertEquals(gps_service.class.getName(), started(android.getNextStoppedService()));
    assertEquals(std_service.class.getName(), started(android.getNextStoppedService()));
  }

  @Test
  public void keepAliveServiceHoldsAWakeLockInTheForeground()
  {
    ServiceController<std_service> service =
      Robolectric.buildService(std_service.class).create().startCommand(0, 1);
    // The latest wake lock is the one acquired while the service started.
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    service.destroy();
    assertFalse(lock.isHeld());
  }

  @Test
  public void gpsServiceKeepsTheGpsStatus()
  {
    // The service takes its location manager from main, so the test supplies one; gps_sat_cnt is
    // reset because statics persist between tests.
    main.gps_lm = (LocationManager) RuntimeEnvironment.getApplication()
      .getSystemService(Context.LOCATION_SERVICE);
    main.gps_sat_cnt = 0;
    ServiceController<gps_service> service =
      Robolectric.buildService(gps_service.class).create().startCommand(0, 1);
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    assertTrue(main.gps_service_ok);
    assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

    // Two GPS satellites, with only PRN 5 flagged as used in the fix (the eighth argument).
    shadowOf(main.gps_lm).simulateGnssStatus(new GnssStatus.Builder()
      .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f)
      .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 20f, 10f, 180f, true, true, false, false, 0f, false, 0f)
      .build());
    // After this single status update, the count reads 1.
    assertEquals(1, main.gps_sat_cnt);
    int sats = 0, fix = 0;
    // The service converts the update into the older GpsStatus, whose satellite list must show
    // both entries.
    for (GpsSatellite s : main.gps_gs.getSatellites()) { sats++; if (s.usedInFix()) fix = s.getPrn(); }
    assertEquals(2, sats);
    assertEquals(5, fix);

    service.destroy();
    // Destroying the service clears the flag and releases its wake lock.
    assertFalse(main.gps_service_ok);
    assertFalse(lock.isHeld());
  }

  @Test
  public void webActivityShowsTheUrlOrClosesWithoutOne()
  {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
      .putExtra("url", "file:///tmp/page.html");
    WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    assertEquals("file:///tmp/page.html", shadowOf(webView(web)).getLastLoadedUrl());
    // Built-in zoom controls are switched on for the view.
    assertTrue(webView(web).getSettings().getBuiltInZoomControls());
    assertFalse(web.isFinishing());

    int beeps = ShadowToneGenerator.getPlayedTones().size();
    // Without a "url" extra, the activity finishes at once and plays one tone.
    web = Robolectric.buildActivity(WebActivity.class).setup().get();
    assertTrue(web.isFinishing());
    assertEquals(beeps + 1, ShadowToneGenerator.getPlayedTones().size());
  }
}
