/*
 * Runs a falling-block game on a full-screen GameCanvas. The constructor loads saved settings and
 * a high score from a record store, cuts sprite sheets into images and starts a thread. That
 * thread's run loop draws the screen picked by screenState into the off-screen buffer and flushes
 * it about every 80 ms. Key callbacks arrive on the event thread and only change shared fields
 * (screenState, menuIndex, movement flags, delays), which the loop reads on its next frame. Board
 * state lives in TetrisGame, whose public fields this class reads and moves directly. Settings and
 * the high score are written back only when the exit menu item is chosen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class TetrisCanvas extends GameCanvas implements Runnable {
   RecordStore recordStore;
   int screenWidth;
   int screenHeight;
   int cellSize;
   int boardX;
   int scoreX;
   int levelX;
   /**
    * Extra sleep, in ms, at the start of each game frame. computeFallDelay sets it to 50, and a
    * soft drop sets it to 1.
    */
   int frameDelay;
   /**
    * -1 for left, 1 for right, 0 for none; it is applied once per frame while movingSideways is
    * true.
    */
   int moveDirection;
   byte previewOn;
   boolean gameOver;
   boolean exitRequested;
   /**
    * True during the opening splash and during playStartCountdown. While it is set, the loop does
    * not re-arm keyReady and keyReleased ignores game keys.
    */
   boolean countdownRunning;
   /**
    * Enables menu item 0 and its image. Starting a new game sets it; game over and finishing level
    * 9 clear it.
    */
   boolean continueAvailable;
   /**
    * Asks the run loop to play the countdown before the next game frame. The constructor and each
    * level completion set it, and the countdown itself clears it.
    */
   boolean showCountdown;
   boolean movingSideways;
   /**
    * Lets keyPressed act once: keyPressed clears it on use, and the run loop sets it again at the
    * end of every frame once the countdown is over, so at most one press is handled per frame.
    */
   boolean keyReady;
   Image backgroundImage;
   Image fieldImage;
   Image menuImage;
   Image cursorImage;
   Image continueImage;
   Image backImage;
   Image gameOverImage;
   Image startImage;
   Image chooseImage;
   Image splashImage;
   Image countdownImage;
   Image[] blockImages;
   Image[] smallDigitImages;
   Image[] fontDigitImages;
   Image[] difficultyImages;
   Image[] switchImages;
   /**
    * Milliseconds between one-row drops of the falling piece; it is 1 during a soft drop.
    */
   int fallDelay;
   /**
    * Holds fallDelay across a soft drop so keyReleased can restore it.
    */
   int savedFallDelay;
   /**
    * Screen in use: 1 menu, 2 play, 4 after the last level, 5 settings, 6 the screen from menu
    * item 3, 7 game over, 8 between levels, 666 a transition in which the loop neither draws nor
    * flushes.
    */
   int screenState;
   /**
    * Menu cursor, 0 to 4; item 0 can only be reached while continueAvailable is set.
    */
   int menuIndex;
   int optionIndex;
   int highScore;
   /**
    * [0] difficulty 0..2, [1] next-piece preview flag, [2] stored as 0.
    */
   byte[] settings;
   /**
    * Cursor x position for each menu item, indexed by menuIndex.
    */
   byte[] cursorOffsets;
   String highScoreText;
   long splashStartTime;
   long lastFallTime;
   long frameTime;
   /**
    * Time of the last accepted menu or back key; those keys are ignored until 800 ms after it.
    */
   long lastActionTime;
   SpaceTetris midlet;
   Graphics graphics;
   TetrisGame game;
   public Thread gameThread;

   public TetrisCanvas(SpaceTetris midlet) {
      super(false);
      this.frameDelay = 100;
      this.exitRequested = false;
      this.countdownRunning = true;
      this.continueAvailable = false;
      this.showCountdown = true;
      this.movingSideways = false;
      this.keyReady = false;
      this.settings = new byte[]{0, 1, 0, 0};
      this.cursorOffsets = new byte[]{18, 21, 23, 33, 40};
      this.midlet = midlet;
      this.setFullScreenMode(true);
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      this.gameOver = false;
      this.menuIndex = 1;
      this.screenState = 1;
      this.cellSize = 16;
      this.game = new TetrisGame();
      this.boardX = 16;
      this.levelX = 207;
      this.scoreX = 210;

      try {
         // Record 1 holds the settings bytes and record 2 the high score as decimal text. In a new
         // store, the first two added records get ids 1 and 2, which the else branch and
         // saveRecords rely on.
         this.recordStore = RecordStore.openRecordStore("main", true);
         if (this.recordStore.getNumRecords() < 1) {
            this.recordStore.addRecord(this.settings, 0, this.settings.length);
            this.recordStore.addRecord(String.valueOf(0).getBytes(), 0, String.valueOf(0).length());
            this.highScore = 0;
         } else {
            // The stored array replaces the defaults, so every later settings index must exist in
            // what was saved.
            this.settings = this.recordStore.getRecord(1);
            this.highScoreText = new String(this.recordStore.getRecord(2));
            this.highScore = Integer.parseInt(this.highScoreText);
         }
      } catch (RecordStoreNotOpenException notOpenError) {
         // On a failure, highScore stays 0 and the default settings remain in use.
         System.out.println("Error open rms3 " + notOpenError);
      } catch (RecordStoreException storeError) {
         System.out.println("Error open rms " + storeError);
      }

      this.game.speed = 0;
      // previewOn is kept apart from settings and copied back into settings[1] only by
      // saveRecords.
      this.previewOn = this.settings[1];
      // Speed is 0 here, so the first delay comes from the level alone; with level 0 as well it is
      // 1200 ms.
      this.computeFallDelay();
      this.blockImages = new Image[10];
      this.smallDigitImages = new Image[10];
      this.switchImages = new Image[2];

      try {
         this.backImage = Image.createImage("/nazad.png");
         this.chooseImage = Image.createImage("/choose.png");
         // backgroundImage serves as a scratch sheet while sprites are cut. Each strip is sliced
         // into equal frames by offset i times frame width, for example digit 3 from x 21 on the
         // 7-pixel strip. After the loops it is set to the menu background.
         this.backgroundImage = Image.createImage("/012346789.png");
         this.splashImage = Image.createImage("/zastavkaMG.png");

         for (int i = 0; i < 10; ++i) {
            this.smallDigitImages[i] = Image.createImage(this.backgroundImage, i * 7, 0, 7, 9, 0);
         }

         this.backgroundImage = Image.createImage("/blocks.png");

         // Block frames are cellSize (16) pixels square. A board or piece value v is drawn with
         // blockImages[v - 1], so values run from 1 to 10.
         for (int i = 0; i < 10; ++i) {
            this.blockImages[i] = Image.createImage(this.backgroundImage, i * this.cellSize, 0, this.cellSize, this.cellSize, 0);
         }

         this.backgroundImage = Image.createImage("/switch_on_off.png");

         // Slices run right to left: switchImages[1] comes from x 0 and switchImages[0] from x 44.
         for (int i = 1; i >= 0; --i) {
            this.switchImages[i] = Image.createImage(this.backgroundImage, (1 - i) * 44, 0, 44, 15, 0);
         }

         this.backgroundImage = Image.createImage("/1-2-3.png");
         this.difficultyImages = new Image[3];

         for (int i = 0; i < 3; ++i) {
            this.difficultyImages[i] = Image.createImage(this.backgroundImage, i * 13, 0, 13, 14, 0);
         }

         this.countdownImage = Image.createImage("/1_2_3_start.png");
         this.fontDigitImages = new Image[10];
         this.backgroundImage = Image.createImage("/font_black.png");

         for (int i = 0; i < 10; ++i) {
            this.fontDigitImages[i] = Image.createImage(this.backgroundImage, i * 8, 0, 8, 9, 0);
         }

         this.backgroundImage = Image.createImage("/space_tetris-320x240.png");
         this.menuImage = Image.createImage("/zastavka.png");
         this.cursorImage = Image.createImage("/cursor.png");
         this.startImage = Image.createImage("/start.png");
         this.continueImage = Image.createImage("/prodoljit.png");
         this.gameOverImage = Image.createImage("/gameover.png");
      } catch (IOException imageError) {
         System.out.println("image - " + imageError);
      }

      // All drawing goes through this off-screen Graphics and becomes visible only at
      // flushGraphics.
      this.graphics = this.getGraphics();
      System.gc();
      this.splashStartTime = System.currentTimeMillis();
      this.lastActionTime = System.currentTimeMillis();
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   public final void computeFallDelay() {
      // Each speed step takes 400 ms off a 1200 ms base, and each level takes levelDelays[speed]
      // more. For example, speed 2 at level 0 gives 1200 - 800 - 0 = 400 ms.
      this.fallDelay = 1200 - this.game.speed * 400 - this.game.level * this.game.levelDelays[this.game.speed];
      // Resetting frameDelay here also ends any soft drop, which set it to 1.
      this.frameDelay = 50;
   }

   public final void saveRecords() {
      this.settings[1] = this.previewOn;
      // Index 2 is always written as 0, whatever was loaded.
      this.settings[2] = 0;

      try {
         this.recordStore.setRecord(1, this.settings, 0, this.settings.length);
         // The byte count uses the string's character count, which equals its byte count because
         // the text holds only digits and, for negative values, a minus sign.
         this.recordStore.setRecord(2, String.valueOf(this.highScore).getBytes(), 0, String.valueOf(this.highScore).length());
      } catch (RecordStoreNotOpenException notOpenError) {
         System.out.println("Error open rms " + notOpenError);
      } catch (RecordStoreException storeError) {
         System.out.println("Error open rms " + storeError);
      }

   }

   public final void closeRecordStore() {
      try {
         this.recordStore.closeRecordStore();
      } catch (RecordStoreNotOpenException notOpenError) {
         System.out.println("Error open rms " + notOpenError);
      } catch (RecordStoreException storeError) {
         System.out.println("Error open rms " + storeError);
      }

   }

   /**
    * Only delegates; every screen is drawn by the run loop through the off-screen buffer.
    */
   public final void paint(Graphics g) {
      super.paint(g);
   }

   public final void activateMenuItem() {
      // Item 0 resumes the current game without resetting it. It can only be chosen after a new
      // game, which is what loads fieldImage. No countdown plays unless showCountdown is already
      // set.
      if (this.menuIndex == 0) {
         this.screenState = 2;

         try {
            // Backgrounds are numbered from 1, so level 0 uses /fon1.png.
            this.backgroundImage = Image.createImage("/fon" + (this.game.level + 1) + ".png");
         } catch (IOException imageError) {
            System.out.println("image error- /fon" + (this.game.level + 1) + ".png");
         }

         try {
            Thread.sleep(140L);
         } catch (InterruptedException interrupted) {
            System.out.println(interrupted);
         }
      } else if (this.menuIndex == 1) {
         // A new game clears the board through reset, zeroes both scores and the level, and takes
         // its speed from the chosen difficulty in settings[0].
         this.game.reset();
         this.game.score = 0;
         this.game.bonusScore = 0;
         this.game.level = 0;
         this.game.speed = this.settings[0];
         this.computeFallDelay();

         try {
            this.backgroundImage = Image.createImage("/fon1.png");
            this.fieldImage = Image.createImage("/space_tetris_fon_igri.png");
         } catch (IOException imageError) {
            System.out.println("image error- " + imageError);
         }

         this.screenState = 2;
         // The countdown runs on the calling key-event thread and blocks it for about 5.7 s.
         // Meanwhile screenState is 666, so the run loop does not draw over it.
         this.playStartCountdown();
         this.continueAvailable = true;
      } else if (this.menuIndex == 2) {
         try {
            this.menuImage = Image.createImage("/nastroiki.png");
         } catch (IOException imageError) {
            System.out.println("image error- " + imageError);
         }

         this.optionIndex = 0;
         this.screenState = 5;
      } else if (this.menuIndex == 3) {
         try {
            this.menuImage = Image.createImage("/help.png");
         } catch (IOException imageError) {
            System.out.println("image error- " + imageError);
         }

         this.screenState = 6;
      } else if (this.menuIndex == 4) {
         // Settings are saved before the store closes. Setting exitRequested lets the run loop end
         // after its current pass.
         this.saveRecords();
         this.exitRequested = true;
         this.closeRecordStore();
         this.midlet.destroyApp(true);
      }

   }

   protected final void keyPressed(int keyCode) {
      // Presses that arrive before the loop re-arms keyReady are dropped, apart from the
      // splash-skip check in the final else.
      if (this.keyReady) {
         this.keyReady = false;
         if (this.screenState == 1) {
            // In the menu, only this key with the 800 ms gap activates the item directly; any
            // other key, or this one too soon, falls through to menu navigation below.
            if (keyCode == -7 && System.currentTimeMillis() > this.lastActionTime + 800L) {
               this.lastActionTime = System.currentTimeMillis();

               try {
                  Thread.sleep(60L);
               } catch (InterruptedException interrupted) {
                  System.out.println(interrupted);
               }

               this.activateMenuItem();
               return;
            }
         } else if ((keyCode == -6 || keyCode == -7 || keyCode == KEY_NUM0) && System.currentTimeMillis() > this.lastActionTime + 800L) {
            if (this.screenState == 7) {
               this.gameOver = false;
            }

            if (this.screenState == 2) {
               // Leaving play puts the cursor on item 0 so the game can be resumed.
               this.menuIndex = 0;
            }

            this.lastActionTime = System.currentTimeMillis();
            // 666 marks a transition state during which nothing is drawn or flushed
            this.screenState = 666;

            try {
               this.backgroundImage = Image.createImage("/space_tetris-320x240.png");
               this.menuImage = Image.createImage("/menu2_02.png");
            } catch (IOException imageError) {
               System.out.println("image error- " + imageError);
            }

            try {
               Thread.sleep(60L);
            } catch (InterruptedException interrupted) {
               System.out.println(interrupted);
            }

            System.gc();
            this.screenState = 1;
            return;
         }

         // Game keys are matched through getGameAction, so devices that map keys differently still
         // work.
         int gameAction = this.getGameAction(keyCode);
         if (this.screenState == 2) {
            switch(gameAction) {
            // A held direction keeps moving the piece every frame until keyReleased clears it.
            case LEFT:
               this.movingSideways = true;
               this.moveDirection = -1;
               break;
            case RIGHT:
               this.movingSideways = true;
               this.moveDirection = 1;
               break;
            case DOWN:
               // A soft drop makes the piece fall on every loop pass. keyReleased restores the
               // saved delay, and landing resets it through computeFallDelay.
               this.savedFallDelay = this.fallDelay;
               this.fallDelay = 1;
               this.frameDelay = 1;
               break;
            case FIRE:
               this.game.rotate();
               break;
            case KEY_NUM0:
               try {
                  this.backgroundImage = Image.createImage("/space_tetris-320x240.png");
               } catch (IOException imageError) {
                  System.out.println("image error- " + imageError);
               }

               System.gc();
               this.screenState = 1;
            }
         } else if (this.screenState == 4) {
            switch(gameAction) {
            case FIRE:
               try {
                  this.backgroundImage = Image.createImage("/space_tetris-320x240.png");
               } catch (IOException imageError) {
                  System.out.println("image - " + imageError);
               }

               this.screenState = 1;
            }
         } else if (this.screenState == 5) {
            switch(gameAction) {
            // UP and DOWN keep optionIndex between 0 (difficulty) and 1 (preview).
            case UP:
               if (this.optionIndex > 0) {
                  --this.optionIndex;
               }
               break;
            case LEFT:
               // LEFT and RIGHT wrap difficulty through 0..2 and the preview through 0..1; FIRE
               // below only steps forward.
               if (this.optionIndex == 0) {
                  if (this.settings[0] > 0) {
                     --this.settings[0];
                  } else {
                     this.settings[0] = 2;
                  }
               }

               if (this.optionIndex == 1) {
                  if (this.previewOn > 0) {
                     --this.previewOn;
                  } else {
                     this.previewOn = 1;
                  }
               }
               break;
            case RIGHT:
               if (this.optionIndex == 0) {
                  if (this.settings[0] < 2) {
                     ++this.settings[0];
                  } else {
                     this.settings[0] = 0;
                  }
               }

               if (this.optionIndex == 1) {
                  if (this.previewOn < 1) {
                     ++this.previewOn;
                  } else {
                     this.previewOn = 0;
                  }
               }
               break;
            case DOWN:
               if (this.optionIndex < 1) {
                  ++this.optionIndex;
               }
               break;
            case FIRE:
               System.gc();
               // FIRE steps difficulty 0 to 1 to 2 and back to 0, and flips the preview flag.
               if (this.optionIndex == 0) {
                  if (this.settings[0] > 1) {
                     this.settings[0] = 0;
                  } else {
                     ++this.settings[0];
                  }
               } else if (this.optionIndex == 1) {
                  this.previewOn = (byte)(this.previewOn == 1 ? 0 : 1);
               }
            }
         } else if (this.screenState == 6) {
            // Any key on this screen returns to the menu.
            try {
               this.menuImage = Image.createImage("/menu2_02.png");
            } catch (IOException imageError) {
               System.out.println("image error- " + imageError);
            }

            this.screenState = 1;
         } else if (this.screenState == 7) {
            this.screenState = 1;

            try {
               this.backgroundImage = Image.createImage("/space_tetris-320x240.png");
            } catch (IOException imageError) {
               System.out.println("image - " + imageError);
            }

            this.gameOver = false;
         } else if (this.screenState == 8) {
            switch(gameAction) {
            // Starts the next level. checkLevelComplete has already raised level, so the
            // background is /fon(level + 1).png for the new level, and the fall delay is
            // recomputed for it. showCountdown, set at level completion, makes the loop play the
            // countdown first.
            case FIRE:
               try {
                  this.backgroundImage = Image.createImage("/fon" + (this.game.level + 1) + ".png");
               } catch (IOException imageError) {
                  System.out.println("image - " + imageError);
               }

               this.game.reset();
               this.computeFallDelay();
               this.gameOver = false;
               this.screenState = 2;
            }
         } else if (this.screenState == 1) {
            switch(gameAction) {
            case UP:
               // Without a game to continue, the cursor stops at item 1.
               if (this.continueAvailable) {
                  if (this.menuIndex > 0) {
                     --this.menuIndex;
                  }
               } else if (this.menuIndex > 1) {
                  --this.menuIndex;
               }
               break;
            case DOWN:
               if (this.menuIndex < 4) {
                  ++this.menuIndex;
               }
               break;
            case FIRE:
               this.activateMenuItem();
            }
         }
      } else if (this.getGameAction(keyCode) == FIRE && this.frameTime > this.splashStartTime + 5000L) {
         // Zeroing splashStartTime makes the 9-second test in run() pass on the next frame, so FIRE
         // skips the rest of the splash once the menu art is showing.
         this.splashStartTime = 0L;
      }

   }

   protected final void keyReleased(int keyCode) {
      int gameAction = this.getGameAction(keyCode);
      if (this.screenState == 2) {
         // While the countdown runs, releases are ignored, so a press made before it cannot leave
         // stale movement.
         if (!this.countdownRunning) {
            switch(gameAction) {
            case LEFT:
               this.movingSideways = false;
               this.moveDirection = 0;
               break;
            case RIGHT:
               this.movingSideways = false;
               this.moveDirection = 0;
               break;
            case DOWN:
               // Only a soft drop that keyPressed started is undone; a press it skipped left no
               // delay to restore.
               if (this.fallDelay == 1) {
                  this.fallDelay = this.savedFallDelay;
                  this.frameDelay = 50;
               }
            }
         }
      }

   }

   protected final void keyRepeated(int keyCode) {
   }

   public final void moveSideways(int direction) {
      // Moving right is refused at the last column. Either move is undone when collides reports a
      // positive value for the new position.
      if (direction == 1 && this.game.pieceX < this.game.boardWidth - 1) {
         ++this.game.pieceX;
         if (this.game.collides(this.game.pieceX, this.game.pieceY) > 0) {
            --this.game.pieceX;
         }
      } else if (direction == -1) {
         --this.game.pieceX;
         // A piece in the top row is held at column 0 before the collision check.
         if (this.game.pieceX < 0 && this.game.pieceY == 0) {
            this.game.pieceX = 0;
         }

         if (this.game.collides(this.game.pieceX, this.game.pieceY) > 0) {
            ++this.game.pieceX;
         }
      }

   }

   public final void drawBoard() {
      for(int col = 0; col < this.game.boardWidth; ++col) {
         for(int row = 0; row < this.game.boardHeight; ++row) {
            // The board is row-major, boardWidth cells per row. Empty cells (0) are skipped, so
            // the background shows through them.
            int cell = row * this.game.boardWidth + col;
            if (this.game.board[cell] > 0) {
               this.graphics.drawImage(this.blockImages[this.game.board[cell] - 1], this.boardX + col * this.cellSize, row * this.cellSize, 0);
            }
         }
      }

   }

   /**
    * cells is a row-major width-by-height grid drawn with its top-left at board column x and row
    * y, using the same offsets and block frames as drawBoard.
    */
   public final void drawPiece(byte[] cells, int x, int y, int width, int height) {
      for(int col = 0; col < width; ++col) {
         for(int row = 0; row < height; ++row) {
            int cell = row * width + col;
            if (cells[cell] > 0) {
               this.graphics.drawImage(this.blockImages[cells[cell] - 1], this.boardX + (x + col) * this.cellSize, (y + row) * this.cellSize, 0);
            }
         }
      }

   }

   public final void drawBackground() {
      if (this.screenState == 2) {
         // The play background is drawn 9 pixels to the right; playStartCountdown draws it at the
         // same offset.
         this.graphics.drawImage(this.backgroundImage, 9, 0, 0);
      } else {
         this.graphics.drawImage(this.backgroundImage, 0, 0, 0);
      }

   }

   public final void run() {
      this.lastFallTime = System.currentTimeMillis();

      while(!this.exitRequested) {
         // Checked at the top of every pass. While gameOver stays set, each frame redraws the
         // game-over image and forces state 7, until a key clears it. The high score is updated
         // here but saved only at exit.
         if (this.gameOver) {
            if (this.game.score > this.highScore) {
               this.highScore = this.game.score;
            }

            this.graphics.drawImage(this.gameOverImage, 48, 140, 0);
            this.continueAvailable = false;
            this.menuIndex = 1;
            this.screenState = 7;
         }

         if (this.screenState == 1) {
            if (this.countdownRunning) {
               this.frameTime = System.currentTimeMillis();
               // The splash shows for 5 s, then the background with the menu image until 9 s.
               // After that the real menu image loads and keys are enabled.
               if (this.frameTime >= this.splashStartTime + 9000L) {
                  try {
                     this.menuImage = Image.createImage("/menu2_02.png");
                  } catch (IOException imageError) {
                     System.out.println("image error- " + imageError);
                  }

                  System.gc();
                  this.countdownRunning = false;
                  this.keyReady = true;
               } else if (this.frameTime >= this.splashStartTime + 5000L && this.frameTime <= this.splashStartTime + 9000L) {
                  this.graphics.drawImage(this.backgroundImage, 0, 0, 0);
                  this.graphics.drawImage(this.menuImage, 35, 123, 0);
               } else {
                  this.graphics.drawImage(this.splashImage, 0, 0, 0);
               }
            } else {
               this.drawBackground();
               if (this.continueAvailable) {
                  this.graphics.drawImage(this.continueImage, 37, 125, 0);
               }

               this.graphics.drawImage(this.menuImage, 35, 150, 0);
               // The cursor moves 33 pixels down per item; for example, item 2 is drawn at x 23, y
               // 186.
               this.graphics.drawImage(this.cursorImage, this.cursorOffsets[this.menuIndex], 120 + this.menuIndex * 33, 0);
               this.graphics.drawImage(this.chooseImage, 130, 300, 0);
            }
         } else if (this.screenState == 2) {
            // Set after the constructor and after each level, so the countdown plays before the
            // first frame of that level.
            if (this.showCountdown) {
               this.playStartCountdown();
            }

            if (this.movingSideways) {
               this.moveSideways(this.moveDirection);
            }

            try {
               Thread.sleep(this.frameDelay);
            } catch (InterruptedException interrupted) {
               System.out.println(interrupted);
            }

            // When the piece cannot move down one row, the loop waits 300 ms and lets one more
            // sideways step through, then tests again. Only a second blocked test locks the piece.
            if (this.game.collides(this.game.pieceX, (byte)(this.game.pieceY + 1)) > 0) {
               // short grace period so the piece can still slide before it locks
               try {
                  Thread.sleep(300L);
               } catch (InterruptedException interrupted) {
                  System.out.println(interrupted);
               }

               if (this.movingSideways) {
                  this.moveSideways(this.moveDirection);
               }

               if (this.game.collides(this.game.pieceX, (byte)(this.game.pieceY + 1)) > 0) {
                  this.game.mergePiece();
                  // The queued piece becomes the current one by copying pieceW * pieceH cells.
                  System.arraycopy(this.game.nextPiece, 0, this.game.piece, 0, this.game.pieceW * this.game.pieceH);

                  // Scans the top row, the first boardWidth cells of the row-major array; any
                  // filled one after the merge ends the game.
                  for(int cell = 0; cell < this.game.boardWidth; ++cell) {
                     if (this.game.board[cell] > 0) {
                        this.gameOver = true;
                        break;
                     }
                  }

                  // The next piece is drawn up only after the game-over scan, and full rows are
                  // marked after that, so rows completed by this lock are handled by the
                  // clearPending check below.
                  this.game.nextPiece = this.game.spawnPiece();
                  this.game.markFullRows();
                  System.gc();
               }

               // Run after any blocked test, even when the piece did not lock. It stops sideways
               // movement and ends a soft drop by recomputing both delays.
               this.movingSideways = false;
               this.moveDirection = 0;
               this.computeFallDelay();
            } else if (System.currentTimeMillis() >= this.lastFallTime + this.fallDelay) {
               ++this.game.pieceY;
               this.lastFallTime = System.currentTimeMillis();
            }

            if (this.game.clearPending) {
               this.game.clearRows();
            }

            this.drawBackground();
            this.drawBoard();
            this.drawPiece(this.game.piece, this.game.pieceX, this.game.pieceY, this.game.pieceW, this.game.pieceH);
            this.graphics.drawImage(this.fieldImage, 0, 0, 0);
            // The next-piece preview is drawn only when previewOn is above zero.
            if (this.previewOn > 0) {
               this.drawNextPreview();
            }

            this.graphics.setColor(14548736);
            if (this.game.score > this.highScore) {
               this.highScore = this.game.score;
            }

            // Each digit moves the number 3 pixels left. A score of 1234 starts at 210 - 12 = 198,
            // with digits 8 pixels apart at 198, 206, 214 and 222.
            this.drawNumber(Integer.toString(this.game.score), this.scoreX - Integer.toString(this.game.score).length() * 3, 96, this.fontDigitImages, (short)8);
            this.drawNumber(Integer.toString(this.game.level), this.levelX, 211, this.fontDigitImages, (short)8);
            this.drawNumber(Integer.toString(this.highScore), this.scoreX - Integer.toString(this.highScore).length() * 3, 154, this.fontDigitImages, (short)8);
            this.drawProgressBar();
            // Run last, so a level change takes effect on the next pass after this frame has been
            // drawn.
            this.checkLevelComplete();
         } else if (this.screenState == 5) {
            this.drawBackground();
            // settings[0] indexes the three difficulty images directly, so it must stay within 0
            // to 2.
            this.graphics.drawImage(this.difficultyImages[this.settings[0]], 173, 173, 0);
            this.graphics.drawImage(this.menuImage, 26, 130, 0);
            // The settings cursor steps 32 pixels per option, from y 167.
            this.graphics.drawImage(this.cursorImage, 0, 167 + this.optionIndex * 32, 0);
            this.graphics.drawImage(this.switchImages[this.previewOn], 171, 204, 0);
            this.graphics.drawImage(this.backImage, 8, 300, 0);
         } else if (this.screenState == 6) {
            System.gc();
            this.drawBackground();
            this.graphics.drawImage(this.menuImage, 18, 140, 0);
            this.graphics.drawImage(this.backImage, 8, 300, 0);
         }

         try {
            Thread.sleep(80L);
         } catch (InterruptedException interrupted) {
            System.out.println(interrupted);
         }

         // In the transition state nothing is flushed, so a half-prepared buffer is never shown.
         if (this.screenState != 666) {
            this.flushGraphics();
         }

         if (!this.countdownRunning) {
            this.keyReady = true;
         }
      }

   }

   public final void checkLevelComplete() {
      // linesPerLevel[level] is the number of lines that finishes the level; level 9 is the last.
      if (this.game.totalLines >= this.game.linesPerLevel[this.game.level]) {
         this.showCountdown = true;
         if (this.game.level == 9) {
            this.continueAvailable = false;
            // After the last level, state 4 has no branch in the run loop. The background drawn
            // here is flushed each frame until FIRE returns to the menu.
            this.screenState = 4;

            try {
               this.backgroundImage = Image.createImage("/happy_end.png");
            } catch (IOException imageError) {
               System.out.println("image error - " + imageError);
            }

            this.drawBackground();
         } else {
            this.screenState = 8;
            // The level is raised before the summary is shown, so a key in state 8 starts this new
            // level.
            ++this.game.level;

            try {
               this.backgroundImage = Image.createImage("/end.png");
            } catch (IOException imageError) {
               System.out.println("image error - " + imageError);
            }

            this.drawBackground();
            this.graphics.setColor(4474111);
            // The summary numbers are placed using 7-pixel digit widths but spaced 8 apart. For a
            // score of 450, x = 85 - (21 >>> 1) = 75, and the digits land at 75, 83 and 91.
            this.drawNumber(String.valueOf(this.game.score), 85 - (String.valueOf(this.game.score).length() * 7 >>> 1), 118, this.smallDigitImages, (short)8);
            this.drawNumber(String.valueOf(this.game.bonusScore), 85 - (String.valueOf(this.game.bonusScore).length() * 7 >>> 1), 180, this.smallDigitImages, (short)8);
            // Flushed here because the run loop has no state 8 branch; later frames only re-flush
            // this picture.
            this.flushGraphics();

            try {
               Thread.sleep(940L);
            } catch (InterruptedException interrupted) {
               System.out.println(interrupted);
            }
         }
      }

   }

   public final void drawProgressBar() {
      // Lines are capped at the level target, so the bar never grows past 304 pixels.
      int lines = this.game.totalLines;
      if (this.game.totalLines > this.game.linesPerLevel[this.game.level]) {
         lines = this.game.linesPerLevel[this.game.level];
      }

      // Integer scaling to a 304-pixel height; for example, 5 of 20 lines gives 76 pixels, filled
      // from y 228 to 304. A target of 0 would divide by zero.
      int barHeight = lines * 304 / this.game.linesPerLevel[this.game.level];
      this.graphics.setColor(39168);
      this.graphics.fillRect(4, 304 - barHeight, 5, barHeight);
   }

   public final void drawNextPreview() {
      this.graphics.setColor(136);

      for(int col = 0; col < this.game.nextW; ++col) {
         for(int row = 0; row < this.game.nextH; ++row) {
            if (this.game.nextPiece[row * this.game.nextW + col] > 0) {
               // The preview is drawn turned on its side: piece columns go down the screen from y
               // 15, and piece rows go right to left from x 216, on a 10-pixel grid of 9-pixel
               // squares.
               this.graphics.fillRect(216 - row * 10, 15 + col * 10, 9, 9);
            }
         }
      }

   }

   public final void drawNumber(String text, int x, int y, Image[] digits, short spacing) {
      byte[] bytes = text.getBytes();

      for(int index = 0; index < bytes.length; ++index) {
         // Each character code minus 48 indexes the digit images, so text may hold only the
         // characters 0 to 9.
         this.graphics.drawImage(digits[bytes[index] - 48], x + index * spacing, y, 0);
      }

   }

   public final void playStartCountdown() {
      this.countdownRunning = true;
      this.keyReady = false;
      // The transition state keeps the run loop from drawing or flushing. keyReady stays false
      // until the loop sees countdownRunning cleared.
      this.screenState = 666;

      for(int step = 2; step >= 0; --step) {
         this.graphics.drawImage(this.backgroundImage, 9, 0, 0);
         this.graphics.drawImage(this.fieldImage, 0, 0, 0);
         this.graphics.setClip(77, 110, 27, 32);
         // The clip window is 27 by 32 at x 77, and the strip moves 28 pixels per step. Step 2
         // draws it at x 19, showing strip pixels from 58; step 1 at x 47, from 30; step 0 at x
         // 75, from 2.
         this.graphics.drawImage(this.countdownImage, 75 - step * 28, 110, 0);
         this.flushGraphics();

         try {
            Thread.sleep(1400L);
         } catch (InterruptedException interrupted) {
            System.out.println(interrupted);
         }
      }

      // The clip must be reset, or every later draw would be limited to the countdown window.
      this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.graphics.drawImage(this.backgroundImage, 9, 0, 0);
      this.graphics.drawImage(this.fieldImage, 0, 0, 0);
      this.graphics.drawImage(this.startImage, 40, 110, 0);
      this.flushGraphics();

      try {
         // Three 1400 ms steps and this 1500 ms pause hold the calling thread for about 5.7 s in
         // all.
         Thread.sleep(1500L);
      } catch (InterruptedException interrupted) {
         System.out.println(interrupted);
      }

      // Clearing showCountdown stops run from starting the countdown again, and state 2 lets play
      // resume on the next pass.
      this.countdownRunning = false;
      this.showCountdown = false;
      this.screenState = 2;
   }
}
