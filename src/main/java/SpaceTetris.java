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
        this.exitCommand = new Command("Exit", Command.EXIT, 1);
    }

    public final void startApp()
    {
        canvas.addCommand(this.exitCommand);
        canvas.setCommandListener(this);
        display.setCurrent(canvas);
    }

    public final void pauseApp()
    {
        canvas.computeFallDelay();
    }

    public final void destroyApp(boolean unconditional)
    {
        try {
            // Stop the game loop and wait at most a second for the game thread: on the host's event
            // thread it may be blocked in flushGraphics waiting for this thread, so the store below
            // can be closed while it is still running.
            canvas.exitRequested = true;
            canvas.gameThread.join(1000L);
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
