/*
 * Runs the board logic of a falling-block puzzle game, holding a 10 by 19 grid as a flat row-major
 * byte array in which 0 is empty and any other value is a filled cell's colour code. The current
 * piece lives in `piece`, a grid described by the shared fields pieceX, pieceY, pieceW and pieceH,
 * and every collision, rotation and merge reads those fields. A caller tests moves with collides,
 * fixes a landed piece with mergePiece, then calls markFullRows, and clearRows afterwards, since
 * clearRows only removes rows that markFullRows tagged with 105.
 */
import java.util.Random;

public final class TetrisGame
{

    public byte pieceX;
    public byte pieceY;
    public byte pieceW;
    public byte pieceH;
    public byte nextW;
    public byte nextH;

    /**
     * Holds nine shapes of twelve cells each, stored as 4 wide by 3 high, so shape s starts at
     * index s * 12.
     */
    public byte[] pieceShapes = {
            0, 1, 0, 0,
            1, 1, 1, 0,
            0, 0, 0, 0,
            2, 2, 2, 2,
            0, 0, 0, 0,
            0, 0, 0, 0,
            3, 0, 0, 0,
            3, 3, 3, 0,
            0, 0, 0, 0,
            4, 4, 4, 0,
            4, 0, 4, 0,
            0, 0, 0, 0,
            5, 5, 0, 0,
            5, 0, 0, 0,
            0, 0, 0, 0,
            6, 6, 0, 0,
            6, 6, 0, 0,
            0, 0, 0, 0,
            0, 7, 7, 0,
            7, 7, 0, 0,
            0, 0, 0, 0,
            0, 0, 8, 0,
            8, 8, 8, 0,
            0, 0, 0, 0,
            10, 10, 0, 0,
            0, 10, 10, 0,
            0, 0, 0, 0
    };
    /**
     * Indexed by how many rows one clearRows call removed: for example, 3 rows adds 50.
     */
    public byte[] lineScores = { 0, 10, 30, 50, 100 };
    public int[] linesPerLevel = {
            20, 30, 40, 50, 60, 75, 90, 100, 115, 130
    };
    public byte boardWidth;
    public byte boardHeight;
    /**
     * Holds boardWidth * boardHeight cells, 10 * 19 = 190; cell (row, col) is at row * 10 + col.
     */
    public byte[] board = new byte[190];
    public byte[] piece;
    public byte[] nextPiece;
    public byte[] levelDelays = {
            60, 30, 0
    };
    public boolean clearPending = false;
    public int score;
    public int bonusScore;
    public int level;
    public int clearedCount;
    public int speed;
    public int totalLines;
    Random random = new Random();

    TetrisGame()
    {
        this.piece = new byte[12];
        this.nextPiece = new byte[12];
        this.pieceX = 4;
        this.pieceY = 0;
        this.pieceW = 4;
        this.pieceH = 3;
        this.nextW = 4;
        this.nextH = 3;
        this.boardWidth = 10;
        this.boardHeight = 19;
        this.reset();
    }

    public final void reset()
    {
        for (int i = 0; i < this.board.length; ++i)
        {
            this.board[i] = 0;
        }

        this.piece = this.spawnPiece();
        this.nextPiece = this.spawnPiece();
        this.totalLines = 0;
    }

    /**
     * Copies only non-zero piece cells so empty parts of the piece grid never erase board cells,
     * and skips any cell that would fall below the last row.
     */
    public final void mergePiece()
    {
        for (int col = 0; col < this.pieceW; col++)
        {
            for (int row = 0; row < this.pieceH; row++)
            {
                if ((this.piece[row * this.pieceW + col]) > 0 && ((row + this.pieceY) < this.boardHeight))
                {
                    this.board[(row + this.pieceY) * boardWidth + col + this.pieceX] =
                            this.piece[row * this.pieceW + col];
                }
            }
        }
    }

    /**
     * Rotates clockwise, keeps the piece flush left in its grid, and restores the old cells and
     * size when the rotated piece would overlap the board or leave it.
     */
    public final void rotate()
    {
        byte[] rotated = new byte[12];
        byte[] saved = new byte[12];
        System.arraycopy(this.piece, 0, saved, 0, this.pieceW * this.pieceH);
        byte oldH = this.pieceH;
        byte oldW = this.pieceW;
        // rotate clockwise into a grid with swapped width and height
        for (int col = 0; col < this.pieceW; col++)
        {
            for (int row = 0; row < this.pieceH; row++)
            {
                // Cell (row, col) moves to new row col and new column oldH - 1 - row; in the 3 by
                // 4 result, cell (0, 1) of a 4 by 3 piece goes to index 1 * 3 + 2 = 5.
                rotated[col * oldH - row + oldH - 1] = this.piece[row * this.pieceW + col];
            }
        }

        System.arraycopy(rotated, 0, piece, 0, this.pieceW * this.pieceH);

        this.pieceH = oldW;
        this.pieceW = oldH;
        // shift left by one column if the first column is empty
        if (!this.hasCellsInLine(1, 0))
        {
            for (int row = 0; row < this.pieceH; row++)
            {
                for (int col = 1; col < this.pieceW; col++)
                {
                    this.piece[row * this.pieceW + col - 1] = this.piece[row * this.pieceW + col];
                }
                this.piece[row * this.pieceW + this.pieceW - 1] = 0;
            }
        }

        // undo the rotation if it does not fit
        if (this.collides(this.pieceX, this.pieceY) > 0)
        {
            System.arraycopy(saved, 0, this.piece, 0, this.pieceW * this.pieceH);
            this.pieceH = oldH;
            this.pieceW = oldW;
        }
    }

    /**
     * Axis 0 tests row `index` of the piece, any other axis tests column `index`.
     */
    public final boolean hasCellsInLine(int axis, int index)
    {
        if (axis == 0) {
            for (int col = 0; col < this.pieceW; col++) {
                if (this.piece[index * this.pieceW + col] > 0) {
                    return true;
                }
            }
        } else {
            for (int row = 0; row < this.pieceH; row++) {
                if (this.piece[row * this.pieceW + index] > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns 1 when a solid piece cell placed at (x, y) lies left or right of the board, below
     * the last row, or on a filled board cell, and 0 otherwise; empty piece cells may hang outside
     * the board.
     */
    public final byte collides(byte x, byte y)
    {
        for (int col = 0; col < this.pieceW; col++)
        {
            for (int row = 0; row < this.pieceH; row++)
            {
                if (((col + x >= this.boardWidth) || (col + x < 0)) && this.piece[row * this.pieceW + col] > 0)
                {
                    return 1;
                }

                if ((row + y) >= this.boardHeight)
                {
                    if (this.piece[row * this.pieceW + col] > 0)
                    {
                        return 1;
                    }
                } else if ((col + x) < this.boardWidth && (col + x) >= 0
                        && this.board[(row + y) * this.boardWidth + x + col] > 0
                        && this.piece[row * this.pieceW + col] > 0)
                {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Starts at the piece's top row, so only rows from there to the bottom are checked.
     */
    public final void markFullRows()
    {
        for (int row = this.pieceY; row < this.boardHeight; row++)
        {
            boolean full = true;
            for (int col = 0; col < this.boardWidth;col++)
            {
                if (this.board[row * this.boardWidth + col] == 0)
                {
                    full = false;
                    break;
                }
            }

            if (full)
            {
                // 105 marks a row waiting to be cleared
                for (int col = 0; col < this.boardWidth; col++)
                {
                    this.board[row * this.boardWidth + col] = 105;
                }

                this.clearPending = true;
            }
        }
    }

    /**
     * Scanning rows top to bottom lets each removed row pull everything above it down one, so a
     * marked row below is still found at its own index on the next pass.
     */
    public final void clearRows()
    {
        this.clearedCount = 0;
        for (int row = 1; row < this.boardHeight; row++)
        {
            if (this.board[row * this.boardWidth] == 105)
            {
                ++this.clearedCount;
                for (int row2 = row; row2 > 0; row2--)
                {
                    for (int col = 0; col < this.boardWidth; col++)
                    {
                        // Row 0 is copied down but never refilled here, which is why the top row
                        // is zeroed after the loop.
                        this.board[row2 * this.boardWidth + col] = this.board[(row2 - 1) * boardWidth + col];
                    }
                }

            }
        }

        this.totalLines += this.clearedCount;
        this.score += this.lineScores[this.clearedCount];
        // Clearing three or more rows at once also adds the same points to bonusScore.
        if (this.clearedCount > 2)
        {
            this.bonusScore += this.lineScores[this.clearedCount];
        }

        for (int i = 0; i < this.boardWidth; i++)
        {
            this.board[i] = 0;
        }

        this.clearPending = false;
    }

    public final byte[] spawnPiece()
    {
        byte shape = 12;
        byte[] piece = new byte[12];
        // pick a random shape index from 0 to 8
        for (; shape > 8; shape = (byte) (this.random.nextInt() >>> 28)) {}

        // Resets the shared size and position fields, so calling this also moves and resizes
        // whatever `piece` currently holds.
        this.pieceW = 4;
        this.pieceH = 3;
        for (int i = 0; i < this.pieceW * this.pieceH; i++)
        {
            piece[i] = this.pieceShapes[shape * (this.pieceW * this.pieceH) + i];
        }

        this.pieceX = 3;
        this.pieceY = 0;
        return piece;
    }


}
