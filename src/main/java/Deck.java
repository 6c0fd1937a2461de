import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * A set of cards.
 */
public final class Deck
{
    private long    _seed;
    private Random  _rand;
    private char[]  _map;
    private Card[]  _cards;
    private int     _numShuffle;
    public int      _correct;
    public int      _correctFirstTime;
    public int      _wrong;
    private int     _cardIdx;
    private int     _startIdx, _endIdx;

    /**
     * Ctor. Uses the table as-is when the whole range is selected, else a
     * copy of the sub-range.
     */
    public Deck(char[] charList, int startIdx, int endIdx)
    {
        _seed = System.currentTimeMillis();
        _rand = new Random(_seed);
        _startIdx = startIdx;
        _endIdx = endIdx;
        _map = (_startIdx == 0) && (_endIdx == charList.length-1)
            ? charList
            : subRange(charList, _startIdx, _endIdx);
        _cards = createCards(_map);
        _numShuffle = 0;
        _correct = _correctFirstTime = _wrong = 0;
        _cardIdx = 0;
    }

    /**
     * Ctor. Restore state from the input stream.
     */
    public Deck(char[] charList, DataInputStream dataIn)
    {
        try
        {
            _seed = dataIn.readLong();
            _rand = new Random(_seed);
            _startIdx = dataIn.readShort();
            _endIdx   = dataIn.readShort();
            _map = (_startIdx == 0) && (_endIdx == charList.length-1)
                ? charList
                : subRange(charList, _startIdx, _endIdx);
            _cards = createCards(_map);
            int setsToShuffle = dataIn.readShort();
            for ( int i = 0; i < setsToShuffle; i++ )
                shuffle();
            for ( int i = 0; i < _cards.length; i++ )
                _cards[i].read(dataIn, 2+4);
            _correct          = dataIn.readShort();
            _correctFirstTime = dataIn.readShort();
            _wrong            = dataIn.readShort();
            _cardIdx          = dataIn.readShort();
        }
        catch ( IOException e )
        {
        }
    }

    /**
     * Save state.
     */
    public final void save(DataOutputStream out)
    {
        try
        {
            out.writeLong(_seed);
            out.writeShort(_startIdx);
            out.writeShort(_endIdx);
            out.writeShort(_numShuffle);
            for ( int i = 0; i < _cards.length; i++ )
                _cards[i].write(out, 2+4);
            out.writeShort(_correct);
            out.writeShort(_correctFirstTime);
            out.writeShort(_wrong);
            out.writeShort(_cardIdx);
        }
        catch ( IOException e )
        {
        }
    }

    /**
     * Return a sub-range of the available characters (contained in the charMap)
     * and return it.
     */
    private static char[] subRange(char[] charMap, int startIdx, int endIdx)
    {
        char[] buf = new char[endIdx-startIdx+1];
        for ( int i = 0; i < buf.length; i++ )
            buf[i] = charMap[startIdx+i];
        return buf;
    }

    /**
     * Create a list of cards from scratch for the given character list.
     */
    private static Card[] createCards(char[] charList)
    {
        final int half = charList.length;
        Card[] cards = new Card[2*half];
        for ( int i = 0; i < cards.length; i++ )
        {
            int charIdx, startState;
            if ( i < half )
            {
                charIdx = i;
                startState = Card.STATE_SHOW_KANJI;
            }
            else
            {
                charIdx = i-half;
                startState = Card.STATE_SHOW_ONYOMI|Card.STATE_SHOW_KUNYOMI
                    |Card.STATE_SHOW_MEANINGS;
            }
            cards[i] = new Card(charList[charIdx], startState);
        }
        return cards;
    }

    /**
     * Shuffle the cards.
     */
    public final void shuffle()
    {
        final int len = size();
        for ( int i = 0; i < len; i++ )
        {
            int randLoc = Math.abs(_rand.nextInt())%len;

            // swap current & rnd loc

            Card tmp = _cards[randLoc];
            _cards[randLoc] = _cards[i];
            _cards[i] = tmp;
        }
        ++_numShuffle;
    }

    /**
     * Cards in the deck.
     */
    public final int size()
    {
        return _cards.length;
    }

    /**
     * Return card at top of deck.
     */
    public final Card current()
    {
        return _cards[_cardIdx];
    }

    /**
     * Set result about current card.
     */
    public final void answer(boolean correct)
    {
        // if all memorised, or no reason to advance

        if ( _correct == size() )
            return;

        // update if answered correctly or not

        Card card = current();
        card.mark(correct);
        if ( correct )
        {
            ++_correct;
            if ( card.wrongCount == 0 )
                ++_correctFirstTime;
            if ( _correct == size() )
                return;
        }
        else
        {
            ++_wrong;
        }

        // move to next non-maxed card

        do
        {
            if ( _cardIdx == _cards.length-1 )
                _cardIdx = 0;
            else
                _cardIdx++;

            // if got to a non-maxed card, stop with this as current

            card = _cards[_cardIdx];
            if ( !card.isMastered() )
            {
                break;
            }
        }
        while ( true );
    }
}
