/*
 * A directory browser and file picker: it lists one directory at a time, lets the user move
 * between folders with buttons, filter by extension, sort, and hear entries spoken, and returns a
 * chosen path to a calling activity. State is split between static fields, which outlive one
 * instance and are read on the next onCreate, and instance fields; `flags` is a bitmask that is
 * saved to preferences on every pause together with cwd, home, home2 and voice. showDir rebuilds
 * the parallel `item` (display text) and `path` lists, and every list click uses the row position
 * to index `path`. Long presses on rows open a dialog that deletes entries or moves them into
 * `dest_dir`.
 */
package de.beldenix.acadetalk;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import au.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class file extends ListActivity implements View.OnLongClickListener {

  /**
   * Tag passed to every Utils.log call in this class.
   */
  static final String CNAME = "file";

  private final String PREFS = "acadefile";
  /**
   * Fallback for cwd, home and home2 when no preference is stored.
   */
  private final String DFLTDIR = "/mnt/sdcard";
  /**
   * Skipped when searching a subtree in checkDir, and refused by delDir when it is the top
   * directory.
   */
  private final String BANNEDDIR = DFLTDIR + "/Android";
  /**
   * Depth bound for the recursive walks in checkDir, delDir and walkDir, so deep or looping trees
   * stop after 200 levels.
   */
  private final int LEVELLIMIT = 200;

  /**
   * Bit values ORed into `flags`; each button toggles or tests one of them through flag().
   */
  private final int F_STANDALONE = 0x0001, F_LARGEFONT = 0x0002, F_DIRINFOS = 0x0004;
  private final int F_SMARTMODE = 0x0010, F_SMARTARGS = 0x0020, F_SMARTIGNORE  = 0x0040;
  private final int F_SPEAK = 0x0080, F_ALLOW_DIR = 0x0100, F_FORBID_FILE = 0x0200;

  /**
   * Static, so toggles survive from one instance to the next within the process as well as through
   * preferences.
   */
  private static int flags;
  /**
   * A nonzero value here overrides the stored voice in onCreate and is written back there.
   */
  public  static int tts_voice;
  private static int voice;
  /**
   * Target of a long press on Back; once set it stays set, so a later start without caller data is
   * not marked standalone.
   */
  private static String first;
  private static String smarts;
  /**
   * Extensions from splitting `smarts` on runs of dots; a leading dot gives an empty first
   * element, so ".jpg.png" becomes ["", "jpg", "png"].
   */
  private static String[] smart;
  /**
   * 0 = name, 1 = size, 2 = time, as spoken on the path bar; passed to Utils.filesort.
   */
  private static int sort;
  /**
   * Button text size in pixels, captured the first time setButtons runs.
   */
  private static float tsize;
  public  static String cwd_path;
  /**
   * Directory that move operations write into; rows whose path equals it are shown as <DEST>.
   */
  public  static String dest_dir;
  /**
   * Cleared by onCreate once the extras have been read, so only one start uses them.
   */
  public  static boolean newdata;      // new intent data from caller
  private boolean landscape;

  private String cwd;
  private String home;
  private String home2;
  /**
   * Display rows; entry i describes path.get(i), and the first two rows are always "./" and "../".
   */
  private List<String> item;
  private List<String> path;

  private static TextToSpeech tts = null;
  private static boolean tts_ok = false;
 
  /**
   * Totals filled by walkDir for one subtree and read by showDir right after each call.
   */
  private long walk_bytes;
  private int walk_dirs;
  private int walk_files;
  private int walk_levels;

  private boolean flag(int f)     { return (flags & f) != 0; }

  private void beep()             { Utils.beep(); }
  private void beep_ok()          { Utils.beep(200, 1, 100); }
  private void alert(String s)    { Utils.alert(s, this); }
  private int color(String s)     { return Color.parseColor(s); }

  // ---------------------------------------------------------------------------
  // prefs
  // ---------------------------------------------------------------------------

  private void restorePrefs()
  {
    Utils.log(CNAME, "ENTER restorePrefs");
    // The stored flags are restored here, so bits such as speak and large font come back after a
    // restart.
    SharedPreferences mPrefs = this.getSharedPreferences(PREFS, MODE_PRIVATE);
    if (mPrefs != null)
    {
      flags  = mPrefs.getInt("flags", 0);
      voice  = mPrefs.getInt("voice", 0);
      cwd    = mPrefs.getString("cwd",   DFLTDIR);
      home   = mPrefs.getString("home",  DFLTDIR);
      home2  = mPrefs.getString("home2", DFLTDIR);
    }
    else
    {
      flags   = 0;
      voice   = 0;
      cwd     = DFLTDIR;
      home    = DFLTDIR;
      home2   = DFLTDIR;
    }
    // Kept equal to cwd here and again in showDir.
    cwd_path = cwd;
    Utils.log(CNAME, "LEAVE restorePrefs");
  }

  private void savePrefs()
  {
    Utils.log(CNAME, "ENTER savePrefs");
    SharedPreferences mPrefs = this.getSharedPreferences(PREFS, MODE_PRIVATE);
    if (mPrefs != null)
    {
      SharedPreferences.Editor ed =  mPrefs.edit();
      ed.putInt("flags", flags);
      ed.putInt("voice", voice);
      ed.putString("cwd",   cwd);
      ed.putString("home",  home);
      ed.putString("home2", home2);
      // commit writes synchronously before onPause returns.
      ed.commit();
    }
    Utils.log(CNAME, "LEAVE savePrefs");
  }

  // ---------------------------------------------------------------------------
  // main
  // ---------------------------------------------------------------------------

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    Utils.log(CNAME, "ENTER onCreate");
    super.onCreate(savedInstanceState);
    // Landscape adds full-screen mode and wider rows with dates and directory statistics.
    landscape = ( getResources().getConfiguration().orientation 
                  == Configuration.ORIENTATION_LANDSCAPE );
    if (landscape) getWindow().addFlags(
      WindowManager.LayoutParams.FLAG_FULLSCREEN  );

    setContentView(R.layout.file);
    restorePrefs();

    if (newdata)
    {
      // Keeps only the large-font and speak bits; every other mode is rebuilt from the extras
      // below. Stored flags 0x0091 become 0x0080.
      flags &= F_LARGEFONT | F_SPEAK;
      smart = null;
      sort = 0;
      Bundle extras = getIntent().getExtras();
      if (extras != null)
      {
        String s = extras.getString("smart");
        if (s != null)
        {
          smarts = s;       //copy by reference
          smart = smarts.split("\\.+");
          flags |= F_SMARTARGS;
        }
        s = extras.getString("smart_ignore");
        // Only whether the extra is present matters here, not its value.
        if (s != null) flags |= F_SMARTIGNORE;
        s = extras.getString("allow_dir_path");
        if (s != null) flags |= F_ALLOW_DIR;
        s = extras.getString("forbid_file_path");
        if (s != null) flags |= F_FORBID_FILE;
        s = extras.getString("cwd");
        if (s != null)
        {
          cwd = s;
          cwd_path = s;
        }
      }
      first = cwd;            // cwd of intent for back with long press
      newdata = false;
    }
    else
    {
      if (first == null)      // started without caller data: standalone
      {
        flags |= F_STANDALONE;
        flags &= ~F_DIRINFOS;
        flags &= ~F_SMARTMODE;
        flags &= ~F_SMARTARGS;
        first = cwd;          // first for back long press for preference cwd
      }
    }

    // long click handlers for the buttons
    findViewById(R.id.path).setOnLongClickListener(this);
    findViewById(R.id.file_smart).setOnLongClickListener(this);
    findViewById(R.id.file_back).setOnLongClickListener(this);
    findViewById(R.id.file_home).setOnLongClickListener(this);
    findViewById(R.id.file_home2).setOnLongClickListener(this);
    findViewById(R.id.file_dir1).setOnLongClickListener(this);
    findViewById(R.id.file_dir2).setOnLongClickListener(this);
    findViewById(R.id.file_bottom).setOnLongClickListener(this);
    findViewById(R.id.file_cancel).setOnLongClickListener(this);

    // Voice precedence: a nonzero static tts_voice, then the stored voice, then 2.
    if      (tts_voice > 0) voice = tts_voice;
    else if (voice == 0) voice = 2;
    tts_voice = voice;
    // The engine starts asynchronously; tts_ok stays false until its onInit callback succeeds.
    ttsInit();

    setButtons();
    // Restores the last directory; showDir climbs to a readable parent if it no longer exists.
    showDir(cwd);
    Utils.log(CNAME, "LEAVE onCreate");
  }


  @Override
  public void onPause()
  {
    Utils.log(CNAME, "ENTER onPause");
    super.onPause();
    // Saving on every pause keeps cwd and the home marks even if the process is later killed.
    savePrefs();
    Utils.log(CNAME, "LEAVE onPause");
  }


  @Override
  public void onDestroy()
  {
    Utils.log(CNAME, "ENTER onDestroy");
    super.onDestroy();
    // Shuts down the shared static engine; the next onCreate creates a new one.
    ttsExit();
    Utils.log(CNAME, "LEAVE onDestroy");
  }

  // ---------------------------------------------------------------------------
  // handle short and long click
  // ---------------------------------------------------------------------------

  @Override
  public void onListItemClick(ListView l, View v, int position, long id)
  {
    listClick(position, false);
  }


  // onClick + onLongClick    (normal button) --> layout with onClick="enter"

  @Override
  public boolean onLongClick(View view)
  {
    // Returning true consumes the long press so it does not also count as a click.
    itemClick(view.getId(), true);
    return true;
  }

  // Function called from XML clicks.

  public void enter(View view)
  {
    itemClick(view.getId(), false);
  }


  // handle global (non list-) clicks

  private void itemClick(int id, boolean longclick)
  {
    // Dispatches by view id; the same id means different actions for short and long clicks.
    switch (id)
    {
      case R.id.path:
        if (longclick)
        {
          // Directory statistics are only drawn in landscape, hence the hint in portrait.
          flags ^= F_DIRINFOS;
          setButtons();
          if (flag(F_SPEAK)) ttsSpeak("Verzeichnis-Infos "+ (flag(F_DIRINFOS)?"ein":"aus"));
          if (flag(F_DIRINFOS) && !landscape) alert("Twist to landscape!");
        }
        else
        {
          // Cycles 0, 1, 2, 0: with sort at 2 the increment gives 3 and 3 % 3 is 0.
          sort = ++sort % 3;
          if (flag(F_SPEAK)) ttsSpeak("Sortieren nach "+
                                      ((sort == 0) ? "Namen" :
                                       (sort == 1) ? "Groesse" : "Zeit"));
        }
        showDir(cwd);
        break;
      // A short click toggles filtering when an extension list exists; otherwise the dialog opens,
      // except when the list came from the caller, which only beeps.
      case R.id.file_smart:
        if (!longclick && smart != null)
        {
          flags ^= F_SMARTMODE;
          setButtons();
          showDir(cwd);
          break;
        } 
        if (flag(F_SMARTARGS)) { beep(); break; }
        smartFilter();
        break;
      case R.id.file_dir1:
        if (longclick)
        {
          // Long press goes to the path Utils.getESD returns, short press to /sdcard.
          String path = Utils.getESD(this);
          if (path != null) showDir(path);
          else beep();
        }
        else showDir("/sdcard");
        break;
      case R.id.file_back:
        if (longclick) 
        {
          showDir(first);
        }
        else
        {
          // The root has no parent, so Back stops there with a beep.
          if (cwd.equals("/")) { beep(); break; }
          File df = new File(cwd);
          showDir(df.getParent());
        }
        break;
      case R.id.file_home:
        // A long press stores the current directory as home without moving.
        if (longclick) { home = cwd; break; }
        showDir(home);
        break;
      case R.id.file_home2:
        if (longclick) { home2 = cwd; break; }
        showDir(home2);
        break;
      case R.id.file_bottom:
        // Short jumps to the last row, long to the first; the horizontal scroll is also reset to
        // the left edge.
        if (longclick) getListView().setSelection(0);
        else     getListView().setSelection(item.size() - 1);
        ((HorizontalScrollView) findViewById(R.id.hsv)).fullScroll(View.FOCUS_LEFT);
        break;
      case R.id.file_dir2:
        // Long press opens /storage, or the Utils.getUSB path when /storage cannot be read; short
        // press toggles speech.
        if (longclick)
        {
          File df = new File("/storage");
          if (!df.canRead())
          {
            String path = Utils.getUSB(this);
            if (path != null) { showDir(path); break; }
          }
          showDir("/storage");
        }
        else
        {
          flags ^= F_SPEAK;
          setButtons();
        }
        break;
      case R.id.file_cancel:
        // Long press closes without setting a result; short toggles the row font, and showLines
        // redraws it without listing the directory again.
        if (longclick) { finish(); break; }
        flags ^=  F_LARGEFONT;
        showLines();
        break;
      default:
        beep();
        break;
    }
  }


  // handle short/long click on a list entry;
  // in speak mode a short click speaks the entry instead of opening it

  private void listClick(int position, boolean longclick)
  {
    // While speech is playing, a short click only stops it and does nothing else.
    if (!longclick && ttsStop())    ; // stopped speaking
    else
    {
      // The row position indexes `path`, which showDir keeps aligned with the displayed rows.
      File file = new File(path.get(position));
      // In speak mode a short click speaks the name, and a long click falls through to the
      // short-click action below.
      if (flag(F_SPEAK))
      {
        if (!longclick)
        {
          String s = file.getName();
          // Names with '.' at index 15 and '-' or '_' at index 8 are read as date-time parts:
          // "ABCDEFGH_IJKLMN.jpg" is spoken as "ABCD-EF-GH IJ:KL:MN:.jpg".
          if (s.length() > 15)
            if (s.charAt(15) == '.')
              if ((s.charAt(8) == '-') || (s.charAt(8) == '_'))
                s = s.substring(0, 4) + "-" + s.substring(4, 6) 
                                      + "-" + s.substring(6, 8) 
                                      + " " + s.substring(9, 11) + ":" + s.substring(11, 13)
                                      + ":" + s.substring(13, 15) + ":" + s.substring(15);
          if (!file.isDirectory())
          {
            // The date is spoken when sorting by time or in landscape; the size when sorting by
            // size or in landscape.
            if ((sort == 2) || landscape)
            {
              s += Utils.ttoa(file.lastModified(), " yyyy.MM.dd");
            }
            if ((sort == 1) || landscape) s += " " + file.length();
          }
          ttsSpeak(s);
          return;
        }
        else longclick = false;
      }
      if (!file.canRead())
      {
        alert(file.getName() + ": Can't read");
        return;
      }
      // A long click returns a directory only if the caller allowed directories; otherwise it
      // opens the operations dialog. A short click opens directories and returns files.
      if (longclick)
      {
        if (file.isDirectory() && flag(F_ALLOW_DIR))
        {
          resFinish(file);
        }
        else doFile(file);
      }
      else
      {
        if (file.isDirectory()) showDir(path.get(position));
        else resFinish(file);
      }
    }
  }

  // ---------------------------------------------------------------------------
  // set result and finished
  // ---------------------------------------------------------------------------

  private void resFinish(File file)
  {
    // Without a caller there is no one to receive a result.
    if (flag(F_STANDALONE))
    {
      alert("Standalone app doesn't allow this selection!");
      return;
    }

    if (file.isDirectory() && !flag(F_ALLOW_DIR))
    {
      beep();
      return;
    }
    if (file.isFile() && flag(F_FORBID_FILE))
    {
      beep();
      return;
    }
    // Files must match the extension list unless the caller passed smart_ignore; with no list,
    // checkExt accepts every name.
    if (file.isFile() && !flag(F_SMARTIGNORE) && !checkExt(file.getName()))
    {
      beep();
      return;
    }
    // The result list holds the chosen path first and the current directory second, under the
    // "res" extra.
    ArrayList<String> res = new ArrayList<String>();
    res.add(file.getPath());
    res.add(cwd);
    Intent data = new Intent();
    data.putExtra("res", res);
    setResult(RESULT_OK, data);
    finish();
  }

  // ---------------------------------------------------------------------------
  // buttons and list content
  // ---------------------------------------------------------------------------

  private void setButtons()
  {
    TextView tv = (TextView) findViewById(R.id.file_smart);
    // Resetting to the original size on later calls stops the 1.2× and 1.5× scaling from
    // compounding.
    if (tsize == 0) tsize = tv.getTextSize();
    else            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize);
    if (flag(F_SMARTMODE))     { tv.setText("SMART"); tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize * 1.2f);
                               }
    else if (smart == null)     tv.setText("Smart Filter");
    else if (flag(F_SMARTARGS)) tv.setText("Smart Mode");
    else                        tv.setText("Smart / Filter");
    tv = (TextView) findViewById(R.id.file_dir2);
    if (flag(F_SPEAK))
    {
      tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize * 1.5f);
    }
    else tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize);
    tv = (TextView) findViewById(R.id.path);
    // The path bar color shows whether directory statistics are on.
    tv.setBackgroundColor( flag(F_DIRINFOS) ? color("#aa0000") : color("#880088"));
  }


  private boolean checkExt(String name)
  {
    // No extension list means no filtering.
    if (smart == null) return true;
    int idx = name.lastIndexOf('.');
    if (idx < 0) return false;
    // Matching ignores case: "Photo.JPG" yields "jpg". A name ending in '.' yields "", which
    // matches the empty first element of `smart`.
    String ext = name.substring(idx + 1).toLowerCase();
    for (int j = 0; j < smart.length; j++)
    {
      if (ext.equals(smart[j])) return true;
    }
    return false;
  }

  /**
   * Reports whether the subtree holds at least one readable matching file, returning at the first
   * match; it is false for unlistable directories and beyond LEVELLIMIT.
   */
  private boolean checkDir(File dir, int level)
  {
    if (level > LEVELLIMIT) return false;
    File[] files = dir.listFiles();
    if (files == null) return false;
    for (int i = 0; i < files.length; i++)
    {
      if (files[i].canRead())
      {
      if (files[i].isDirectory())
      {
      if (!files[i].getPath().equals(BANNEDDIR))
      {
      if (checkDir(files[i], level + 1)) return true;
      }}
      else
      {
      if (checkExt(files[i].getName())) return true;
      }}
    }
    return false;
  }


  private void showDir(String path0)
  {
    Utils.log(CNAME, "ENTER showDir, path0 = "+path0);

    File file = new File(path0);
    boolean fail = false;
    String path00 = path0;
    // Climbs to the nearest existing, readable directory: "/a/b/c.txt" becomes "/a/b" if that can
    // be read. `fail` records that it had to climb.
    while ((file != null) &&
           (path0 != null) &&
           (!file.exists() || 
            !file.isDirectory() ||
            !file.canRead() ))
    {
      path0 = file.getParent();
      // getParent returns null above the root, which ends the climb.
      if (path0 == null) break;
      file = new File(path0);
      fail = true;
    } 
    if ((path0 == null) || (file == null))
    {
      alert("Can't access directory");
      return;
    } 
    // The directory can pass the checks and still fail to list, so the null result is handled
    // separately.
    File[] files = file.listFiles();
    if (files == null)
    {
      alert("Can't access directory");
      return;
    } 

    if (fail) alert(path00 + ": Changed to parent directory");
    // cwd changes only after the directory has listed, so a failed call leaves the previous
    // directory in place.
    cwd = cwd_path = Utils.realpath(file);
    Utils.log(CNAME, "STATE showDir, cwd = "+cwd);

    String title = cwd + (cwd.equals("/") ? "" : "/");
    int ndir = 0;
    int nfil = 0;

    if ( flag(F_SMARTMODE) )
    {
      title += "   *" + smarts;
    }
    if      (sort == 1) title = "BY SIZE: " + title;
    else if (sort == 2) title = "BY TIME: " + title;

    // Sorting first means the rows below come out in the chosen order.
    Utils.filesort(files, sort);

    item = new ArrayList<String>();
    path = new ArrayList<String>();
    // Seventeen spaces match the width of the landscape date prefix and of the statistics columns,
    // so names stay aligned.
    String s = landscape ? "                 " : "";
    item.add(s + ( ((dest_dir != null) && dest_dir.equals(file.getPath())) ?
                   " <DEST> ./" : "  <DIR> ./") );
    path.add(file.getPath());
    item.add(s + ( ((dest_dir != null) && dest_dir.equals(file.getParent())) ?
                   " <DEST> ../" : "  <DIR> ../") );
    // At the root, "../" points back to the root itself.
    path.add((file.getParent() != null) ? file.getParent() : file.getPath());
    for ( int i = 0; i < files.length; i++ )
    {
      if ( files[i].isDirectory() )
      {
        if ( flag(F_SMARTMODE) )
        {
          // Smart mode hides folders whose subtree has no matching file.
          if (!checkDir(files[i], 0)) continue;
        }
        s = ( ((dest_dir != null) && dest_dir.equals(files[i].getPath())) ?
              " <DEST> " : "  <DIR> " );
        s += files[i].getName() + "/";
        ndir += 1;
        if (landscape)
        {
          if (flag(F_DIRINFOS))
          {
            walkDir(files[i], 0);
            // Columns: depth, subfolders, matching files and bytes in decimal units; 2500000 bytes
            // becomes "2M" and 9999 stays "9999".
            s = String.format( "%2d %3d %5d %4s%s",
                              walk_levels, walk_dirs, walk_files,
                              walk_bytes < 10000 ? (""+walk_bytes) :
                              walk_bytes < 1000000 ? ((walk_bytes / 1000) + "K") :
                              walk_bytes < 1000000000 ? ((walk_bytes / 1000000) + "M") :
                              walk_bytes < 1000000000000L ? ((walk_bytes / 1000000000L) + "G") :
                              ((walk_bytes / 1000000000000L) + "T"), s);
          }
          else s = "                 " + s;
        }
      }
      else
      {
        if ( flag(F_SMARTMODE) )
        {
          if (!checkExt(files[i].getName())) continue;
        }
        // Size is right-aligned in seven columns before the name.
        s = String.format("%7d ", files[i].length()) + files[i].getName();
        nfil += 1;
        if (landscape)
        {
          s = Utils.ttoa(files[i].lastModified(), "yyyy-MM-dd HH:mm ") + s;
        }
      }
      item.add(s);
      path.add(files[i].getPath());
    }

    // Counts are taken after filtering, so hidden entries are excluded.
    title += "   (" + ndir + " + " + nfil + ")";
    TextView tv = (TextView) findViewById(R.id.path);
    tv.setText(title);
    showLines();
    Utils.log(CNAME, "LEAVE showDir");
  }


  private void showLines()
  {
    // Large font picks the larger monospaced row layout; the long-click listener is set again with
    // each new adapter.
    ArrayAdapter<String> fileList = 
        new ArrayAdapter<String>( this, (flag(F_LARGEFONT) ? R.layout.row_large_mono : R.layout.row_mono), item);
    setListAdapter(fileList);
    ((HorizontalScrollView) findViewById(R.id.hsv)).fullScroll(View.FOCUS_LEFT);
    ListView lv = getListView();
    lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
    {
      @Override
      public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id)
      {
        listClick(position, true);
        return true;
      }
    });
  }

  // ---------------------------------------------------------------------------
  // smart filter
  // ---------------------------------------------------------------------------

  private void smartFilter()
  {
    // A one-element array so the listeners can change the choice; it defaults to index 2, "Audio".
    final int val[] = { 2 };
    CharSequence[] items =
        { "Text", "Photo", "Audio", "Video" };
    // Dot-separated extension lists, in the same order as `items`.
    final String[] itemx =
        { ".txt.text.csv.pdf.htm.html", ".jpg.jpeg.png.gif", 
          ".mp3.m4a.wma.3gp.aac.wav.mid.flac", ".mp4.m4v.wmv.mpg.mkv.mov.flv.avi"};

    AlertDialog.Builder builder = Utils.dialog("Filter", "Cancel", this);
    builder.setSingleChoiceItems(items, val[0], new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int idx)
      {
        val[0] = idx;
      }
    });
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int idx)
      {
        // Dialog-chosen filters do not set F_SMARTARGS, so the dialog can be opened again later.
        smarts = itemx[val[0]];
        smart = smarts.split("\\.+");
        flags |= F_SMARTMODE;
        setButtons();
        showDir(cwd);
      }
    });
    builder.show();
  }

  // ---------------------------------------------------------------------------
  // dialog for file and directory operations
  // ---------------------------------------------------------------------------

  private void doFile(File file)
  {
    CharSequence[] itemf =
      { "Delete File",  "Move File"  };
    CharSequence[] itemd =
      { "Mark as Dest.", "Move Files Only", "Move Files & Dirs", "Move as Subtree", 
        "Delete Files Only", "Delete Recursively", "Delete Completely" };
    // Holds the selected row so the listeners can change it.
    final int val[] = new int[1];

    CharSequence[] items;
    if (file.isDirectory())
    {
      items = itemd; val[0] = 0;
    }
    else
    {
      items = itemf; val[0] = 0;
    }

    AlertDialog.Builder builder = Utils.dialog(file.getName(), "Cancel", this);
    builder.setSingleChoiceItems(items, val[0], new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int idx)
      {
        val[0] = idx;
      }
    });
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int idx)
      {
        boolean ok = true;
        if (file.isDirectory())
        {
          // Requires a writable folder; marks the pressed folder, not cwd.
          if (val[0] == 0) // mark current dir as target for move
          {
            if (file.canWrite()) dest_dir = file.getPath();
            else ok = false;
          }
          else if (val[0] <= 3) // move dir
          {
            // Rows 1 to 3 become moveDir modes 0 to 2: files only, files and subfolders, or the
            // whole folder renamed into the destination.
            val[0] -= 1;
            ok = moveDir(file, val[0]);
          }
          else // delete
          {
            // Rows 4 to 6 become 0 to 2: 0 deletes only files, 1 also deletes subfolders, and 2
            // also deletes the folder itself once its contents are gone.
            val[0] -= 4;
            ok = delDir(file, 0, (val[0] <= 0) ? false : true );
            if ((val[0] == 2) && ok && !file.delete()) ok = false;
          }
        }
        else // isFile
        {
          // Moving a single file uses mode 2, which renames the entry itself into dest_dir.
          if (val[0] == 0) ok = file.delete();
          else if (val[0] == 1) ok = moveDir(file, 2);
          else ok = false;
        }
        // The list is rebuilt only on success; any failure just beeps.
        if (ok) showDir(cwd);
        else    beep();
      }
    });
    builder.show();
  }


  private boolean moveDir(File file, int val)
  {
    boolean ok = false;
    // Without a writable destination nothing is moved and false is returned.
    if ((dest_dir != null) && new File(dest_dir).canWrite())
    {
      ok = true;
      if (val == 2)
      {
        if (!file.renameTo(new File(dest_dir + "/" + file.getName())))
          ok = false;
      }
      else
      {
        File[] files = file.listFiles();
        if (files == null) ok = false;
        else
        {
          for (File f1: files)
          {
            // Mode 0 counts a folder as done without moving it; any other failed rename sets
            // false, but the loop goes on with the remaining entries.
            if (! (
             ((val == 0) &&   (f1.isDirectory()) ) ||
             f1.renameTo(new File(dest_dir + "/" + f1.getName()))
                 ) )
            {
              ok = false;
            }
          }
        }
      }
    }
    return ok;
  }


  private boolean delDir(File file, int depth, boolean del_dir)
  {
    if (depth > LEVELLIMIT) return false;
    // The top-level check stops a call on the protected folder; deeper levels are not checked.
    if ((depth == 0) && file.getPath().equals(BANNEDDIR)) return false;
    File[] files = file.listFiles();
    if (files == null) return false;
    boolean ok = true;
    for (File f1 : files)
    {
      if (f1.isDirectory())
      {
        if (del_dir)
        {
          // A subfolder is deleted only after its own contents; the folder passed in is never
          // deleted here.
          if ((!delDir(f1, depth + 1, true)) || (!f1.delete())) ok = false;
        }
      }
      else
      {
        if (!f1.delete()) ok = false;
      }
    }
    return ok;
  }

  // ---------------------------------------------------------------------------
  // walk directory
  // ---------------------------------------------------------------------------

  private void walkDir(File file, int depth)
  {
    // Counters reset only on the outermost call; recursive calls add to them.
    if (depth == 0)
    {
      walk_levels = 0;
      walk_dirs  = 0;
      walk_files = 0;
      walk_bytes  = 0;
    }
    if (depth > LEVELLIMIT) return;
    // Depth grows by one per call, so this tracks the deepest level reached: a chain x/a/b/c gives
    // 3.
    if (depth > walk_levels) walk_levels += 1;
    File[] files = file.listFiles();
    if (files == null) return;
    for ( int i = 0; i < files.length; i++ )
    {
      if ( files[i].isDirectory() )
      {
        walk_dirs += 1;
        walkDir(files[i], depth+1);
      }
      else
      {
        // Folders are always counted; files and bytes only when they pass the filter in smart
        // mode.
        if ( !flag(F_SMARTMODE) || checkExt(files[i].getName()) )
        {
          walk_files += 1;
          walk_bytes += files[i].length();
        }
      }
    }
  }

  // ---------------------------------------------------------------------------
  // tts
  // ---------------------------------------------------------------------------

  private void ttsExit()
  {
    // tts_ok is cleared first so other methods stop using the engine.
    tts_ok = false;
    if (tts != null)
    {
      tts.shutdown();
    }
    tts = null;
  }

  private void ttsInit()
  {
    // Releases any previous engine before creating a new one.
    ttsExit();
    tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener()
    {
      @Override
      public void onInit(int status)
      {
        if (status == TextToSpeech.SUCCESS)
        {
          tts_ok = true;
          // On devices whose manufacturer name starts with HUAWEI the language is set to US
          // English.
          if ( android.os.Build.MANUFACTURER.toUpperCase().startsWith("HUAWEI") )
          {
            tts.setLanguage(Locale.US);
          }
          setVoice(tts_voice);
          tts.setSpeechRate(1.2f);
          tts.setPitch(1.0f);
        }
        else ttsExit();
      }
    });
  }

  private void ttsWait()
  {
    // Polls every 100 ms and blocks the calling thread until speech ends.
    if (tts_ok)
    {
      while (tts.isSpeaking()) Utils.sleep(100);
    }
  }

  private boolean ttsStop()
  {
    // Returns true only when it actually cut off speech, which lets listClick treat that click as
    // consumed.
    if (tts_ok && tts.isSpeaking())
    {
      tts.stop();
      return true; 
    }
    return false;
  }

  private void ttsSpeak(String s)
  {
    // QUEUE_FLUSH drops any earlier speech; without an engine the text is shown in an alert.
    if (tts_ok) tts.speak(s, TextToSpeech.QUEUE_FLUSH, null);
    else        alert("No TTS:\n" +
                      "Some background download, server or listener may block.\n\n" + s);
  }

  private void ttsSpeak(String s, boolean alt)
  {
    // Without an engine, alt chooses the confirmation beep instead of the plain one.
    if (tts_ok) ttsSpeak(s);
    else if (alt) beep_ok();
    else          beep();
  }


  // Selects the vindex-th voice whose name starts like the current voice.
  // Returns 0 on success, the number of matching voices if vindex is too
  // large, or -1 if no voice could be examined.

  private int setVoice(int vindex)
  {
    // Needs API 21 or later; voices match on the first three characters of the current voice name.
    // vindex counts from 1, so 2 picks the second match; with three matches and vindex 5 it
    // returns 3, and 0 or less never matches.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
    {
      Voice vc = tts.getVoice();
      if (vc == null) return -1;
      String s = vc.getName();
      if ((s == null) || (s.length() < 3)) return -1;
      s = s.substring(0, 3);
      int cnt = 0;
      for (Voice xv : tts.getVoices())
      {
        if (xv.getName().startsWith(s))
        {
          cnt += 1;

          if (--vindex == 0)
          {
            tts.setVoice(xv);
            return 0;
          }
        }
      }
      return cnt;
    }
    // use default voice
    return -1;
  }

}
