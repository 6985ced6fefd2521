// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: the lights and
// the vibrator are the phone's own devices, so these calls do nothing here.
package com.nokia.mid.ui;

public class DeviceControl {
  public static void setLights(int light, int level) {}

  public static void startVibra(int freq, long duration) {}

  public static void stopVibra() {}
}
