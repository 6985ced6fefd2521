/*
 * Loads a packed paletted image from a resource into 16-bit ARGB 4444 pixels and draws one frame
 * of it through GameCanvas.directGraphics. With layered at 1, as the constructor leaves it, frames
 * lie side by side in one strip of width pixels. setFrame and moveBy turn a frame number into a
 * start offset, and draw passes that offset with width as scan length, so only stride columns
 * show. The second constructor can rewrite each opaque pixel's alpha from its brightness, and
 * setIntensity gives all opaque pixels one alpha.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.InputStream;

public class Sprite {

  /**
   * With modify 1, each pixel with nonzero alpha gets a luma alpha from 31% red, 58% green and 11%
   * blue, pushed 2 away from the middle and clamped to 0 to 15. 0xF444 gives 400/100 = 4, then 2;
   * 0xFFFF gives 15, then 17, clamped to 15.
   */
  public Sprite(String fileName, int modify) 
  {
    this(fileName);
    if (modify == 1)
    {
      for(int i = 0; i < width * height; i++)
      {
	if((byte)(pixels[i] >> 12) != 0)
	{
	  byte intens = (byte) ((31 * (byte) ((pixels[i] >> 8) & 0x000F) + 58 * (byte) ((pixels[i] >> 4) & 0x000F) + 11 * (byte) (pixels[i] & 0x000F)) / 100);
          if(intens > 7) 
            intens += 2;
          else 
            intens -= 2;
          if(intens > 15) intens = 15;
          if(intens < 0) intens = 0;
          pixels[i] &= (short) 0x0FFF;
          pixels[i] |= (short) (intens << 12);
	}
      }
    }
  }
  
  /**
   * The value is clamped to 1 to 15, so opaque pixels never become fully transparent and stay
   * eligible for later calls.
   */
  public void setIntensity(byte intens) 
  {
    if(intens < 1)
      intens = 1;
    if(intens > 15)
      intens = 15;
    for(int i = 0; i < width * height; i++)
    {
      if((byte)(pixels[i] >> 12) != 0)
      {
        pixels[i] &= (short) 0x0FFF;
        pixels[i] |= (short) (intens << 12);
      }
    }
  }

  /**
   * After the palette come: a byte frame width (stride), a byte height, an unsigned short strip
   * width and a byte frame count. A read error ends loading with pixels null or partly filled.
   */
  public Sprite(String fileName) 
  {
    this.pixels = null;
    this.manipulation = 0;
    
    layered = 1;
    try 
    {
      int i;
      byte format;
      short[] palette;
      int len;
      byte compressed;
      InputStream is = null;
      is = this.getClass().getResourceAsStream(fileName);
      is.read(oneByte);
      format = readByte();
      is.read(oneByte);
      len = readByte();
      palette = new short[len];
      for(i = 0; i < len; i++)
      {
        is.read(twoBytes);
        palette[i] = readShort();
      }
      is.read(oneByte);
      stride = toUnsigned(readByte());
      is.read(oneByte);
      height = toUnsigned(readByte());
      is.read(twoBytes);
      width = readUnsignedShort();
      is.read(oneByte);
      frames = toUnsigned(readByte());

      is.read(twoBytes);
      len = readUnsignedShort(); 
      byte[] data = new byte[len];
      is.read(data);
      int off = len / height;

      this.pixels = new short[width * height];
      for(int row = 0; row < height; row++)
      {
        if(format == 2)
        {
          for(int column = 0; column < width >> 3; column++)
          {
            compressed = data[row * off + column];
            for(i = 0; i < 8; i++)
              this.pixels[row * width + (column << 3) + i] = palette[toUnsigned(compressed) >> (7 - i) & 1];
          }
        }
        else if(format == 4)
        {
          for(int column = 0; column < width >> 2; column++)
          {
            compressed = data[row * off + column];
            for(i = 0; i < 4; i++)
              this.pixels[row * width + (column << 2) + i] = palette[toUnsigned(compressed) >> (6 - (i << 1)) & 3];
          }
        }
        else if(format == 16)
        {
          for(int column = 0; column < width >> 1; column++)
          {
            compressed = data[row * off + column];
            for(i = 0; i < 2; i++)
              this.pixels[row * width + (column << 1) + i] = palette[toUnsigned(compressed) >> (4 - (i << 2)) & 15];
          }
        }
      }
      data = null;
      is.close();
      is = null;
    } catch (Exception e) {}
    this.offset = 0;
    layered = 1;
    this.setFrame(0);
    this.visible = 1;
    System.gc();
  }

  /**
   * With stride 16 and frame 3, offset is 48 when layered is 1; when layered is 0 and height is
   * 16, it is 768.
   */
  public void setFrame(int sequenceIndex) 
  {
    this.frame = sequenceIndex;
    if (this.layered == 0)
      this.offset = this.stride * this.height * this.frame;
    else
      this.offset = this.stride * this.frame;
  }

  public int moveBy(int deltax) 
  {
    // Frame is not checked against frames or zero.
    this.frame += deltax;
    
    if (this.layered == 0)
      this.offset = this.stride * this.height * this.frame;
    else
      this.offset = this.stride * this.frame;
    return this.frame;
  }

  public int nextFrame() { return this.moveBy(1); }

  public int previousFrame() { return this.moveBy(-1); }

  public void setOffset(int offset) { this.offset = offset; }

  public int getOffset() { return this.offset; }

  public void setPosition(int x, int y) 
  {
    this.xPos = x;
    this.yPos = y;
  }

  public void draw() 
  {
    if (visible != 0)
      GameCanvas.directGraphics.drawPixels(this.pixels, true, this.offset, this.width, this.xPos, this.yPos, this.stride, this.height, this.manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
  }
  
  private byte readByte()
  {
    return oneByte[0];
  }
  
  private short readShort()
  {
    return (short)((twoBytes[0] < 0? (twoBytes[0] & 0x7F) + 128:twoBytes[0]) | twoBytes[1] << 8);
  }
  
  private int readUnsignedShort()
  {
    return (twoBytes[0] < 0? (twoBytes[0] & 0x7F) + 128:twoBytes[0]) | (twoBytes[1] < 0? (twoBytes[1] & 0xFF) << 8:twoBytes[1] << 8);
  }
  
  private int toUnsigned(byte value)
  {
      return value < 0? (value & 0x7F) + 128:value;
  }

  private short[] pixels;
  
  public int width, height, xPos, yPos, offset, stride, frame, frames, visible, manipulation, layered;
  /**
   * Read buffers shared by every Sprite instance.
   */
  private static byte[] twoBytes = new byte[2];
  private static byte[] oneByte = new byte[1];
  
  private int pad = 0;
  public static boolean debug = false;
}
