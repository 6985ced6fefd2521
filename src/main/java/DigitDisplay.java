/**
 * Shows an integer as a row of frames from one sprite sheet: digit d uses frame d + 1, 12 is the
 * minus sign, 0 is an empty slot and 11 is the separator that reset writes. Slot 0 holds the sign
 * and the digits follow from slot 1. Mode 2 keeps the max it is given and draws every slot. Other
 * modes use that argument as the starting value, cap at 10^(digitCount - 1) - 1 and draw only the
 * digits in use.
 */
public class DigitDisplay
    extends Sprite
{
    private int    mode;
    private int     max;
    private int    step;

    private int[] digits;
    private int  digitCount;
    private int  value;

    public DigitDisplay( String image, int digitCount, int max, int step, int x, int y, int mode )
    {
        super( image );
        configure( digitCount, max, step, x, y, mode );
    }

    private void configure( int digitCount, int max, int step, int x, int y, int mode )
    {
        this.digitCount = digitCount;
        digits = new int[ digitCount ];

        this.step = step;
        this.mode = mode;

        if ( this.mode == 2 )
        {
            this.max = max;
        }
        else
        {
            setValue( max );
            // digitCount 4 gives max 999, because slot 0 is kept for the sign.
            this.max = 1;
            for ( int i = 1; i < this.digitCount; i++ )
            {
                this.max *= 10;
            }
            this.max--;
        }

        super.setPosition( x, y );
    }

    public void setValue( int v )
    {
        value = v;
        updateDigits();
    }
    
    public int add( int i )
    {
        value += i;
        
        // countDigits counts the sign, so with digitCount 4 the value 1000 clamps to 999, and
        // -1000, counted as 5, clamps to -999.
        int digits = countDigits( value );
        if ( value > 0 && digits >= digitCount )
            value = max;
            
        else if ( value < 0 && digits > digitCount )
            value = -max;
        
        updateDigits();

        return value;
    }
    
    public int getValue()
    {
        return value;
    }
    
    public int getMax()
    {
        return max;
    }

    private void updateDigits()
    {
        int i,
            baseCount,
            v;

        v = value;
        if ( v < 0 )
        {
            v = -v;
            digits[ 0 ] = 12; // Signo menos
        }
        else
            digits[ 0 ] = 0;

        // Actualizar los dígitos craciendo de derecha a izquierda.
        baseCount = countDigits( v );
        // The least significant digit goes in slot baseCount, so 47 gives slot 2 = 8 and slot 1 =
        // 5.
        i         = baseCount;
        while ( i >= 1 )
        {
            digits[ i ] = 1 + ( v % 10 );
            v /= 10;
            i--;
        }

        // Rellenar los dígitos libres a la izquierda con ceros.
        for ( i = baseCount + 1; i < digitCount; i++ )
        {
            digits[ i ] = 0;
        }
    }
    
    public boolean reset()
    {
        // With ticks at 0, value becomes 0. The four slots are filled as minutes, frame 11 and two
        // seconds digits, then all cleared to 0, and true is returned. This needs a digitCount of
        // at least 4.
        int ticks = 0;
        value = ticks >> 1;
        if ( value < 0 ) value = 0;

        //update timer
        int v = value;
            
        digits[ 0 ] = 1 + ( v / 60 );
        v %= 60;
        digits[ 1 ] = 11;
        digits[ 2 ] = 1 + ( v / 10 );
        digits[ 3 ] = 1 + ( v % 10 );
        
        if ( value <= 10 && ( ticks % 2 ) == 0 )
            for ( int j = 0; j < 4; j++ )
            {
                digits[ j ] = 0;
            }
        
        return value == 0;
    }

    private int countDigits( int n )
    {
        int count = 0;

        if ( n < 0 )
        {
            count++;
            n = -n;
        }

        // A do-while is used so that 0 still counts as one digit.
        do
        {
            n /= 10;
            count++;
        } while ( n != 0 );

        return count;
    }

    public void draw()
    {
        int cnt, d, oldX;

        oldX = xPos;
        cnt  = digitCount;
        d    = 0;

        if ( mode != 2 )
        {
            cnt = countDigits( value );
            if ( digits[ 0 ] == 0 )
                d = 1;
        }

        // Mode 1 starts (cnt - 1) * step to the left so the last digit lands on xPos; 3 digits at
        // step 8 start 16 to the left.
        if ( mode == 1 )
            // mode = 0 -> align left, mode = 1 -> align right.
            xPos -= ( cnt - 1 ) * step;

        do
        {
            super.setFrame( digits[ d ] );
            // Dibujar cada uno de los dígitos.
            super.draw();
            // Mover el cursor al dígito siguiente.
            xPos += step;
            d++;
        } while ( --cnt != 0 );

        xPos = oldX;
    }
}
