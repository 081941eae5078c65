import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts SpaceTetris in-process in MicroEmulator's Headless host and drives its
 * canvas with keys.
 */
final class Emulator {
    static final byte[] T_PIECE = {0, 1, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0};
    static final byte[] BAR = {2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0};

    static SpaceTetris midlet;
    static TetrisCanvas canvas;

    static void start() throws Exception {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
                "--appclassloader", "system", "SpaceTetris"});
        waitFor(10000, () -> MIDletBridge.getCurrentMIDlet() instanceof SpaceTetris);
        midlet = (SpaceTetris) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
    }

    /** Skips the splash with FIRE once the menu art shows, and waits for the menu. */
    static void skipSplash() throws Exception {
        waitFor(10000, () -> canvas.frameTime > canvas.splashStartTime + 5000L);
        canvas.keyPressed(key(Canvas.FIRE));
        waitFor(2000, () -> canvas.keyReady);
    }

    static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /** A press and release, taken once the game loop accepts keys again. */
    static void press(int keyCode) throws Exception {
        waitFor(3000, () -> canvas.keyReady && System.currentTimeMillis() > canvas.lastActionTime + 800L);
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /** Holds a key down for some frames of the game loop. */
    static void hold(int keyCode, long millis) throws Exception {
        waitFor(3000, () -> canvas.keyReady);
        canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        canvas.keyReleased(keyCode);
    }

    /** Stops the game loop between frames (state 666 draws nothing), leaving the last frame. */
    static void freeze() throws Exception {
        canvas.screenState = 666;
        Thread.sleep(600);
    }

    static void resume() throws Exception {
        canvas.screenState = 2;
        Thread.sleep(400);
    }

    /** Puts a 4x3 piece at (x, y). */
    static void place(TetrisGame game, byte[] shape, int x, int y) {
        System.arraycopy(shape, 0, game.piece, 0, 12);
        game.pieceW = 4;
        game.pieceH = 3;
        game.pieceX = (byte) x;
        game.pieceY = (byte) y;
    }

    static void waitFor(long millis, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(5);
        }
    }

    /** The colour at (x, y) of what the host paints from the canvas. */
    static int pixel(int x, int y) {
        Image shot = Image.createImage(240, 320);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().paint(shot.getGraphics());
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
