/*
 * Drives KanjiQ through its user-facing jobs in MicroEmulator's headless device, one test per job,
 * each working only through a Phone. Most tests start behind the expiry check on the main menu,
 * then choose list rows, fire commands by label and press canvas keys. Each asserts on what is
 * shown: list rows, form text, the strings the canvas paints, or dark pixels on the device screen.
 * Card checks compare the painted text with the entries of the shipped /kinfo.bin, which entries()
 * reads directly. The phone field carries each test's Phone to close(), which ends the MIDlet
 * after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs of ../shared/JOBS.md, one test each, run by KanjiQ in MicroEmulator's headless device.
 */
public class KanjiQJobsTest
{
    /**
     * Set by every test and ended in close(), so each test begins with a new start of the MIDlet.
     */
    private Phone phone;

    @After
    public void close()
    {
        // Phone.close clears the canvas's thread field and waits for the MIDlet to be destroyed,
        // so no game thread outlives its test.
        phone.close();
    }

    @Test
    public void expiredSuiteShowsExpiryFormAndExits()
    {
        // KanjiQMIDlet itself runs here, not BehindCheckMIDlet, so the expiry check stays in
        // force. The "--rms memory" option keeps record stores in memory.
        phone = new Phone("--rms", "memory", "--appclassloader", "system", "KanjiQMIDlet");
        phone.await(Form.class, "KanjiQ");
        assertTrue(phone.text().contains("This MIDlet has expired!"));
        assertTrue(phone.text().contains("www.mobilequiz.example"));
        // Exit App. is checked with no wait, since fire already waits via settle;
        // exitAppEndsTheMidlet, by contrast, polls for the end.
        phone.fire("Exit App.");
        assertTrue(phone.destroyed());
    }

    @Test
    public void loadingEndsOnMainMenu()
    {
        phone = Phone.behindCheck();
        // There is no Continue Game row here; savedGameContinuesWhereItWasSaved shows that row
        // appearing after a save.
        assertEquals("New Game|Help|About|Exit App.", phone.rows());
    }

    @Test
    public void newGameShowsFirstCardOfChosenSet() throws IOException
    {
        phone = Phone.behindCheck();
        phone.choose("New Game");
        phone.await(List.class, "Choose Set");
        // The 80 shipped kanji give one set of all of them plus four sets of 20.
        assertEquals("All 80 kanji|Kanji 1-20|Kanji 21-40|Kanji 41-60|Kanji 61-80", phone.rows());
        phone.choose("Kanji 21-40");
        phone.await(Canvas.class, null);
        // Key 5 shows the card in full, as play() does, so the meaning lines are drawn.
        phone.key('5');
        String card = phone.drawn();
        KanjiEntry[] entries = entries();
        int found = -1;
        // The label may be drawn over more than one line, so newlines become spaces before the
        // prefix test. The first meaning must stand on a line of its own, so a meaning that is
        // only a prefix of another does not match.
        for ( int i = 0; i < entries.length; i++ )
            if ( card.replace('\n', ' ').startsWith(label(entries[i])) && card.contains("\n" + entries[i].meanings[0] + "\n") )
                found = i;
        // Indices 20 to 39 are the zero-based positions of Kanji 21-40.
        assertTrue(card, found >= 20 && found < 40);
    }

    @Test
    public void cardFieldsToggleScrollAndShowNone() throws IOException
    {
        phone = newGame("Kanji 41-60");
        String hints = hints(phone.drawn());
        // A newly dealt card offers either the hint for key 1 alone or the hints for keys 2, 3 and
        // 4.
        assertTrue(hints, hints.equals("1") || hints.equals("234"));

        // the kanji of this set that has no kun reading
        KanjiEntry none = null;
        KanjiEntry[] entries = entries();
        // Positions 40 to 59 are Kanji 41-60. If several entries lack a kun reading, the last one
        // is kept.
        for ( int i = 40; i < 60; i++ )
            if ( entries[i].hiragana == null )
                none = entries[i];
        String last = none.meanings[none.meanings.length-1];
        // Each pass answers the current card wrongly with '#' and then shows the next card in
        // full. Forty passes bound the search.
        for ( int i = 0; i < 40 && !phone.drawn().contains("\n" + none.meanings[0] + "\n"); i++ )
        {
            phone.key('#');
            phone.key('5');
        }
        String card = phone.drawn();
        // Once a card is shown in full, no field is hidden and no hint is drawn.
        assertEquals("", hints(card));
        assertTrue(card, card.replace('\n', ' ').startsWith(label(none)));
        assertTrue(card, card.contains("KUNYOMI\n<none>\n"));

        // For each of keys 1 to 4, one press hides that field, so its hint appears. A second press
        // shows the field again, so the hint goes away.
        for ( char key = '1'; key <= '4'; key++ )
        {
            phone.key(key);
            assertEquals(String.valueOf(key), hints(phone.drawn()));
            phone.key(key);
            assertEquals("", hints(phone.drawn()));
        }

        // visible() keeps only the strings whose y lies inside the clip. Before scrolling, the
        // label is on screen and the last meaning is below it.
        assertTrue(phone.visible().startsWith("KANJI"));
        assertFalse(phone.visible().contains(last));
        // DOWN is held until the last meaning comes into the clip. By then the label has scrolled
        // out above.
        phone.hold(Canvas.DOWN, last);
        assertTrue(phone.visible().contains(last));
        assertFalse(phone.visible().startsWith("KANJI"));
    }

    @Test
    public void answeringEveryCardEndsOnResults()
    {
        phone = newGame("Kanji 1-20");
        // One wrong answer on the first card, then 39 right ones. The CORRECT command answers the
        // last card still open, which makes 40 cards, 39 right first time and 1 incorrect.
        phone.key('#');
        for ( int i = 0; i < 39; i++ )
            phone.key('*');
        phone.fire("CORRECT");
        phone.await(Form.class, "Results");
        String results = phone.text();
        assertTrue(results, results.contains("Total no. of cards: 40\n"));
        assertTrue(results, results.contains("Correct first time: 39\n"));
        assertTrue(results, results.contains("Incorrect: 1\n"));
        // The prefix only requires a game of under ten seconds.
        assertTrue(results, results.contains("Game duration: 0:00:0"));
        phone.fire("Finish");
        phone.await(List.class, "KanjiQ");
    }

    @Test
    public void statusCountsTheGame()
    {
        phone = newGame("Kanji 1-20");
        // All 40 presses are wrong answers. So nothing is correct and all 40 cards remain, and the
        // current card has been guessed wrongly once.
        for ( int i = 0; i < 40; i++ )
            phone.key('#');
        phone.fire("Status");
        phone.await(Form.class, "Status");
        String status = phone.text();
        assertTrue(status, status.startsWith("\nTotal no. of cards: 40\n\nCorrect: 0\n\n"
            + "Correct first time: 0\n\nIncorrect: 40\n\nRemaining: 40\n\n"
            + "Incorrect guesses of current card: 1\n\nGame duration: 0:00:0"));
        phone.fire("Back");
        phone.await(Canvas.class, null);
    }

    @Test
    public void savedGameContinuesWhereItWasSaved() throws InterruptedException
    {
        phone = newGame("Kanji 1-20");
        phone.key('#');
        for ( int i = 0; i < 3; i++ )
            phone.key('*');
        Thread.sleep(1100); // playing time that the save must hold
        phone.fire("Save Game");
        // The three cards after the save are recorded. The continued game must deal the same ones.
        String played = play();

        phone.fire("Exit Game");
        phone.await(List.class, "Exit Game");
        // Leaving without saving keeps the earlier save, so the menu offers Continue Game.
        phone.choose("Exit without saving");
        phone.await(List.class, "KanjiQ");
        assertEquals("New Game|Continue Game|Help|About|Exit App.", phone.rows());
        phone.choose("Continue Game");
        phone.await(Canvas.class, null);
        phone.fire("Status");
        phone.await(Form.class, "Status");
        String status = phone.text();
        assertTrue(status, status.contains("\nCorrect: 3\n\nCorrect first time: 3\n\nIncorrect: 1\n"));
        // The saved time includes the 1100 ms sleep, so the duration cannot read zero.
        assertFalse(status, status.contains("Game duration: 0:00:00"));
        phone.fire("Back");
        phone.await(Canvas.class, null);
        assertEquals(played, play());
    }

    @Test
    public void drawingScreenDrawsClearsAndShowsKanji()
    {
        phone = newGame("Kanji 1-20");
        phone.fire("Draw Kanji");
        // The stroke is L-shaped: from (30,100) right to (90,100), then down to (90,140).
        phone.pointer("Pressed", 30, 100);
        phone.pointer("Dragged", 90, 100);
        phone.pointer("Dragged", 90, 140);
        phone.pointer("Released", 90, 140);
        // This 3-by-21 box straddles x = 90 from y 120 to 140, so it holds only ink from the
        // vertical segment.
        waitForInk(89, 120, 3, 21, true); // the stroke's last segment
        phone.fire("Clear Screen");
        // The box spans x 29 to 91 and y 99 to 141, which covers the whole stroke. It must be
        // blank after clearing.
        waitForInk(29, 99, 63, 43, false);

        // Whatever the corner holds at first, key 1 must flip it.
        boolean header = phone.ink(1, 1, 16, 16) > 0;
        phone.key('1');
        waitForInk(1, 1, 16, 16, !header);
        phone.fire("Back");
        phone.fire("CORRECT");
    }

    @Test
    public void helpTopicsReturnWhereHelpWasOpened()
    {
        phone = Phone.behindCheck();
        phone.choose("Help");
        phone.await(List.class, "Help");
        assertEquals("Overview|Kanji Character Cards|Kanji Information Cards|Controls|Drawing Kanji",
            phone.rows());
        phone.choose("Controls");
        phone.await(Form.class, "Controls");
        assertTrue(phone.text().contains("toggled using the keys 1-4"));
        phone.fire("Back");
        phone.await(List.class, "Help");
        phone.fire("Back");
        phone.await(List.class, "KanjiQ");

        // Help opened from the game canvas must return to the canvas, not to the main menu.
        newGame(phone, "Kanji 1-20");
        phone.fire("Help");
        phone.await(List.class, "Help");
        phone.fire("Back");
        phone.await(Canvas.class, null);
    }

    @Test
    public void aboutShowsNameVersionAndSite() throws IOException
    {
        File jad = File.createTempFile("KanjiQ", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // The temporary JAD supplies the name and version that About must show.
        out.write("MIDlet-Name: KanjiQ\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: KanjiQ\n");
        out.close();
        phone = new Phone("--rms", "memory", "--appclassloader", "system", "BehindCheckMIDlet",
            "--propertiesjad", jad.getPath()).onMenu();
        phone.choose("About");
        phone.await(Form.class, "About");
        String about = phone.text();
        assertTrue(about, about.startsWith("\nKanjiQ\n\nVersion: 1.0.0\n"));
        assertTrue(about, about.contains("please visit www.mobilequiz.example"));
        // BehindCheckMIDlet bypasses the expiry check, so About shows no expiry line.
        assertFalse(about, about.contains("Expires"));
        phone.fire("Back");
        phone.await(List.class, "KanjiQ");
    }

    @Test
    public void exitAppEndsTheMidlet()
    {
        phone = Phone.behindCheck();
        phone.choose("Exit App.");
        // Destruction happens after choose returns, so the test polls for up to five seconds.
        assertTrue(Phone.until(phone::destroyed));
    }

    /**
     * A new game of this set, from the main menu of a new start or of the given phone.
     */
    private static Phone newGame(String set)
    {
        return newGame(Phone.behindCheck(), set);
    }

    /**
     * Starts from the main menu and returns the same phone, now on the game canvas.
     */
    private static Phone newGame(Phone phone, String set)
    {
        phone.choose("New Game");
        phone.await(List.class, "Choose Set");
        phone.choose(set);
        phone.await(Canvas.class, null);
        return phone;
    }

    /**
     * The next three cards, each shown in full, answered correctly.
     */
    private String play()
    {
        // Each card is drawn after key 5 shows it in full, then answered correctly with '*'.
        String cards = "";
        for ( int i = 0; i < 3; i++ )
        {
            phone.key('5');
            cards += phone.drawn();
            phone.key('*');
        }
        return cards;
    }

    private void waitForInk(int x, int y, int w, int h, boolean ink)
    {
        // Polls for up to five seconds for the box to gain or lose ink. The stroke is drawn on the
        // screen only after the game thread repaints.
        assertTrue(Phone.until(() -> (phone.ink(x, y, w, h) > 0) == ink));
    }

    /**
     * The keys that the card's hints name.
     */
    private static String hints(String card)
    {
        // Returns, in order, each key from 1 to 4 whose "Press n to display" hint appears. An
        // empty string means no hint is shown.
        String keys = "";
        for ( char key = '1'; key <= '4'; key++ )
            if ( card.contains("Press " + key + " to display") )
                keys += key;
        return keys;
    }

    private static String label(KanjiEntry entry)
    {
        // Gives, for example, "KANJI (Grade 2, 5 strokes)" for grade 2 with 5 strokes.
        return "KANJI (Grade " + entry.grade + ", " + entry.strokes + " strokes)";
    }

    /**
     * The entries of the shipped /kinfo.bin, read as the program reads them.
     */
    static KanjiEntry[] entries() throws IOException
    {
        DataInputStream in = new DataInputStream(KanjiQJobsTest.class.getResourceAsStream("/kinfo.bin"));
        // The header is a short holding the entry count, an int that is skipped, and an int of
        // field flags passed to every entry.
        KanjiEntry[] entries = new KanjiEntry[in.readShort()];
        in.readInt();
        int fields = in.readInt();
        for ( int i = 0; i < entries.length; i++ )
            entries[i] = new KanjiEntry(in, fields);
        return entries;
    }
}
