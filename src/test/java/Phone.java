import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Test helper: a MIDlet started in MicroEmulator's headless device, driven as a user drives it
 * (commands by label, list rows, keys, pointer), waiting on the game thread rather than for
 * fixed times.
 */
public final class Phone
{
    public final MIDlet midlet;
    private Object canvas;

    public Phone(String... args)
    {
        Headless.main(args);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /**
     * KanjiQ started behind the expiry check, on its main menu.
     */
    public static Phone behindCheck()
    {
        return new Phone("--rms", "memory", "--appclassloader", "system", "BehindCheckMIDlet").onMenu();
    }

    /**
     * Wait for the main menu, whose listener is the game's canvas.
     */
    public Phone onMenu()
    {
        canvas = listener(await(List.class, "KanjiQ"));
        return this;
    }

    public Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Wait until a displayable of the given type (and title, unless null) is shown.
     */
    public Displayable await(final Class type, final String title)
    {
        if ( !until(() -> !destroyed() && type.isInstance(current())
            && (title == null || title.equals(current().getTitle()))) )
            throw new AssertionError("not shown: " + type.getName() + " " + title);
        return current();
    }

    public boolean destroyed()
    {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /**
     * Fire the command with this label on the current screen.
     */
    public void fire(String label)
    {
        Displayable d = current();
        Vector commands = (Vector)call(d, Displayable.class, "getCommands");
        for ( int i = 0; i < commands.size(); i++ )
        {
            Command c = (Command)commands.elementAt(i);
            if ( c.getLabel().equals(label) )
            {
                listener(d).commandAction(c, d);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    /**
     * Select this row of the current list.
     */
    public void choose(String row)
    {
        List list = (List)current();
        for ( int i = 0; i < list.size(); i++ )
        {
            if ( list.getString(i).equals(row) )
            {
                list.setSelectedIndex(i, true);
                listener(list).commandAction(List.SELECT_COMMAND, list);
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + row + " in " + list.getTitle());
    }

    public String rows()
    {
        List list = (List)current();
        String rows = "";
        for ( int i = 0; i < list.size(); i++ )
            rows += (i == 0 ? "" : "|") + list.getString(i);
        return rows;
    }

    /**
     * The text of the current form.
     */
    public String text()
    {
        Form form = (Form)current();
        String text = "";
        for ( int i = 0; i < form.size(); i++ )
            text += ((StringItem)form.get(i)).getText();
        return text;
    }

    /**
     * Press and release a key on the canvas, and wait for the game thread to take it.
     */
    public void key(int code)
    {
        call(canvas, canvas.getClass(), "keyPressed", code);
        call(canvas, canvas.getClass(), "keyReleased", code);
        settle();
    }

    /**
     * Hold the key of a game action until the screen shows the given text, then release it.
     */
    public void hold(int gameAction, final String shown)
    {
        int code = ((Canvas)canvas).getKeyCode(gameAction);
        call(canvas, canvas.getClass(), "keyPressed", code);
        until(() -> visible().contains(shown));
        call(canvas, canvas.getClass(), "keyReleased", code);
    }

    public void pointer(String event, int x, int y)
    {
        call(canvas, canvas.getClass(), "pointer" + event, x, y);
    }

    /**
     * Lines of text that the canvas draws (all of them, or those inside its clip).
     */
    public String drawn()
    {
        return paint().drawn.toString();
    }

    public String visible()
    {
        return paint().visible.toString();
    }

    /**
     * Dark pixels that the device's screen shows in this part of the canvas.
     */
    public int ink(int x, int y, int w, int h)
    {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay();
        int[] pixels = new int[w*h];
        display.getDisplayImage().getRGB(pixels, 0, w, display.getDisplayPaintable().x + x,
            display.getDisplayPaintable().y + y, w, h);
        int ink = 0;
        for ( int i = 0; i < pixels.length; i++ )
            if ( (pixels[i]&0xff) < 0x80 )
                ++ink;
        return ink;
    }

    /**
     * End the MIDlet: its game thread, where there is one, ends it as Exit App. does.
     */
    public void close()
    {
        if ( destroyed() )
            return;
        if ( canvas == null )
        {
            call(midlet, midlet.getClass(), "destroyApp", true);
            return;
        }
        field("thread", true);
        until(this::destroyed);
    }

    /**
     * Wait until the game thread has taken the last key and command, and sleeps between frames.
     */
    public void settle()
    {
        if ( !until(() -> canvas == null || field("pendingKey", false).equals(Integer.MAX_VALUE)
            && field("pendingCommand", false) == null && (field("thread", false) == null
            || ((Thread)field("thread", false)).getState() == Thread.State.TIMED_WAITING)) )
            throw new AssertionError("game thread did not take the input");
    }

    /**
     * Wait up to five seconds for the condition; returns whether it holds.
     */
    public static boolean until(BooleanSupplier condition)
    {
        try
        {
            for ( int i = 0; i < 500 && !condition.getAsBoolean(); i++ )
                Thread.sleep(10);
        }
        catch ( InterruptedException e )
        {
            throw new AssertionError(e);
        }
        return condition.getAsBoolean();
    }

    private Recorder paint()
    {
        Recorder g = new Recorder(((Canvas)canvas).getWidth(), ((Canvas)canvas).getHeight());
        call(canvas, canvas.getClass(), "paint", g);
        return g;
    }

    /**
     * A field of the canvas, cleared first if asked.
     */
    private Object field(String name, boolean clear)
    {
        try
        {
            Field f = canvas.getClass().getDeclaredField(name);
            f.setAccessible(true);
            if ( clear )
                f.set(canvas, null);
            return f.get(canvas);
        }
        catch ( Exception e )
        {
            throw new AssertionError(e);
        }
    }

    private static CommandListener listener(Displayable d)
    {
        return (CommandListener)call(d, Displayable.class, "getCommandListener");
    }

    private static Object call(Object target, Class type, String name, Object... args)
    {
        for ( Class c = type; c != null; c = c.getSuperclass() )
        {
            Method[] methods = c.getDeclaredMethods();
            for ( int i = 0; i < methods.length; i++ )
            {
                if ( methods[i].getName().equals(name)
                    && methods[i].getParameterTypes().length == args.length )
                {
                    try
                    {
                        methods[i].setAccessible(true);
                        return methods[i].invoke(target, args);
                    }
                    catch ( Exception e )
                    {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /**
     * Graphics that notes the strings drawn, and whether each starts inside the clip.
     */
    private static final class Recorder extends Graphics
    {
        final StringBuffer drawn = new StringBuffer(), visible = new StringBuffer();
        int clipX, clipY, clipWidth, clipHeight;

        Recorder(int width, int height)
        {
            clipWidth = width;
            clipHeight = height;
        }

        public void drawString(String s, int x, int y, int anchor)
        {
            drawn.append(s).append('\n');
            if ( y >= clipY && y < clipY+clipHeight )
                visible.append(s).append('\n');
        }

        public void setClip(int x, int y, int width, int height)
        {
            clipX = x;
            clipY = y;
            clipWidth = width;
            clipHeight = height;
        }

        public int getClipX() { return clipX; }
        public int getClipY() { return clipY; }
        public int getClipWidth() { return clipWidth; }
        public int getClipHeight() { return clipHeight; }
        public void setColor(int rgb) { }
        public void setFont(Font font) { }
        public void fillRect(int x, int y, int width, int height) { }
        public void drawRect(int x, int y, int width, int height) { }
        public void drawLine(int x1, int y1, int x2, int y2) { }
        public void drawImage(Image img, int x, int y, int anchor) { }
    }
}
