/*
 * Runs the MIDlet once in the headless emulator and starts a game from the menu before any test
 * runs, then checks what the host can do to that running game. Both tests share the static canvas
 * and host handle, so their order matters: name-ascending order runs job14 before job15, which
 * destroys the MIDlet and must come last. State moves through direct field reads and writes on the
 * canvas, with the host's commands and lifecycle calls as the actions under test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/** The host's side of a running game: the exit command, pause and destroy. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HostTest {
    static TetrisCanvas canvas;
    static MIDletAccess host;

    @Rule
    public Timeout timeout = Timeout.seconds(30);

    @BeforeClass
    public static void startAGame() throws Exception {
        Emulator.start();
        canvas = Emulator.canvas;
        host = MIDletBridge.getMIDletAccess(Emulator.midlet);
        Emulator.skipSplash();
        // After skipSplash the menu is showing, and FIRE starts a game, so the tests begin in
        // screen state 2.
        Emulator.press(Emulator.key(Canvas.FIRE));
    }

    @Test
    public void job14ExitCommandSendsTheGameToTheMenu() throws Exception {
        DisplayAccess display = host.getDisplayAccess();
        // The first command in the current UI is taken as EXIT; if another command were added
        // ahead of it, the type check below fails.
        Enumeration commands = display.getCurrentUI().getCommandsUI().elements();
        Command exit = ((CommandUI) commands.nextElement()).getCommand();
        assertEquals(Command.EXIT, exit.getCommandType());
        assertEquals(2, canvas.screenState);
        display.commandAction(exit, canvas);
        assertEquals(1, canvas.screenState);
    }

    @Test
    public void job15PauseEndsASoftDropAndDestroyEndsTheMidlet() throws Exception {
        // job14 left the canvas in state 1, so state 2 is set back to have a game in which a soft
        // drop can run.
        canvas.screenState = 2;
        Emulator.waitFor(3000, () -> canvas.keyReady);
        // Pressed without a release so the soft drop stays on and the fall delay stays at 1 until
        // the host pauses.
        canvas.keyPressed(Emulator.key(Canvas.DOWN));
        assertEquals(1, canvas.fallDelay);
        // Pausing must undo the held drop, putting back the 1200 ms fall delay and the 50 ms frame
        // delay.
        host.pauseApp();
        assertEquals(1200, canvas.fallDelay);
        assertEquals(50, canvas.frameDelay);
        host.destroyApp(true);
        // The RecordStoreNotOpenException from getNumRecords is how the test sees that destroyApp
        // closed the store.
        assertFalse(canvas.gameThread.isAlive());
        assertNull(MIDletBridge.getMIDletContext(Emulator.midlet));
        try {
            canvas.recordStore.getNumRecords();
            fail("the store is still open");
        } catch (RecordStoreNotOpenException closed) {
        }
    }
}
