/*
 * Checks the game's rules directly on its classes, without the emulator, using shipped and test
 * resources by name. declared, field and set reach private and inherited fields by reflection, so
 * a test can seed or read state the classes do not expose. Each test builds fresh objects, but
 * static GameCanvas and ScrollBackground fields are shared, so a test sets the statics it relies
 * on itself.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** The rules play rests on, on the game's own classes with the shipped and test resources. */
public class RulesTest {
  /** The field declared by the owner's class or the nearest superclass, made accessible. */
  static Field declared(Object owner, String name) throws Exception {
    // The loop has no end condition: it returns on the first class that declares the name, and
    // rethrows the last NoSuchFieldException once Object has been searched.
    for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        if (c == Object.class) throw e;
      }
    }
  }

  static Object field(Object owner, String name) throws Exception {
    return declared(owner, name).get(owner);
  }

  static void set(Object owner, String name, Object value) throws Exception {
    declared(owner, name).set(owner, value);
  }

  /** An EntityManager with level 1 loaded, as GameCanvas.nextLevel does. */
  static EntityManager level1() {
    EntityManager actors = new EntityManager();
    GameCanvas.level = 1;
    actors.load("10");
    return actors;
  }

  @Test
  public void readWavePlacesEntitiesInDrawOrderAndReadsTheDelay() {
    EntityManager actors = level1();
    // With viewX at 40, the expected positions show that only the first entity's x is offset by
    // the view.
    ScrollBackground.viewX = 40;
    actors.dataPos = 0;
    actors.waveData = new byte[] {
        3, 8, 0, 4, 0, 0, 4, 0, 10, 100, 20, 12, 0, 4, (byte) 200, 30, 9,
        1, 10, 5, 4, 60, 5, 0};
    actors.readWave();
    assertEquals(3, actors.count);
    assertEquals(1 - 12 - 40, actors.posX[0]);
    assertEquals(1 - 12, actors.posY[0]);
    assertEquals(60, actors.posX[1]);
    assertEquals(20, actors.posY[1]);
    assertEquals(160, actors.posX[2]);
    assertTrue(actors.moving[0]);
    // drawOrder lists slots in drawing order: slot 1, then slot 2, then slot 0.
    assertArrayEquals(new byte[] {1, 2, 0}, java.util.Arrays.copyOf(actors.drawOrder, 3));
    // After the wave is read, waveTimer holds the wave's delay, and waveActive shows that a wave
    // is in progress.
    assertEquals(9, actors.waveTimer);
    assertEquals(1, actors.waveActive);
    // a follower of the large enemy (behaviour 5) over where it was, with none alive, is freed
    actors.bossX = 10;
    // The second read uses the same data from the position the first read reached.
    actors.readWave();
    assertEquals(3, actors.count);
    assertEquals(100, actors.kind[3]);
    assertEquals(0, actors.waveActive);
  }

  @Test
  public void withEverySlotTakenAWaveIsReadPastAndSparksAreDropped() {
    EntityManager actors = level1();
    // The 30 spawns fill every slot, so the extra spawn on the next line and the wave's two
    // entries find no room.
    for (int i = 0; i < 30; i++) actors.spawn((byte) 8, (byte) 0, (byte) 4, (short) 10, (short) 10, (byte) 0);
    actors.spawn((byte) 1, (byte) 0, (byte) 120, (short) 10, (short) 10, (byte) 0);
    actors.dataPos = 0;
    actors.waveData = new byte[] {2, 8, 0, 4, 10, 20, 9, 0, 4, 30, 40, 7};
    actors.readWave();
    // count stays at 30, yet waveTimer takes the wave's delay of 7, so the wave was still read
    // through to its end.
    assertEquals(30, actors.count);
    assertEquals(7, actors.waveTimer);
    assertEquals(1, actors.waveActive);
  }

  @Test
  public void removeSignalsTheEndOfTheLevelOnlyAfterTheLastWave() {
    EntityManager actors = level1();
    actors.spawn((byte) 8, (byte) 0, (byte) 4, (short) 10, (short) 10, (byte) 0);
    actors.spawn((byte) 9, (byte) 0, (byte) 4, (short) 30, (short) 10, (byte) 0);
    // Reset, because showingResult is static and other tests leave it set.
    GameCanvas.showingResult = false;
    // the newer of two equal priorities draws first
    actors.remove(1);
    assertEquals(1, actors.count);
    assertEquals(100, actors.kind[0]);
    actors.remove(0);
    assertFalse(GameCanvas.showingResult);
    actors.spawn((byte) 8, (byte) 0, (byte) 4, (short) 10, (short) 10, (byte) 0);
    // Only with waveActive at 0 does removing the last actor set showingResult and restart
    // blinkTimer at 40.
    actors.waveActive = 0;
    actors.remove(0);
    assertTrue(GameCanvas.showingResult);
    assertEquals(40, GameCanvas.blinkTimer);
  }

  @Test
  public void collisionMapSpansAreStrictAndTakeBytesOver127() {
    CollisionMap map = new CollisionMap();
    map.load("7");
    assertEquals(96, map.rowCount);
    // row 0 spans 40 to 120, row 80 spans 56 to 136
    assertFalse(map.isBlocked(41, 0));
    assertTrue(map.isBlocked(40, 7));
    assertTrue(map.isBlocked(120, 0));
    assertFalse(map.isBlocked(135, 80 * 8));
    // A span end of 136 shows that span bytes are read as unsigned values above 127.
    assertTrue(map.isBlocked(136, 80 * 8));
    // isRectBlocked is clear only for x from 37 to 103 in row 0.
    assertFalse(map.isRectBlocked(37, 0));
    assertTrue(map.isRectBlocked(36, 0));
    assertFalse(map.isRectBlocked(103, 0));
    assertTrue(map.isRectBlocked(104, 0));
    // Row 200 lies past the map's 96 rows and is reported as blocked.
    assertTrue(map.isRectBlocked(60, 200 * 8));
    // a row of two spans, 10 to 130 and 150 to 170
    map.load("spans");
    assertFalse(map.isBlocked(129, 0));
    assertTrue(map.isBlocked(150, 0));
    assertFalse(map.isBlocked(169, 0));
  }

  @Test
  public void spriteDecodesItsThreeFormatsAndPaddedRows() throws Exception {
    short o = (short) 0xF123;
    assertArrayEquals(new short[] {o, 0, o, o, 0, 0, 0, 0, 0, o, 0, 0, 0, 0, 0, o},
        (short[]) field(new Sprite("fmt2"), "pixels"));
    assertArrayEquals(new short[] {(short) 0xF004, (short) 0xF003, (short) 0xF002, (short) 0xF001},
        (short[]) field(new Sprite("fmt4"), "pixels"));
    short[] sixteen = (short[]) field(new Sprite("fmt16"), "pixels");
    for (int i = 0; i < 8; i++) assertEquals((short) (0xF000 | i + 1), sixteen[i]);
  }

  @Test
  public void spriteAlphaFollowsLuminanceAndIntensityStaysVisible() throws Exception {
    Sprite sprite = new Sprite("lum", 1);
    short[] pixels = (short[]) field(sprite, "pixels");
    assertArrayEquals(new short[] {0, (short) 0xFFFF, 0x2444, 0x0FFF}, pixels);
    sprite.setIntensity((byte) 0);
    // At intensity 0, a visible pixel keeps an alpha nibble of 1, while the fully transparent
    // pixel stays 0.
    assertEquals(0x1FFF, pixels[1]);
    assertEquals(0, pixels[0]);
    sprite.setIntensity((byte) 20);
    assertEquals((short) 0xF444, pixels[2]);
  }

  @Test
  public void digitDisplayFillsSignDigitAndBlankSlots() throws Exception {
    DigitDisplay display = new DigitDisplay("n", 4, 42, 6, 90, 0, 1);
    assertArrayEquals(new int[] {0, 5, 3, 0}, (int[]) field(display, "digits"));
    display.setValue(-7);
    assertArrayEquals(new int[] {12, 8, 0, 0}, (int[]) field(display, "digits"));
    assertEquals(999, display.getMax());
    display.setValue(990);
    // add clamps to getMax: 990 + 10 gives 999, and a far larger add also stops at 999, with the
    // same bound applying on the negative side.
    assertEquals(999, display.add(10));
    assertEquals(999, display.add(9100));
    display.setValue(-990);
    assertEquals(-999, display.add(-10));
  }

  @Test
  public void decodeTileTurnsTheTileAsItsTransformSaysAndWraps() throws Exception {
    ScrollBackground background = new ScrollBackground();
    short[][] palette = new short[1][16];
    // An identity palette makes each decoded pixel equal to its colour index, so the asserts read
    // positions directly.
    for (int i = 0; i < 16; i++) palette[0][i] = (short) i;
    byte[] tile = new byte[32];
    // the pixel at (x, y) is x on the top row and 8 + y below it
    for (int y = 0; y < 8; y++)
      for (int x = 0; x < 8; x += 2)
        tile[y * 4 + x / 2] = (byte) (y == 0 ? x << 4 | x + 1 : (8 + y) * 17);
    set(background, "palette", palette);
    set(background, "tileData", tile);
    set(background, "lineFactor", 8);
    background.chunkRows = 8;
    background.chunkCols = 8;
    background.bytesPerTileRow = 4;
    background.tilesAcross = 1;
    for (int t = 0; t < 8; t++) {
      set(background, "mapData", new byte[] {0, (byte) (t << 5)});
      background.tileRow = 0;
      background.tileRowInBg = 0;
      background.currentTile = 0;
      // Level 2 makes tileRow step by 2 instead of 4, as the next assert checks.
      GameCanvas.level = t == 0 ? 2 : 1;
      background.decodeTile();
      assertEquals(t == 0 ? 2 : 4, background.tileRow);
      assertEquals(10, background.tileRowInBg);
      short[] pixels = (short[]) field(background, "pixels");
      for (int y = 0; y < 8; y++)
        for (int x = 0; x < 8; x++) {
          // where the pixel at (x, y) of the tile comes from
          int[][] from = {{x, y}, {7 - x, y}, {x, 7 - y}, {7 - x, 7 - y},
              {y, 7 - x}, {y, x}, {7 - y, 7 - x}, {7 - y, x}};
          int sx = from[t][0], sy = from[t][1];
          assertEquals("transform " + t, sy == 0 ? sx : 8 + sy, pixels[y * 8 + x]);
        }
    }
    // with four colours a tile row is 2 bytes, so tile 1 starts 16 bytes in
    tile = new byte[32];
    // 0x1B is 00 01 10 11 in two-bit groups, so each byte of tile 1 decodes, high bits first, to
    // pixels 0, 1, 2, 3.
    for (int i = 16; i < 32; i++) tile[i] = 0x1B;
    set(background, "tileData", tile);
    set(background, "mapData", new byte[] {1, 0});
    background.bytesPerTileRow = 2;
    background.tileRow = 0;
    background.tileRowInBg = 0;
    background.currentTile = 0;
    background.decodeTile();
    short[] pixels = (short[]) field(background, "pixels");
    for (int i = 0; i < 64; i++) assertEquals(i % 4, pixels[i]);
  }
}
