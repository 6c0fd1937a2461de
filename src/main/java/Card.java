import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Each instance represents a single card in a deck. A card represents
 * some information to practice.
 */
public final class Card
{
    public static final int  STATE_SHOW_KANJI    = (1<<0);
    public static final int  STATE_SHOW_ONYOMI   = (1<<1);
    public static final int  STATE_SHOW_KUNYOMI  = (1<<2);
    public static final int  STATE_SHOW_MEANINGS = (1<<3);
    public static final int  STATE_MASTERED      = (1<<4); // never test again

    public char              kanji;
    public byte              state;
    public byte              wrongCount  = 0;

    /**
     * Ctor.
     */
    public Card(char kanji, int cardState)
    {
        this.kanji = kanji;
        this.state = (byte)cardState;
    }

    /**
     * Mark whether the user was correct or not. If the user was correct, the
     * card is mastered. If it was wrong, the wrong count is incremented.
     */
    public final void mark(boolean correct)
    {
        if ( correct )
        {
            // mark the card as mastered, never test again
            
            this.state |= STATE_MASTERED;
        }
        else
        {
            // count the wrong answer

            ++this.wrongCount;
        }
    }

    /**
     * Return true if card is mastered. If so, it should never be tested again.
     */
    public final boolean isMastered()
    {
        return (this.state&STATE_MASTERED) != 0x00;
    }

    /**
     * Write card.
     */
    public final void write(DataOutputStream out, int fields) throws IOException
    {
        if ( (fields&0x1) != 0 )
            out.writeChar(kanji);
        if ( (fields&0x2) != 0 )
            out.writeByte(state);
        if ( (fields&0x4) != 0 )
            out.writeByte(wrongCount);
    }

    /**
     * Read card.
     */
    public final void read(DataInputStream in, int fields) throws IOException
    {
        if ( (fields&0x1) != 0 )
            kanji = in.readChar();
        if ( (fields&0x2) != 0 )
            state = in.readByte();
        if ( (fields&0x4) != 0 )
            wrongCount = in.readByte();
    }
}
