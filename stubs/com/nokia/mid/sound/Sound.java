// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound), which no registry serves. The speaker
// is the phone's own device, so nothing is heard; the states are kept: a single play ends a moment
// later and stop() ends any play, each telling the listener SOUND_STOPPED.
package com.nokia.mid.sound;

public class Sound {
  public static final int FORMAT_TONE = 1;
  public static final int SOUND_PLAYING = 0;
  public static final int SOUND_STOPPED = 1;
  static final long SINGLE_PLAY_MS = 100;

  private SoundListener listener;
  private boolean released;
  private boolean playing;
  private int plays;

  public Sound(byte[] data, int type) {
    init(data, type);
  }

  public void init(byte[] data, int type) {
    released = false;
  }

  public void setGain(int gain) {}

  public void setSoundListener(SoundListener listener) {
    this.listener = listener;
  }

  public void play(int loop) {
    if (released) return;
    final int play;
    synchronized (this) {
      playing = true;
      play = ++plays;
    }
    if (loop == 0) return;
    Thread end = new Thread() {
      public void run() {
        try {
          Thread.sleep(SINGLE_PLAY_MS * loop);
        } catch (InterruptedException e) {
        }
        end(play);
      }
    };
    end.setDaemon(true);
    end.start();
  }

  public void stop() {
    end(plays);
  }

  public void release() {
    stop();
    released = true;
  }

  private void end(int play) {
    synchronized (this) {
      if (!playing || play != plays) return;
      playing = false;
    }
    if (listener != null) listener.soundStateChanged(this, SOUND_STOPPED);
  }
}
