import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

public final class KanjiQCanvas extends Canvas implements Runnable, CommandListener
{
  private KanjiQMIDlet midlet; // parent MIDlet

  private Display display;
  private Thread thread;
  private Calendar expiryCalendar; // expiry calendar for trial period
  /**
   * frameDelay is 33 ms, since 1000 / 30 truncates. A forcedGrade of -1 means the grade is not
   * overridden.
   */
  private int frameDelay = 1000 / 30, forcedGrade = -1;
  private String title;
  private ImageFont renderer;

  // user input
  private boolean upHeld = false, downHeld = false;
  /**
   * Integer.MAX_VALUE means no key is pending.
   */
  private int pendingKey = Integer.MAX_VALUE; // last numeric, * or # key pressed
  // pointer
  private boolean hasPointer;
  private int[] pointerX, pointerY;
  private int pointerHead = 0, pointerTail = 0;

  // main loop/game-related fields

  private int screen = -1, returnScreen = -1, previousScreen = -1; // current and return screens

  private long sessionStart, gameDuration; // for stats

  // graphics-related fields
  private boolean needsRepaint = false, needsClear = false;

  // kanji information and user's progress
  private byte[] infoData, fontData; // data loaded from files
  private int infoFlags, entryFlags; // header fields of the information file
  private char[] kanjiChars;
  private int[] kanjiOffsets;

  // labels and hints
  private String[] hint1, kanjiLabel, hint2, onyomiLabel, hint3, kunyomiLabel,
    hint4, meaningLabel, noneLabel, meaningLines;

  // menu commands of the card screen
  private Command correctCmd, incorrectCmd, statusCmd, saveCmd, exitGameCmd,
    drawCmd, helpCmd;

  private KanjiEntry card; // card being viewed
  private Deck progress; // game progress (which cards have been shown, correctly
  // answered, no. of errors)

  private int originX, originY, areaWidth, areaHeight; // bounds for drawing card
  private int padX, padY, textWidth, contentHeight; // layout metrics, calculated
  // by drawCard
  private int cardFlags, pendingFlags, scrollOffset, minScroll, maxScroll;
  /**
   * 300000 thousandths per second is 300 px per second.
   */
  private int scrollStep = 300000; // scroll speed, in thousandths of a pixel
  // per second
  private Font normalFont = Font.getFont (Font.FACE_PROPORTIONAL,
    Font.STYLE_PLAIN, Font.SIZE_MEDIUM), cardFont = normalFont,
    boldFont = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
      Font.SIZE_MEDIUM);

  // list-related fields

  private List activeList; // current list being displayed
  private int setCount; // no. of sets for all kanji
  private boolean needsHeader; // set when the header of the kanji drawing
  // screen must be redrawn

  // help screen

  private int helpReturnScreen; // stores return screen from on-line help
  private static final String[] helpTitles = {
    "Overview",
    "Kanji Character Cards",
    "Kanji Information Cards",
    "Controls", "Drawing Kanji"
  }, helpTexts = {
    "The idea of KanjiQ is simply to test the player's kanji knowledge by presenting a series of kanji cards, where for each card the player must respond to indicate either recognition or non-recognition.\n\nCards which the player has recognised are discarded, but unrecognised cards are put back in the pack and will come up again later.\n\nThe game ends when the player has recognised all the cards.\n\nThere are two types of card, Kanji Character Cards and Kanji Information Cards.",
    "Kanji Character cards show only the kanji itself, and all other information such as readings and meanings are hidden.\n\nBy pressing the numeric keys as indicated on-screen, the player can display the hidden fields and ascertain whether or not he correctly recognised the kanji.",
    "Kanji Information Cards are the opposite of Kanji Character Cards - the readings and meanings are displayed, and the player must try to work out what the kanji character is.",
    "A kanji card with all its information being displayed will be too large to display on the screen of most phones, so the player must use the phone's usual up/down keys to scroll around the information as required.\n\nDisplay of individual fields on kanji cards are toggled using the keys 1-4.\n\nExtra keys include the 5 key to reveal all of a card's currently-hidden fields, and * and # to register correct and incorrect, respectively.",
    "Phones equipped with PDA-style styluses have an extra feature in KanjiQ where the player can practice drawing the kanji using the stylus.\n\nOn phones with a stylus, the option to draw a kanji will be present in the menu on the kanji card screen.\n\nNote that KanjiQ cannot determine whether a kanji has been drawn correctly - the player has to decide that for themself!"
  };

  private Command pendingCommand, selectCmd, backCmd, finishCmd, exitAppCmd,
    clearCmd;
  private String siteUrl = "www.mobilequiz.example", siteUrlOverride = siteUrl;
  private int helpTopic;
  private boolean hasSavedGame;

  // initializes the canvas
  public final void init (KanjiQMIDlet midlet)
  {
    // set command listener
    this.midlet = midlet;
    setCommandListener (this);

    display = Display.getDisplay (this.midlet);
    title = this.midlet.readProperty ("MIDlet-Name");

    // get overriding url if present
    String url = this.midlet.readProperty ("rs");
    if (url != null)
      siteUrlOverride = url;
    if (title == null)
      title = "KanjiQ";

    // now check for expiry:
    // first try JAD properties
    String checksum = this.midlet.readProperty ("ts");

    // if checksum not found, try loading it from the bundled resource
    if (checksum == null)
    {
      byte[] data = loadResource ("/ts.bin");
      if (data != null)
        checksum = Codec.bytesToString (data);
    }

    Command exitCmd = exitAppCmd = new Command ("Exit App.",
      Command.EXIT, 1);

    // no checksum = expiry date not found, meaning the MIDlet is expired
    boolean expired = (checksum == null);
    if (expired)
    {
      // no need for any further processing
    }
    else
    {
      long ts = Codec.parseChecksum (checksum),
        ms = System.currentTimeMillis ();

      if (ts == 0) // checksum invalid, MIDlet has expired
        expired = true;
      else
      {
        if (Codec.isFlagSet (ts))
        {
          try
          {
            // A separate store from the saved game holds the expiry date. The first run stores it
            // in record 1 and later runs read it back, so the period counts from the first start.
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore ("KanjiQ_ts", true);

            // no existing records: the flagged value is a period, so the
            // expiry date is that period from now, and it is stored
            if (rs.getNumRecords () == 0)
            {
              // With the flag cleared, the value is a period in milliseconds, which is added to
              // the current time.
              ts = Codec.clearFlag (ts);
              ts += ms;

              // serialize timestamp to byte array
              ByteArrayOutputStream bos = new ByteArrayOutputStream ();
              DataOutputStream dos = new DataOutputStream (bos);
              dos.writeLong (ts);
              byte[] d = bos.toByteArray ();
              dos.close ();

              // save record
              rs.addRecord (d, 0, d.length);
            }
            else
            {
              // expiry date already stored, read from first record
              byte[] d = rs.getRecord (1);
              DataInputStream dis = new DataInputStream (new ByteArrayInputStream (d));
              ts = dis.readLong ();
              dis.close ();
            }
            rs.closeRecordStore ();
          }
          catch (Exception e)
          {
            // Any record store or stream failure counts as expired.
            expired = true;
          }
        }

        if (!expired)
        {
          expiryCalendar = Calendar.getInstance ();
          expiryCalendar.setTime (new Date (ts));

          if (ts < ms)
            expired = true; // expiry date has passed
        }
      }
    }

    // The expiry form is shown only when propsDisabled is false. Otherwise init continues past an
    // expired or missing date. Returning here leaves thread null, so no main loop runs.
    if (expired && !midlet._propDisabled)
    {
      // expired, show form stating such, and allow user to exit
      Form frm = new Form (title);
      frm.append ("\n" + "This MIDlet has expired!" + "\n\n"
        + "Please download the latest version from ".concat (siteUrlOverride));

      // add exit option
      frm.addCommand (exitCmd);
      frm.setCommandListener (this);
      display.setCurrent (frm);

      return; // we should no longer proceed
    }

    thread = new Thread (this);

    // get screen bounds
    originX = 0;
    originY = 0;
    areaWidth = getWidth ();
    areaHeight = getHeight ();

    padX = 3;
    padY = 3;

    textWidth = areaWidth - padX * 2;

    // see first if the device supports pointer events;
    // this is used in the drawing screen to record the motion of the
    // pointer and draw lines when repainting the screen
    if (hasPointerEvents () && hasPointerMotionEvents ())
    {
      // set flag telling the rest of the class the device supports the stylus
      hasPointer = true;
      pointerX = new int[20];
      pointerY = new int[pointerX.length];
      // Slot 0 is marked pen-up because the first paint pass pairs slot 0 with the last slot,
      // which holds no real point. This way that pass never draws a line.
      pointerX[0] = -1; // first point is a pen-up point
    }

    // screen to show once loading is done
    returnScreen = 1;
    switchScreen (0); // display "Loading..." dialog

    // start main game loop
    thread.start ();
  }

  // loads a resource - returns null if no file found or it cannot be read
  private byte[] loadResource (String filename)
  {
    try
    {
      InputStream is = getClass ().getResourceAsStream (filename);
      if (is == null)
        return null;

      DataInputStream dis = new DataInputStream (is);
      byte[] data = StreamUtil.readAll (dis);
      dis.close ();

      return data;
    }
    catch (IOException e)
    {
    }

    return null;
  }

  // renders the canvas
  public final void paint (Graphics g)
  {
    // kanji card screen
    if (screen == 2) // kanji card
    {
      // This converts thousandths of a pixel to pixels. Offsets are 0 or negative and shift the
      // card up.
      drawCard (g, originX, originY, areaWidth, areaHeight, 0,
        scrollOffset / 1000, card, cardFlags, true);

      // draw border around card
      g.setColor (0x000000);
      g.drawRect (originX, originY, areaWidth - 1, areaHeight - 1);
    }
    // kanji drawing screen
    else if (screen == 8) // draw kanji
    {
      // The drawing screen paints incrementally, so strokes stay on screen until it is cleared.
      // Clearing also forces the header to be redrawn.
      if (needsClear)
      {
        needsClear = false;

        // clear screen
        g.setColor (0xffffff);
        g.fillRect (originX, originY, areaWidth, areaHeight);

        needsHeader = true;
      }

      // draw header only when requested, as it would otherwise cover strokes
      if (needsHeader)
      {
        needsHeader = false;

        String header = String.valueOf (card.code);
        if ((cardFlags & Card.STATE_SHOW_KANJI) != 0)
          renderer.drawText (g, header, originX + 1, originY + 1, Graphics.LEFT
            | Graphics.TOP, 0);
        else
        { // "hidden" heading - hide it by drawing white bg
          // A white box the size of the header text hides it.
          g.setColor (0xffffff);
          g.fillRect (originX + 1, originY + 1, renderer.textWidth (header),
            renderer.charHeight);
        }
      }

      // draw strokes
      while (pointerTail != pointerHead)
      {
        // Each pass draws the segment that ends at each point from tail up to, but not including,
        // head. The newest point is plotted only after a later point (drag or release) is
        // recorded. A segment is skipped when either end has x == -1, the pen-up marker.
        int prevTail = pointerTail == 0 ? pointerX.length : pointerTail;
        --prevTail;

        // if prev and current points are != -1 then draw a line from prev
        // point to current point (pen is down)
        if (pointerX[prevTail] != -1 && pointerX[pointerTail] != -1)
        {
          g.setColor (0x000000);
          g.drawLine (pointerX[prevTail], pointerY[prevTail],
            pointerX[pointerTail], pointerY[pointerTail]);
        }

        pointerTail++;
        if (pointerTail == pointerX.length)
          pointerTail = 0;
      }
    }
  }

  public final void showNotify ()
  {
    // refresh screen on resume
    needsRepaint = true;
    // A Form or List shown over the canvas wipes the strokes, so the drawing screen starts clean
    // on return.
    needsClear = true;
  }

  // draws a section with its heading as a static label and then the data for the
  // field below its heading; draws the hint if hidden, or the "<none>" label if
  // data is null; returns the y co-ordinate which follows the last line drawn
  // in this field
  private int drawSection (Graphics g, String[] label, String[] data,
    String[] hint, int destX, int y, boolean multiline, boolean hidden,
    boolean redraw)
  {
    // initialise heights for drawing
    int boldHeight = boldFont.getHeight (), normalHeight = normalFont.getHeight ();

    // draw label
    if (redraw) // only called on redraw, not on dry run to calculate height
    {
      g.setFont (boldFont);
      drawLines (g, label, destX, y, Graphics.LEFT | Graphics.TOP,
        boldHeight);
    }
    y += boldHeight * label.length;

    if (hidden)
    {
      int hintHeight = cardFont.getHeight ();
      if (redraw)
      {
        g.setFont (cardFont);
        drawLines (g, hint, destX, y, Graphics.LEFT | Graphics.TOP,
          hintHeight);
      }
      y += hintHeight * hint.length;
    }
    else if (data == null)
    {
      // no data, draw this to signify such
      if (redraw)
      {
        g.setFont (normalFont);
        drawLines (g, noneLabel, destX, y, Graphics.LEFT | Graphics.TOP,
          normalHeight);
      }
      y += normalHeight * noneLabel.length;
    }
    else
    {
      // data to draw
      for (int i = 0; i < data.length; i++)
      {
        int fontHeight, height;

        if (multiline)
        {
          fontHeight = renderer.charHeight;

          height = redraw ? renderer.drawText (g, data[i], destX, y,
            Graphics.LEFT | Graphics.TOP, fontHeight) : renderer.countLines (
            data[i], textWidth);

          // adjust height to vertical space required for text
          height *= fontHeight;
        }
        else
        {
          if (redraw)
          {
            g.setFont (normalFont);
            g.drawString (data[i], destX, y, Graphics.LEFT | Graphics.TOP);
          }

          // adjust height to vertical space required for text
          height = normalHeight;
        }

        // move down text to next line
        y += height;
      }
    }

    // return ordinate
    return y;
  }

  // draws a card given a Graphics handle, origin and size, card data and bitmap
  // flags denoting which sections are shown; if redraw is false nothing is
  // drawn and only the height is calculated
  // returns the total card height, the height of the content of the card
  private int drawCard (Graphics g, int originX, int originY, int width,
    int height, int destX, int destY, KanjiEntry card, int flags, boolean redraw)
  {
    // With redraw false, g may be null, as layoutCard passes it. drawSection touches g only when
    // redraw is true.
    if (redraw)
    {
      g.setColor (0xffffff);
      g.fillRect (originX, originY, width, height);

      g.setColor (0x000000); // reset text color

      // set clip around card to ensure parts of the card don't fall outside of
      // its bounds
      g.setClip (originX, originY, width, height);
    }

    // offset the origin parameters by the dest offset parameters
    originX += destX;
    originY += destY;

    // gap between sections
    int kanjiHeight = renderer.charHeight;

    // begin drawing
    int top = originY, x = originX + padX, y = originY + padY;

    // draw kanji
    y = drawSection (g, kanjiLabel, new String[] {
      String.valueOf (card.code)
    }, hint1, x, y, true, (flags & Card.STATE_SHOW_KANJI) == 0, redraw);

    // Sections are separated by a gap of one character height of the current font.
    y += kanjiHeight;

    // draw onyomi readings
    y = drawSection (g, onyomiLabel, card.katakana, hint2, x, y, true,
      (flags & Card.STATE_SHOW_ONYOMI) == 0, redraw);

    y += kanjiHeight;

    // draw kunyomi readings
    y = drawSection (g, kunyomiLabel, card.hiragana, hint3, x, y, true,
      (flags & Card.STATE_SHOW_KUNYOMI) == 0, redraw);

    y += kanjiHeight;

    // draw meanings
    y = drawSection (g, meaningLabel, meaningLines, hint4, x, y, false,
      (flags & Card.STATE_SHOW_MEANINGS) == 0, redraw);

    y += padY;

    // return total height of card
    return y - top;
  }

  // draws the given array of strings at the given x and y pixel co-ordinates
  // and using the given anchor point, and with each successive string on the
  // next line, fontHeight pixels lower
  private static void drawLines (Graphics g, String[] s, int x, int y,
    int anchor, int fontHeight)
  {
    for (int i = 0; i < s.length; i++)
    {
      g.drawString (s[i], x, y, anchor);
      y += fontHeight;
    }
  }

  // loads the card of the character at the current position of the deck from
  // the information file, and builds a font holding just the characters that
  // card needs
  private void loadCard ()
  {
    // access current character being quizzed on
    Card current = progress.current ();
    char c = current.kanji;

    // read the entry of the current kanji from the info file
    DataInputStream dis;
    try
    {
      dis = new DataInputStream (new ByteArrayInputStream (infoData));

      // find index of the character
      int offset = -1;
      for (int j = 0; j < kanjiChars.length; j++)
      {
        if (kanjiChars[j] == c)
        {
          offset = j;
          break;
        }
      }

      // move to offset
      dis.skip (kanjiOffsets[offset]);
      card = new KanjiEntry (dis, entryFlags);

      // override grade level?
      if (forcedGrade != -1)
        card.grade = (byte) forcedGrade;

      dis.close ();
    }
    catch (IOException e)
    {
    }

    // get distinct group of characters for this kanji
    String content = String.valueOf (card.code);
    if (card.katakana != null)
    {
      for (int j = 0; j < card.katakana.length; j++)
        content = content.concat (card.katakana[j]);
    }
    if (card.hiragana != null)
    {
      for (int j = 0; j < card.hiragana.length; j++)
        content = content.concat (card.hiragana[j]);
    }
    if (card.hiraganaAlt != null)
    {
      for (int j = 0; j < card.hiraganaAlt.length; j++)
        content = content.concat (card.hiraganaAlt[j]);
    }
    String distinct = emptyString;
    for (int j = 0; j < content.length (); j++)
    {
      char ch = content.charAt (j);
      if (distinct.indexOf (ch) == -1) // char not in distinct string, add it
        distinct = distinct.concat (String.valueOf (ch)).trim ();
    }

    // create ImageFont for current character
    try
    {
      dis = new DataInputStream (new ByteArrayInputStream (fontData));
      // The font is built for these distinct characters only and is rebuilt for each card. Text
      // drawn with renderer must come from this card's code and readings.
      renderer = new ImageFont (dis, distinct.toCharArray (), 0xffffff, 0);
      dis.close ();
    }
    catch (IOException e)
    {
    }

    // set card flags using card's state
    cardFlags = current.state;

    // reset pending flags
    pendingFlags = 0;

    scrollOffset = 0;

    // initialise labels and fields
    kanjiLabel = wrapText (formatText ("KANJI (Grade %0, %1 strokes)",
      new Object[] {
          new Integer (card.grade), new Integer (card.strokes)
      }),
      boldFont, textWidth);

    // wrap each meaning, indenting the lines following the first line of
    // each meaning
    if (card.meanings == null)
      meaningLines = null;
    else
    {
      Vector v = new Vector (16, 16);
      String padChar = " ";
      int padWidth = normalFont.stringWidth (padChar);

      for (int j = 0; j < card.meanings.length; j++)
      {
        // The width is reduced by one space because continuation lines get a leading space and
        // must still fit.
        String[] l = wrapText (card.meanings[j], normalFont, textWidth
          - padWidth);
        for (int k = 0; k < l.length; k++)
          v.addElement ((k == 0 ? emptyString : padChar).concat (l[k]));
      }

      meaningLines = new String[v.size ()];
      v.copyInto (meaningLines);
    }

    layoutCard (card, cardFlags);
  }

  private static final String emptyString = "";

  // stops the midlet
  public final void stop ()
  {
    // terminate thread
    thread = null;
  }

  // procedure called each frame to update based on keyboard input
  private void tick ()
  {
    // handle pending command on the game thread
    if (pendingCommand != null)
    {
      Command command = pendingCommand;
      pendingCommand = null;
      handleCommand (command);
    }

    if (screen == 0) // loading
    {
      // the first frame creates commands and labels, the next one loads the data
      if (selectCmd == null)
      {
        // initialize menu commands
        selectCmd = new Command ("Select", Command.OK, 1);
        backCmd = new Command ("Back", Command.BACK, 1);
        finishCmd = new Command ("Finish", Command.SCREEN, 1);
        correctCmd = new Command ("CORRECT", Command.SCREEN, 1);
        incorrectCmd = new Command ("INCORR.", Command.SCREEN, 1);
        statusCmd = new Command ("Status", Command.SCREEN, 1);
        saveCmd = new Command ("Save Game", Command.SCREEN, 1);
        exitGameCmd = new Command ("Exit Game", Command.SCREEN, 1);
        drawCmd = new Command ("Draw Kanji", Command.SCREEN, 1);
        helpCmd = new Command ("Help", Command.SCREEN, 1);
        clearCmd = new Command ("Clear Screen", Command.SCREEN, 1);

        // hints shown in place of hidden fields
        hint1 = wrapText (formatText ("Press %0 to display",
          new Object[] {
            String.valueOf (1)
          }), cardFont,
          textWidth);
        hint2 = wrapText (formatText ("Press %0 to display",
          new Object[] {
            String.valueOf (2)
          }), cardFont,
          textWidth);
        hint3 = wrapText (formatText ("Press %0 to display",
          new Object[] {
            String.valueOf (3)
          }), cardFont,
          textWidth);
        hint4 = wrapText (formatText ("Press %0 to display",
          new Object[] {
            String.valueOf (4)
          }), cardFont,
          textWidth);

        // labels
        onyomiLabel = wrapText ("ONYOMI", boldFont, textWidth);
        kunyomiLabel = wrapText ("KUNYOMI", boldFont, textWidth);
        meaningLabel = wrapText ("IMI", boldFont, textWidth);
        noneLabel = wrapText ("<none>", normalFont, textWidth);

        // data is loaded on the next frame
        return;
      }

      // load font file and kanji information file
      infoData = loadResource ("/kinfo.bin");
      fontData = loadResource ("/kfont.bin");

      // load kanji data fields
      DataInputStream dis;
      try
      {
        dis = new DataInputStream (new ByteArrayInputStream (infoData));

        // read header, then the stream position and character of each entry
        int available = dis.available ();

        // load no. of entries in this file
        int entryCount = dis.readShort ();
        kanjiChars = new char[entryCount];
        kanjiOffsets = new int[entryCount];

        infoFlags = dis.readInt ();

        // file flags: grade level override present
        if ((infoFlags & 0x80) != 0)
          forcedGrade = dis.readByte ();

        entryFlags = dis.readInt ();

        // populate offset table and array of characters represented by this file
        // for all cards
        KanjiEntry e;
        for (int j = 0; j < entryCount; j++)
        {
          // calculate stream position of this card (number of available
          // before load minus no. now available)
          kanjiOffsets[j] = available - dis.available ();

          // load the character for this entry and store
          e = new KanjiEntry (dis, entryFlags);
          kanjiChars[j] = e.code;
        }

        dis.close ();

        // calculate no. of sets (of 20 cards each); a remainder of more than
        // 10 cards forms its own set, otherwise it joins the last set
        setCount = entryCount / 20;
        int remainder = entryCount - setCount * 20;
        if (remainder > 10)
          setCount++;
      }
      catch (IOException e)
      {
      }

      // check for a saved game
      try
      {
        RecordStore rs = RecordStore.openRecordStore ("KanjiQ", true);
        // An empty record 1 is created on the first run. saveProgress opens the store without
        // creating it and always overwrites record 1, so that record must exist. A size of 0 means
        // there is no saved game.
        if (rs.getNumRecords () == 0)
          rs.addRecord (null, 0, 0);
        hasSavedGame = (rs.getRecordSize (1) > 0);
        rs.closeRecordStore ();
      }
      catch (Exception e)
      {
      }

      // kanji data loaded, switch to main menu
      switchScreen (returnScreen);
    }
    else if (screen == 2) // kanji card
    {
      if (pendingKey != Integer.MAX_VALUE)
      {
        switch (pendingKey)
        {
          // correct answer
          case '*':
            answerCard (true);
            break;

          // incorrect answer
          case '#':
            answerCard (false);
            break;

          default:
            applyKeyFlag (pendingKey);
        }

        pendingKey = Integer.MAX_VALUE;
      }

      if (upHeld)
      {
        // scroll up while up is held
        scrollOffset += scrollStep * frameDelay / 1000;
        scrollOffset = clampScroll (scrollOffset);

        needsRepaint = true;
      }
      else if (downHeld)
      {
        // scroll down while down is held
        scrollOffset -= scrollStep * frameDelay / 1000;
        scrollOffset = clampScroll (scrollOffset);

        needsRepaint = true;
      }
    }
    else if (screen == 8) // kanji drawing
    {
      // only key 1 (show/hide the kanji header) is used here
      if (pendingKey != Integer.MAX_VALUE)
      {
        switch (pendingKey)
        {
          case '1':
            applyKeyFlag (pendingKey);

            // header needs redrawing
            needsHeader = true;
            break;

          default:
            break;
        }

        pendingKey = Integer.MAX_VALUE;
      }
    }
  }

  // applies a field flag requested by the pressing of a key - keys 1-4 toggle
  // single fields, 5 reveals all hidden fields
  private void applyKeyFlag (int code)
  {
    switch (code)
    {
      case '1':
        pendingFlags |= Card.STATE_SHOW_KANJI;
        break;

      case '2':
        pendingFlags |= Card.STATE_SHOW_ONYOMI;
        break;

      case '3':
        pendingFlags |= Card.STATE_SHOW_KUNYOMI;
        break;

      case '4':
        pendingFlags |= Card.STATE_SHOW_MEANINGS;
        break;

      case '5':
        // The complement makes the XOR below set every bit. For example, with cardFlags 0101,
        // ~cardFlags is ...1010, and 0101 ^ ...1010 has all bits set, so every field is shown.
        // Keys 1-4 XOR a single bit, so a second press hides that field again. Other keys leave
        // pendingFlags at 0 and change nothing.
        pendingFlags = ~cardFlags;
        break;
    }

    // toggle flags
    if (pendingFlags != 0)
    {
      cardFlags ^= pendingFlags;
      pendingFlags = 0;

      // re-layout fields
      layoutCard (card, cardFlags);
    }
  }

  // main loop - throttles execution to the frame delay
  public final void run ()
  {
    long diff;

    try
    {
      // main loop
      while (thread != null)
      {
        // get start time - calculating loop execution time we want to run at
        // 30 frames/sec or a 1000 / 30 ms frame delay
        long start = System.currentTimeMillis ();

        // update state
        tick ();

        // Only the canvas screens (2 and 8) repaint here. The Lists and Forms are drawn by
        // Display.
        if ((screen == 2 || screen == 8) && needsRepaint)
        {
          needsRepaint = false;

          // draw canvas - request repaint and service now
          repaint ();
          serviceRepaints ();
        }

        // if processing took less than the frame time then wait for frame
        // duration to elapse
        if ((diff = (System.currentTimeMillis () - start)) < frameDelay)
          Thread.sleep (frameDelay - diff);
      }
    }
    catch (Exception e)
    {
    }

    // The loop ends when thread is set to null, by stop or the "Exit App." entry, or when an
    // exception occurs.
    midlet.destroyApp (true); // main loop exited, so destroy midlet
  }

  // switches to the given screen, building and showing its display
  private boolean switchScreen (int newScreen)
  {
    // leave current screen
    switch (screen)
    {
      case 0:
        returnScreen = -1;
        break;

      case 2:
        // add time spent on the card screen to the game duration
        gameDuration += System.currentTimeMillis () - sessionStart;
        break;

      default:
        break;
    }

    previousScreen = screen;
    screen = newScreen;

    switch (screen)
    {
      case 0: // loading
      {
        Form form = new Form ("KanjiQ");
        form.append (new StringItem (null, "\n".concat ("Loading...")));
        display.setCurrent (form);
        break;
      }

      case 1: // main menu
      {
        List list = new List (title, List.IMPLICIT);
        list.append ("New Game", null);
        if (hasSavedGame)
          list.append ("Continue Game", null);
        list.append ("Help", null);
        list.append ("About", null);
        if (!midlet._propDisabled)
          list.append ("Exit App.", null);
        list.addCommand (selectCmd);
        list.setCommandListener (this);
        activeList = list;
        display.setCurrent (list);
        break;
      }

      case 2: // kanji card
        removeCommand (clearCmd);
        removeCommand (backCmd);
        addCommand (correctCmd);
        addCommand (incorrectCmd);
        addCommand (statusCmd);
        if (hasPointer)
          addCommand (drawCmd);
        addCommand (helpCmd);
        addCommand (saveCmd);
        addCommand (exitGameCmd);
        needsRepaint = true;
        display.setCurrent (this);
        break;

      case 3: // status
      {
        Form form = new Form ("Status");
        int total = progress.size ();
        int correct = progress._correct;
        form.append ("\n".concat (labelLine ("Total no. of cards", String.valueOf (total))));
        form.append (labelLine ("Correct", String.valueOf (correct)));
        form.append (labelLine ("Correct first time", String.valueOf (progress._correctFirstTime)));
        form.append (labelLine ("Incorrect", String.valueOf (progress._wrong)));
        form.append (labelLine ("Remaining", String.valueOf (total - correct)));
        form.append (labelLine ("Incorrect guesses of current card",
          String.valueOf (progress.current ().wrongCount)));
        form.append (labelLine ("Game duration", formatDuration (gameDuration)));
        form.addCommand (backCmd);
        form.setCommandListener (this);
        display.setCurrent (form);
        break;
      }

      case 4: // about
      {
        Form form = new Form ("About");
        String version = midlet.readProperty ("MIDlet-Version");
        form.append ("\n".concat (title.concat ("\n")));
        if (version != null)
          form.append ("\n".concat ("Version".concat (": ".concat (version.concat ("\n")))));
        form.append ("\n".concat (formatText (
          "For additional information on this and other mobile language learning products, please visit %0\n\nCopyright Jordan Sample 2003-2010",
          new Object[] {
            siteUrl
          }).concat ("\n")));
        if (expiryCalendar != null)
        {
          // fall back to the date if the calendar has no readable text form
          String expiry = expiryCalendar.toString ();
          // Object.toString gives "ClassName@hash", so an '@' means there is no readable form, and
          // the date's text is used instead.
          if (expiry.indexOf ('@') != -1)
            expiry = expiryCalendar.getTime ().toString ();
          form.append ("\n".concat ("Expires".concat (":".concat (" ".concat (expiry.concat ("\n\n"))))));
        }
        form.addCommand (backCmd);
        form.setCommandListener (this);
        display.setCurrent (form);
        break;
      }

      case 5: // exit game menu
      {
        List list = new List ("Exit Game", List.IMPLICIT);
        list.append ("Save and exit", null);
        list.append ("Exit without saving", null);
        list.append ("Back", null);
        list.addCommand (selectCmd);
        list.setCommandListener (this);
        activeList = list;
        display.setCurrent (list);
        break;
      }

      case 6: // results
      {
        Form form = new Form ("Results");
        form.append ("\n".concat (labelLine ("Total no. of cards", String.valueOf (progress.size ()))));
        form.append (labelLine ("Correct first time", String.valueOf (progress._correctFirstTime)));
        form.append (labelLine ("Incorrect", String.valueOf (progress._wrong)));
        form.append (labelLine ("Game duration", formatDuration (gameDuration)));
        form.addCommand (finishCmd);
        form.setCommandListener (this);
        display.setCurrent (form);
        break;
      }

      case 7: // choose set
      {
        List list = new List ("Choose Set", List.IMPLICIT);
        list.append (formatText ("All %0 kanji", new Object[] {
          new Integer (kanjiChars.length)
        }), null);
        int first = 0;
        for (int set = 0; set < setCount; set++)
        {
          int size = setSize (set);
          list.append (formatText ("Kanji %0-%1", new Object[] {
            new Integer (first + 1), new Integer (first + size)
          }), null);
          first += size;
        }
        list.addCommand (selectCmd);
        list.addCommand (backCmd);
        list.setCommandListener (this);
        activeList = list;
        display.setCurrent (list);
        break;
      }

      case 8: // kanji drawing
        removeCommand (correctCmd);
        removeCommand (incorrectCmd);
        removeCommand (statusCmd);
        if (hasPointer)
          removeCommand (drawCmd);
        removeCommand (helpCmd);
        removeCommand (saveCmd);
        removeCommand (exitGameCmd);
        addCommand (clearCmd);
        addCommand (backCmd);
        needsClear = true;
        needsRepaint = true;
        break;

      case 9: // help menu
      {
        // don't return to a help topic when leaving help
        if (previousScreen != 10)
          helpReturnScreen = previousScreen;
        List list = new List ("Help", List.IMPLICIT);
        for (int i = 0; i < helpTitles.length; i++)
          list.append (helpTitles[i], null);
        list.addCommand (selectCmd);
        list.addCommand (backCmd);
        list.setCommandListener (this);
        activeList = list;
        display.setCurrent (list);
        break;
      }

      case 10: // help topic
      {
        Form form = new Form (helpTitles[helpTopic]);
        form.append ("\n".concat (helpTexts[helpTopic].concat ("\n\n")));
        form.addCommand (backCmd);
        form.setCommandListener (this);
        display.setCurrent (form);
        break;
      }

      default:
        break;
    }

    // reset timing and input state
    sessionStart = System.currentTimeMillis ();
    pendingKey = Integer.MAX_VALUE;
    upHeld = false;
    downHeld = false;
    if (hasPointer)
    {
      pointerHead = 0;
      pointerTail = 0;
      // This is the same empty state as in init, with slot 0 as a pen-up point. It keeps a stroke
      // from one visit to the drawing screen from joining the next.
      pointerX[0] = -1;
    }

    return true;
  }

  private int clampScroll (int value)
  {
    // now clamp scroll offset according to origin and height
    if (value < minScroll)
      value = minScroll;
    if (value > maxScroll)
      value = maxScroll;

    return value;
  }

  // called when a key is pressed
  public final void keyPressed (int code)
  {
    handleKey (code, true);
  }

  // called when a key is released
  public final void keyReleased (int code)
  {
    handleKey (code, false);
  }

  private void handleKey (int code, boolean pressed)
  {
    // record presses of the numeric keys, * and #; they are handled once
    // in the next frame
    if (pressed)
    {
      // Presses of digits, * and # stop here, so they never reach the game-action mapping below
      // and never start scrolling. Only the last such press before a frame is kept. Releases are
      // not filtered, and at most they clear a held flag.
      if ((code >= '0' && code <= '9') || code == '*' || code == '#')
      {
        pendingKey = code;
        return;
      }
    }

    // up and down scroll while held
    int kc = getGameAction (code);
    if (kc == Canvas.UP)
      upHeld = pressed;
    else if (kc == Canvas.DOWN)
      downHeld = pressed;
  }

  // pointer pressed - begin a new stroke
  public final void pointerPressed (int x, int y)
  {
    recordPointer (x, y, true);
    // The press is recorded twice, so the stroke starts with a zero-length segment. A tap with no
    // drag therefore still leaves a dot once the release is recorded.
    recordPointer (x, y, true);
  }

  // pointer released - record release, effectively ending the stroke
  public final void pointerReleased (int x, int y)
  {
    recordPointer (x, y, false);
  }

  // pointer dragged - extend the stroke
  public final void pointerDragged (int x, int y)
  {
    recordPointer (x, y, true);
  }

  private void recordPointer (int x, int y, boolean down)
  {
    // no point buffer without pointer motion support
    if (!hasPointer)
      return;

    // record position in circular buffer; each repaint plots the points
    // from tail to head

    // advance to next position in buffer and record point
    pointerHead++;
    if (pointerHead == pointerX.length)
      pointerHead = 0;

    // use -1 x value if pen up
    if (!down)
      x = -1;

    pointerX[pointerHead] = x;
    pointerY[pointerHead] = y;

    // request repaint
    needsRepaint = true;
  }

  public final void commandAction (Command c, Displayable s)
  {
    // exit app. is handled immediately
    if (c == exitAppCmd)
    {
      // exit, destroy midlet
      midlet.destroyApp (true);
    }
    // other commands are processed in tick on the game thread
    else
      pendingCommand = c;
  }

  private void handleCommand (Command c)
  {
    if (c == backCmd)
    {
      // back command - return to previous menu
      if (screen == 9) // help
        switchScreen (helpReturnScreen);
      else if (previousScreen != -1)
        switchScreen (previousScreen);
      return;
    }

    // list selection is handled as the select command
    if (c == List.SELECT_COMMAND)
      c = selectCmd;

    switch (screen)
    {
      case 1: // menu
        String n = activeList.getString (activeList.getSelectedIndex ());
        if (n.compareTo ("New Game") == 0)
        {
          switchScreen (7); // sets list
          return;
        }
        else if (n.compareTo ("Continue Game") == 0)
        {
          // load saved game - use saved progress data
          loadProgress (-1, -1);
          switchScreen (2); // card screen
          return;
        }
        else if (n.compareTo ("Help") == 0)
        {
          switchScreen (9); // help menu
          return;
        }
        else if (n.compareTo ("About") == 0)
        {
          switchScreen (4); // about box
          return;
        }
        else if (n.compareTo ("Exit App.") == 0)
        {
          // terminate thread - this ends the main loop, which in turn
          // destroys the midlet
          thread = null;
          return;
        }
        break;

      case 2: // card
        if (c == statusCmd)
        {
          switchScreen (3);
          return;
        }
        else if (c == helpCmd)
        {
          switchScreen (9); // help menu
          return;
        }
        else if (c == saveCmd)
        {
          // saves the current game, with the time spent on the card screen so far
          gameDuration += System.currentTimeMillis () - sessionStart;
          sessionStart = System.currentTimeMillis ();
          saveProgress ();
          return;
        }
        else if (c == exitGameCmd)
        {
          switchScreen (5); // exit menu (save/exit w/o saving/back)
          return;
        }
        else if (c == drawCmd)
        {
          switchScreen (8); // drawing pad
          return;
        }
        // answer commands
        else if (c == correctCmd)
        {
          answerCard (true);
          return;
        }
        else if (c == incorrectCmd)
        {
          answerCard (false);
          return;
        }
        break;

      case 5: // exit game menu
        n = activeList.getString (activeList.getSelectedIndex ());
        if (n.compareTo ("Save and exit") == 0)
        {
          saveProgress ();
          switchScreen (1);
          return;
        }
        else if (n.compareTo ("Exit without saving") == 0)
        {
          // exit without saving
          switchScreen (1);
          return;
        }
        else if (n.compareTo ("Back") == 0)
        {
          // cancel exit, return to previous screen (game)
          if (previousScreen != -1)
            switchScreen (previousScreen);
          return;
        }
        break;

      case 6: // results
        if (c == finishCmd)
        {
          // return to menu
          switchScreen (1);
          return;
        }
        break;

      case 7: // sets
        if (c == selectCmd)
        {
          // work out which set was selected from list index
          int index = activeList.getSelectedIndex ();
          int startIndex, endIndex;
          if (index == 0)
          {
            startIndex = 0;
            endIndex = kanjiChars.length;
          }
          else
          {
            --index;
            // Row 0 of the list is "All", hence the decrement. Every set before the last holds
            // exactly 20 cards, so index * 20 is its first entry. For example, row 3 starts at
            // entry 40.
            startIndex = index * 20;
            endIndex = startIndex + setSize (index);
          }

          // create new game based on set selected
          loadProgress (startIndex, endIndex - 1); // enter card screen
          switchScreen (2);
          return;
        }
        break;

      case 8: // draw card
        if (c == clearCmd)
        {
          needsClear = true;
          needsRepaint = true;
        }

        // fall through
      case 9: // help menu - select a help topic
        int index = activeList.getSelectedIndex ();
        if (c == selectCmd)
        {
          helpTopic = index;
          switchScreen (10);
        }
        break;
    }
  }

  private void answerCard (boolean correct)
  {
    // if correct, switch to results screen if all cards are answered
    if (correct)
    {
      // record correct answer
      progress.answer (true);
      // The results screen appears only once every card in the deck is counted correct.
      if (progress._correct == progress.size ())
        switchScreen (6);
      else
        loadCard (); // not last card, grab another one
    }
    // answer incorrect, select another card
    else
    {
      progress.answer (false);
      loadCard ();
    }
  }

  // returns the size of the specified kanji set
  private int setSize (int set)
  {
    int total = kanjiChars.length, remainder = total % 20;

    // the last set may differ from 20 if there is a remainder
    if (remainder != 0 && set >= setCount - 1)
    {
      // A remainder of 10 or less was not counted as a set, so it is added to the last one. For
      // example, 85 entries make a last set of 25.
      if (remainder <= 10)
        return 20 + remainder; // see creation of set count

      return remainder;
    }

    // default set size
    return 20;
  }

  // loads progress given input character offset range
  private void loadProgress (int start, int end)
  {
    // if start offset == -1 then loading rms, otherwise specified character
    // range is being selected
    if (start == -1)
    {
      // load saved game from rms
      try
      {
        RecordStore rs = RecordStore.openRecordStore ("KanjiQ", false);

        byte[] data = rs.getRecord (1);
        DataInputStream dis = new DataInputStream (new ByteArrayInputStream (data));

        // This field order must match saveProgress: the long duration first, then the Deck data.
        gameDuration = dis.readLong ();
        progress = new Deck (kanjiChars, dis);

        dis.close ();
        rs.closeRecordStore ();
      }
      catch (Exception e)
      {
      }
    }
    else
    {
      // start new game - given range
      progress = new Deck (kanjiChars, start, end);
      progress.shuffle ();
      gameDuration = 0;
    }

    // load current card
    loadCard ();
  }

  // saves progress to the record store
  private void saveProgress ()
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream (512); // initial size =
      // 512 bytes
      DataOutputStream dos = new DataOutputStream (bos);

      // save game duration
      dos.writeLong (gameDuration);

      // save progress
      progress.save (dos);

      byte[] data = bos.toByteArray ();
      dos.close ();

      // The store and record 1 are expected to exist from loading. Any failure leaves the previous
      // save unchanged.
      RecordStore rs = RecordStore.openRecordStore ("KanjiQ", false);

      rs.setRecord (1, data, 0, data.length);
      if (data.length > 0)
        hasSavedGame = true;
      rs.closeRecordStore ();
    }
    catch (Exception e)
    {
      // silently fail
    }
  }

  private static String labelLine (String label, String value)
  {
    return label.concat (":".concat (" ".concat (value.concat ("\n\n"))));
  }

  // formats the given millisecond time value as H:MM:SS
  private static String formatDuration (long time)
  {
    // convert from 1000ths of a second to seconds
    time /= 1000;

    // For example, 3725000 ms gives 3725 s, 62 minutes and 1 hour, shown as "1:02:05". Hours have
    // no limit, so 100 hours shows as "100:00:00".
    int minutes = (int) time / 60, hours = minutes / 60;

    // format time as H:MM:SS
    String s = emptyString.concat (String.valueOf (hours)).concat (":");
    if (minutes - hours * 60 < 10)
      s = s.concat ("0");
    s = s
      .concat (String.valueOf (minutes - hours * 60).concat (":"));
    if (time % 60 < 10)
      s = s.concat ("0");
    s = s.concat (String.valueOf (time % 60));

    return s;
  }

  private void layoutCard (KanjiEntry card, int flags)
  {
    // measure the card without drawing it
    contentHeight = drawCard (null, originX, originY, areaWidth, areaHeight,
      0, 0, card, flags, false);

    // set minimum and maximum scroll offsets
    minScroll = (contentHeight < areaHeight) ? 0 : -1000
      * (contentHeight - areaHeight - 1);
    // The card never scrolls below its top.
    maxScroll = 0;

    // if scroll offset is out of bounds, then scroll back into bounds
    scrollOffset = clampScroll (scrollOffset);

    // re-render since layout changed
    needsRepaint = true;
  }

  // formats text, given formatted string with %0..%9 as placeholders and an
  // array of objects with toString () methods
  private static String formatText (String message, Object[] params)
  {
    int offset;
    // Each pass rescans from the start, so a substituted value that contains '%' is read as a
    // placeholder too. Only one digit follows '%', so only %0..%9 work, and a non-digit throws
    // NumberFormatException.
    while ((offset = message.indexOf ('%')) != -1)
    {
      // calculate index in objects for %0..%9
      int objIndex = Integer.parseInt (message.substring (offset + 1,
        offset + 2));
      message = message
        .substring (0, offset)
        .concat (
          params[objIndex].toString ().concat (message.substring (
            offset + 2)));
    }

    return message;
  }

  // creates a set of lines given a string to wrap and a pixel display width,
  // each of these lines can then be drawn directly as they don't line break
  // internally
  private static String[] wrapText (String text, Font font, int maximumWidth)
  {
    // The trailing space makes the last word end in a delimiter. The outer loop ends when only
    // this space is left (start == length - 1).
    text = text + ' '; // ensure text is trailed by whitespace

    // create an array of lines from text to draw
    Vector lines = new Vector (32, 32);

    String delimiters = "\n ,.!?;:-", line = null;

    int lastDelimiterIndex, lineLength;
    int l = delimiters.length (), length = text.length ();
    int start = 0, end, width;
    boolean lineBreak;

    while (true)
    {
      line = emptyString;
      lineLength = 0; // reset length for each line

      while (true)
      {
        lineBreak = false;

        // append the text up to the next occurrence of the first delimiter
        // (in order of the delimiter set) whose segment still fits the line
        for (int j = 0; j < l; j++)
        {
          lastDelimiterIndex = text.indexOf (delimiters.charAt (j),
            start);

          // delimiter not found, try the next one
          if (lastDelimiterIndex == -1)
            continue;

          // segment includes the delimiter and any following '.' characters
          end = lastDelimiterIndex;

          if (end < length)
          {
            // Dots after the delimiter join the segment, so "..." stays on one line.
            while (++end < length && text.charAt (end) == '.')
            {
            }
          }

          width = font.substringWidth (text, start, end - start);

          // segment doesn't fit, try the next delimiter
          if (lineLength + width >= maximumWidth)
            continue;

          // text still fits, add it
          line = line.concat (text.substring (start,
            end));
          lineLength += width;
          lineBreak = true;

          start = end;
          break;
        }

        // nothing fits on an empty line: split the word where it reaches
        // the maximum width
        if (lineBreak == false && lineLength == 0 && start < length - 1)
        {
          end = start + 1;

          // add extra character to end of line
          while (font.substringWidth (text, start, end - start) < maximumWidth)
            ++end;

          // text is now too large, disregard the final character
          line = line.concat (text.substring (start, --end));
          start = end;
        }

        // keep filling the line while segments are added, text remains and
        // the line doesn't end with a newline
        if (lineBreak == false || start == length - 1
          || line.endsWith ("\n"))
          break;
      }

      // Trimming removes delimiter spaces at the ends of each line.
      lines.addElement (line.trim ());

      // text exhausted
      if (start >= length - 1)
        break;
    }

    String[] s = new String[lines.size ()];
    lines.copyInto (s);

    return s;
  }
}
