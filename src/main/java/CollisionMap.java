/*
 * Loads a table of horizontal open spans from a resource and tests points and a small box against
 * it, so load must run first. The resource starts with a two-byte row count, then each row gives a
 * byte count followed by that many bytes. Each row covers 8 pixels of height, and its bytes are
 * packed 8 bits each into one int. They are read in pairs as the start and end of an open span,
 * and a point outside every span of its row counts as blocked.
 */
import java.io.InputStream;

public class CollisionMap
{
     public CollisionMap()
     {
         header = new byte[ 2 ];
         single = new byte[ 1 ];
     }

     public void load( String name )
     {
         try
         {
                InputStream inputStream = getClass().getResourceAsStream( name );
                inputStream.read( header );
                rowCount = (short)readHeader();
                
                // Rows are cleared first because addBits adds into masks rather than assigning.
                for ( int i = 0; i < rowCount; i++ )
                {
                    masks[i] = 0;
                    counts[i] = 0;
                }
                for ( int i = 0; i < rowCount; i++ )
                {
                    inputStream.read( single );
                    counts[i] = readByte();
                    for ( int j = 0; j < counts[i]; j++ )
                    {
                        inputStream.read( single );
                        addBits( single[0], j, i );
                    }
                }
                inputStream.close();
                inputStream = null;
         }
         catch ( Exception e ){}
     }

     public void addBits(byte value, int position, int row)
     {
         // The byte is widened unsigned before shifting, so 200 at position 1 adds 200 << 8 =
         // 51200.
         masks[row] += (value & 0xFF) << 8 * position;
     }

     public int getBits(int position, int row)
     {
         // Shift binds tighter than &, so mask 0xC814 at position 1 gives 0xC8, which is 200.
         return masks[row] >> 8 * position & 0xFF;   
     }

     public boolean isBlocked(int x, int y)
     {
         int row = y >> 3;
         // A row with count 0 has no spans, so every point in it is blocked.
         for ( int i = 0; i < counts[row]; i+=2 ) 
         {
             // The comparisons are strict, so a point on a span's start or end counts as blocked.
             if( x > getBits( i, row ) && x < getBits( i + 1, row ) )
                 return false;
         }
         return true;
     }

     public boolean isRectBlocked(int x, int y)
     {
         boolean top_clear = false, bottom_clear = false;
         // The top strip x+4..x+16 and the narrower bottom strip x+8..x+12 must each fit strictly
         // inside one span of their own row.
         int topRow = y + 6 >> 3;
         int bottomRow = y + 15 >> 3;         
         for ( int i = 0; i < counts[topRow]; i+=2 ) 
         {
             if( ( x + 4 ) > getBits( i, topRow )  && ( x + 16 ) < getBits( i + 1, topRow ) )
                 {top_clear = true; break;}
         }
         if( top_clear )
         {
              for ( int i = 0; i < counts[bottomRow]; i+=2 ) 
              {
                 if( ( x + 8 ) > getBits( i, bottomRow )  && ( ( x + 12 ) < getBits( i + 1, bottomRow ) ) )
                     {bottom_clear = true; break;}
              }
              if( bottom_clear )
                 return false;
         }
         return true;
     }

     private int toUnsigned(byte number)
     {
         return number >=0    ? number : (number & 0x7F) + 128;
     }

     private byte readByte()
     {
         return single[0];
     }

     private int readHeader()
     {
        // The low byte comes first, so bytes 20 and 0 give 20 rows.
        return toUnsigned(header[ 0 ]) | (header[1] & 0xFF) << 8;      
     }

     byte counts[] = new byte[256];
     int masks[] = new int[256];
     short rowCount;
     private byte header[];
     private byte single[];
}
