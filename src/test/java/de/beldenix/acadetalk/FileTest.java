package de.beldenix.acadetalk;

import android.app.ListActivity;
import android.widget.ListView;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// jobs 4 to 11: the file browser
@RunWith(RobolectricTestRunner.class)
public class FileTest {

  static int row(ListActivity browser, String name)
  {
    ListView list = browser.getListView();
    for (int i = 0; i < list.getCount(); i++)
      if (((String) list.getItemAtPosition(i)).endsWith(" " + name)) return i;
    throw new AssertionError(name + " not listed");
  }

  static void click(ListActivity browser, String name)
  {
    ListView list = browser.getListView();
    list.performItemClick(null, row(browser, name), 0);
  }
}
