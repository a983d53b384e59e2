/*
 * Robolectric tests of the file browser activity: navigation and the home and back buttons,
 * sorting from the path line, landscape columns, the smart filter, what a caller may pick, file
 * and folder moves and deletes, speak mode, and the display buttons. The activity keeps static
 * fields across instances, so each test first resets them as a fresh process would. Helpers find
 * rows by the name at the end of each row, answer dialogs by item index, and read the path line. A
 * browser opened with open() counts as started by a caller, and one opened with standalone()
 * counts as the app itself.
 */
package de.beldenix.acadetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import au.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

// jobs 4 to 11: the file browser
@RunWith(RobolectricTestRunner.class)
public class FileTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Canonical form, because the path-line assertions compare against it character for character.
   */
  String dir;

  @Before
  public void newProcess() throws Exception
  {
    // Clears the static state that would otherwise carry over from an earlier test; sort 0 is the
    // name order the sort test starts with.
    for (String name : new String[] { "first", "smarts", "smart" })
      ReflectionHelpers.setStaticField(file.class, name, null);
    ReflectionHelpers.setStaticField(file.class, "sort", 0);
    file.dest_dir = null;
    // False marks a standalone start; open() sets it to true.
    file.newdata = false;
    dir = tmp.getRoot().getCanonicalPath();
  }

  File make(String name, String text) throws Exception
  {
    File f = new File(dir, name);
    f.getParentFile().mkdirs();
    // A null text makes a folder, so make("b", null) gives an empty directory; parent folders are
    // always created first.
    if (text == null) f.mkdir();
    else Files.write(f.toPath(), text.getBytes());
    return f;
  }

  // started by a caller: extras are pairs of name and value
  static file open(String cwd, String... extras)
  {
    // Marks the start as coming from a caller, as main.pick() does.
    file.newdata = true;
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), file.class).putExtra("cwd", cwd);
    // Extras are consumed in pairs, so open(dir, "smart", "jpg") adds smart=jpg.
    for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
    return Robolectric.buildActivity(file.class, intent).setup().get();
  }

  static ActivityController<file> standalone(String cwd)
  {
    // A standalone start carries no extras and takes its folder from the "cwd" preference.
    RuntimeEnvironment.getApplication().getSharedPreferences("acadefile", Context.MODE_PRIVATE)
      .edit().putString("cwd", cwd).commit();
    return Robolectric.buildActivity(file.class).setup();
  }

  static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
  static void press(Activity a, int id)  { a.findViewById(id).performClick(); }
  static void hold(Activity a, int id)   { a.findViewById(id).performLongClick(); }
  static int beeps()                     { return ShadowToneGenerator.getPlayedTones().size(); }

  static List<String> rows(ListActivity browser)
  {
    List<String> rows = new ArrayList<String>();
    for (int i = 0; i < browser.getListAdapter().getCount(); i++)
      rows.add((String) browser.getListAdapter().getItem(i));
    return rows;
  }

  static int row(ListActivity browser, String name)
  {
    List<String> rows = rows(browser);
    // Rows carry a size or <DIR> prefix, so a match is made on " name" at the end, as in "      5
    // z.txt".
    for (int i = 0; i < rows.size(); i++) if (rows.get(i).endsWith(" " + name)) return i;
    throw new AssertionError(name + " not in " + rows);
  }

  static void click(ListActivity browser, String name)
  {
    browser.getListView().performItemClick(null, row(browser, name), 0);
  }

  static void hold(ListActivity browser, String name)
  {
    ListView list = browser.getListView();
    // The long-click listener is called directly with the row's position.
    list.getOnItemLongClickListener().onItemLongClick(list, null, row(browser, name), 0);
  }

  static String alert()
  {
    // The dialog's message is read from its custom title view.
    return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView())
      .getText().toString();
  }

  // chooses an item of the open dialog and presses OK
  static void choose(int item)
  {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    shadowOf(dialog).clickOnItem(item);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling the main looper runs the work posted after OK, so the list is refreshed before the
    // caller checks it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static String shown()
  {
    String log = "";
    for (String s : Utils.logs) if (s.contains("ENTER showDir")) log = s;
    // Takes the text after "path0 = " (8 characters) in the last showDir log entry, which gives
    // the folder that was asked for.
    return log.substring(log.indexOf("path0 = ") + 8);
  }

  @Test
  public void browseFoldersBackAndHome() throws Exception
  {
    make("a/inner.txt", "abc");
    make("a/sub/deep.txt", "abcd");
    make("b", null);
    make("z.txt", "12345");
    make("m.txt", "1");
    ActivityController<file> c = standalone(dir);
    file b = c.get();
    // The count shows 2 folders and 2 files, leaving out ./ and ../; folders are listed before
    // files, each group in name order, with sizes right-aligned.
    assertEquals(dir + "/   (2 + 2)", text(b, R.id.path));
    assertEquals(Arrays.asList("  <DIR> ./", "  <DIR> ../", "  <DIR> a/", "  <DIR> b/",
                               "      1 m.txt", "      5 z.txt"), rows(b));
    click(b, "a/");
    assertEquals(dir + "/a/   (1 + 1)", text(b, R.id.path));
    // A long press on home saves the current folder, a/, as home; the long press on home2 below
    // saves the top folder the same way.
    hold(b, R.id.file_home);
    click(b, "sub/");
    // A short press on back returns to the previous folder, and from a/sub/ a long press on back
    // lands on the top folder.
    press(b, R.id.file_back);
    assertEquals(dir + "/a/   (1 + 1)", text(b, R.id.path));
    click(b, "sub/");
    hold(b, R.id.file_back);
    assertEquals(dir + "/   (2 + 2)", text(b, R.id.path));
    hold(b, R.id.file_home2);
    press(b, R.id.file_home);
    assertEquals(dir + "/a/   (1 + 1)", text(b, R.id.path));
    press(b, R.id.file_home2);
    assertEquals(dir + "/   (2 + 2)", text(b, R.id.path));
    press(b, R.id.file_dir1);
    // /sdcard and /storage are checked in the showDir log rather than on the path line.
    assertEquals("/sdcard", shown());
    hold(b, R.id.file_dir2);
    assertEquals("/storage", shown());

    press(b, R.id.file_home);
    c.pause().stop().destroy();
    // A new standalone browser reopens in the last folder, a/, and home2 still points to the top
    // folder, so both survive the destroy.
    b = Robolectric.buildActivity(file.class).setup().get();
    assertEquals(dir + "/a/   (1 + 1)", text(b, R.id.path));
    press(b, R.id.file_home2);
    assertEquals(dir + "/   (2 + 2)", text(b, R.id.path));
  }

  @Test
  public void missingFolderAndBackAtRoot() throws Exception
  {
    file b = open(dir + "/gone/deeper");
    // A missing folder falls back to the nearest parent that exists, here two levels up, and an
    // alert is shown.
    assertTrue(text(b, R.id.path).startsWith(dir + "/   ("));
    assertEquals(dir + "/gone/deeper: Changed to parent directory", alert());

    b = open("/");
    int beeps = beeps();
    String root = text(b, R.id.path);
    press(b, R.id.file_back);
    // At the root, back only beeps, and ../ stays at the root.
    assertEquals(beeps + 1, beeps());
    assertEquals(root, text(b, R.id.path));
    assertTrue(root.startsWith("/   ("));
    click(b, "../");
    assertEquals(root, text(b, R.id.path));
  }

  @Test
  public void pathLineCyclesTheSort() throws Exception
  {
    // m.txt is the newest file and z.txt the oldest; sizes are 3, 1 and 5 bytes.
    make("a.txt", "123").setLastModified(2000000000000L);
    make("m.txt", "1").setLastModified(3000000000000L);
    make("z.txt", "12345").setLastModified(1000000000000L);
    file b = open(dir);
    assertEquals(Arrays.asList("a.txt", "m.txt", "z.txt"), names(b));
    press(b, R.id.path);
    assertEquals("BY SIZE: " + dir + "/   (0 + 3)", text(b, R.id.path));
    // By size, ascending: 1, 3, 5 gives m, a, z.
    assertEquals(Arrays.asList("m.txt", "a.txt", "z.txt"), names(b));
    press(b, R.id.path);
    assertEquals("BY TIME: " + dir + "/   (0 + 3)", text(b, R.id.path));
    // By time, oldest first, gives z, a, m; a third press goes back to name order.
    assertEquals(Arrays.asList("z.txt", "a.txt", "m.txt"), names(b));
    press(b, R.id.path);
    assertEquals(Arrays.asList("a.txt", "m.txt", "z.txt"), names(b));
  }

  static List<String> names(file b)
  {
    List<String> names = new ArrayList<String>();
    // Skips the ./ and ../ rows and keeps each row's last word.
    for (String s : rows(b).subList(2, rows(b).size())) names.add(s.substring(s.lastIndexOf(' ') + 1));
    return names;
  }

  @Test
  public void folderInfosAskForLandscape() throws Exception
  {
    file b = open(dir);
    hold(b, R.id.path);
    // In portrait, a long press on the path line only asks the user to turn the device.
    assertEquals("Twist to landscape!", alert());
  }

  @Test
  @Config(qualifiers = "land")
  public void landscapeShowsFolderInfosAndDates() throws Exception
  {
    make("a/inner.txt", "abc");
    make("a/sub/deep.txt", "abcd");
    make("z.txt", "12345").setLastModified(1000000000000L);
    file b = open(dir);
    assertTrue((b.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    // Landscape adds a date column, which is blank for folders, and the window is fullscreen.
    assertEquals("                   <DIR> a/", rows(b).get(2));
    assertEquals(Utils.ttoa(1000000000000L, "yyyy-MM-dd HH:mm ") + "      5 z.txt", rows(b).get(3));
    hold(b, R.id.path);
    // A long press on the path line adds folder figures; the last two match the two files beneath
    // a/ and their 3 + 4 = 7 bytes. Another long press hides them again.
    assertEquals(" 1   1     2    7  <DIR> a/", rows(b).get(2));
    hold(b, R.id.path);
    assertEquals("                   <DIR> a/", rows(b).get(2));
  }

  @Test
  public void smartFilterChoosesAndToggles() throws Exception
  {
    make("photos/p.jpg", "x");
    make("docs/d.txt", "x");
    make("x.png", "x");
    make("y.txt", "x");
    file b = standalone(dir).get();
    assertEquals("Smart Filter", text(b, R.id.file_smart));
    press(b, R.id.file_smart);
    choose(1);
    assertEquals("SMART", text(b, R.id.file_smart));
    // Item 1 picks the image filter, so docs/, which holds no image, is hidden along with y.txt,
    // and the count becomes (1 + 1).
    assertEquals(dir + "/   *.jpg.jpeg.png.gif   (1 + 1)", text(b, R.id.path));
    assertEquals(Arrays.asList("photos/", "x.png"), names(b));
    press(b, R.id.file_smart);
    // Pressing the button again turns the filter off.
    assertEquals(Arrays.asList("docs/", "photos/", "x.png", "y.txt"), names(b));

    b = open(dir, "smart", "txt.csv");
    // A filter given by the caller changes the label, and a long press then only beeps without
    // opening the chooser dialog.
    assertEquals("Smart Mode", text(b, R.id.file_smart));
    int beeps = beeps();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    hold(b, R.id.file_smart);
    assertEquals(beeps + 1, beeps());
    assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    press(b, R.id.file_smart);
    assertEquals(Arrays.asList("docs/", "y.txt"), names(b));
  }

  static List<String> picked(Activity b)
  {
    assertTrue(b.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
    return shadowOf(b).getResultIntent().getStringArrayListExtra("res");
  }

  @Test
  public void pickReturnsFileOrFolder() throws Exception
  {
    File doc = make("y.txt", "x");
    File folder = make("f", null);
    file b = open(dir);
    click(b, "y.txt");
    // The result list holds the picked path and then the current folder.
    assertEquals(Arrays.asList(doc.getPath(), dir), picked(b));

    // With allow_dir_path set, a long press on a folder picks it.
    b = open(dir, "allow_dir_path", "1", "forbid_file_path", "1");
    hold(b, "f/");
    assertEquals(Arrays.asList(folder.getPath(), dir), picked(b));

    // smart_ignore lets a file through even when it does not match the filter.
    b = open(dir, "smart", "jpg", "smart_ignore", "1");
    click(b, "y.txt");
    assertEquals(Arrays.asList(doc.getPath(), dir), picked(b));
  }

  @Test
  public void refusedPicks() throws Exception
  {
    make("y.txt", "x");
    make("f", null);
    // Each of these caller settings turns a click on y.txt into a beep, and the browser stays
    // open.
    String[][] callers = { { "forbid_file_path", "1" }, { "smart", "jpg" } };
    for (String[] extras : callers)
    {
      file b = open(dir, extras);
      int beeps = beeps();
      click(b, "y.txt");
      assertEquals(beeps + 1, beeps());
      assertFalse(b.isFinishing());
    }
    file b = open(dir);
    // Without allow_dir_path, a long press on a folder opens a menu titled with the folder's name
    // instead of picking it.
    hold(b, "f/");
    assertFalse(b.isFinishing());
    assertEquals("f", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

    // Resets the statics again so the next browser is treated as a standalone start.
    newProcess();
    b = standalone(dir).get();
    click(b, "y.txt");
    assertFalse(b.isFinishing());
    assertEquals("Standalone app doesn't allow this selection!", alert());
  }

  @Test
  public void fileOperationsDeleteAndMove() throws Exception
  {
    File gone = make("gone.txt", "x");
    File lone = make("lone.txt", "x");
    make("src/f1.txt", "x");
    make("src/sub/s.txt", "x");
    make("tree/t.txt", "x");
    File dest = make("dest", null);
    file b = open(dir);
    hold(b, "gone.txt");
    // In a file's menu, item 0 deletes the file and refreshes the list.
    choose(0);
    assertFalse(gone.exists());
    assertFalse(rows(b).toString().contains("gone.txt"));

    int beeps = beeps();
    hold(b, "lone.txt");
    choose(1);
    // Moving a file with no destination set only beeps.
    assertEquals(beeps + 1, beeps());
    assertTrue(lone.exists());

    hold(b, "dest/");
    choose(0);
    // Item 0 in a folder's menu marks that folder as the destination, and its row then shows
    // <DEST>.
    assertEquals(" <DEST> dest/", rows(b).get(row(b, "dest/")));
    hold(b, "lone.txt");
    choose(1);
    assertTrue(new File(dest, "lone.txt").exists());
    hold(b, "src/");
    // Folder item 1 moves only the folder's own files, so sub/ stays behind; item 2 also moves its
    // subfolders; item 3 moves the folder itself into the destination.
    choose(1);
    assertTrue(new File(dest, "f1.txt").exists());
    assertTrue(new File(dir, "src/sub").exists());
    hold(b, "src/");
    choose(2);
    assertTrue(new File(dest, "sub/s.txt").exists());
    hold(b, "tree/");
    choose(3);
    assertTrue(new File(dest, "tree/t.txt").exists());
    // Of the folders, src/ remains, now empty; tree/ is gone and no files are left at the top.
    assertEquals(Arrays.asList("dest/", "src/"), names(b));
  }

  @Test
  public void folderOperationsDelete() throws Exception
  {
    File del = make("del/f.txt", "x").getParentFile();
    make("del/d/g.txt", "x");
    file b = open(dir);
    hold(b, "del/");
    // Folder items 4, 5 and 6 delete, in turn, its files, then its files and subfolders, then the
    // folder itself.
    choose(4);
    assertEquals(Arrays.asList("d"), Arrays.asList(del.list()));
    make("del/f.txt", "x");
    hold(b, "del/");
    choose(5);
    assertEquals(0, del.list().length);
    hold(b, "del/");
    choose(6);
    assertFalse(del.exists());
  }

  @Test
  public void speakModeSpeaksEntries() throws Exception
  {
    make("a", null);
    make("z.txt", "12345");
    file b = open(dir);
    // Pressing dir2 switches speak mode on; before the speech engine is ready, a click shows an
    // alert with the name and picks nothing.
    press(b, R.id.file_dir2);
    click(b, "z.txt");
    assertFalse(b.isFinishing());
    assertTrue(alert().startsWith("No TTS:\n"));
    assertTrue(alert().endsWith("\n\nz.txt"));

    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // Reporting a successful init lets later clicks speak.
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    click(b, "a/");
    assertEquals("a", shadowOf(tts).getLastSpokenText());
    // In speak mode, a folder click speaks the name but stays in the same folder.
    assertEquals(dir + "/   (1 + 1)", text(b, R.id.path));
    press(b, R.id.path);
    // The sort still changes, and its German label is spoken.
    assertEquals("Sortieren nach Groesse", shadowOf(tts).getLastSpokenText());
    click(b, "z.txt");
    // A file is spoken as its name followed by its size, and it is not picked.
    assertEquals("z.txt 5", shadowOf(tts).getLastSpokenText());
    assertFalse(b.isFinishing());

    press(b, R.id.file_dir2);
    click(b, "a/");
    // After speak mode is switched off, clicks open folders again, and the size sort chosen
    // earlier is kept.
    assertEquals("BY SIZE: " + dir + "/a/   (0 + 0)", text(b, R.id.path));
  }

  @Test
  public void displayFontBottomAndClose() throws Exception
  {
    // 40 files make 42 rows, counting ./ and ../.
    for (int i = 0; i < 40; i++) make("f" + (100 + i), "x");
    file b = open(dir);
    ListView list = b.getListView();
    float small = ((TextView) b.getListAdapter().getView(0, null, list)).getTextSize();
    // A short press on cancel enlarges the row font; a long press closes the browser.
    press(b, R.id.file_cancel);
    assertTrue(((TextView) b.getListAdapter().getView(0, null, list)).getTextSize() > small);
    press(b, R.id.file_bottom);
    shadowOf(Looper.getMainLooper()).idle();
    // Bottom scrolls to the last row, index 41, and a long press on it scrolls back to the top.
    assertEquals(41, list.getLastVisiblePosition());
    hold(b, R.id.file_bottom);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, list.getFirstVisiblePosition());
    hold(b, R.id.file_cancel);
    assertTrue(b.isFinishing());
  }
}
