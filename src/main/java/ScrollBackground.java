/*
 * Builds a vertically scrolling tiled background in one buffer of 12-bit RGB shorts. loadLevel
 * reads tile graphics and palettes from resource "d1" and a tile map from a resource named by
 * levelId + 12. It decodes the first ten tile rows and sets up two draw windows over the buffer.
 * Each update decodes more tiles and moves one line from the lower window to the upper, so the
 * buffer is used as a ring, while steerLeft and steerRight shift the view sideways. loadTiles
 * instead fills the buffer from one packed image and drops the level data. State is shared with
 * GameCanvas through its static fields.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.InputStream;

public class ScrollBackground {

  /**
   * The "d1" header holds: a byte colour count, a byte palette count, an unsigned short tile
   * count, bytes chunkCols and chunkRows, then unsigned shorts tilesAcross and levelHeight, all
   * little-endian. Palettes and tile pixels follow.
   */
  public void loadLevel(int levelId) 
  {
    InputStream is = null;
    paused = false;
    // Starts at 40, midway in the 0 to 80 range that steering allows.
    viewX = 40;
    int i, j, k, quantity, w;
    try
    {
      is = this.getClass().getResourceAsStream("d1");
      is.read(byteBuf);
      colours = readByte();
      is.read(byteBuf);
      quantity = readByte();
      is.read(shortBuf);
      w = readUnsignedShort();
      is.read(byteBuf);
      chunkCols = readByte();
      is.read(byteBuf);
      chunkRows = readByte();
      is.read(shortBuf);
      tilesAcross = readUnsignedShort();
      is.read(shortBuf);
      levelHeight = readUnsignedShort();
      
      palette = new short[quantity][colours];
      for(j = 0; j < quantity; j++)
      {
        for(i = 0; i < colours; i++)
        {
          is.read(shortBuf);
          palette[j][i] = readShort();
        }
      }
      // Bytes per tile: 16 when colours is 4 (8 rows of 2 bytes at 2 bits a pixel), otherwise 32
      // (8 rows of 4 bytes at 4 bits a pixel).
      tileData = new byte[w << (colours == 4? 4:5)];
      is.read(tileData);
      
      is.close();
      is = null;
      is = this.getClass().getResourceAsStream(""+(levelId + 12));
      // Two bytes per map cell: a tile index, then a byte with the palette in its low 5 bits and
      // the transform code in its top 3.
      mapData = new byte[tilesAcross * levelHeight * 2];
      is.read(mapData);
      is.close();
      is = null;
    } catch (Exception e) {}
    
    // Buffer row stride in pixels, the full map width; for example 22 tiles of 8 pixels give 176.
    lineFactor = tilesAcross * chunkCols;
    bytesPerTileRow = colours == 4? 2:4;
    // Decoding starts at the bottom map row and walks upward.
    tileRow = levelHeight - 1;
    remaining = levelHeight * chunkRows - 20 - 1;
    // First buffer tile row written. Rows count down to 0 and then wrap to 10, so eleven tile rows
    // are in use.
    tileRowInBg = 8;
    currentTile = 0;
    
    this.lowerY = 0;
    this.upperY = 0;
    // Ten full rows fill buffer tile rows 8, 7, down to 0 and then 10, leaving tileRowInBg at 9.
    for(k = 0; k < 10; k++)
      for(i = 0; i < tilesAcross; i++)
        decodeTile();
    
    pixelWidth = tilesAcross * chunkCols;
    pixelHeight = chunkRows;
    
    lowerOffset = 0;
    lowerHeight = 64 + 8;
    upperHeight = 0;
    // Points just past the eleventh buffer tile row; update moves it up one line per call.
    upperOffset = lineFactor * chunkRows * 11;
    System.gc();
  }
  
  /**
   * Same packed format as Sprite: a format byte (2, 4 or 16 colours), a palette count and palette
   * shorts, a byte width, a byte height, an unsigned short row stride stored as lineFactor, a
   * frame byte, then an unsigned short data length and the data.
   */
  public void loadTiles(String fileName) 
  {
    int i;
    short[] palette;
    int len;
    
    InputStream is = null;
    
    try 
    {
      is = this.getClass().getResourceAsStream(fileName);
      is.read(byteBuf);
      byte format = readByte();
      is.read(byteBuf);
      len = readByte();
      
      palette = new short[len];
      for(i = 0; i < len; i++)
      {
        is.read(shortBuf);
        palette[i] = readShort();
      }
      is.read(byteBuf);
      this.pixelWidth = toUnsigned(readByte());
      is.read(byteBuf);
      this.pixelHeight = toUnsigned(readByte());
      is.read(shortBuf);
      this.lineFactor = readUnsignedShort();
      is.read(byteBuf);
      int frames = toUnsigned(readByte());

      is.read(shortBuf);
      len = readUnsignedShort(); 
      byte[] data = new byte[len];
      is.read(data);
      // Source bytes per row; for example 12 bytes per row at format 4 cover 48 pixels.
      int off = len / pixelHeight;
      for(int row = 0; row < pixelHeight; row++)
      {
        if(format == 2)
        {
          // Each byte holds eight 1-bit indices, leftmost pixel in the top bit: 0xA0 gives
          // 1,0,1,0,0,0,0,0.
          for(int column = 0; column < lineFactor >> 3; column++)
          {
            byte compressed = data[row * off + column];
            for(i = 0; i < 8; i++)
              pixels[row * lineFactor + (column << 3) + i] = palette[toUnsigned(compressed) >> (7 - i) & 1];
          }
        }
        else if(format == 4)
        {
          for(int column = 0; column < lineFactor >> 2; column++)
          {
            byte compressed = data[row * off + column];
            for(i = 0; i < 4; i++)
              pixels[row * lineFactor + (column << 2) + i] = palette[toUnsigned(compressed) >> (6 - (i << 1)) & 3];
          }
        }
        else if(format == 16)
        {
          for(int column = 0; column < lineFactor >> 1; column++)
          {
            byte compressed = data[row * off + column];
            for(i = 0; i < 2; i++)
              pixels[row * lineFactor + (column << 1) + i] = palette[toUnsigned(compressed) >> (4 - (i << 2)) & 15];
          }
        }
      }
      is.close();
      is = null;
    } catch (Exception e) {}
    
    // Drops the level palettes, tiles and map, so decodeTile needs a new loadLevel before it runs
    // again.
    releaseData();
  }
  
  public ScrollBackground()
  {
    byteBuf = new byte[1];
    shortBuf = new byte[2];
    // Eleven 8-line tile rows fit while lineFactor * 88 stays within 15488, that is, a stride of
    // up to 176 pixels.
    pixels = new short[15488];
  }
  
  public void releaseData()
  {
    palette = null;
    tileData = null;
    mapData = null;
    System.gc();
  }
  
  /**
   * Decodes map cell (tileRow, currentTile) into buffer tile row tileRowInBg, then advances one
   * column. After the last column both cursors move up one row. Past the top, the map cursor
   * restarts at row 2 when GameCanvas.level is 2 and at row 4 otherwise, so those upper rows
   * repeat. The fixed 8-pixel loops need chunkRows and chunkCols to be 8.
   */
  public void decodeTile()
  {
    int[][] rawTile = new int[chunkRows][chunkCols];
    int[][] outTile = new int[chunkRows][chunkCols];
    int[] inBytes = new int[bytesPerTileRow];
    int i, j;
    
    // For example buffer row 8, 8-line tiles, stride 176 and tile 3 give 8*8*176 + 3*8 = 11288.
    outPos = tileRowInBg * chunkRows * lineFactor + currentTile * chunkCols;
    int inPos = (tileRow * tilesAcross + currentTile) * 2;
    
    int currentPalette = toUnsigned(mapData[inPos + 1]) & 0x1F;
    int transform = toUnsigned(mapData[inPos + 1]) >> 5;
    int dataOff = toUnsigned(mapData[inPos]) << (bytesPerTileRow == 2? 4:5);
    
    for (i = 0; i < chunkRows; i++)
    {
      if (bytesPerTileRow == 2)
      {
	inBytes[0] = toUnsigned(tileData[dataOff]);
	inBytes[1] = toUnsigned(tileData[dataOff + 1]);
	dataOff += 2;
	for (j = 0; j < 4; j++) {
	  // Two bits a pixel, leftmost pixel in the top bits: byte 0xE4 gives 3, 2, 1, 0.
	  rawTile[i][j] = inBytes[0] >> 6 - j * 2 & 3;
	  rawTile[i][4 + j] = inBytes[1] >> 6 - j * 2 & 3;
	}
      }
      else
      {
	for (j = 0; j < 4; j++) {
	  inBytes[j] = toUnsigned(tileData[dataOff + j]);
	}
	dataOff += 4;
	for (j = 0; j < 2; j++) {
	  // Four bits a pixel, high nibble first: byte 0x5A gives 5, 10.
	  rawTile[i][j] = inBytes[0] >> 4 - j * 4 & 0xF;
	  rawTile[i][2 + j] = inBytes[1] >> 4 - j * 4 & 0xF;
	  rawTile[i][4 + j] = inBytes[2] >> 4 - j * 4 & 0xF;
	  rawTile[i][6 + j] = inBytes[3] >> 4 - j * 4 & 0xF;
	}
      }
    }
    // mirror or rotate the 8x8 tile according to the transform code
    switch (transform) {
      // Codes 1 to 3 flip horizontally, vertically and both; 4 and 7 rotate a quarter turn; 5 and
      // 6 reflect across a diagonal. Code 0 leaves outTile unfilled, so the copy below reads
      // rawTile instead.
      case 1: 
        for (int k = 0; k < 8; k++) {
          for (int m = 0; m < 8; m++)
            outTile[k][(7 - m)] = rawTile[k][m];
        }
        break;
      case 2: 
        for (int k = 0; k < 8; k++) {
          for (int m = 0; m < 8; m++)
            outTile[(7 - k)][m] = rawTile[k][m];
        }
        break;
      case 3: 
        for (int k = 0; k < 8; k++) {
          for (int m = 0; m < 8; m++)
            outTile[(7 - k)][(7 - m)] = rawTile[k][m];
        }
        break;
      case 4: 
        for (int k = 0; k < 8; k++) {
          for (int m = 0; m < 8; m++)
            outTile[m][(7 - k)] = rawTile[k][m];
        }
        break;
      case 5: 
        for (int k = 0; k < 8; k++) {
          for (int m = 0; m < 8; m++)
            outTile[m][k] = rawTile[k][m];
        }
        break;
      case 6: 
        for (int k = 0; k < 8; k++) {
          for (int m = 0; m < 8; m++)
            outTile[(7 - m)][(7 - k)] = rawTile[k][m];
        }
        break;
      case 7:
        for (int k = 0; k < 8; k++) {
          for (int m = 0; m < 8; m++)
            outTile[(7 - m)][k] = rawTile[k][m];
        }
        break;
    }
    for (int k = 0; k < 8; k++) {
      for (int m = 0; m < 8; m++)
      {
        if (transform == 0) 
          pixels[outPos + m] = palette[currentPalette][rawTile[k][m]];
        else 
          pixels[outPos + m] = palette[currentPalette][outTile[k][m]];
      }
      // Steps to the same column on the next buffer line.
      outPos += lineFactor;
    }
    currentTile++;
    if (currentTile == tilesAcross)
    {
      currentTile = 0;
      tileRow--;
      if (tileRow < 0)
        if(GameCanvas.level == 2)
          tileRow = 2;
        else 
          tileRow = 4;
      tileRowInBg--;
      if (tileRowInBg < 0) {
        tileRowInBg = 10;
      }
    }
  }
  
  private byte readByte() { return byteBuf[0]; }
  
  /**
   * Little-endian signed short: the low byte is made unsigned and the high byte shifted in with
   * its sign, so 0xFF, 0x0F give 0x0FFF.
   */
  private short readShort() 
  { return (short)((shortBuf[0] < 0? (shortBuf[0] & 0x7F) + 128:shortBuf[0]) | shortBuf[1] << 8); }
  
  /**
   * Both bytes unsigned, little-endian: 0x34, 0x12 give 0x1234 = 4660.
   */
  private int readUnsignedShort() 
  { return (shortBuf[0] < 0? (shortBuf[0] & 0x7F) + 128:shortBuf[0]) | (shortBuf[1] < 0? (shortBuf[1] & 0xFF) << 8:shortBuf[1] << 8); }
  
  /**
   * Maps negative bytes to 128 to 255: -1 gives 127 + 128 = 255.
   */
  private int toUnsigned(byte value) { return value < 0? (value & 0x7F) + 128:value; }
  
  /**
   * baseX eases toward 32 first, then viewX shrinks to 0, and only then does baseX continue toward
   * 0. steerRight mirrors this up to 48, 80 and 76. viewX is added to the draw offsets.
   */
  public void steerLeft()
  {
    if (GameCanvas.baseX > 32)
      GameCanvas.baseX--;
    else
    {
      if(viewX > 0)
      {
        viewX--;
        // Set only when viewX changes: +1 when the view moves left, -1 when it moves right.
        GameCanvas.scrollX = 1;
      }
      else if(GameCanvas.baseX > 0) 
        GameCanvas.baseX--;
    }
  }
  
  public void steerRight()
  {
    if(GameCanvas.baseX < 48) 
      GameCanvas.baseX++;
    else
    {
      if(viewX < 80)
      {
        viewX++;
        GameCanvas.scrollX = -1;
      }
      else if(GameCanvas.baseX < 76) 
        GameCanvas.baseX++;
    }
  }
  
  /**
   * While paused is true, nothing scrolls. Each line decodes three tiles mid-row or one at a row
   * start, so a row must be finished within chunkRows lines.
   */
  public void update()
  {
    if (paused) return;
    GameCanvas.scrollY++;
    if (currentTile != 0)
    {
      // Mid-row, three tiles per line keep decoding ahead of the scroll.
      decodeTile();
      decodeTile();
      decodeTile();
    }
    else
      decodeTile();
    remaining--;
    if (remaining < 0)
      remaining = 0;
    lowerY++;
    lowerHeight--;
    upperHeight++;
    // Starting at lineFactor * chunkRows * 11, this reaches 0 after 11 * chunkRows updates, 88 for
    // 8-line tiles, and then the windows reset.
    upperOffset -= lineFactor;
    // the pixel buffer is a ring: once the second part reaches its start, begin again
    if (upperOffset == 0)
    {
      lowerY = 0;
      lowerHeight = 72;
      upperHeight = 0;
      upperOffset = lineFactor * chunkRows * 11;
    }
  }
  
  /**
   * Copies the first 96 pixels of buffer row startRow into every row from startRow + 1 through 64.
   */
  public void shiftRows(int startRow)
  {
    for(int i = startRow; i < 64; i++)
      for(int j = 0; j < 96; j++)
        pixels[j + (i + 1) * lineFactor] = pixels[j + startRow * lineFactor];
  }
  
  public void drawBackground()
  {
    // Draws the top 96x65 of the buffer at the screen origin, ignoring viewX and the two windows.
    GameCanvas.directGraphics.drawPixels(this.pixels, true, 0, lineFactor, 0, 0, 96, 65, manipulation, DirectGraphics.TYPE_USHORT_444_RGB);
  }
  
  /**
   * lowerHeight + upperHeight always equals 72: each update moves one line from the lower part to
   * the upper until upperOffset reaches 0 and resets.
   */
  public void draw() 
  {
    // The lower window shows buffer lines from the top at screen row lowerY, which grows as the
    // window shrinks. The upper window shows lines from upperOffset at upperY. Both are shifted
    // right in the buffer by viewX.
    if(lowerHeight > 0)
      GameCanvas.directGraphics.drawPixels(this.pixels, true, lowerOffset + viewX, lineFactor, 0, lowerY, 96, lowerHeight, manipulation, DirectGraphics.TYPE_USHORT_444_RGB);
    if(upperHeight > 0)
      GameCanvas.directGraphics.drawPixels(this.pixels, true, upperOffset + viewX, lineFactor, 0, upperY, 96, upperHeight, manipulation, DirectGraphics.TYPE_USHORT_444_RGB);
  }
  
  public int speed = 1;
  public int offsetY;
  public int manipulation = 0;
  int lowerY;
  boolean paused = false;
  
  public int pixelWidth;
  public int pixelHeight;
  public int remaining;
  int upperY;
  private int lineFactor;
  private int upperOffset;
  private int lowerHeight;
  private int upperHeight;
  
  private int lowerOffset;

  /**
   * Tile height and width read from the "d1" header.
   */
  byte chunkRows, chunkCols;
  int bytesPerTileRow;
  int tileRowInBg;
  int tileRow;
  public byte currentTile;
  int outPos;
  byte colours;
  public int levelHeight;
  public int tilesAcross;
  private short[][] palette = null;
  private byte[] tileData = null;
  private short[] pixels = null;
  private byte[] mapData = null;
  /**
   * Horizontal view offset, 0 to 80 under steering, added to both window offsets.
   */
  public static short viewX;
  
  private byte[] shortBuf = null;
  private byte[] byteBuf = null;
}
