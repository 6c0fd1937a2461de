/*
 * Runs the application lifecycle: startApp creates and initialises a single KanjiQCanvas with this
 * MIDlet, destroyApp stops it before notifying destruction, and readProperty returns trimmed
 * application properties unless lookups are disabled.
 */
import javax.microedition.midlet.MIDlet;

public class KanjiQMIDlet
    extends MIDlet
{
    private KanjiQCanvas _engine;

    public boolean _propDisabled = false;

    public KanjiQMIDlet()
    {
    }

    public void startApp()
    {
        // startApp runs again on resume after pauseApp, so the null check keeps the one existing
        // engine.
        if ( _engine == null )
        {
            _engine = new KanjiQCanvas();
            _engine.init(this);
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        if ( _engine != null )
        {
            _engine.stop();
        }

        notifyDestroyed();
    }
    
    public final String readProperty(String strName)
    {
        // While _propDisabled is set, every lookup reports the property as absent.
        if ( this._propDisabled )
            return null;
        
        String strProperty = this.getAppProperty(strName);
        if ( strProperty != null )
        {
            strProperty = strProperty.trim();
        }

        return strProperty;
    }
}
