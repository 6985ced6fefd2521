import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** Starts DB once as the emulator does (Headless, in-memory record store) and presses its keys. */
class Emulator {
  static DB db;

  static synchronized DB start() {
    if (db == null) {
      Headless.main(new String[] {"--appclassloader", "system", "DB"});
      db = (DB) MIDletBridge.getCurrentMIDlet();
      waitFor(() -> current() instanceof GameCanvas && canvas().started);
    }
    return db;
  }

  static Displayable current() {
    return Display.getDisplay(db).getCurrent();
  }

  static GameCanvas canvas() {
    return (GameCanvas) current();
  }

  /** Holds a phone button (SOFT1, SELECT, 0 to 9, ...) until the game has seen it, as a player would. */
  static void press(String name, BooleanSupplier seen) {
    J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    Vector<?> buttons = DeviceFactory.getDevice().getButtons();
    for (Object b : buttons) {
      J2SEButton button = (J2SEButton) b;
      if (button.getName().equals(name)) {
        input.buttonPressed(button, '\0');
        try {
          waitFor(seen);
        } finally {
          input.buttonReleased(button, '\0');
        }
        landed(input);
        return;
      }
    }
    throw new IllegalArgumentException(name);
  }

  /**
   * Waits until the release has reached the screen: the emulator hands it on 50 ms late, from a timer, so that a
   * key pressed before then would be taken as released.
   */
  static void landed(J2SEInputMethod input) {
    CountDownLatch landed = new CountDownLatch(1);
    try {
      Field timer = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
      timer.setAccessible(true);
      ((Timer) timer.get(input)).schedule(new TimerTask() {
        public void run() {
          Display.getDisplay(db).callSerially(landed::countDown);
        }
      }, 51);
      landed.await(20, TimeUnit.SECONDS);
    } catch (ReflectiveOperationException | InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** Holds a button until the emulator shows another screen. */
  static void leave(String name) {
    Displayable from = current();
    press(name, () -> current() != from);
  }

  /** Chooses entry index of the List on screen, at a player's pace. */
  static void choose(int index) {
    sleep(300);
    ((List) current()).setSelectedIndex(index, true);
    leave("SELECT");
  }

  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out: level " + GameCanvas.level + ", lives "
            + GameCanvas.lives + ", dying " + GameCanvas.dying + ", x " + GameCanvas.baseX + "+"
            + ScrollBackground.viewX + ", on " + current());
      sleep(20);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
