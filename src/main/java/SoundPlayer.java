/*
 * Plays six tone sounds loaded from resources through one Nokia Sound object. A request plays only
 * when not paused, when featureFlags[0] is set, and when its priority beats lastPriority. The stop
 * event or stop() resets lastPriority to 0, so any sound may play next.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;

public class SoundPlayer implements SoundListener
{
  private volatile boolean paused = true;
  private volatile int state = Sound.SOUND_STOPPED;
  private Sound sound = null;
  private volatile int lastPriority = 0;
  int[] soundLengths;
  byte[] priorities;
  static int SOUND_COUNT = 6;
  static byte[][] sounds = new byte[SOUND_COUNT][];

  public void release() {
    sound.stop();
    sound.release();
  }

  public void soundStateChanged(Sound sound, int event)
  {
    if ((sound == this.sound) && (event == Sound.SOUND_STOPPED)) {
      setState(Sound.SOUND_STOPPED);
      lastPriority = 0;
    }
  }

  private synchronized void setState(int state)
  {
    this.state = state;
  }

  private synchronized void setPaused(boolean paused)
  {
    this.paused = paused;
  }

  void stopAll() {
    setPaused(true);
    sound.stop();
    DeviceControl.stopVibra();
  }

  void resume() {
    setPaused(false);
  }

  public void stop() {
    sound.stop();
    lastPriority = 0;
  }

  public void playSound(int index, int gain, boolean repeat) {
    // Example: looping sound 5 has priority 1, so sound 3 at priority 5 cuts in, and sound 5 is
    // refused until that one stops. A failed play resets lastPriority to 0.
    if ((!paused) && (priorities[index] > lastPriority) && (GameCanvas.featureFlags[0]))
      try {
        if (state == Sound.SOUND_PLAYING) {
          sound.stop();
        }
        sound.init(sounds[index], Sound.FORMAT_TONE);
        sound.setGain(gain);
        sound.play(repeat ? 0 : 1);
        setState(Sound.SOUND_PLAYING);
        lastPriority = priorities[index];
      }
      catch (Exception e) {
        setState(Sound.SOUND_STOPPED);
        lastPriority = 0;
      }
  }

  void vibrate(int ms, long intensity)
  {
    if (GameCanvas.featureFlags[1])
      try {
        DeviceControl.startVibra(ms, intensity);
      }
      catch (Exception e)
      {
      }
  }

  public void loadSounds()
  {
    try
    {
      for (int i = 0; i < SOUND_COUNT; i++) {
        // sound resources are named "1" to "6"
        InputStream in = getClass().getResourceAsStream(String.valueOf(i + 1));
        // Buffers are sized from soundLengths, so the constructor fills that array first; an
        // exception skips the remaining sounds.
        sounds[i] = new byte[this.soundLengths[i]];

        in.read(sounds[i]);
        in.close();
      }
    }
    catch (Exception e) {
      System.gc();
    }
  }

  public SoundPlayer() {
    this.soundLengths = new int[] { 13, 20, 23, 11, 12, 139 };

    this.priorities = new byte[] { 3, 4, 6, 5, 2, 1 };

    loadSounds();

    sound = new Sound(sounds[0], Sound.FORMAT_TONE);

    sound.setSoundListener(this);
  }
}
