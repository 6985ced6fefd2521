/*
 * Checks the menus, settings, record store and string loading of the DB instance that Emulator
 * starts once and shares with every test class. JUnit runs the tests in name order, and each one
 * begins on the screen the previous one left. Test a opens the main menu from the title, and b and
 * c return to it. Tests d and e call DB methods directly, and e puts the shared strings and locale
 * property back. The static feature flags, the record store named "DB" and db.score are shared
 * state, so a test that changes one affects the later tests.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  /**
   * Each test instance gets the same DB, because Emulator.start only boots the emulator while its
   * static db is still null.
   */
  DB db = Emulator.start();

  @Test
  public void a_startLoadsStringsShowsTitleAndAKeyOpensTheMainMenu() {
    assertEquals("Back", db.strings[4]);
    assertEquals(23, db.strings.length);
    assertTrue(Emulator.current() instanceof GameCanvas);
    // Any key leaves the title canvas; leave holds "1" until the current Displayable changes.
    Emulator.leave("1");
    List menu = (List) Emulator.current();
    assertEquals(db.strings[5], menu.getTitle());
    assertEquals(6, menu.size());
    for (int i = 0; i < 6; i++) assertEquals(db.strings[6 + i], menu.getString(i));
  }

  @Test
  public void b_eachEntryOpensItsScreenAndBackReturnsToTheMenu() {
    // Set before entry 1 is opened, so that its text must contain "321".
    db.score = 321;
    // the title and text string ids of each entry's screen; Settings is a List with no text
    int[][] screens = {{7, 16}, {8, -1}, {9, 14}, {10, 15}};
    // Only entries 1 to 4 are visited here; entry 0 starts a game, which PlayTest uses.
    for (int entry = 1; entry <= 4; entry++) {
      Emulator.choose(entry);
      assertEquals(db.strings[screens[entry - 1][0]], Emulator.current().getTitle());
      if (screens[entry - 1][1] >= 0) {
        // These screens are Forms whose first item holds the text, so startsWith checks the
        // screen's string and any appended value.
        String text = ((StringItem) ((Form) Emulator.current()).get(0)).getText();
        assertTrue(text.startsWith(db.strings[screens[entry - 1][1]]));
        if (entry == 1) assertTrue(text.contains("321"));
      }
      // SOFT1 acts as the back key on each of these screens, and the menu title shows that the
      // main menu is current again.
      Emulator.leave("SOFT1");
      assertEquals(db.strings[5], Emulator.current().getTitle());
    }
  }

  @Test
  public void c_settingsShowTheFlagsAndBackKeepsWhatIsTicked() {
    // The list must show the game's flags, so with flag 1 cleared only flags 0 and 2 are expected
    // to be ticked.
    GameCanvas.featureFlags[1] = false;
    Emulator.choose(2);
    List settings = (List) Emulator.current();
    boolean[] shown = new boolean[3];
    settings.getSelectedFlags(shown);
    assertArrayEquals(new boolean[] {true, false, true}, shown);
    // Every tick is flipped, so that one mismatched index would fail the check after leaving.
    settings.setSelectedFlags(new boolean[] {false, true, false});
    Emulator.leave("SOFT1");
    assertArrayEquals(new boolean[] {false, true, false}, GameCanvas.featureFlags);
    assertEquals(db.strings[5], Emulator.current().getTitle());
  }

  @Test
  public void d_syncRecordStoreSavesOneRecordAndLoadsTheLast() throws Exception {
    GameCanvas.featureFlags = new boolean[] {true, false, true};
    db.score = 300;
    db.syncRecordStore(false);
    db.score = 1234;
    db.syncRecordStore(false);
    RecordStore rs = RecordStore.openRecordStore("DB", true);
    // Two saves leave one record, so a save replaces the stored data rather than appending to it.
    assertEquals(1, rs.getNumRecords());
    // A second, hand-made record; the load below must read this last record, giving score 7 and
    // flags {false, true, false}.
    rs.addRecord(new byte[] {0, 1, 0, 7, 0}, 0, 5);
    rs.closeRecordStore();
    db.score = 0;
    GameCanvas.featureFlags = new boolean[3];
    db.syncRecordStore(true);
    assertEquals(7, db.score);
    assertArrayEquals(new boolean[] {false, true, false}, GameCanvas.featureFlags);
    // With the store deleted, the save must create it again and the load must read 1234 back.
    RecordStore.deleteRecordStore("DB");
    db.score = 1234;
    db.syncRecordStore(false);
    db.score = 0;
    db.syncRecordStore(true);
    assertEquals(1234, db.score);
  }

  @Test
  public void e_loadStringsPicksTheLocaleBlockElseTheLast() throws IOException {
    String[] kept = db.strings;
    // The old locale is kept so that the finally block can restore it for the later tests.
    String locale = System.getProperty("microedition.locale", "");
    byte[] table = table(new String[] {"de", "Zurueck"}, new String[] {"es", "Volver"});
    try {
      System.setProperty("microedition.locale", "de-DE");
      // The strings are emptied before each load, so the length of 5 for a table holding only id 4
      // comes from this load alone.
      db.strings = new String[0];
      db.loadStrings(new DataInputStream(new ByteArrayInputStream(table)));
      assertEquals("Zurueck", db.strings[4]);
      // "fr" matches neither block, so the last block, "es", is used.
      System.setProperty("microedition.locale", "fr-FR");
      db.strings = new String[0];
      db.loadStrings(new DataInputStream(new ByteArrayInputStream(table)));
      assertEquals("Volver", db.strings[4]);
      assertEquals(5, db.strings.length);
    } finally {
      db.strings = kept;
      System.setProperty("microedition.locale", locale);
    }
  }

  /** A string table of one block a locale, each holding id 4. */
  private static byte[] table(String[]... locales) throws IOException {
    // The header is an int count, then a UTF code and an int offset for each locale, with offsets
    // counted from the table start. headSize adds 4 for the count and 2 + length + 4 for each
    // locale, and assumes ASCII codes. For "de" and "es" this gives 4 + 2 * 8 = 20. Each block is
    // 12 bytes of ints plus a 2-byte UTF length and the text, so the "Zurueck" block is 21 bytes
    // and the "es" block starts at 41.
    ByteArrayOutputStream blocks = new ByteArrayOutputStream();
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    int headSize = 4;
    for (String[] l : locales) headSize += 2 + l[0].length() + 4;
    DataOutputStream h = new DataOutputStream(head);
    DataOutputStream b = new DataOutputStream(blocks);
    h.writeInt(locales.length);
    for (String[] l : locales) {
      h.writeUTF(l[0]);
      h.writeInt(headSize + blocks.size());
      b.writeInt(1);
      b.writeInt(4);
      b.writeInt(4);
      b.writeUTF(l[1]);
    }
    head.write(blocks.toByteArray());
    return head.toByteArray();
  }
}
