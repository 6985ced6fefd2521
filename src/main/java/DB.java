/*
 * Runs the menu layer around a GameCanvas. startApp loads localized text, builds the shared Back
 * command and hands the display to the canvas. Menus and forms are built on demand into the single
 * menu or form field, and the byte state records which screen is showing so commandAction can
 * route each command: 1 main menu, 5 options menu, 3 settings list, 4 any text form.
 * syncRecordStore keeps the three feature flags and the score in one five-byte record, and
 * loadStrings must finish before any screen, since every label comes from strings.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class DB extends MIDlet implements CommandListener {
  private GameCanvas canvas = null;
  /**
   * Read by commandAction and set by each show method. Any other value, such as the 10 set when a
   * game starts, matches no case, so commands then do nothing here.
   */
  byte state;
  /**
   * Set by the constructor so the static exit can reach the running MIDlet; exit clears it again.
   */
  private static DB instance;
  List menu = null;
  Form form = null;
  int selectedIndex;
  /**
   * Return target for Back from settings or a form: showMainMenu sets it true, showOptionsMenu
   * false.
   */
  boolean onMainMenu = true;
  /**
   * When true, the next showScore also appends strings[17], then clears it.
   */
  boolean showHint = false;
  int score = 0;
  /**
   * Starts empty and is grown by loadStrings to the highest id in the chosen locale block; every
   * index read in this class, up to 22, must fall inside it.
   */
  String[] strings = new String[0];
  /**
   * Shared by the settings list and every form. It is built from strings[4], so it exists only
   * after strings are loaded.
   */
  private Command backCommand;
  
  public DB() {
    instance = this;
  }
  
  public void startApp() {
    // A resume after pauseApp keeps the canvas, its game and the strings.
    if (canvas != null)
      return;
    // The resource holds a locale table followed by string blocks; loadStrings picks the block.
    loadStrings(new DataInputStream(this.getClass().getResourceAsStream("sr.ini")));
    backCommand = new Command(strings[4], Command.BACK, 1);
    canvas = new GameCanvas(this);
    Display.getDisplay(this).setCurrent(canvas);
    canvas.start();
    System.gc();
  }

  /**
   * In the IMPLICIT menus any command, including the list's own select, acts on the selected row.
   * In settings only backCommand is handled. On a form any command returns to the last menu.
   */
  public void commandAction(Command command, Displayable displayable) {
    switch (state) 
    {
      case 1:
	selectedIndex = menu.getSelectedIndex();
	switch (selectedIndex)
	{
	// Row 0 starts a fresh game: it reloads tiles from resource "t", flags the canvas to restart
	// and gives it the display.
	case 0:
	  menu = null;
	  state = 10;
	  GameCanvas.background.loadTiles("t");
          canvas.restartRequested = true;
          canvas.playing = false;
          GameCanvas.showingResult = false;
	  Display.getDisplay(this).setCurrent(canvas);
	  canvas.start();
	  System.gc();
	  break;
	case 1:
	  menu = null;
	  showScore();
	  break;
	case 2:
	  menu = null;
	  showSettings();
	  break;
	case 3:
	  menu = null;
	  showAbout();
	  break;
	case 4:
	  menu = null;
	  showHelp();
	  break;
	case 5:
	  // Flags and score are written before exit calls destroyApp and notifyDestroyed.
	  syncRecordStore(false);
	  menu = null;
	  Display.getDisplay(this).setCurrent(null);
	  exit();
	  break;
	}
	break;
      case 5:
	  selectedIndex = menu.getSelectedIndex();
	  switch (selectedIndex)
	  {
	  // The options menu has one extra leading row, so its indices are the main menu's plus one.
	  // Row 0 resumes the current game without the restart flags and with keyHeld cleared.
	  case 0:
	    menu = null;
	    canvas.keyHeld = false;
	    Display.getDisplay(this).setCurrent(canvas);
	    canvas.start();
	    System.gc();
            break;
	  case 1:
	    menu = null;
	    state = 10;
	    GameCanvas.background.loadTiles("t");
            canvas.restartRequested = true;
            canvas.playing = false;
            GameCanvas.showingResult = false;
	    Display.getDisplay(this).setCurrent(canvas);
	    canvas.start();
	    System.gc();
            break;
	  case 2:
	    menu = null;
	    showScore();
	    break;
	  case 3:
	    menu = null;
	    showSettings();
	    break;
	  case 4:
	    menu = null;
	    showAbout();
	    break;
	  case 5:
	    menu = null;
	    showHelp();
	    break;
	  case 6:
	    syncRecordStore(false);
	    menu = null;
	    Display.getDisplay(this).setCurrent(null);
	    exit();
	    break;
	  }
	  break;
      case 3:
	if (command == backCommand)
	{
	  // Copies the three checkbox states into featureFlags in place. Flag 2 then sets the
	  // backlight to level 100 when set and 0 when not.
	  menu.getSelectedFlags(GameCanvas.featureFlags);
	  if(GameCanvas.featureFlags[2])
	    DeviceControl.setLights(0, 100);
	  else 
	    DeviceControl.setLights(0, 0);
	  menu = null;
	  if (onMainMenu)
	    showMainMenu();
	  else
	    showOptionsMenu();
	}
	break;
      case 4:
	form = null;
	if (onMainMenu)
	  showMainMenu();
	else
	  showOptionsMenu();
	break;
    }
  }
  
  public void showMainMenu() 
  {
    onMainMenu = true;
    System.gc();
    // Six rows; this append order fixes the indices handled for state 1.
    menu = new List(strings[5], List.IMPLICIT);
    menu.append(strings[6], null);
    menu.append(strings[7], null);
    menu.append(strings[8], null);
    menu.append(strings[9], null);
    menu.append(strings[10], null);
    menu.append(strings[11], null);
    menu.setCommandListener(this);
    state = 1;
    Display.getDisplay(this).setCurrent(menu);
  }
  
  public void showOptionsMenu() 
  {
    onMainMenu = false;
    System.gc();
    // Seven rows: strings[12] and strings[22] lead, then the main menu's rows 1 to 5 (strings 7 to
    // 11), which is why state 5 indices are shifted by one.
    menu = new List(strings[5], List.IMPLICIT);
    menu.append(strings[12], null);
    menu.append(strings[22], null);
    menu.append(strings[7], null);
    menu.append(strings[8], null);
    menu.append(strings[9], null);
    menu.append(strings[10], null);
    menu.append(strings[11], null);
    menu.setCommandListener(this);
    state = 5;
    Display.getDisplay(this).setCurrent(menu);
  }
  
  public void showSettings() 
  {
    System.gc();
    // A MULTIPLE list of three checkboxes preloaded from featureFlags. Changes take effect only
    // when Back runs commandAction.
    menu = new List(strings[18], List.MULTIPLE);
    menu.append(strings[19], null);
    menu.append(strings[20], null);
    menu.append(strings[21], null);
    menu.setSelectedFlags(GameCanvas.featureFlags);
    menu.addCommand(backCommand);
    menu.setCommandListener(this);
    state = 3;
    Display.getDisplay(this).setCurrent(menu);
  }
  
  public void showAbout()
  {
    System.gc();
    form = new Form(strings[13]);
    form.append(strings[14]);
    form.addCommand(backCommand);
    form.setCommandListener(this);
    state = 4;	
    Display.getDisplay(this).setCurrent(form);
  }
  
  public void showHelp()
  {
    System.gc();
    form = new Form(strings[10]);
    form.append(strings[15]);
    form.addCommand(backCommand);
    form.setCommandListener(this);
    state = 4;	
    Display.getDisplay(this).setCurrent(form);
  }
  
  public void showScore()
  {
    System.gc();
    form = new Form(strings[7]);
    // Shows strings[16] followed by the score and a newline.
    form.append(strings[16] + score + "\n");
    if(showHint)
      form.append(strings[17]);
    showHint = false;
    form.addCommand(backCommand);
    form.setCommandListener(this);
    state = 4;
    Display.getDisplay(this).setCurrent(form);
  }

  public void pauseApp() {}

  public void destroyApp(boolean unconditional) { canvas = null; }

  /**
   * Static, so it can be called without a reference; it relies on instance set by the constructor.
   */
  public static void exit() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }
  
  /**
   * With load true, copies the last record of store "DB" into featureFlags and score, leaving both
   * unchanged when the store is empty. With load false, writes them back. Any exception, including
   * a failed open, ends the call with nothing reported.
   */
  public void syncRecordStore(boolean load) 
  {
    try 
    {
      RecordStore rs = RecordStore.openRecordStore("DB", true);
      int num = rs.getNumRecords();
      if(load)
      {
        if(num != 0) {
          byte[] data = new byte[5];
          // Record ids start at 1, so id num is the newest record when none has been deleted.
          rs.getRecord(num, data, 0);
          GameCanvas.featureFlags[0] = data[0] == 1;
          GameCanvas.featureFlags[1] = data[1] == 1;
          GameCanvas.featureFlags[2] = data[2] == 1;
          // Two bytes little-endian: the low byte is masked to unsigned and the high byte is
          // sign-extended by the shift. Bytes 0x2C, 0x01 give 44 | 256 = 300; a high byte of 0x80
          // or more gives a negative score.
          score = data[3] & 0xFF | (data[4] << 8);
        }
      }
      else 
      {
        byte[] data = new byte[5];
        data[0] = (byte) (GameCanvas.featureFlags[0]? 1:0);
        data[1] = (byte) (GameCanvas.featureFlags[1]? 1:0);
        data[2] = (byte) (GameCanvas.featureFlags[2]? 1:0);
        data[3] = (byte) (score & 0xFF);
        data[4] = (byte) (score >> 8);
        // A store holding exactly one record is overwritten at id 1; otherwise a new record is
        // appended.
        if(num == 1)
          rs.setRecord(1, data, 0, 5);
        else 
          rs.addRecord(data, 0, 5);
      }
      rs.closeRecordStore();
    } catch (Exception e){}
  }
  
  /**
   * Layout: an int locale count; for each locale, a UTF name and an int offset from the stream
   * start; at that offset an int string count, an int highest id, then that many pairs of int id
   * and UTF text. A read error ends the method with strings partly filled or unchanged.
   */
  public void loadStrings(DataInputStream is)
  {
    try 
    {
      String locale = System.getProperty("microedition.locale");
      // An empty locale starts with no nonempty name, so the scan then runs to the last entry.
      if (locale == null)
        locale = "";
      int localeCount = is.readInt();
      int j = 0;
      int byteCounter = 4;
      String localeName;
      int offset;
      // scan the locale table until one matches the device locale
      do {
        localeName = is.readUTF();
        offset = is.readInt();
        // The +2 is the length prefix that readUTF consumes. localeName.length() counts chars,
        // which equals bytes only for ASCII names. For example, "en" adds 4 + 2 + 2 = 8.
        byteCounter = byteCounter + 4 + localeName.length() + 2;
        j++;
      } while(j < localeCount && !locale.startsWith(localeName));
      // byteCounter is how far the stream has been read, so skipping offset - byteCounter lands on
      // the chosen block.
      is.skip(offset - byteCounter);
      int quantity = is.readInt();
      int highestId = is.readInt();
      int id = 0;
      // Grows strings to highestId + 1, keeping earlier entries. Ids not listed in the block stay
      // null.
      if(highestId > strings.length - 1)
      {
	String[] oldStrings = strings;
	strings = new String[highestId + 1];
	System.arraycopy(oldStrings, 0, strings, 0, oldStrings.length);
      }
      for (int i = 0; i < quantity; i++) {
        id = is.readInt();
        strings[id] = is.readUTF();
      }
      is.close();
    } 
    catch (Exception e) {}
  }
}
