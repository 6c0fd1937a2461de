/**
 * Test-only start of KanjiQ behind the expiry check: sets the MIDlet's own public flag for
 * startApp alone, as ../shared/JOBS.md describes.
 */
public class BehindCheckMIDlet extends KanjiQMIDlet
{
    public void startApp()
    {
        _propDisabled = true;
        super.startApp();
        _propDisabled = false;
    }
}
