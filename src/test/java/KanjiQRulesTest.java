/*
 * Checks the rules that the user-facing jobs depend on, mostly by calling Deck, KanjiQCanvas and
 * ImageFont directly. Set sizes are checked end to end instead: a made-up /kinfo.bin is put ahead
 * of the game's classes, and the test reads the set list and the Status form. Deck tests answer
 * cards and compare the counters and card order, including after a save and restore through a byte
 * stream. The private duration formatter is reached by reflection. The font test builds a tiny
 * font in memory on a running device, so images can be created.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * The rules that the jobs rest on: set sizes, answering, saved decks, durations, the font.
 */
public class KanjiQRulesTest
{
    @Test
    public void setsHoldTwentyAndOnlyARemainderOverTenIsASetOfItsOwn() throws IOException
    {
        // 85 entries leave a remainder of 5, which joins the last set (61-85) and makes 50 cards.
        // 95 entries leave 15, which forms its own set (81-95) and makes 30 cards. So each kanji
        // gives two cards.
        assertSets(85, "All 85 kanji|Kanji 1-20|Kanji 21-40|Kanji 41-60|Kanji 61-85", 50);
        assertSets(95, "All 95 kanji|Kanji 1-20|Kanji 21-40|Kanji 41-60|Kanji 61-80|Kanji 81-95", 30);
    }

    @Test
    public void wrongCardComesBackAndIsNotCorrectFirstTime()
    {
        // Two characters, indices 0 to 1. The first answer is wrong.
        Deck deck = new Deck("\u4e00\u4e8c".toCharArray(), 0, 1);
        Card wrong = deck.current();
        deck.answer(false);
        for ( int i = 0; i < 3; i++ )
        {
            // The wrong card must stay away for the next three answers.
            assertNotSame(wrong, deck.current());
            deck.answer(true);
        }
        assertSame(wrong, deck.current());
        deck.answer(true);
        // Four right answers in all; three were first time, and one card was once wrong.
        assertEquals(4, deck._correct);
        assertEquals(3, deck._correctFirstTime);
        assertEquals(1, deck._wrong);
    }

    @Test
    public void savedDeckIsRestoredAsTheSameDeck() throws IOException
    {
        char[] kanji = "\u4e00\u4e8c\u4e09\u56db".toCharArray();
        Deck deck = new Deck(kanji, 0, kanji.length-1);
        // Two shuffles and a wrong then a right answer move the order, counters and card states
        // away from a new deck's, so the restore is really tested.
        deck.shuffle();
        deck.shuffle();
        deck.answer(false);
        deck.answer(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        deck.save(new DataOutputStream(bytes));
        Deck restored = new Deck(kanji, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // walk changes both decks, but it runs after save, so the saved bytes are unaffected.
        assertEquals(walk(deck), walk(restored));
    }

    @Test
    public void durationsShowAsHoursMinutesSeconds() throws Exception
    {
        Method format = KanjiQCanvas.class.getDeclaredMethod("formatDuration", long.class);
        format.setAccessible(true);
        // 59999 ms is truncated to 59 s, not rounded. 3725000 ms is 3725 s, which is 1 h 2 min 5
        // s. 360000000 ms is 100 h, and hours have no two-digit limit.
        assertEquals("0:00:59", format.invoke(null, 59999L));
        assertEquals("1:02:05", format.invoke(null, 3725000L));
        assertEquals("100:00:00", format.invoke(null, 360000000L));
    }

    @Test
    public void fontReadsWideGlyphsAndDrawsTextStartingNearTheClipEdge() throws IOException
    {
        Phone phone = Phone.behindCheck(); // the device that images are made on
        try
        {
            // glyphs 20 pixels wide and 1 high: 'a' all set bits (background), 'b' all clear (foreground)
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for ( int i = 0; i < 20; i++ )
                out.writeChar(' ');
            out.write(new byte[] {0, 20, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 'a', 0, 'b'});
            out.write(new byte[] {-1, -1, -1, -1, 0, 0, 0, 0});
            ImageFont font = new ImageFont(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())),
                null, 0xffffff, 0);
            // Forty pixels: glyph 'a' fills x 0 to 19, and glyph 'b' fills x 20 to 39.
            int[] pixels = new int[40];
            ((Image)font.bitmap).getRGB(pixels, 0, 40, 0, 0, 40, 1);
            for ( int x = 0; x < 40; x++ )
                assertEquals("x " + x, x < 20 ? 0xffffff : 0, pixels[x]&0xffffff);

            Graphics g = Image.createImage(40, 1).getGraphics();
            // The clip covers only x 0 to 9, inside the first glyph. The test expects drawText to
            // return 2 for the two-glyph string even so.
            g.setClip(0, 0, 10, 1);
            assertEquals(2, font.drawText(g, "ab", 0, 0, Graphics.LEFT|Graphics.TOP, 1));
        }
        finally
        {
            phone.close();
        }
    }

    /**
     * KanjiQ loading a /kinfo.bin of this many entries (each its kanji alone) lists these sets,
     * and its last set deals this many cards.
     */
    private static void assertSets(int entries, String rows, int cards) throws IOException
    {
        File dir = Files.createTempDirectory("kinfo").toFile();
        File info = new File(dir, "kinfo.bin");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(info));
        // Both ints are 0, so each entry is its kanji character alone, with no further fields.
        out.writeShort(entries);
        out.writeInt(0);
        out.writeInt(0);
        for ( int i = 0; i < entries; i++ )
            out.writeChar('\u65e5');
        out.close();
        info.deleteOnExit();
        dir.deleteOnExit();

        // The temporary directory comes first on the class path, ahead of the directories holding
        // the MIDlet classes.
        String classes = location(KanjiQMIDlet.class) + File.pathSeparator + location(BehindCheckMIDlet.class);
        Phone phone = new Phone("--rms", "memory", "--appclasspath", dir + File.pathSeparator + classes,
            "BehindCheckMIDlet").onMenu();
        try
        {
            phone.choose("New Game");
            phone.await(List.class, "Choose Set");
            assertEquals(rows, phone.rows());
            // Chooses the last row, which is the set holding the remainder.
            phone.choose(rows.substring(rows.lastIndexOf('|')+1));
            phone.await(Canvas.class, null);
            phone.fire("Status");
            phone.await(Form.class, "Status");
            assertTrue(phone.text(), phone.text().startsWith("\nTotal no. of cards: " + cards + "\n"));
        }
        finally
        {
            phone.close();
        }
    }

    private static String location(Class type)
    {
        // Returns the path of the directory or archive from which the class was loaded.
        return type.getProtectionDomain().getCodeSource().getLocation().getPath();
    }

    /**
     * The counts, then the cards as wrong answers walk the deck from its current card.
     */
    private static String walk(Deck deck)
    {
        // The counters come first, then each card's kanji, state and wrong count. Answering
        // wrongly each time steps through all deck.size() cards in dealing order.
        String cards = deck._correct + " " + deck._correctFirstTime + " " + deck._wrong;
        for ( int i = 0; i < deck.size(); i++ )
        {
            Card card = deck.current();
            cards += " " + card.kanji + card.state + card.wrongCount;
            deck.answer(false);
        }
        return cards;
    }
}
