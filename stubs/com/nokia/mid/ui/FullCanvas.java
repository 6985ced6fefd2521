// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the
// game calls. A Canvas that fills the whole screen, so the soft keys reach keyPressed.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
