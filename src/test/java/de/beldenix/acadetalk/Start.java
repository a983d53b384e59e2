package de.beldenix.acadetalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.Service;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import au.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as a launcher would and prints the screen that
 * comes up: mvn -q test -Dtest=Start#app (the app), -Dtest=Start#file (the
 * standalone file browser).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  /**
   * Order in which the button labels are printed.
   */
  static final int[] BUTTONS = { R.id.file_smart, R.id.file_home, R.id.file_dir1, R.id.file_bottom,
    R.id.file_back, R.id.file_home2, R.id.file_dir2, R.id.file_cancel };

  // runs the services that were started, as Android would
  static void runServices() throws Exception
  {
    Intent intent;
    // Drains the queue of started services, including any started by a service while running.
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
    {
      // Throws ClassCastException if the component is not a Service.
      Class<? extends Service> c =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      Robolectric.buildService(c, intent).create().startCommand(0, 1);
    }
  }

  // the path line, the rows and the button labels
  static String screen(Activity activity)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(((TextView) activity.findViewById(R.id.path)).getText()).append('\n');
    ListAdapter rows = ((ListActivity) activity).getListAdapter();
    for (int i = 0; i < rows.getCount(); i++) sb.append(rows.getItem(i)).append('\n');
    for (int id : BUTTONS) sb.append('[').append(((TextView) activity.findViewById(id)).getText()).append("] ");
    return sb.toString();
  }

  static void print(Activity activity)
  {
    System.out.println(screen(activity));
    System.out.println();
    for (String s : Utils.logs) System.out.println(s);
  }

  @Test
  public void app() throws Exception
  {
    Activity activity = Robolectric.buildActivity(main.class).setup().get();
    // Services are run before the picker is built, as they would already be running on a device.
    runServices();
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    print(Robolectric.buildActivity(file.class, picker).setup().get());
  }

  @Test
  public void file() throws Exception
  {
    // No intent, so the browser starts standalone in the saved "cwd".
    print(Robolectric.buildActivity(file.class).setup().get());
  }
}
