import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class SpaceTetris extends MIDlet implements CommandListener
{


    private Command exitCommand;
    private Display display;

    TetrisCanvas canvas = new TetrisCanvas(this);

    public SpaceTetris()
    {
        // The display handle is fetched once here and reused by startApp.
        this.display = Display.getDisplay(this);
    }

    public final void startApp()
    {
        canvas.setCommandListener(this);
        display.setCurrent(canvas);
    }

    public final void pauseApp()
    {
        canvas.computeFallDelay();
    }

    public final void destroyApp(boolean b)
    {
        try {
            // Wait for the game thread to finish before closing the record store below, so the
            // store is closed only after that thread has stopped.
            canvas.gameThread.join();
        } catch (InterruptedException e) {
            System.out.println("interrupted excep.= " + e);
        }

        canvas.closeRecordStore();
        notifyDestroyed();
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == exitCommand)
        {
            canvas.screenState = 1;
        }
    }



}
