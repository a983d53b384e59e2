/*
 * Tests the static helpers in au.Utils: log collection and filtering, dialogs and toasts,
 * line-based file reading and writing with encoding detection, the German voice calculator, number
 * and byte conversions, string helpers, preferences and storage paths, and screen orientation.
 * Utils keeps static state between calls, such as the log list and its switches, the pending error
 * and the calculator's last result, so the order of calls inside each test matters and the @After
 * method resets the log switches.
 */
package de.beldenix.acadetalk;

import static au.Utils.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static de.beldenix.acadetalk.FileTest.alert;
import static de.beldenix.acadetalk.FileTest.beeps;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import au.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

// jobs 14 to 20: the au.Utils helpers
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void collectLogsAgain()
  {
    // The log switches are static and would leak into the next test.
    Utils.logname = null;
    Utils.logging = false;
    Utils.logs_lock = false;
    Utils.log_filter(null);
  }

  @Test
  public void logCollectsFiltersOrGoesToLogcat()
  {
    // A null list starts a fresh collection, so entries are numbered from 0.
    Utils.logs = null;
    Utils.log("web", "one");
    Utils.log_filter("fi");
    // While the filter "fi" is set, the web tag is dropped and the file tag is kept.
    Utils.log("web", "dropped");
    Utils.log("file", "two");
    Utils.log_filter(null);
    // Timed from the current millisecond count, so the logged elapsed time is 0 ms.
    Utils.log_time("x", Utils.milsec());
    assertEquals(Arrays.asList("0: web: one", "1: file: two", "2: TIME x: 0 ms"), Utils.logs);

    int beeps = beeps();
    Utils.logs_lock = true;
    Utils.log("locked");
    // While logs_lock is set, one log call plays two tones and adds no entry.
    assertEquals(beeps + 2, beeps());
    assertEquals(3, Utils.logs.size());

    Utils.logname = "acade";
    Utils.log("m", "silent");
    Utils.logging = true;
    // With logname set, nothing is written until logging is true; entries then go to Logcat under
    // that tag and no longer to the list.
    Utils.log("m", "shown");
    assertEquals(1, ShadowLog.getLogsForTag("acade").size());
    assertTrue(ShadowLog.getLogsForTag("acade").get(0).msg.endsWith("** m: shown"));
    assertEquals(3, Utils.logs.size());
  }

  @Test
  public void messagesShowDialogsToastsAndClip()
  {
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    int beeps = beeps();
    Utils.alert("Achtung", a);
    assertEquals(beeps + 1, beeps());
    // One tone of the asserted type is played before the alert appears.
    assertEquals(97, ShadowToneGenerator.getPlayedTones().get(beeps).type());
    assertEquals("Achtung", alert());
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

    Utils.infos("Infos", new String[] { "a", "b" }, a);
    assertEquals("Infos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    assertArrayEquals(new String[] { "a", "b" }, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());

    AlertDialog dialog = Utils.dialog("Frage", "Nein", a).show();
    assertEquals("Nein", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

    Utils.toast("hallo", a);
    assertEquals("hallo", ShadowToast.getTextOfLatestToast());
    assertNull(Utils.clip("kopie", a));
    // clip() with text copies it, returns null and shows a toast; with null it returns the
    // clipboard text.
    assertEquals("kopie: Copied to Clipboard", ShadowToast.getTextOfLatestToast());
    assertEquals("kopie", Utils.clip(null, a));

    // An error with no activity is only stored and returns false; error(null, a) shows the stored
    // errors joined by " - " and returns true.
    assertFalse(Utils.error(new Exception("e1"), null));
    Utils.error(new Exception("e2"), null);
    assertTrue(Utils.error(null, a));
    assertEquals("java.lang.Exception: e1 - java.lang.Exception: e2", alert());
    Utils.error(null, null);
    // After error(null, null), nothing is pending, so showing returns false.
    assertFalse(Utils.error(null, a));
  }

  @Test
  public void filesReadWriteTestAndDump() throws Exception
  {
    String latin = tmp.getRoot() + "/latin.txt", utf = tmp.getRoot() + "/utf.txt";
    List<String> lines = Arrays.asList("Grüße", "", "", "Ähre", "");
    assertNull(writeList(latin, lines, 0, IO_FLAG_LATIN1));
    // Latin-1 uses one byte per character plus a newline per line: 6 + 1 + 1 + 5 + 1 = 14 bytes.
    assertEquals(6 + 1 + 1 + 5 + 1, new File(latin).length());
    assertEquals(IO_FLAG_EXISTS | IO_FLAG_LATIN1, testFile(latin, 0));
    assertEquals(lines, readList(latin, null, 0, IO_FLAG_AUTO));
    assertNull(writeList(utf, lines, 0, 0));
    assertEquals(IO_FLAG_EXISTS | IO_FLAG_UTF8, testFile(utf, 0));
    assertEquals(lines, readList(utf, null, 0, IO_FLAG_AUTO));
    // EMPTY0 drops every empty line; EMPTY1 collapses each run of empty lines into one.
    assertEquals(Arrays.asList("Grüße", "Ähre"), readList(utf, null, 0, IO_FLAG_EMPTY0));
    assertEquals(Arrays.asList("Grüße", "", "Ähre", ""), readList(utf, null, 0, IO_FLAG_EMPTY1));
    // A count of 2 reads only the first two lines.
    assertEquals(Arrays.asList("Grüße", ""), readList(utf, null, 2, 0));
    // Appends only the first line, since the count is 1.
    assertNull(writeList(utf, Arrays.asList("mehr", "nicht"), 1, IO_FLAG_APPEND));
    assertEquals(Arrays.asList("Grüße", "", "", "Ähre", "", "mehr"), readList(utf, null, 0, 0));

    File empty = tmp.newFile(), binary = tmp.newFile();
    Files.write(binary.toPath(), new byte[] { 0, 1, 2, 0 });
    // A directory reports only EXISTS, and a missing file reports no flags at all.
    assertEquals(IO_FLAG_EXISTS, testFile(tmp.getRoot().getPath(), 0));
    assertEquals(IO_FLAG_EXISTS | IO_FLAG_EMPTY, testFile(empty.getPath(), 0));
    assertEquals(IO_FLAG_EXISTS | IO_FLAG_BINARY, testFile(binary.getPath(), 0));
    assertEquals(0, testFile(tmp.getRoot() + "/none", 0));
    assertNull(readList(tmp.getRoot() + "/none", null, 0, 0));
    // Writing to a directory returns a non-null error.
    assertNotNull(writeList(tmp.getRoot().getPath(), lines, 0, 0));

    // Four bytes cover "Grü", because ü takes two bytes in UTF-8.
    assertArrayEquals("Grü".getBytes("UTF-8"), readBytes(utf, 4));
    assertNull(readBytes(empty.getPath(), 0));
    // Each line shows a hex offset, 16 bytes in groups of four, and the quoted text with
    // unprintable bytes as dots.
    assertEquals(Arrays.asList(
      "0000: 41 42 43 44  45 46 47 48  49 4a 4b 4c  4d 4e 4f 50 \"ABCDEFGHIJKLMNOP\"",
      "0010: 51 0a 53 \"Q.S\""), dumpBytes(null, "ABCDEFGHIJKLMNOPQ\nS".getBytes(), 0));
    // A limit of 16 bytes gives one line.
    assertEquals(1, dumpBytes(null, "ABCDEFGHIJKLMNOPQ\nS".getBytes(), 16).size());
  }

  @Test
  public void voiceCalculator()
  {
    // Words are evaluated left to right with no precedence: 3 / 8 + 1 = 1.375, shown as "1,38"
    // with two decimals and a decimal comma.
    assertEquals("1,38", strcalc("drei durch acht plus eins"));
    assertEquals("1000,5", strcalc("1.000 plus 0,5"));
    // Wurzel is postfix: sqrt(9) / 4 = 0.75; in the same way, "30 Sinus" takes degrees, giving
    // 0.5.
    assertEquals("0,75", strcalc("neun Wurzel durch vier"));
    assertEquals("2,5", strcalc("zwei hoch drei mal 0,5 minus 1,5"));
    assertEquals("1,5", strcalc("7,5 rest zwei"));
    assertEquals("0,5", strcalc("30 Sinus"));
    assertEquals("3,14", strcalc("PI"));
    // Empty input repeats the last result.
    assertEquals("3,14", strcalc(""));
    // "ist halb" stores 2.5 under halb, which the next line uses: 2.5 * 3 = 7.5.
    assertEquals("2,5", strcalc("fünf durch zwei ist halb"));
    assertEquals("7,5", strcalc("halb mal drei"));
    // The trailing keyword sets 3 decimals, and when it stands alone, the last result is shown
    // again with 2 decimals.
    assertEquals("0,667", strcalc("zwei durch drei fix 3"));
    assertEquals("0,67", strcalc("fix 2"));

    assertEquals(" 2 Operanden in Folge sind nicht erlaubt!", strcalc("drei vier"));
    assertEquals(" 2 Operatoren in Folge sind nicht erlaubt!", strcalc("drei plus mal vier"));
    assertEquals(" Nach einem Operator wird ein Operand erwartet!", strcalc("drei plus"));
    assertEquals(" Variablenname fehlt oder ist ein Schlüsselwort!", strcalc("drei ist"));
    assertEquals(" Variablenname darf keine Zahl sein!", strcalc("drei ist 5"));
    assertEquals(" Variable 'zehn' nicht definiert!", strcalc("zehn plus eins"));
    assertEquals(" Maximal 16 Nachkommastellen!", strcalc("fix 17"));
    // Errors leave the last good result, 0.667, which is shown here with two decimals.
    assertEquals("0,67", strcalc(""));
  }

  @Test
  public void numbersAndBytes() throws Exception
  {
    // atod reads a decimal comma and returns the given default on bad input, while dtoa writes a
    // decimal point.
    assertEquals(1.5, atod("1,5", 0), 0);
    assertEquals(-1, atod("x", -1), 0);
    assertEquals(42, atoi("42", 0));
    assertEquals(-1, atoi("4x", -1));
    assertEquals(9000000000L, atol("9000000000", 0));
    assertEquals("2.3", dtoa(2.345, 1));

    byte[] buf = { 0, 'a', 'b', 0, 'c' };
    // Reads a zero-terminated string from the offset; at a zero byte it gives null.
    assertEquals("ab", bytes2str(buf, 1, null));
    assertNull(bytes2str(buf, 0, null));
    // Writing "x" at offset 1 leaves {0, x, 0, 0, c}, and a string too long for the buffer leaves
    // it unchanged.
    assertArrayEquals(new byte[] { 0, 'x', 0, 0, 'c' }, str2bytes("x", buf, 1, null));
    assertArrayEquals(new byte[] { 1 }, str2bytes("xy", new byte[] { 1 }, 0, null));
    // Big-endian: 0x010203 in 3 bytes is {1, 2, 3}, and bytes 1 to 3 of {1, 2, 3, 4} read as
    // 0x020304.
    assertArrayEquals(new byte[] { 1, 2, 3 }, long2bytes(0x010203L, null, 0, 3));
    assertEquals(0x020304L, bytes2long(new byte[] { 1, 2, 3, 4 }, 1, 3));
    assertEquals(0x030201L, swap2long(0x010203L, 3));

    // Gives the next prime above n, so 13 gives 17, and 0 when n is out of range.
    assertEquals(2, prime(1));
    assertEquals(17, prime(13));
    assertEquals(0, prime(2000000000));
    // Starting at ~0 and complementing the result gives the standard CRC-32 check value for
    // "123456789".
    assertEquals(0xCBF43926, ~crc32("123456789".getBytes(), 9, ~0));
    assertEquals(2451545, juldate(2000, 1, 1));
    // The two calendars join without a gap: 1582-10-04 and 1582-10-15 are consecutive day numbers.
    assertEquals(2299161, juldate(1582, 10, 15));
    assertEquals(2299160, juldate(1582, 10, 4));
    assertEquals(0, juldate(-4713, 1, 1));
    assertEquals("2001-09", ttoa(1000000000000L, "yyyy-MM"));
  }

  @Test
  public void strings()
  {
    assertEquals("Grüße", pc2latin1("Gr\u0081\u00e1e"));
    assertTrue(strCommonChar("abc", "xc"));
    assertFalse(strCommonChar("abc", "xy"));
    assertTrue(isNumeric("123"));
    assertFalse(isNumeric("12a"));
    // strcmp compares case-sensitively, so 'B' sorts before 'a'; stricmp ignores case.
    assertTrue(strcmp("B", "a") < 0);
    assertTrue(stricmp("B", "a") > 0);
    assertTrue(stristarts("Hallo", "hA"));
    assertTrue(strstarts("hallo", new String[] { "x", "ha" }));
    assertFalse(strstarts("hallo", new String[] { "x", "Ha" }));
    assertTrue(stricontains("Hallo Welt", "WELT"));
    assertFalse(stricontains(null, "x"));
    assertFalse(stricontains("Welt", "Welten"));
    assertTrue(stricontains_one("abc", new String[] { "x", "B" }));
    assertFalse(stricontains_all("abc", new String[] { "a", "x" }));
    assertTrue(strxcontains("Hallo", "lL"));
    assertEquals("ab", strip("--ab-", "-", "-"));
    // With true, NUL and blanks are stripped as well, and an all-blank string gives null.
    assertEquals("ab", strip("\0 ab ", " ", " ", true));
    assertNull(strip("   ", " ", null, true));
    // The tab pads "a" out to the next multiple of 4 columns.
    assertEquals("a   b", expand("a\tb", 4));
    assertEquals("rest", strcut("pre-rest", "pre-"));
    assertEquals("x", strcut("x", "y"));
    assertEquals("Abc", capitalize("abc"));
    assertEquals("aBC", lowerize("ABC"));
    List<String> list = new ArrayList<String>(Arrays.asList("b", "A", "c"));
    strisort(list);
    assertEquals(Arrays.asList("A", "b", "c"), list);
    String[] slots = new String[2];
    assertEquals(-1, strlist(slots, "x", false));
    assertEquals(0, strlist(slots, "x", true));
    assertEquals(1, strlist(slots, "y", true));
    assertEquals(0, strlist(slots, "x", true));
    // strlist returns the index of an existing or newly stored entry, and -1 when the entry is
    // absent and not added, or when every slot is taken.
    assertEquals(-1, strlist(slots, "z", true));
  }

  @Test
  public void settingsStorageAndOrientation() throws Exception
  {
    Context ctx = RuntimeEnvironment.getApplication();
    SharedPreferences shared = ctx.getSharedPreferences("acadefile", Context.MODE_PRIVATE);
    strput(shared, "hist", new String[] { "a", "b", "c" });
    assertArrayEquals(new String[] { "a", "b" }, strget(shared, "hist", 2));
    // strget returns the requested count, padding with null beyond the stored entries.
    assertArrayEquals(new String[] { "a", "b", "c", null }, strget(shared, "hist", 4));

    // The internal storage path equals /sdcard after resolution; storage slot 3 gives null here.
    assertEquals(realpath("/sdcard"), getISD(ctx));
    assertNull(getStorage(3, ctx));

    String dir = tmp.getRoot().getCanonicalPath() + "/x/y";
    assertEquals(dir, mkdir(dir));
    assertTrue(new File(dir).isDirectory());
    assertEquals(dir, mkdir(dir));
    // mkdir creates missing parents and returns the path, including when it already exists, and
    // returns null when the path is a file.
    assertNull(mkdir(tmp.newFile().getPath()));
    assertEquals(dir, realpath(dir + "/../y"));

    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    orientation(ORIENTATION_LANDSCAPE, a);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
    orientation(ORIENTATION_REVERSE, a);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, a.getRequestedOrientation());
    orientation(ORIENTATION_LOCK, a);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
  }
}
