/*
 * Plays one game through a chain of tests that JUnit runs in name order, sharing the static DB and
 * the GameCanvas in game. Each test starts from the state the previous one left. pause opens the
 * options menu, so that static GameCanvas fields can be set while the game thread is stopped, and
 * resume chooses Continue to go on. Results are then polled through Emulator.waitFor, which fails
 * after 20 seconds and reports the level, lives and position. clearLevel and loaded together step
 * the game through its level changes.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.microemu.MIDletBridge;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Plays through the shipped levels with the phone's keys, pausing in the options menu to set up. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
  static DB db = Emulator.start();
  static GameCanvas game;

  static void newGame() {
    // On the title canvas a key first opens the main menu; from the main menu, entry 0 starts a
    // new game.
    if (Emulator.current() instanceof GameCanvas) Emulator.leave("1");
    Emulator.choose(0);
    // Waits for a canvas that is playing level 1, so that the saved game is the running one.
    Emulator.waitFor(() -> Emulator.current() instanceof GameCanvas && GameCanvas.level == 1 && Emulator.canvas().playing);
    game = Emulator.canvas();
  }

  /** Opens the options menu, which stops the game's thread; no waves come and the rotor is full. */
  static void pause() {
    Emulator.leave("SOFT1");
    // Gives the game thread time to stop, so that a frame still running does not overwrite the
    // fields set next.
    Emulator.sleep(200);
    game.actors.waveTimer = 10000;
    GameCanvas.rotorPower = 12;
  }

  static void resume() {
    // Entry 0 of the options menu is Continue, strings[12], as test f checks.
    Emulator.choose(0);
  }

  /** Ends the level's waves with one explosion left, which ends the level when it is gone. */
  static void clearLevel() {
    pause();
    while (game.actors.count > 0) game.actors.remove(0);
    // With no active wave, remove treats the removal of the last actor as the end of the level, as
    // RulesTest shows.
    game.actors.waveActive = 0;
    game.actors.spawn((byte) 1, (byte) 0, (byte) 120, (short) 10, (short) 10, (byte) 0);
    resume();
    Emulator.waitFor(() -> GameCanvas.showingResult);
  }

  /** Waits until nextLevel has loaded the level and the game has run a frame after it: it drops a key held till then. */
  static void loaded(int level) {
    // remove sets blinkTimer to 40, so a value below 40 shows that at least one frame has run
    // since the level loaded.
    Emulator.waitFor(() -> GameCanvas.level == level && !GameCanvas.showingResult && GameCanvas.blinkTimer > 0
          && GameCanvas.blinkTimer < 40);
  }

  @Test
  public void a_newGameLoadsLevelOneAndTheGroundScrolls() {
    newGame();
    assertEquals(22, GameCanvas.background.tilesAcross);
    assertEquals(96, GameCanvas.background.levelHeight);
    assertEquals(96, GameCanvas.collider.rowCount);
    assertNotNull(game.actors.waveData);
    assertEquals(3, GameCanvas.lives);
    assertTrue(GameCanvas.blinking);
    // remaining falls as the ground scrolls; a margin of 10 makes sure it really moved.
    int start = GameCanvas.background.remaining;
    Emulator.waitFor(() -> GameCanvas.background.remaining < start - 10);
  }

  @Test
  public void b_missileAndGunSpendAmmoHitAnEnemyAndScore() {
    pause();
    short points = GameCanvas.points;
    // Spawns an enemy at the player's x, so that the fire keys can hit it.
    game.actors.spawn((byte) 8, (byte) 0, (byte) 2, (short) (GameCanvas.baseX + 4), (short) 0, (byte) 0);
    resume();
    // Key "5" spends ammo[1]; it is held only until the count drops, then released.
    Emulator.press("5", () -> GameCanvas.ammo[1] < 60);
    Emulator.waitFor(() -> GameCanvas.points == points + 15);
    assertEquals(58, GameCanvas.ammo[1]);
    pause();
    game.actors.spawn((byte) 12, (byte) 0, (byte) 15, (short) (GameCanvas.baseX + 4), (short) 0, (byte) 0);
    resume();
    Emulator.press("0", () -> GameCanvas.ammo[0] < 4);
    // Points are measured from the saved start, so the second hit adds 10 to the first hit's 15.
    Emulator.waitFor(() -> GameCanvas.points == points + 25);
    assertEquals(3, GameCanvas.ammo[0]);
  }

  @Test
  public void c_pickUpsRefillAmmoAndTheRotorBar() {
    pause();
    // Ammo and the rotor bar are lowered first, so that each refill from the two pick-ups spawned
    // at the player is visible.
    GameCanvas.ammo[0] = 1;
    GameCanvas.ammo[1] = 10;
    GameCanvas.rotorPower = 5;
    game.actors.spawn((byte) 5, (byte) 0, (byte) 10, (short) (GameCanvas.baseX + 4), (short) 40, (byte) 0);
    game.actors.spawn((byte) 4, (byte) 0, (byte) 10, (short) (GameCanvas.baseX + 4), (short) 40, (byte) 0);
    resume();
    Emulator.waitFor(() -> GameCanvas.ammo[0] > 1 && GameCanvas.ammo[1] > 20 && GameCanvas.rotorPower > 5);
  }

  @Test
  public void d_anEmptyRotorBarCostsALife() {
    // The test waits for the blink from the start or the last life lost to end before it empties
    // the bar.
    Emulator.waitFor(() -> !GameCanvas.blinking);
    pause();
    byte lives = GameCanvas.lives;
    GameCanvas.rotorPower = 0;
    resume();
    Emulator.waitFor(() -> GameCanvas.dying);
    assertEquals(lives - 1, GameCanvas.lives);
    Emulator.waitFor(() -> !GameCanvas.dying);
    assertTrue(GameCanvas.blinking);
    // After a death the rotor bar is full again, at 12.
    assertEquals(12, GameCanvas.rotorPower);
  }

  @Test
  public void e_crashingIntoTheChannelSideCostsALife() {
    Emulator.waitFor(() -> !GameCanvas.blinking);
    byte lives = GameCanvas.lives;
    // Holding "4" steers into the channel side until the game reports dying.
    Emulator.press("4", () -> GameCanvas.dying);
    assertEquals(lives - 1, GameCanvas.lives);
    Emulator.waitFor(() -> !GameCanvas.dying && GameCanvas.blinking);
    pause();
    // Puts the player and the view back at 40 before the next test runs.
    GameCanvas.baseX = 40;
    ScrollBackground.viewX = 40;
    resume();
  }

  @Test
  public void f_optionsMenuContinueGoesOnWhereTheGameStopped() throws Exception {
    // as the emulator does when its window is minimised and restored
    MIDletBridge.getMIDletAccess(db).pauseApp();
    MIDletBridge.getMIDletAccess(db).startApp();
    assertSame(game, Emulator.current());
    pause();
    List options = (List) Emulator.current();
    assertEquals(7, options.size());
    assertEquals(db.strings[12], options.getString(0));
    int remaining = GameCanvas.background.remaining;
    // The ground does not move while the options menu is shown.
    Emulator.sleep(300);
    assertEquals(remaining, GameCanvas.background.remaining);
    resume();
    Emulator.waitFor(() -> GameCanvas.background.remaining < remaining);
    // The lower bound shows that play went on from the old position rather than restarting, and
    // the level is still 1.
    assertTrue(GameCanvas.background.remaining > remaining - 100);
    assertEquals(1, GameCanvas.level);
  }

  @Test
  public void g_theEndOfALevelLoadsTheNextWithOneMoreLife() {
    byte lives = GameCanvas.lives;
    clearLevel();
    loaded(2);
    assertEquals(lives + 1, GameCanvas.lives);
    assertEquals(10, game.actors.waveData[0]);
  }

  @Test
  public void h_afterLevelThreeTheEndScreenAddsFiftyALife() {
    clearLevel();
    loaded(3);
    pause();
    // db.score is cleared, so the final check shows that the end screen stored the game's points.
    db.score = 0;
    short points = GameCanvas.points;
    byte lives = GameCanvas.lives;
    resume();
    clearLevel();
    Emulator.waitFor(() -> !game.playing);
    // Each remaining life adds 50; for example, 3 lives add 150 to the points.
    assertEquals(points + 50 * lives, GameCanvas.points);
    Emulator.leave("1");
    assertEquals(GameCanvas.points, db.score);
    assertEquals(db.strings[17], ((StringItem) ((Form) Emulator.current()).get(1)).getText());
    Emulator.leave("SOFT1");
  }

  @Test
  public void i_withNoLivesLeftTheGameIsOver() {
    newGame();
    pause();
    // With one life and an empty bar, the next death drops lives to 0 and ends the game.
    GameCanvas.lives = 1;
    GameCanvas.rotorPower = 0;
    db.score = 30000;
    resume();
    Emulator.waitFor(() -> GameCanvas.lives == 0);
    Emulator.waitFor(() -> game.over);
    Emulator.leave("1");
    // From the game-over canvas, a key returns to the main menu and clears the over flag.
    assertEquals(db.strings[6], ((List) Emulator.current()).getString(0));
    assertFalse(game.over);
  }
}
