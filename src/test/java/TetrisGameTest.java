import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The board rules of TetrisGame, one test a rule. */
public class TetrisGameTest {
    private final TetrisGame game = new TetrisGame();

    @Test
    public void collidesAtBothWallsTheFloorAndAFilledCell() {
        Emulator.place(this.game, Emulator.BAR, 6, 5);
        assertEquals(0, this.game.collides((byte) 6, (byte) 5));
        assertEquals(1, this.game.collides((byte) 7, (byte) 5));
        assertEquals(1, this.game.collides((byte) -1, (byte) 5));
        // The bar's empty rows may hang below the board; its filled row may not.
        assertEquals(0, this.game.collides((byte) 0, (byte) 18));
        assertEquals(1, this.game.collides((byte) 0, (byte) 19));
        this.game.board[5 * 10 + 9] = 1;
        assertEquals(1, this.game.collides((byte) 6, (byte) 5));
        // A new T's top-left cell is empty; one column left of the wall its row-1 cell is outside.
        Emulator.place(this.game, Emulator.T_PIECE, 3, 0);
        assertEquals(1, this.game.collides((byte) -1, (byte) 0));
    }

    @Test
    public void rotateTurnsClockwiseAndIsUndoneWhereItDoesNotFit() {
        Emulator.place(this.game, Emulator.T_PIECE, 3, 5);
        this.game.rotate();
        assertEquals(3, this.game.pieceW);
        assertEquals(4, this.game.pieceH);
        assertArrayEquals(new byte[] {1, 0, 0, 1, 1, 0, 1, 0, 0, 0, 0, 0}, this.game.piece);
        // Upright, the bar on the bottom row would reach below the floor.
        Emulator.place(this.game, Emulator.BAR, 0, 17);
        this.game.rotate();
        assertEquals(4, this.game.pieceW);
        assertEquals(3, this.game.pieceH);
        assertArrayEquals(Emulator.BAR, this.game.piece);
    }

    @Test
    public void fullRowsAreClearedTheRowsAboveShiftDownAndScore() {
        int[] points = {0, 10, 30, 50, 100};
        for (int rows = 1; rows <= 4; rows++) {
            TetrisGame game = new TetrisGame();
            java.util.Arrays.fill(game.board, (19 - rows) * 10, 190, (byte) 1);
            // A row with a gap stays, shifted down below the cleared ones.
            java.util.Arrays.fill(game.board, (18 - rows) * 10, (19 - rows) * 10 - 1, (byte) 3);
            game.board[24] = 7;
            game.markFullRows();
            assertTrue(game.clearPending);
            game.clearRows();
            byte[] expected = new byte[190];
            java.util.Arrays.fill(expected, 180, 189, (byte) 3);
            expected[(2 + rows) * 10 + 4] = 7;
            assertArrayEquals("rows " + rows, expected, game.board);
            assertEquals(rows, game.totalLines);
            assertEquals(points[rows], game.score);
            assertEquals(rows > 2 ? points[rows] : 0, game.bonusScore);
        }
    }
}
