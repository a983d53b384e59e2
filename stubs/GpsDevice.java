/*
 * Stand-in for the GPS receiver, a device, under Robolectric (see README).
 * The app targets API 22, where Android still serves the GpsStatus APIs that
 * gps_service calls; Robolectric on SDK 35 refuses them. This shadow accepts
 * addGpsStatusListener and getGpsStatus as a device does for such an app,
 * fed by the GNSS events simulated on it, e.g. shadowOf(lm).simulateGnssStatus(...).
 */

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class GpsDevice extends ShadowLocationManager {

  private GnssStatus last = null;
  private int ttff = 0;

  @Implementation
  protected boolean addGpsStatusListener(final GpsStatus.Listener listener)
  {
    return registerGnssStatusCallback(Runnable::run, new GnssStatus.Callback()
    {
      @Override
      public void onStarted()
      { listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED); }

      @Override
      public void onStopped()
      { listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED); }

      @Override
      public void onFirstFix(int ms)
      { ttff = ms; listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX); }

      @Override
      public void onSatelliteStatusChanged(GnssStatus status)
      { last = status; listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS); }
    });
  }

  @Implementation
  protected GpsStatus getGpsStatus(GpsStatus status)
  {
    // Ignores the given status and always builds a new one; Android refills a non-null one.
    return GpsStatus.create((last != null) ? last : new GnssStatus.Builder().build(), ttff);
  }
}
