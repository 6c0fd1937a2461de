import java.io.DataInputStream;
import java.io.IOException;

/**
 * An entry as described in the Kanji & vocabulary dictionaries.
 */
public final class KanjiEntry
{
    public char code;
    public String[] meanings;
    public String[] katakana;
    public String[] hiragana;
    public String[] hiraganaAlt;
    public byte strokes, grade;

    /**
     * Ctor.
     */
    public KanjiEntry()
    {
    }

    /**
     * Ctor. Read data from a data input stream, using the given flags that
     * indicate which fields are included.
     */
    public KanjiEntry(DataInputStream in, int hdrFlags) throws IOException
    {
        readFields(in, hdrFlags);
    }

    /**
     * Parse using given record flags.
     */
    private void readFields(DataInputStream in, int hdrFlags) throws IOException
    {
        this.code = in.readChar();

        // parse each available field

        if ( (hdrFlags&0x20) != 0 )
            in.readShort();
        if ( (hdrFlags&0x40) != 0 )
            this.strokes = in.readByte();
        if ( (hdrFlags&0x80) != 0 )
            this.grade = in.readByte();
        if ( (hdrFlags&0x01) != 0 )
            meanings = readStrings(in, 0x0000);
        if ( (hdrFlags&0x02) != 0 )
            katakana = readStrings(in, 0x30A1);
        if ( (hdrFlags&0x04) != 0 )
            hiragana = readStrings(in, 0x3041);
        if ( (hdrFlags&0x08) != 0 )
            hiraganaAlt = readStrings(in, 0x3041);
        if ( (hdrFlags&0x10) != 0 )
            readStrings(in, 0x0000);
    }

    /**
     * Read a string array. Returns null if the array is empty.
     */
    private static String[] readStrings(DataInputStream in, int baseChar)
        throws IOException
    {
        int len;
        if ( (len = in.readByte()) != 0 )
        {
            String[] strs = new String[len];
            int i;
            for ( i = 0; i < strs.length; i++ )
            {
                String str = "";
                
                // read string terminated with 0x00 value
                
                boolean inParens = false;
                int nextVal;
                while ( (nextVal = in.readUnsignedByte()) != 0x00 )
                {
                    // two special markers are possible:
                    //      0xFE = wave dash
                    //      0xFF = parenthesis follows
                    //      0x00 = end marker
      
                    char chVal;
                    if ( nextVal == 0xFF )
                    {
                        chVal = 0xFF08;
                        inParens = true;
                    }
                    else if ( nextVal == 0xFE )
                    {
                        chVal = 0x2014;
                    }
                    else
                    {
                        chVal = (char)(baseChar+nextVal);
                    }
                    str += chVal;
                }
                
                // if a parenthesis marker was read, then close paren
                
                if ( inParens )
                    str += (char)0xFF09;
                    
                // add string
    
                strs[i] = str;
            }
            return strs;
        }
        return null;
    }
}
