/*
 * Starts one SpaceTetris MIDlet and walks it through its menu jobs in name order, so each test
 * begins from the screen, cursor and saved values the previous one left. The board is 190 bytes,
 * 10 columns by 19 rows, indexed row * 10 + column. Tests write game and canvas fields directly to
 * set up a case. When they edit the board they first freeze the game loop so no frame runs
 * mid-edit, then resume it. Results are checked through those fields and through pixels read from
 * the image the host paints.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Drives one SpaceTetris MIDlet in MicroEmulator through the jobs of its menu, in order; the
 * exit command and the host's pause and destroy are in HostTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpaceTetrisTest {
    static final byte[] T_PIECE = Emulator.T_PIECE;
    static final byte[] BAR = Emulator.BAR;
    /**
     * Colours compared with pixel reads: the empty play field and the score digits.
     */
    static final int FIELD = 0x002000;
    static final int DIGIT = 0xffff00;

    static SpaceTetris midlet;
    static TetrisCanvas canvas;
    static TetrisGame game;

    @Rule
    public Timeout timeout = Timeout.seconds(30);

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        midlet = Emulator.midlet;
        canvas = Emulator.canvas;
        game = canvas.game;
    }

    static int key(int gameAction) {
        return Emulator.key(gameAction);
    }

    static void press(int keyCode) throws Exception {
        Emulator.press(keyCode);
    }

    /** Clears the board and puts a piece at (x, y) while the game loop is frozen. */
    static void place(byte[] shape, int x, int y) {
        // Emptying the whole board first means only the cells a test sets itself can stop the
        // piece.
        java.util.Arrays.fill(game.board, (byte) 0);
        Emulator.place(game, shape, x, y);
    }

    @Test
    public void job01StartShowsSplashThenMenuArtAndFireSkipsToTheMenu() throws Exception {
        Thread.sleep(500);
        assertEquals(0x101040, Emulator.pixel(5, 5));
        // 5200 ms is past the 5000 ms that skipSplash waits for, so the menu art is up before FIRE
        // is sent.
        Emulator.waitFor(10000, () -> canvas.frameTime > canvas.splashStartTime + 5200L);
        assertEquals(0x4060ff, Emulator.pixel(40, 130));
        // FIRE after 5 s brings the menu well before the 9 s mark.
        Emulator.skipSplash();
        Thread.sleep(400);
        assertEquals(1, canvas.screenState);
        assertEquals(0xff0000, Emulator.pixel(25, 157));
    }

    @Test
    public void job02MenuMovesTheCursorOverItemsOneToFourAndSoftKeyActivates() throws Exception {
        // UP lands on item 1, and four DOWN presses end on 4 rather than 5, so the cursor stops at
        // the last item without wrapping.
        press(key(Canvas.UP));
        assertEquals(1, canvas.menuIndex);
        for (int i = 0; i < 4; i++) {
            press(key(Canvas.DOWN));
        }
        assertEquals(4, canvas.menuIndex);
        press(key(Canvas.UP));
        press(key(Canvas.UP));
        assertEquals(2, canvas.menuIndex);
        // Key code -7 opens item 2, which is screen 5, and key code -6 brings the menu back.
        press(-7);
        assertEquals(5, canvas.screenState);
        press(-6);
        assertEquals(1, canvas.screenState);
    }

    @Test
    public void job03NewGameResetsTheBoardAndCountsDown() throws Exception {
        // Nonzero values here let the asserts show that a new game resets score, bonus, level and
        // board.
        game.score = 7;
        game.bonusScore = 3;
        game.level = 4;
        game.board[150] = 1;
        // Difficulty 2 is expected to give speed 2 and a 400 ms fall delay.
        canvas.settings[0] = 2;
        press(key(Canvas.UP));
        long started = System.currentTimeMillis();
        press(key(Canvas.FIRE));
        // press waits at most 3000 ms before sending the key, so at least 2600 ms of the 5600 must
        // be spent inside the key handlers, through the countdown.
        assertTrue(System.currentTimeMillis() - started >= 5600L);
        assertEquals(2, canvas.screenState);
        assertEquals(0, game.score);
        assertEquals(0, game.bonusScore);
        assertEquals(0, game.level);
        assertArrayEquals(new byte[190], game.board);
        assertEquals(2, game.speed);
        assertEquals(400, canvas.fallDelay);
        assertTrue(canvas.continueAvailable);
        int row = game.pieceY;
        // Passes only once the loop is running and the new piece drops a row.
        Emulator.waitFor(2000, () -> game.pieceY > row);
    }

    @Test
    public void job04PlayControlsMoveRotateAndDropThePiece() throws Exception {
        Emulator.freeze();
        place(T_PIECE, 0, 5);
        // A huge fall delay keeps the piece on its row for the whole test.
        canvas.fallDelay = 1000000;
        // Column 5 is filled from row 3 to row 18. With the T at y 5, its lower row 6 would reach
        // column 5 at x 3, so RIGHT stops at x 2.
        for (int row = 3; row < 19; row++) {
            game.board[row * 10 + 5] = 1;
        }
        Emulator.resume();
        // Starting at x 0, holding LEFT must not move the piece past the left wall.
        Emulator.hold(key(Canvas.LEFT), 400);
        assertEquals(0, game.pieceX);
        // Two steps right, then the blocks in column 5 stop it.
        Emulator.hold(key(Canvas.RIGHT), 800);
        assertEquals(2, game.pieceX);
        // FIRE rotates the 4x3 T to 3x4.
        press(key(Canvas.FIRE));
        assertEquals(3, game.pieceW);
        assertEquals(4, game.pieceH);
        int row = game.pieceY;
        Emulator.waitFor(3000, () -> canvas.keyReady);
        // While DOWN is held the fall delay is 1. Releasing it brings back the delay set above and
        // the 50 ms frame delay.
        canvas.keyPressed(key(Canvas.DOWN));
        assertEquals(1, canvas.fallDelay);
        Emulator.waitFor(2000, () -> game.pieceY > row + 1);
        canvas.keyReleased(key(Canvas.DOWN));
        assertEquals(1000000, canvas.fallDelay);
        assertEquals(50, canvas.frameDelay);
    }

    @Test
    public void job05LandedPieceClearsAFullRowAndScores() throws Exception {
        Emulator.freeze();
        // The bar fills cells 180 to 183 and the loop fills 184 to 189, so row 18 is full. Cell
        // 179, at the end of row 17, is the block that must drop to 189.
        place(BAR, 0, 18);
        for (int col = 4; col < 10; col++) {
            game.board[180 + col] = 1;
        }
        game.board[179] = 3;
        game.score = 0;
        game.bonusScore = 0;
        game.totalLines = 0;
        // One line scores 10, which beats the high score of 5, so the high score must become 10.
        canvas.highScore = 5;
        Emulator.resume();
        Emulator.waitFor(3000, () -> game.totalLines == 1);
        // The pause lets a frame paint the cleared board before freezing, so the progress bar
        // pixels can be read.
        Thread.sleep(300);
        Emulator.freeze();
        assertEquals(10, game.score);
        assertEquals(0, game.bonusScore);
        assertEquals(10, canvas.highScore);
        assertFalse(canvas.gameOver);
        // The block above the cleared row moved down into it.
        byte[] expected = new byte[190];
        expected[189] = 3;
        assertArrayEquals(expected, game.board);
        // One line of 20 fills 304 / 20 = 15 px of the progress bar, from y 289 to 304.
        assertEquals(0x009900, Emulator.pixel(6, 295));
        assertNotEquals(0x009900, Emulator.pixel(6, 285));
        Emulator.resume();
    }

    @Test
    public void job06NextPiecePreviewFollowsTheSwitch() throws Exception {
        canvas.fallDelay = 1000000;
        // Finds the first filled cell of the next piece. The preview puts cell / 4 columns to the
        // left of x 216 and cell % 4 rows below y 15, 10 px each, and the +4 lands inside that
        // cell. For cell 1 this gives (220, 29).
        int cell = 0;
        while (game.nextPiece[cell] == 0) {
            cell++;
        }
        int x = 216 - cell / 4 * 10 + 4;
        int y = 15 + cell % 4 * 10 + 4;
        // With the preview on, that pixel takes the piece colour; with it off, it shows the field
        // colour.
        canvas.previewOn = 1;
        Thread.sleep(400);
        Emulator.freeze();
        assertEquals(0x000088, Emulator.pixel(x, y));
        canvas.previewOn = 0;
        Emulator.resume();
        Emulator.freeze();
        assertEquals(FIELD, Emulator.pixel(x, y));
        canvas.previewOn = 1;
        Emulator.resume();
    }

    @Test
    public void job07SoftKeyOpensTheMenuOnContinueWhichResumesTheGame() throws Exception {
        canvas.fallDelay = 1000000;
        // These marks must survive the trip through the menu and back, which shows that Continue
        // keeps the game.
        game.board[100] = 4;
        game.level = 3;
        game.totalLines = 2;
        // The soft key opens the menu with the cursor on item 0, the one FIRE uses to go back to
        // play.
        press(-6);
        assertEquals(1, canvas.screenState);
        assertEquals(0, canvas.menuIndex);
        assertTrue(canvas.continueAvailable);
        press(key(Canvas.FIRE));
        assertEquals(2, canvas.screenState);
        assertEquals(4, game.board[100]);
        assertEquals(3, game.level);
        assertEquals(2, game.totalLines);
    }

    @Test
    public void job08LevelTargetShowsTheSummaryAndFireStartsTheNextLevel() throws Exception {
        Emulator.freeze();
        // The T sits at the top. Cell 150 must be gone after the next level starts, which shows
        // the board is reset.
        place(T_PIECE, 3, 0);
        game.board[150] = 1;
        game.level = 0;
        game.speed = 0;
        game.score = 1234;
        game.bonusScore = 50;
        game.totalLines = 19;
        canvas.fallDelay = 1000000;
        Emulator.resume();
        assertEquals(2, canvas.screenState);
        // Going from 19 to 20 lines must bring the summary screen 8 and raise the level to 1.
        game.totalLines = 20;
        Emulator.waitFor(2000, () -> canvas.screenState == 8);
        Thread.sleep(300);
        assertEquals(1, game.level);
        assertEquals(0x300030, Emulator.pixel(5, 5));
        // Score and bonus are centred on x 85 at y 118 and 180.
        assertEquals(DIGIT, Emulator.pixel(85 - 14 + 1, 120));
        assertEquals(DIGIT, Emulator.pixel(85 - 7 + 1, 182));
        press(key(Canvas.FIRE));
        assertEquals(0, game.totalLines);
        assertEquals(0, game.board[150]);
        // At speed 0 the fall delay for level 1 is expected to be 1200 - 60.
        assertEquals(1200 - 60, canvas.fallDelay);
        // The next level runs a countdown and then returns to play in state 2.
        Emulator.waitFor(2000, () -> canvas.countdownRunning);
        Emulator.waitFor(8000, () -> !canvas.countdownRunning && canvas.screenState == 2);
        // The last level ends on the final screen, and FIRE goes back to the menu.
        canvas.fallDelay = 1000000;
        // Level 9 with 130 lines is expected to end on screen 4, which also takes away Continue.
        game.level = 9;
        game.totalLines = 130;
        Emulator.waitFor(2000, () -> canvas.screenState == 4);
        Thread.sleep(300);
        assertEquals(0x303000, Emulator.pixel(5, 5));
        assertFalse(canvas.continueAvailable);
        press(key(Canvas.FIRE));
        assertEquals(1, canvas.screenState);
    }

    @Test
    public void job09PieceLandingInTheTopRowsEndsTheGame() throws Exception {
        // Item 1 with FIRE starts a fresh game for the landing checks.
        canvas.menuIndex = 1;
        press(key(Canvas.FIRE));
        // A piece that locks in the second row, clear of where new pieces appear, plays on.
        Emulator.freeze();
        place(T_PIECE, 7, 1);
        // The T at (7, 1) fills cell 18 and cells 27 to 29. Cell 37 sits under 27, so the piece
        // locks at once, with cell 18 filled.
        game.board[37] = 1;
        Emulator.resume();
        Emulator.waitFor(3000, () -> game.board[18] > 0);
        Thread.sleep(300);
        assertFalse(canvas.gameOver);
        assertEquals(2, canvas.screenState);
        Emulator.freeze();
        place(BAR, 0, 0);
        // Cell 10, below the bar's first cell at y 0, makes the bar lock in the top row, which
        // must give game over, screen 7.
        game.board[10] = 1;
        game.score = 500;
        canvas.highScore = 20;
        Emulator.resume();
        Emulator.waitFor(3000, () -> canvas.screenState == 7);
        Thread.sleep(300);
        // The score of 500 beats the high score of 20, so it is saved. job12 reads it back from
        // the store.
        assertEquals(500, canvas.highScore);
        assertFalse(canvas.continueAvailable);
        assertEquals(0xff0000, Emulator.pixel(60, 150));
        // Key code -7 on the game-over screen returns to the menu and clears the game-over flag.
        press(-7);
        assertEquals(1, canvas.screenState);
        assertFalse(canvas.gameOver);
        press(key(Canvas.UP));
        assertEquals(1, canvas.menuIndex);
    }

    @Test
    public void job10SettingsStepDifficultyAndSwitchWithWrapAround() throws Exception {
        canvas.settings[0] = 2;
        canvas.previewOn = 1;
        // DOWN moves from item 1 to item 2, and FIRE opens the settings screen.
        press(key(Canvas.DOWN));
        press(key(Canvas.FIRE));
        assertEquals(5, canvas.screenState);
        // Difficulty wraps both ways: RIGHT goes 2 to 0 and LEFT goes 0 to 2. FIRE steps it up, so
        // two presses go 2 to 0 to 1.
        press(key(Canvas.RIGHT));
        assertEquals(0, canvas.settings[0]);
        press(key(Canvas.LEFT));
        assertEquals(2, canvas.settings[0]);
        press(key(Canvas.FIRE));
        press(key(Canvas.FIRE));
        assertEquals(1, canvas.settings[0]);
        // Two DOWN presses leave the cursor on option 1, the second one not moving it, so the
        // preview switch is the one selected.
        press(key(Canvas.DOWN));
        press(key(Canvas.DOWN));
        assertEquals(1, canvas.optionIndex);
        press(key(Canvas.LEFT));
        assertEquals(0, canvas.previewOn);
        press(key(Canvas.RIGHT));
        assertEquals(1, canvas.previewOn);
        // FIRE toggles the switch, so it ends off, and the difficulty set above stays at 1.
        press(key(Canvas.FIRE));
        assertEquals(0, canvas.previewOn);
        assertEquals(1, canvas.settings[0]);
        // Key code 48 leaves the settings screen for the menu.
        press(48);
        assertEquals(1, canvas.screenState);
    }

    @Test
    public void job11HelpShowsAndAnyKeyReturns() throws Exception {
        // DOWN moves from item 2 to item 3, which opens help, screen 6.
        press(key(Canvas.DOWN));
        press(key(Canvas.FIRE));
        assertEquals(6, canvas.screenState);
        press(key(Canvas.LEFT));
        assertEquals(1, canvas.screenState);
    }

    @Test
    public void job12ExitWritesTheRecordsClosesTheStoreAndEnds() throws Exception {
        // One more DOWN reaches item 4, the exit item.
        press(key(Canvas.DOWN));
        assertEquals(4, canvas.menuIndex);
        Emulator.waitFor(3000, () -> canvas.keyReady);
        // As from the host's keys, on its event thread, which the game thread waits on to flush.
        Display.getDisplay(midlet).callSerially(() -> canvas.keyPressed(key(Canvas.FIRE)));
        // A null context means the MIDlet has been destroyed.
        Emulator.waitFor(5000, () -> MIDletBridge.getMIDletContext(midlet) == null);
        try {
            canvas.recordStore.getNumRecords();
            fail("the store is still open");
        } catch (RecordStoreNotOpenException closed) {
        }
        RecordStore store = RecordStore.openRecordStore("main", false);
        // Record 1 holds the settings bytes left by job10: difficulty 1, preview 0. Record 2 holds
        // the high score from job09 as decimal text.
        assertArrayEquals(new byte[] {1, 0, 0, 0}, store.getRecord(1));
        assertEquals("500", new String(store.getRecord(2)));
        store.closeRecordStore();
    }

    @Test
    public void job13NextStartReadsTheSavedStateOrWritesDefaults() throws Exception {
        // Building a canvas on the same MIDlet reads the records back from the store job12 wrote.
        TetrisCanvas next = new TetrisCanvas(midlet);
        next.exitRequested = true;
        assertEquals(1, next.settings[0]);
        assertEquals(0, next.previewOn);
        assertEquals(500, next.highScore);
        next.closeRecordStore();
        // Once the store is deleted, a new canvas must create it with two default records:
        // settings {0, 1, 0, 0} and high score "0".
        RecordStore.deleteRecordStore("main");
        TetrisCanvas fresh = new TetrisCanvas(midlet);
        fresh.exitRequested = true;
        assertEquals(2, fresh.recordStore.getNumRecords());
        assertArrayEquals(new byte[] {0, 1, 0, 0}, fresh.recordStore.getRecord(1));
        assertEquals("0", new String(fresh.recordStore.getRecord(2)));
        assertEquals(0, fresh.highScore);
        assertEquals(1, fresh.previewOn);
    }
}
