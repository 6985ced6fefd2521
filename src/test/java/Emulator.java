import java.util.Vector;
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

  /** Holds a phone button (SOFT1, SELECT, 0 to 9, ...) for ms, as a player would. */
  static void press(String name, long ms) {
    J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    Vector<?> buttons = DeviceFactory.getDevice().getButtons();
    for (Object b : buttons) {
      J2SEButton button = (J2SEButton) b;
      if (button.getName().equals(name)) {
        input.buttonPressed(button, '\0');
        sleep(ms);
        input.buttonReleased(button, '\0');
        return;
      }
    }
    throw new IllegalArgumentException(name);
  }

  /** Chooses entry index of the List on screen, at a player's pace. */
  static void choose(int index) {
    sleep(300);
    List list = (List) current();
    list.setSelectedIndex(index, true);
    press("SELECT", 50);
  }

  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out: level " + GameCanvas.level + ", lives "
            + GameCanvas.lives + ", dying " + GameCanvas.dying + ", x " + GameCanvas.baseX + "+"
            + ScrollBackground.delay + ", on " + current());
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
