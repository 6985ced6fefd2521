/*
 * Runs the game on its own thread. run() loops while the static running flag is set and sleeps 70
 * ms per tick. When not playing, each tick advances the title or end screen through updateFade().
 * During play, a tick drains the rotor charge, reads the one tracked key to fire, tilt and change
 * speed, scrolls the background, checks the collision map, moves shots, updates actors and
 * repaints. Shots live in parallel arrays of 20 slots. newGame(), which calls nextLevel(), must
 * run after loadSprites(), because nextLevel positions playerSprite and loads the actors and the
 * collision map.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas
  implements Runnable
{
  DB midlet = null;
  static int level = 0;
  static boolean showingResult = false;
  /**
   * Index 0 gates SoundPlayer.playSound, index 1 gates SoundPlayer.vibrate, and index 2 turns the
   * backlight on in the constructor.
   */
  static boolean[] featureFlags = { true, true, true };

  public static DirectGraphics directGraphics = null;

  boolean playing;

  boolean started = false;
  boolean keyHeld;
  int lastKey;
  static boolean running = false;
  static ScrollBackground background = null;
  static CollisionMap collider = null;
  EntityManager actors = null;
  DigitDisplay scoreDisplay = null;
  DigitDisplay ammoDisplay = null;
  static SoundPlayer soundManager = null;

  Sprite playerSprite = null;
  Sprite rotorBar = null;
  Sprite panelSprite = null;

  Sprite lifeIcons = null;
  Sprite flameSprite = null;
  Sprite ammoIcons = null;
  static byte lives = 3;
  /**
   * points is the real total and score is the shown value. Each play or dying tick raises score by
   * one until it reaches points, so a gain of 50 counts up over 50 ticks.
   */
  static short score = 0; static short points = 0;
  static boolean dying = false;
  static byte respawnTimer = 0;
  final byte slotCount = 20;
  static boolean blinking;
  /**
   * blinkTimer counts down the 40-tick blink after a level start or respawn, and also the result
   * delay while showingResult is set. intensity pulses the player sprite during the blink.
   */
  static byte blinkTimer = 0; static byte intensity = 0;
  byte intensityStep = 5;
  byte tiltTicks = 0;
  static byte baseX = 40;
  static byte scrollX = 0; static byte scrollY = 0;

  byte slowTicks = 0;

  byte speedLevel = 1;
  byte speedTimer = 0;
  /**
   * Rotor charge from 12 down to 0. It drops by one every 23 play ticks, and the player dies if it
   * is already 0 at a drop; the panel bar's height equals it.
   */
  static byte rotorPower = 0;
  byte dropTimer = 0; boolean restartRequested;
  boolean over = false;
  /**
   * 128 starts the end screen and 127 holds it for fadeDelay calls. From 126 down it scrolls the
   * screen away by 3 per call, and at 0 or less the game leaves for a menu.
   */
  int fadeLevel = 10;
  int fadeDelay;
  Sprite[] sprites = new Sprite[2];
  /**
   * Each pair is indexed by shot kind, 0 or 1. refillTicks is set from refillTime when a kind runs
   * out, and cooldowns blocks refiring for fireDelays ticks.
   */
  static byte[] refillTicks = { 0, 0 }; byte[] cooldowns = { 0, 0 };
  static byte[] ammo = { 4, 60 }; static byte[] refillTime = { 10, 1 };
  /**
   * Per-kind shot settings: pixels risen per tick, lifetime in ticks and damage passed to the
   * actors.
   */
  byte[] speeds = { 3, 5 };
  byte[] stepSize = { 1, 2 };
  byte[] fireDelays = { 30, 5 };
  byte[] lifetimes = { 60, 30 };
  byte[] damages = { 15, 2 };

  /**
   * Parallel shot slots; a slot is live while its kinds entry is 0 or 1, and free at 100.
   */
  short[] xPos = new short[slotCount];
  short[] yPos = new short[slotCount];
  byte[] stuckTicks = new byte[slotCount];

  byte[] kinds = new byte[slotCount];
  byte[] ticksLeft = new byte[slotCount];

  boolean onTitle;

  public GameCanvas(DB d)
  {
    this.midlet = d;

    this.keyHeld = false;
    this.playing = false;
    this.started = false;
    this.onTitle = true;

    this.midlet.syncRecordStore(true);

    soundManager = new SoundPlayer();
    soundManager.resume();
    // In the Nokia Sound API, play(0) repeats without end, so sound 5 loops behind the title
    // screen until stop().
    soundManager.playSound(5, 255, true);

    background = new ScrollBackground();
    background.loadTiles("t");

    if (featureFlags[2])
      DeviceControl.setLights(0, 100);
  }

  public void start()
  {
    // run() also sets running itself, so the loop starts whether or not this line has executed
    // yet.
    new Thread(this).start();
    running = true;
  }

  public void loadSprites() {
    this.sprites[0] = new Sprite("u");
    this.flameSprite = new Sprite("z", 1);
    this.sprites[1] = new Sprite("b1");

    collider = new CollisionMap();

    this.actors = new EntityManager();

    this.scoreDisplay = new DigitDisplay("n", 5, score, 6, 90, 0, 1);

    this.ammoDisplay = new DigitDisplay("o", 3, 0, 5, 122, 0, 1);

    this.ammoIcons = new Sprite("r");

    this.playerSprite = new Sprite("c");

    this.rotorBar = new Sprite("e");
    this.rotorBar.setPosition(2, 50);

    this.panelSprite = new Sprite("v");
    this.panelSprite.setPosition(0, 50);

    this.lifeIcons = new Sprite("s");
    this.lifeIcons.setPosition(0, 0);

    System.gc();
  }

  /**
   * Resets per-level state: one extra life, fresh ammo and rotor charge, cleared shot slots,
   * normal speed, and a 40-tick blink during which collisions are ignored.
   */
  public void nextLevel() {
    level += 1;

    lives++;
    background.releaseData();

    background.loadLevel(level);

    showingResult = false;

    // 100 marks a free shot slot
    for (int i = 0; i < slotCount; i++)
    {
      kinds[i] = 100;
    }
    ammo[0] = 4;
    ammo[1] = 60;

    refillTicks[0] = 0;
    refillTicks[1] = 0;

    cooldowns[0] = 0;
    cooldowns[1] = 0;

    scrollX = 0;
    scrollY = 0;

    speedTimer = 0;
    slowTicks = 0;

    blinking = true;
    blinkTimer = 40;
    intensity = 12;

    baseX = 40;
    this.playerSprite.setPosition(baseX, 45);

    rotorPower = 12;

    speedLevel = 1;

    // Resource names derive from the level: level 1 loads actors from "10" and the collision map
    // from "7".
    actors.load(String.valueOf(level + 9));
    collider.load(String.valueOf(level + 6));

    this.playerSprite.visible = 1;

    this.keyHeld = false;

    soundManager.stop();
  }

  public void newGame()
  {
    level = 0;
    System.gc();
    dying = false;
    respawnTimer = 20;
    score = 0;
    points = 0;
    // Set to 2 because nextLevel adds one, so a game starts with 3 lives.
    lives = 2;
    nextLevel();
  }

  /**
   * Steps the screens shown while not playing, one frame per call about 30 ms apart. These are the
   * title before the first game and the game-over or completion picture afterwards;
   * restartRequested starts a fresh game instead.
   */
  public void updateFade()
  {
    if ((started) && (!onTitle))
    {
      if ((over) || (showingResult))
      {
        // run() sets 128 on game over or completion; the picture loads once here and then waits at
        // 127.
        if (this.fadeLevel == 128) {
          if (over)
            background.loadTiles("q");
          else
            background.loadTiles("c1");
          this.fadeDelay = 2000;

          this.fadeLevel = 127;
        }
        // Scrolling phase: the level falls by 3 per call from 126, so the picture leaves in 42
        // calls, or from 3 at once when a key is held.
        if (this.fadeLevel < 127) {
          background.shiftRows(this.fadeLevel);
          this.fadeLevel -= 3;
          if (this.keyHeld)
            this.fadeLevel = 3;
        }
        else {
          // Waiting phase at 127: it lasts up to 2000 calls, cut short by any key.
          this.fadeDelay -= 1;
          if ((this.keyHeld) || (this.fadeDelay <= 0)) {
            this.keyHeld = false;
            this.fadeLevel = 126;
          }

        }

        // A new best points total goes to the score screen with a hint; otherwise the main menu
        // opens. Either way, clearing running ends the thread's loop.
        if (this.fadeLevel <= 0) {
          over = false;
          running = false;
          if (points > this.midlet.score) {
            this.midlet.showHint = true;
            this.midlet.score = points;
            this.midlet.onMainMenu = true;
            this.midlet.showScore();
          }
          else {
            this.midlet.showMainMenu();
          }
        }

      }
      else if (this.restartRequested)
      {
        newGame();

        this.playing = true;
        this.restartRequested = false;
        // The early return skips the repaint and sleep below, so play begins on the next loop
        // pass.
        return;
      }
    }
    else
    {
      if (!started)
      {
        // The first call paints the title before the slow sprite loading, and setting started
        // keeps the loading to once.
        repaint();
        Thread.yield();
        loadSprites();
        this.started = true;
        try {
          Thread.sleep(100L);
        }
        catch (Exception e) {
        }
      }
      // Any key on the title stops this thread and hands control to the main menu.
      if (this.keyHeld) {
        this.onTitle = false;
        running = false;
        this.midlet.showMainMenu();
      }
    }
    repaint();
    Thread.yield();
    try {
      Thread.sleep(30L);
    }
    catch (Exception e) {
    }
  }

  public void run() {
    running = true;
    // Each pass is one tick. The continue statements skip the repaint and sleep after a state
    // change, and once running is false the loop ends and the sound player is released.
    while (running)
    {
      if (!this.playing) {
        updateFade();
      }
      else
      {
        // During the level result, blinkTimer serves as a delay. At 0, level 3 ends the game with
        // 50 bonus points per remaining life; otherwise the next level starts. The play updates
        // below still run on this tick.
        if (showingResult) {
          blinkTimer--;
          if (blinkTimer <= 0) {
            if (level == 3) {
              speedLevel = 1;
              speedTimer = 0;
              slowTicks = 0;
              this.playing = false;
              this.fadeLevel = 128;
              points += 50 * lives;

              continue;
            }
            nextLevel();
          }

        }

        // Dying: the world keeps scrolling one step per tick for 20 ticks with the player hidden.
        // Because blinkTimer is reset to 40 on every tick, the respawned player gets the full
        // 40-tick blink.
        if (dying)
        {
          respawnTimer--;
          blinking = true;
          blinkTimer = 40;

          this.playerSprite.visible = 0;

          scrollX = 0;
          scrollY = 0;

          if (score < points) {
            score++;
          }
          if (respawnTimer == 0) {
            // lives was already decremented when dying began, so 0 here means none are left and
            // the end screen follows.
            if (lives <= 0) {
              speedLevel = 1;
              speedTimer = 0;
              slowTicks = 0;
              this.over = true;
              this.playing = false;
              this.fadeLevel = 128;
              continue;
            }

            rotorPower = 12;
            ammo[0] = 4;
            ammo[1] = 60;

            refillTicks[0] = 0;
            refillTicks[1] = 0;

            dying = false;
            respawnTimer = 20;

            this.playerSprite.visible = 1;
          }

          this.actors.updateTimers();
          background.update();

          updateShots();

          this.actors.update();
        }
        else
        {
          byte step;
          // Pulses intensity by intensityStep and reverses outside 1..12: from 12 with step 5 it
          // runs 17 (reverse), 12, 7, 2, -3 (reverse), 2, and so on. At the blink's end the sprite
          // returns to 15.
          if (blinking) {
            intensity += this.intensityStep;
            if ((intensity > 12) || (intensity < 1))
            {
              this.intensityStep *= -1;
            }
            this.playerSprite.setIntensity(intensity);
            blinkTimer--;
            if (blinkTimer == 0) {
              blinking = false;
              intensity = 10;
              this.playerSprite.setIntensity((byte)15);
            }
          }

          if (!showingResult) {
            dropTimer += 1;
          }
          // dropTimer advances only outside the result screen, so the rotor loses one unit every
          // 23 ticks. A full charge of 12 lasts 12 drops and the 13th kills the player; sound 3
          // plays at each drop while the charge is below 4.
          if (this.dropTimer == 23) {
            if (rotorPower < 4) {
              soundManager.playSound(3, 255, false);
            }

            if (rotorPower > 0)
            {
              rotorPower--;
            }
            else {
              dying = true;
              lives--;

              // Centres the spawned actor in the 24-pixel box at the player: a stride of 16 gives
              // baseX + 4.
              this.actors.spawn((byte)2, (byte)0, (byte)120, (short)(baseX + (24 - this.actors.spriteTypes[2].stride) / 2), (short)(45 + (24 - this.actors.spriteTypes[2].height) / 2), (byte)0);
            }

            this.dropTimer = 0;
          }

          scrollX = 0;
          scrollY = 0;

          if (score < points) {
            score++;
          }
          if (keyHeld)
          {
            // Key code -6 stops this loop and opens the options menu.
            if (this.lastKey == -6) {
              running = false;
              this.midlet.showOptionsMenu();

              continue;
            }

            // Keys 5 and 0 fire kind 1 and kind 0 only when that kind has ammo and its cooldown
            // has run out.
            if ((this.lastKey == KEY_NUM5) && (cooldowns[1] == 0) && (ammo[1] > 0))
            {
              soundManager.playSound(0, 255, false);
              fire((byte)1);
            }

            if ((this.lastKey == KEY_NUM0) && (cooldowns[0] == 0) && (ammo[0] > 0))
            {
              soundManager.playSound(1, 255, false);
              fire((byte)0);
            }

            if ((this.lastKey == KEY_NUM4) || (this.lastKey == KEY_NUM6) ||
              (this.lastKey == KEY_NUM7) || (this.lastKey == KEY_NUM9) ||
              (this.lastKey == KEY_NUM3) || (this.lastKey == KEY_NUM1))
            {
              // Left keys tilt the sprite through frames 0 to 2, flipped horizontally, one frame
              // per two held ticks. If it is tilted the other way, it first steps back to frame 0,
              // where the flip changes. Right keys mirror this without the flip.
              if ((this.lastKey == KEY_NUM4) || (this.lastKey == KEY_NUM7) ||
                (this.lastKey == KEY_NUM1))
              {
                if ((this.playerSprite.manipulation == DirectGraphics.FLIP_HORIZONTAL) || (this.playerSprite.frame == 0))
                {
                  if (this.playerSprite.frame < 2)
                  {
                    this.tiltTicks += 1;
                    if (this.tiltTicks > 1) {
                      this.playerSprite.manipulation = DirectGraphics.FLIP_HORIZONTAL;
                      this.tiltTicks = 0;
                      this.playerSprite.nextFrame();
                    }
                  }
                }
                else {
                  this.tiltTicks += 1;
                  if (this.tiltTicks > 1) {
                    this.tiltTicks = 0;
                    this.playerSprite.previousFrame();

                    if (this.playerSprite.frame == 0) {
                      this.playerSprite.manipulation = DirectGraphics.FLIP_HORIZONTAL;
                    }
                  }
                }
                background.steerLeft();
              }
              else
              {
                if ((this.playerSprite.manipulation == 0) || (this.playerSprite.frame == 0))
                {
                  if (this.playerSprite.frame < 2)
                  {
                    this.tiltTicks += 1;
                    if (this.tiltTicks > 1) {
                      this.playerSprite.manipulation = 0;
                      this.tiltTicks = 0;
                      this.playerSprite.nextFrame();
                    }
                  }
                }
                else {
                  this.tiltTicks += 1;
                  if (this.tiltTicks > 1) {
                    this.tiltTicks = 0;
                    this.playerSprite.previousFrame();

                    if (this.playerSprite.frame == 0) {
                      this.playerSprite.manipulation = 0;
                    }
                  }
                }
                background.steerRight();
              }
            }
            else if (this.playerSprite.frame != 0) {
              this.tiltTicks += 1;
              if (this.tiltTicks > 2) {
                this.tiltTicks = 0;
                this.playerSprite.previousFrame();
              }
            }

            this.playerSprite.xPos = baseX;

            // Up keys raise speedLevel to at most 2 and down keys lower it to at least 0. Either
            // change sets a 20-tick timer, after which speed returns to 1.
            if (((this.lastKey == KEY_NUM2) || (this.lastKey == KEY_NUM3) || (this.lastKey == KEY_NUM1)) && (speedLevel < 2))
            {
              speedLevel += 1;
              speedTimer = 20; }
            if (((this.lastKey == KEY_NUM8) || (this.lastKey == KEY_NUM7) || (this.lastKey == KEY_NUM9)) && (speedLevel > 0))
            {
              speedLevel -= 1;
              speedTimer = 20;
            }
          }
          else if (this.playerSprite.frame != 0) {
            this.tiltTicks += 1;
            if (this.tiltTicks > 2) {
              this.tiltTicks = 0;
              this.playerSprite.previousFrame();
            }

          }

          if (this.speedTimer > 0) {
            this.speedTimer -= 1;
            if (this.speedTimer == 0) {
              this.speedLevel = 1;
            }
          }

          // Level 2 scrolls two steps per tick, level 1 one step, and level 0 one step every
          // second tick.
          if (speedLevel > 0) {
            step = 0;
            while (step < speedLevel) {
              this.actors.updateTimers();
              background.update();
              step++;
            }
          }
          else {
            this.slowTicks += 1;
            if (this.slowTicks == 2) {
              this.slowTicks = 0;
              this.actors.updateTimers();
              background.update();
            }
          }

          // Collision is ignored while blinking. If the rotor already ran out this tick, dying is
          // set and only the actor spawns, so one tick never costs two lives.
          if ((collider.isRectBlocked(ScrollBackground.viewX + baseX, background.remaining)) && (!blinking))
          {
            this.actors.spawn((byte)3, (byte)0, (byte)120, (short)(baseX + (24 - this.actors.spriteTypes[3].stride) / 2), (short)(45 + (24 - this.actors.spriteTypes[3].height) / 2), (byte)0);
            if (!dying) {
              dying = true;
              lives--;
            }
          }
          updateShots();

          this.actors.update();
        }
      }
      repaint();
      try {
        Thread.sleep(70L);
      }
      catch (Exception e)
      {
      }
    }
    soundManager.release();
  }

  /**
   * A slot frees when its shot rises above y -5, when actors.damage reports a hit, or when its
   * ticksLeft runs out. A kind 0 shot that expires this way spawns actor type 1 centred on it.
   */
  protected void updateShots() {
    for (int i = 0; i < 2; i++) {
      if (cooldowns[i] != 0) {
        cooldowns[i]--;
      }
    }
    for (int i = 0; i < slotCount; i++) {
      if (kinds[i] != 100) {
        // With scrollY at 0, a kind 1 shot from y 48 is at -2 after 10 ticks and is freed on the
        // 11th at -7.
        yPos[i] -= speeds[kinds[i]] - scrollY;
        xPos[i] += scrollX;

        if (kinds[i] == 0) {
          this.sprites[kinds[i]].nextFrame();
          if (this.sprites[kinds[i]].frame == this.sprites[kinds[i]].frames) {
            this.sprites[kinds[i]].setFrame(0);
          }
        }

        // The last argument is 4 for kind 0 and 0 for kind 1.
        if ((yPos[i] >= -5) && (!this.actors.damage(xPos[i], yPos[i], damages[kinds[i]], 4 - 4 * kinds[i]))) {
          ticksLeft[i]--;
          if (ticksLeft[i] == 0) {
            if (kinds[i] == 0) {
              this.actors.spawn((byte)1, (byte)0, (byte)120, (short)(xPos[i] + (8 - this.actors.spriteTypes[1].stride) / 2), (short)(yPos[i] + (8 - this.actors.spriteTypes[1].height) / 2), (byte)0);
            }

            kinds[i] = 100;
          } else {
            stuckTicks[i] = 0;
          }
        }
        else
          kinds[i] = 100;
      }
    }
  }

  protected void renderShots()
  {
    for (int i = 0; i < slotCount; i++) {
      if (kinds[i] != 100) {
        this.sprites[kinds[i]].setPosition(xPos[i], yPos[i]);
        if (kinds[i] == 0) {
          this.flameSprite.setFrame(this.sprites[kinds[i]].frame);
          this.flameSprite.setPosition(xPos[i] - 1, yPos[i] + 8);
          this.flameSprite.draw();
        }
        this.sprites[kinds[i]].draw();
      }
    }
  }

  /**
   * Claims slots for one kind 0 shot, or for two kind 1 shots 10 pixels apart. The search resumes
   * after the previous claim and stops at the last slot, so with no free slot the shot is dropped
   * and no ammo is spent. The second kind 1 shot is skipped if the first used the last round.
   */
  protected void fire(byte which)
  {
    int index = 0;

    for (int i = 0; i < which + 1; i++) {
      if (ammo[which] > 0) {
        boolean searching = true;

        while (searching) {
          if (kinds[index] == 100) {
            searching = false;

            kinds[index] = which;

            if (which == 0) {
              xPos[index] = (short)(baseX + 7);
              yPos[index] = 44;
            }
            else {
              xPos[index] = (short)(baseX + 2 + i * 10);
              yPos[index] = 48;
            }

            stuckTicks[index] = 0;

            ticksLeft[index] = lifetimes[which];

            ammo[which]--;

            cooldowns[which] = fireDelays[which];
            if (ammo[which] == 0)
            {
              refillTicks[which] = refillTime[which];
            }
          }
          if (index < slotCount - 1) {
            index++;
          }
          else
            searching = false;
        }
      }
    }
  }

  /**
   * While not playing, only the background's screen is drawn and the static DirectGraphics is
   * taken from this Graphics. In play, the layers are background, actors, shots and player, then
   * the panel, rotor bar, score, ammo rows, life icons and any message.
   */
  protected void paint(Graphics g) {
    if (!this.playing) {
      directGraphics = DirectUtils.getDirectGraphics(g);
      background.drawBackground();
      return;
    }

    background.draw();
    this.actors.draw();
    renderShots();
    this.playerSprite.draw();

    // The bar grows up from y 64. A charge of 12 gives y 52, height 12 and offset 0; a charge of 3
    // gives y 61, height 3 and offset 36, that is 4 per lost unit.
    this.rotorBar.yPos = (64 - rotorPower);
    this.rotorBar.height = rotorPower;
    this.rotorBar.offset = ((12 - rotorPower) * 4);

    this.panelSprite.draw();
    this.rotorBar.draw();
    this.scoreDisplay.setValue(score);
    this.scoreDisplay.draw();

    for (int i = 0; i < 2; i++) {
      this.ammoIcons.setPosition(76, 50 + i * 8);
      this.ammoIcons.setFrame(i);
      this.ammoIcons.draw();
      this.ammoDisplay.setPosition(91, 50 + i * 8);
      this.ammoDisplay.setValue(ammo[i]);
      this.ammoDisplay.draw();
    }

    for (byte i = 0; i < lives; i++) {
      this.lifeIcons.xPos = (i * 9);
      this.lifeIcons.draw();
    }

    if (((blinking) && (!dying)) || (showingResult)) {
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
      // The colour cycles with blinkTimer: at 37 it is red 255, green 7*25 = 175 and blue 12*10 =
      // 120.
      g.setColor(255, blinkTimer % 10 * 25, blinkTimer % 25 * 10);

      if (showingResult) {
        if (level == 3) {
          g.drawString(this.midlet.strings[0], 48, 25, Graphics.HCENTER | Graphics.BASELINE);
        }
        else {
          g.drawString(this.midlet.strings[1] + level, 48, 25, Graphics.HCENTER | Graphics.BASELINE);

          g.drawString(this.midlet.strings[2], 48, 43, Graphics.HCENTER | Graphics.BASELINE);
        }
      }
      else {
        g.drawString(this.midlet.strings[3], 48, 25, Graphics.HCENTER | Graphics.BASELINE);
      }
    }
  }

  protected void keyPressed(int keyCode)
  {
    // Only one key is tracked: a press replaces lastKey, and releasing any key clears keyHeld even
    // while another is still down.
    this.keyHeld = true;
    this.lastKey = keyCode;
  }

  protected void keyReleased(int keyCode)
  {
    this.keyHeld = false;
  }
}
