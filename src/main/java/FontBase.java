import java.io.DataInputStream;
import java.io.IOException;

/**
 * Base class for all font classes.
 */
public abstract class FontBase
{
    public StringBuffer  buffer    = new StringBuffer(20);
    public int           charWidth, charHeight;
    public Object        bitmap;
    public char[]        charset;
    public int           columns = 10, rows;

    /**
     * Ctor.
     */
    public FontBase(DataInputStream dataIn, char[] extraChars,
                    int backColor, int foreColor)
    {
        load(dataIn, extraChars, backColor, foreColor);
    }

    /**
     * This method is called from the constructor to load, parse and create the
     * font.
     */
    public final void load(DataInputStream dataIn, char[] extraChars,
                      int backColor, int foreColor)
    {
        try
        {
            // header text
            
            final int len = buffer.capacity();
            for ( int i = 0; i < len; i++ )
                buffer.append(dataIn.readChar());
            
            // read size info
            
            this.charWidth = dataIn.readShort();
            this.charHeight = dataIn.readShort();
            dataIn.readShort(); // unused
            dataIn.readShort(); // unused
            dataIn.readShort(); // unused
            dataIn.readShort(); // unused
            
            // character mapping table
            
            short charCount = dataIn.readShort();
            char[] mapTable = new char[charCount];
            for ( int i = 0; i < mapTable.length; i++ )
                mapTable[i] = dataIn.readChar();
            charset = mapTable;
            
            // filter extra chars to just those portion in the charset
            
            boolean isExtraCharsInBitmap = true;
            if ( extraChars != null )
            {
                extraChars = filterChars(extraChars);
                for ( int i = 0; i < extraChars.length; i++ )
                {
                    if ( indexOf(extraChars[i]) == -1 )
                    {
                        isExtraCharsInBitmap = false;
                        break;
                    }
                }
                if  ( isExtraCharsInBitmap )
                    mapTable = extraChars;
            }

            // read pixel data
            
            byte[] pixelData = StreamUtil.readAll(dataIn, 1024);
            
            // generate char offset table
            
            this.rows = (mapTable.length+columns-1) / columns;

            short[] charOffset = new short[mapTable.length];
            for ( int i = 0; i < charOffset.length; i++ )
                charOffset[i] = (short)indexOf(mapTable[i]);
            
            // create platform-dependant font bitmap
            
            this.bitmap = render(pixelData, charOffset, this.charWidth,
                this.charHeight, columns, rows, backColor, foreColor);
            
            // if extra chars included in table, then update to returned
            // charset
            
            if ( (extraChars != null) && isExtraCharsInBitmap )
            {
                this.charset = extraChars;
            }
        }
        catch ( IOException e )
        {
            // error reading data
        }
    }
    
    /**
     * Render to platform-dependant font bitmap format.
     */
    public abstract Object render(byte[] pixelData, short[] charOffset,
                                  int charWidth, int charHeight,
                                  int bitmapColumns, int bitmapRows,
                                  int backColor, int foreColor);
    
    /**
     * Get char index into bitmap data. Returns -1 if char not in list.
     */
    public final int indexOf(char c)
    {
        // search the charset
            
        for ( int j = 0; j < charset.length; j++ )
            if ( charset[j] == c )
                return j;
        
        // not found
        
        return -1;
    }
    
    /**
     * Given an array of chars, remove any that aren't in the charset lookup
     * table.
     */
    public final char[] filterChars(char[] existingChars)
    {
        char[] buf = new char[existingChars.length];
        
        // filter out chars not in the map table
        
        int writeIdx = 0;
        for ( int i = 0; i < buf.length; i++ )
        {
            if ( indexOf(existingChars[i]) != -1 )
                buf[writeIdx++] = existingChars[i];
        }
        
        // if stripped down char array is smaller than original, then reduce
        
        if ( writeIdx != buf.length )
        {
            char[] trimmed = new char[writeIdx];
            System.arraycopy(buf, 0, trimmed, 0, trimmed.length);
            buf = trimmed;
        }
        
        return buf;
    }

    /**
     * Compute width in font pixels of given string.
     */
    public final int textWidth(String str)
    {
        return charWidth * str.length();
    }
}
