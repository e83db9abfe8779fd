/*
 * Runs the client side of a two- or four-player falling-block battle on an MIDP canvas: it loads
 * sprite sheets, lays out a board with a side panel, moves the falling piece, and trades scores,
 * board marks and items with the server. Server messages arrive through onMessage, where a match
 * start loads the map, rebuilds the offscreen buffer and starts the timer through stopGame then
 * startGame. The timer task calls GameBase.refresh on each 20 ms tick, while gravity is counted in
 * tickPiece, which runs once per drawGame call. Settled cells live in the buffer, which is redrawn
 * only when a piece lands or marks arrive, and the piece, item queue and overlays are painted over
 * it on each frame. The state field picks the overlay and key meaning: 0 normal play, 4 item-queue
 * cursor, 5 game over, 7 statistics.
 */
package game.elous;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import core.GameBase;
import core.App;
import core.Message;
import core.Room;

public final class BattleCanvas extends GameBase {
   /**
    * Sprite sheets shared by every instance; draw code clips them to show one frame at a time.
    */
   public static Image brickImage;
   public static Image nextImage;
   public static Image magicImage;
   public static Image brickSmallImage;
   public static Image bombImage;
   public static int magicHeight;
   /**
    * Width of one frame of nextImage, which loadImages splits into nextFrames equal columns.
    */
   public static int nextCellWidth;
   public static int nextHeight;
   public static int nextFrames = 2;
   public static int boardWidth;
   public static int boardHeight;
   public static int queueWidth;
   public static int boardX;
   public static int boardY;
   /**
    * Board and side-panel sizes in cells; pixel sizes are these times cellSize, worked out in
    * loadImages.
    */
   public static int boardCols = 12;
   public static int boardRows = 20;
   public static int queueCols = 6;
   public static int clearColor = 0;
   public static int previewColor = 16751052;
   /**
    * Pixel size of one cell, taken from the brick image height, so all layout scales with that
    * image.
    */
   public static int cellSize;
   protected BlockSprite piece;
   protected Grid board;
   private Timer timer;
   private TimerTask timerTask;
   /**
    * Overlay mode read by drawGame and handleKey: 4 shows the queue cursor, 5 game over, 7
    * statistics, and 0 is plain play.
    */
   public int state = 0;
   /**
    * Frame index of the row-clear animation, stepped from 0 to 3 by drawFlash.
    */
   private int animFrame = 0;
   /**
    * Row the piece stopped at, saved before settle and spawn so placePiece knows where to look for
    * full rows.
    */
   private int landedRow = -1;
   /**
    * The piece falls one row each time tickCounter reaches tickLimit paints; with 20, that is one
    * row every 20 frames.
    */
   int tickCounter = 0;
   int tickLimit = 20;
   /**
    * Active Item objects, either pushed by the server or used from the queue; only the first is
    * drawn.
    */
   Vector items;
   boolean needRedraw = false;
   /**
    * Last key and game action pressed, kept so the timer task can replay a held left or right key.
    */
   int lastKey = -1;
   int lastAction = -1;
   /**
    * Queue slot hit by the previous tap; tapping the same slot again uses that item.
    */
   int lastTapIndex = -1;
   int repeatCount = 0;
   /**
    * Lines cleared per seat, shared so the timer task and drawStats read the same scores.
    */
   static int[] clearedLines;
   /**
    * Offscreen image holding the borders, settled board, preview, minimap and queue frame; drawn
    * at boardX, boardY.
    */
   Image buffer;
   /**
    * X of the side panel inside the buffer, right of the board and its 2-pixel border.
    */
   int previewX = 0;
   /**
    * Held items; each element's toString must parse as an item type from 1 to 6.
    */
   Vector queue;
   boolean flashing = false;
   /**
    * Selected slot in queue; 0 is the top-left slot, and slots run left to right in rows of
    * queueCols.
    */
   int cursor = 0;

   /**
    * The piece is built on the same Grid as the board, so moves and collision checks see the
    * settled cells.
    */
   public BattleCanvas() {
      this.board = new Grid(this);
      this.piece = new BlockSprite(this.board);
   }

   public final void init() {
      this.loadImages();
   }

   /**
    * Loads images from the class's own package folder, then works out all pixel layout from their
    * sizes.
    */
   protected final void loadImages() {
      String path = this.getClass().getName();
      // Turns the class name into its package directory; for example "game.elous.BattleCanvas"
      // becomes "/game/elous".
      path = "/" + path.substring(0, path.lastIndexOf('.')).replace('.', '/');

      try {
         brickImage = Image.createImage(path + "/img/BrickImage.png");
         nextImage = Image.createImage(path + "/img/Next.png");
         magicImage = Image.createImage(path + "/img/magic.png");
         brickSmallImage = Image.createImage(path + "/img/BrickImage_small.png");
         bombImage = Image.createImage(path + "/img/bomb.png");
      } catch (IOException e) {
         System.out.println("Image Error" + e.getMessage());
      }

      // Layout below depends on the images, so it must run after the loads succeed.
      nextCellWidth = nextImage.getWidth() / nextFrames;
      nextHeight = nextImage.getHeight();
      magicHeight = magicImage.getHeight();
      cellSize = brickImage.getHeight();
      boardWidth = cellSize * boardCols;
      boardHeight = cellSize * boardRows;
      queueWidth = cellSize * queueCols;
      // Centers the board plus the panel plus a 3-pixel gap; with a 240-pixel screen and 10-pixel
      // cells, (240 - 120 - 60 - 3) / 2 gives boardX 28.
      boardX = (App.screenWidth - boardWidth - queueWidth - 3) / 2;
      boardY = (App.screenHeight - boardHeight - 2) / 2;
      // Buffer-relative, not screen-relative: 4 pixels cover the board's double border and gap.
      this.previewX = boardCols * cellSize + 4;
      this.queue = new Vector();
      this.cursor = 0;
      this.items = new Vector();
      // One slot per seat, indexed by GameBase.mySeat and by the "turn" of incoming score
      // messages, so both must stay below Room.playerCount.
      clearedLines = new int[Room.playerCount];
   }

   /**
    * Reuses the timer and task if present, resets play state and scores, then schedules the task
    * at a fixed 20 ms period.
    */
   private final void startGame() {
      if (this.timer == null) {
         this.timer = new Timer();
      }

      if (this.timerTask == null) {
         this.timerTask = new TimerTask() {
            // Counts timer ticks: 300 ticks (about 6 s) sends the map, 600 ticks (about 12 s)
            // sends the score and restarts the count.
            int ticks = 0;

            public final void run() {
               ++this.ticks;
               if (this.ticks % 300 == 0) {
                  board.sendMap();
               }

               if (this.ticks % 600 == 0) {
                  sendScore(BattleCanvas.clearedLines[GameBase.mySeat]);
                  this.ticks = 0;
               }

               GameBase.refresh();
               // a held left/right key repeats after a short delay
               if (lastAction == Canvas.LEFT || lastAction == Canvas.RIGHT) {
                  ++repeatCount;
                  // Once more than 8 ticks (about 180 ms) have passed since the press, the key is
                  // replayed on every tick until onKeyReleased clears lastAction and repeatCount.
                  if (repeatCount > 8) {
                     onKeyPressed(lastKey, lastAction);
                  }
               }

            }
         };
      }

      // Resets the overlay, key repeat, fall speed, queue and every seat's score before the timer
      // starts.
      this.state = 0;
      this.lastKey = -1;
      this.lastAction = -1;
      this.repeatCount = 0;
      this.tickLimit = 20;
      this.cursor = 0;
      this.queue.removeAllElements();

      for(int index = 0; index < clearedLines.length; ++index) {
         clearedLines[index] = 0;
      }

      this.board.clearMarks();
      // Scheduling must come last so the first tick sees the reset fields.
      this.timer.schedule(this.timerTask, 0L, 20L);
   }

   private final void stopGame() {
      if (this.timerTask != null) {
         this.timerTask.cancel();
      }

      if (this.timer != null) {
         this.timer.cancel();
      }

      // A cancelled java.util.Timer cannot take new tasks, and a TimerTask cannot be scheduled
      // twice. Both are dropped here so that startGame creates fresh ones, which is why loadLevel
      // and startMatch call stopGame before startGame.
      this.timerTask = null;
      this.timer = null;
      this.board.clear();
      this.items.removeAllElements();
   }

   /**
    * Chooses the screen by GameBase.clientState: -2 is the menu, -103 and -104 the result screen,
    * and any other value the game.
    */
   public final void render(Graphics g) {
      if (GameBase.clientState == -2) {
         this.drawMenu(g);
      } else if (GameBase.clientState != -104 && GameBase.clientState != -103) {
         this.drawGame(g);
      } else {
         App.switchMode(2);
         this.drawResult(g);
      }
   }

   /**
    * Shows the message for -103 or -104, centered, with a "press any key" line one font height
    * lower.
    */
   final void drawResult(Graphics g) {
      g.setFont(Font.getDefaultFont());
      String text = "";
      if (GameBase.clientState == -103) {
         text = "恭喜，您赢了";
      }

      if (GameBase.clientState == -104) {
         text = "您输了，请加油";
      }

      g.setColor(255, 0, 0);
      g.drawString(text, App.screenWidth / 2, App.screenHeight / 2, 17);
      g.drawString("任意键继续...", App.screenWidth / 2, g.getFont().getHeight() + 2 + App.screenHeight / 2, 17);
   }

   /**
    * Draws the status text in a centered panel, the touch button if enabled, and an avatar for
    * each seat.
    */
   final void drawMenu(Graphics g) {
      fillRectColor(g, 0, 0, App.screenWidth, App.screenHeight, 16777215);
      int width = g.getFont().stringWidth(GameBase.statusText) + 4;
      int height = g.getFont().getHeight() + 4;
      int x = (App.screenWidth - width) / 2;
      int y = (App.screenHeight - height) / 2;
      GameBase.drawPanel(g, x, y, width, height);
      g.setColor(0);
      g.drawString(GameBase.statusText, x + 2, y + 2, 20);
      if (App.touchEnabled) {
         g.drawImage(GameBase.buttonImage, GameBase.buttonX, GameBase.buttonY, 20);
      }

      for(int player = 0; player < Room.playerCount; ++player) {
         this.drawPlayerSlot(g, player);
      }

   }

   /**
    * Places the avatar for one seat; seats with a negative id are empty and skipped, and the local
    * seat is always at the bottom.
    */
   public final void drawPlayerSlot(Graphics g, int player) {
      if (player < 0) {
         return;
      }

      if (GameBase.seatIds[player] < 0) {
         return;
      }

      int x = 0;
      int y = 0;
      // With two players the other seat goes to the top center.
      if (Room.playerCount == 2) {
         if (player == GameBase.mySeat) {
            x = (App.screenWidth - GameBase.avatarSheetWidth / 8) / 2;
            y = App.screenHeight - GameBase.avatarHeight - 15;
         } else {
            x = (App.screenWidth - GameBase.avatarSheetWidth / 8) / 2;
            y = 3;
         }
      } else if (Room.playerCount == 4) {
         // In four-player rooms seats 1, 2 and 3 sit left, top and right; seat 0 takes the place
         // the local seat would have had, so no two avatars share a spot.
         if (player == GameBase.mySeat) {
            x = (App.screenWidth - GameBase.avatarSheetWidth / 8) / 2;
            y = App.screenHeight - GameBase.avatarHeight - 15;
         } else if (player == 0) {
            if (GameBase.mySeat == 0) {
               x = (App.screenWidth - GameBase.avatarSheetWidth / 8) / 2;
               y = App.screenHeight - GameBase.avatarHeight - 4;
            } else if (GameBase.mySeat == 1) {
               x = 4;
               y = (App.screenHeight - GameBase.avatarHeight) / 2;
            } else if (GameBase.mySeat == 2) {
               x = (App.screenWidth - GameBase.avatarSheetWidth / 8) / 2;
               y = 3;
            } else if (GameBase.mySeat == 3) {
               x = App.screenWidth - GameBase.avatarSheetWidth / 8 - 4;
               y = (App.screenHeight - GameBase.avatarHeight) / 2;
            }
         } else if (player == 1) {
            x = 4;
            y = (App.screenHeight - GameBase.avatarHeight) / 2;
         } else if (player == 2) {
            x = (App.screenWidth - GameBase.avatarSheetWidth / 8) / 2;
            y = 3;
         } else if (player == 3) {
            x = App.screenWidth - GameBase.avatarSheetWidth / 8 - 4;
            y = (App.screenHeight - GameBase.avatarHeight) / 2;
         }
      }

      GameBase.drawAvatar(g, player, x, y, false);
   }

   /**
    * Painting order matters: background, then the buffer, then the piece, then the queue and
    * overlays on top.
    */
   private final void drawGame(Graphics g) {
      fillRectColor(g, 0, 0, App.screenWidth, App.screenHeight, 14483452);
      // Only rebuilds the board image when needRedraw is set, so the buffer is not redrawn on
      // every frame.
      if (this.needRedraw) {
         Graphics bufferGraphics = this.buffer.getGraphics();
         this.board.draw(bufferGraphics);
         this.needRedraw = false;
      }

      g.drawImage(this.buffer, boardX, boardY, 20);
      // In statistics mode tickPiece is skipped, so the piece neither falls nor is drawn.
      if (this.state != 7) {
         this.tickPiece(g);
      }

      this.drawQueueBox(g);
      if (this.state == 7) {
         this.drawStats(g);
      }

      if (this.state == 4) {
         this.drawQueue(g);
      }

      if (!this.items.isEmpty() && this.state != 5) {
         this.drawItems(g);
      }

      if (this.state == 5) {
         this.drawGameOver(g);
      }

      if (this.flashing) {
         this.drawFlash(g);
      }

      if (App.touchEnabled) {
         g.drawImage(GameBase.buttonImage, GameBase.buttonX, GameBase.buttonY, 20);
      }

   }

   private final void drawGameOver(Graphics g) {
      GameBase.drawPanel(g, boardX + 10, boardY + 10, boardX + 60, boardY + 60);
      g.setColor(0);
      g.drawString("GameOver", boardX + 15, boardY + 15, 20);
   }

   private final void drawItems(Graphics g) {
      ((Item)this.items.elementAt(0)).draw(g, 0);
   }

   /**
    * Outlines the slot at cursor and names its item; an empty queue drops back to state 0, which
    * ends queue mode once the last item is used.
    */
   private final void drawQueue(Graphics g) {
      if (this.queue.size() > 0) {
         g.setColor(602931);
         int x = boardX + boardCols * cellSize + 4;
         int y = boardY + nextHeight + 4 * cellSize + nextHeight + 1;
         // Slot positions follow the same rows and columns as drawQueueBox; for example, cursor 7
         // with 6 columns is row 1, column 1.
         if (this.cursor < queueCols) {
            g.drawRect(x + this.cursor * cellSize, y, cellSize, cellSize + 1);
         } else {
            g.drawRect(x + this.cursor % queueCols * cellSize, y + this.cursor / queueCols * cellSize + 1, cellSize, cellSize + 1);
         }

         this.drawMessage(g, this.queue.elementAt(this.cursor));
      } else {
         this.state = 0;
      }

   }

   /**
    * Plays the clear animation over each row in board.clearedRows, skipping negative entries, for
    * frames 0 to 3, then clears flashing.
    */
   private final void drawFlash(Graphics g) {
      for(int index = 0; index < this.board.clearedRows.length; ++index) {
         if (this.board.clearedRows[index] >= 0) {
            this.drawBombRow(g, 0, this.board.clearedRows[index], this.animFrame);
         }
      }

      // Resets the clip that drawBombRow narrowed, so later drawing is not cut off.
      g.setClip(0, 0, App.screenWidth, App.screenHeight);
      ++this.animFrame;
      if (this.animFrame > 3) {
         this.flashing = false;
         this.animFrame = 0;
      }

   }

   /**
    * Advances gravity and draws the piece. When the piece can fall no further it checks for game
    * over, otherwise settles it, spawns the next one and redraws the buffer.
    */
   private final void tickPiece(Graphics g) {
      ++this.tickCounter;
      if (this.tickCounter >= this.tickLimit) {
         this.tickCounter = 0;
         if (this.piece.canFall(true)) {
            this.piece.fall();
         } else {
            if (this.isGameOver()) {
               this.state = 5;
               this.sendGameOver();
               return;
            }

            // The row is read before settle and spawn, because spawn moves the piece back to the
            // top.
            this.landedRow = this.piece.getRow();
            this.piece.settle();
            this.piece.spawn();
            this.placePiece();
         }
      }

      this.piece.draw(g);
   }

   /**
    * Clears full rows near the landed row in the buffer, then redraws the board and the preview of
    * the newly spawned piece.
    */
   private final void placePiece() {
      Graphics g = this.buffer.getGraphics();
      // A true result starts the bomb animation in drawFlash.
      this.flashing = this.board.clearFullRows(g, this.landedRow);
      this.board.draw(g);
      this.drawPreview(g);
   }

   /**
    * The bomb sheet holds one board-wide frame per step; shifting left by frame times board width
    * and clipping to one row shows frame number frame.
    */
   private final void drawBombRow(Graphics g, int unused, int row, int frame) {
      g.setClip(boardX + 1, boardY + row * cellSize + 1, cellSize * boardCols, cellSize);
      g.drawImage(bombImage, boardX + 1 - frame * cellSize * boardCols, boardY + row * cellSize + 1, 20);
   }

   /**
    * Blanks a strip along the top of the board and writes the name of an item type; types other
    * than 1 to 6 give empty text.
    */
   private final void drawMessage(Graphics g, Object item) {
      fillRectColor(g, boardX + 1, boardY + 1, cellSize * boardCols - 1, App.font.getHeight(), clearColor);
      int type = Integer.parseInt(item.toString());
      String text = "";
      switch(type) {
      case 1:
         text = "对手加1行";
         break;
      case 2:
         text = "对手加3行";
         break;
      case 3:
         text = "自己少1行";
         break;
      case 4:
         text = "自己少3行";
         break;
      case 5:
         text = "对手速度加快";
         break;
      case 6:
         text = "自己速度减慢";
      }

      g.setColor(16711680);
      g.drawString(text, boardX + 1, boardY + 1, 20);
   }

   /**
    * Sets the time limit and play state, rebuilds the buffer, then restarts the timer with fresh
    * objects.
    */
   protected final void loadLevel(Message message) {
      GameBase.timeLimit = 1800;
      GameBase.clientState = 1000;
      this.rebuildBuffer();
      this.stopGame();
      this.startGame();
   }

   /**
    * Makes a new buffer sized for the board, the panel and borders, then draws every static part.
    * spawn runs first so drawPreview shows the piece that will fall.
    */
   private final void rebuildBuffer() {
      this.buffer = null;
      this.buffer = Image.createImage(boardWidth + queueWidth + 5, boardHeight + 3);
      this.piece.spawn();
      Graphics g = this.buffer.getGraphics();
      g.setColor(12432315);
      g.drawRect(1, 1, boardWidth + 1, boardHeight + 1);
      g.setColor(9846788);
      g.drawRect(0, 0, boardWidth + 2, boardHeight + 2);
      fillRectColor(g, 2, 2, cellSize * boardCols, cellSize * boardRows, clearColor);
      this.drawNextPiece(g);
      this.drawNextSlot(g);
      this.drawPreview(g);
      this.drawBoard(g);
      this.board.draw(g);
   }

   /**
    * Routes server messages by type; types without a case are ignored.
    */
   public final void onMessage(Message message) {
      switch(message.getType()) {
      case 25:
         this.startMatch(message);
         break;
      case 366:
         // turn is used directly as a seat index, so it must be within 0 to playerCount - 1.
         int turn = message.getInt("turn");
         int score = message.getInt("score");
         clearedLines[turn] = score;
         int result = message.getInt("result");
         // A result of 1 shows the -103 screen and 2 the -104 screen; both stop the timer, so no
         // more score or map sends go out.
         if (result == 1) {
            GameBase.showResult(message);
            GameBase.clientState = -103;
            this.stopGame();
            GameBase.refresh();
            return;
         }

         if (result == 2) {
            GameBase.showResult(message);
            GameBase.clientState = -104;
            this.stopGame();
            GameBase.refresh();
            return;
         }
         break;
      case 367:
         // Queues an Item of the received type at once; it is drawn while items is not empty.
         String itemType = message.getString("daojutype");
         this.items.addElement(new Item(this.board, this, Integer.parseInt(itemType)));
         return;
      case 368:
         // Loads the map into board.marks and redraws the minimap in the buffer.
         String map = message.getString("map");
         this.board.loadMarks(map);
         this.drawBoard(this.buffer.getGraphics());
         return;
      }

   }

   /**
    * stopGame runs before loadCells, so its board.clear is not applied after the new map is
    * loaded.
    */
   private final void startMatch(Message message) {
      GameBase.timeLimit = 1800;
      GameBase.clientState = 1000;
      String map = message.getString("map");
      this.stopGame();
      this.board.loadCells(map);
      this.rebuildBuffer();
      this.startGame();
   }

   /**
    * Keys are ignored in states -2, -600, -6 and -5; on the result screen any key moves to -4;
    * otherwise the key goes to handleKey.
    */
   public final void onKeyPressed(int key, int action) {
      if (GameBase.clientState != -2 && GameBase.clientState != -600 && GameBase.clientState != -6 && GameBase.clientState != -5) {
         if (GameBase.clientState == -103 || GameBase.clientState == -104) {
            GameBase.clientState = -4;
            GameBase.refresh();
            return;
         }

         this.handleKey(key, action);
      }
   }

   /**
    * Any release stops key repeat, whichever key it was.
    */
   public final void onKeyReleased(int key, int action) {
      this.lastAction = -1;
      this.repeatCount = 0;
   }

   /**
    * Sends a request such as "367&daojutype=2" for an item that acts through the server.
    */
   public final void sendItemUse(int type) {
      StringBuffer request = new StringBuffer(128);
      request.append(367);
      request.append("&");
      request.append("daojutype=");
      request.append(type);
      App.getConnection().send(request.toString());
   }

   /**
    * Sends this seat's score, for example "366&score=5&turn=1" for 5 lines at seat 1.
    */
   public final void sendScore(int score) {
      StringBuffer request = new StringBuffer(128);
      request.append(366);
      request.append("&score=");
      request.append(score);
      request.append("&turn=");
      request.append(GameBase.mySeat);
      App.getConnection().send(request.toString());
   }

   /**
    * Sends the same request type as scores but with over=1 in place of score and turn.
    */
   public final void sendGameOver() {
      StringBuffer request = new StringBuffer(128);
      request.append(366);
      request.append("&over=1");
      App.getConnection().send(request.toString());
   }

   public static final void fillRectColor(Graphics g, int x, int y, int width, int height, int color) {
      g.setColor(color);
      g.fillRect(x, y, width, height);
   }

   /**
    * Lists each player's name and lines cleared, centered in a 70-pixel-wide panel; clearedLines
    * must have at least as many entries as playerNames.
    */
   private final void drawStats(Graphics g) {
      int y = (App.screenHeight - 70) / 2 + 3;
      GameBase.drawPanel(g, (App.screenWidth - 70) / 2, (App.screenHeight - 64) / 2, 70, (App.font.getHeight() + 3) * 4);
      g.setColor(0);

      for(int player = 0; player < GameBase.playerNames.length; ++player) {
         String name = GameBase.playerNames[player];
         String lines = "消了" + clearedLines[player] + "行!";
         int width = App.font.stringWidth(name) + 4;
         g.drawString(name, (App.screenWidth - 70) / 2 + (70 - width) / 2, y, 20);
         y += App.font.getHeight() + 2;
         width = App.font.stringWidth(lines) + 4;
         g.drawString(lines, (App.screenWidth - 70) / 2 + (70 - width) / 2, y, 20);
         y += App.font.getHeight() + 5;
      }

      g.setClip(0, 0, App.screenWidth, App.screenHeight);
   }

   /**
    * Draws frame 0 of nextImage at the top of the side panel.
    */
   public final void drawNextPiece(Graphics g) {
      g.setClip(this.previewX, 0, nextCellWidth, nextHeight);
      g.drawImage(nextImage, this.previewX, 0, 20);
      g.setClip(0, 0, App.screenWidth, App.screenHeight);
   }

   /**
    * Draws frame 1 of nextImage just below the 4-cell preview, as the header of the queue area.
    */
   public final void drawNextSlot(Graphics g) {
      int y = nextHeight + 4 * cellSize;
      g.setClip(this.previewX, y + 1, nextCellWidth, nextHeight);
      g.drawImage(nextImage, this.previewX - 1 * nextCellWidth, y + 1, 20);
      g.setClip(0, 0, App.screenWidth, App.screenHeight);
   }

   /**
    * Types 1, 2 and 5 are sent to the server and types 3, 4 and 6 become a local Item; either way
    * the item leaves the queue. Any other type stays queued, and the cursor always goes back to 0.
    */
   private final void useQueueItem() {
      int type = Integer.parseInt(this.queue.elementAt(this.cursor).toString());
      switch(type) {
      case 1:
      case 2:
      case 5:
         this.sendItemUse(type);
         this.queue.removeElementAt(this.cursor);
         break;
      case 3:
      case 4:
      case 6:
         this.items.addElement(new Item(this.board, this, type));
         this.queue.removeElementAt(this.cursor);
         break;
      }

      this.cursor = 0;
   }

   /**
    * The game ends only when the piece cannot fall while still at row 0 or above it.
    */
   private final boolean isGameOver() {
      return !this.piece.canFall(true) && this.piece.getRow() <= 0;
   }

   /**
    * Draws a small copy of board.marks at the bottom of the side panel, using the small brick
    * sheet; mark value n shows frame n - 1, and 0 draws nothing.
    */
   public final void drawBoard(Graphics g) {
      // Top of the minimap, below the header, the 4-cell preview, the queue header, two queue rows
      // and a 5-pixel gap.
      int top = nextHeight + 1 + 1 + 4 * cellSize + nextHeight + 2 * cellSize + 5;
      int height = boardRows * cellSize - top + 2;
      int brickSize = brickSmallImage.getHeight();
      int miniWidth = brickSize * boardCols;
      int areaWidth = cellSize * queueCols;
      // Centers the minimap across the panel width; for example, a 60-pixel panel with 4-pixel
      // bricks gives (60 - 48) / 2 = 6.
      int offset = (areaWidth - miniWidth) / 2;
      g.setColor(9846788);
      g.drawRect(this.previewX, top - 1, cellSize * queueCols, height + 1);
      g.setColor(16748433);
      g.drawLine(this.previewX, top - 1, this.previewX + nextCellWidth - 1, top - 1);
      g.drawLine(this.previewX, top + height - 1, this.previewX + nextCellWidth - 2, top + height - 1);
      g.setColor(0);
      g.fillRect(this.previewX, top, cellSize * queueCols, height - 1);

      for(int row = boardRows - 1; row >= 0; --row) {
         for(int col = 0; col < boardCols; ++col) {
            if (this.board.marks[row][col] != 0) {
               // Rows are laid out from the bottom edge: with 4-pixel bricks, row 19 is at
               // boardHeight - 2 and row 18 at boardHeight - 6.
               g.setClip(this.previewX + col * brickSize + offset, boardHeight - 2 - brickSize * (boardRows - 1 - row), brickSize, brickSize);
               g.drawImage(brickSmallImage, this.previewX + col * brickSize + offset - (this.board.marks[row][col] - 1) * brickSize, boardHeight - 2 - brickSize * (boardRows - 1 - row), 20);
               g.setClip(0, 0, App.screenWidth, App.screenHeight);
            }
         }
      }

   }

   /**
    * Clears the 4 by 4 cell preview box and draws each filled cell of the current piece's shape.
    */
   public final void drawPreview(Graphics g) {
      int width = cellSize * queueCols;
      g.setColor(16469925);
      g.drawRect(this.previewX, nextHeight, width, 4 * cellSize);
      g.setColor(16777215);
      g.drawRect(this.previewX + 1, nextHeight, width - 2, 4 * cellSize);
      g.setColor(previewColor);
      g.fillRect(this.previewX + 1, nextHeight, width - 2, 4 * cellSize);

      for(int row = 0; row < 4; ++row) {
         for(int col = 0; col < 4; ++col) {
            if (this.piece.shape[row][col] == 1) {
               // color is 1-based, while draw takes the 0-based frame.
               BlockSprite.draw(this.previewX + 1 + col * cellSize, nextHeight + row * cellSize, g, this.piece.color - 1);
            }
         }
      }

   }

   /**
    * Draws the two-row queue frame, then each held item's icon. magicImage holds square icons
    * magicHeight wide, one per type from 1 up.
    */
   public final void drawQueueBox(Graphics g) {
      int x = boardX + boardCols * cellSize + 2 + 2;
      int y = boardY + nextHeight + 4 * cellSize + nextHeight;
      g.setColor(602931);
      g.drawRect(x, y, cellSize * queueCols, cellSize * 2 + 5);
      g.setColor(14483452);
      g.fillRect(x, y, cellSize * queueCols, cellSize * 2 + 5);

      for(int index = 0; index < this.queue.size(); ++index) {
         int row = index / queueCols;
         int col = index % queueCols;
         // Each row is shifted down one extra pixel, so row r starts r + 1 pixels lower than r
         // times cellSize.
         g.setClip(col * cellSize + x, y + row * cellSize + (row + 1) * 1, cellSize, cellSize);
         g.drawImage(magicImage, col * cellSize + x - (Integer.parseInt(this.queue.elementAt(index).toString()) - 1) * magicHeight, y + row * cellSize + (row + 1) * 1, 20);
         g.setClip(0, 0, App.screenWidth, App.screenHeight);
      }

   }

   /**
    * On the result screen any tap moves to state -4; otherwise the tap is handled as input.
    */
   public final void onPointerPressed(int x, int y) {
      if (GameBase.clientState == -103 || GameBase.clientState == -104) {
         GameBase.clientState = -4;
         GameBase.refresh();
         return;
      }

      this.handleTap(x, y);
   }

   /**
    * A tap hits the button first. In state 1000 it picks a queue slot, or moves the piece based on
    * where the tap falls relative to the piece's 4 by 4 box.
    */
   public final void handleTap(int x, int y) {
      int queueX = boardX + boardCols * cellSize + 2 + 1;
      int queueY = boardY + nextHeight + 4 * cellSize;
      if (GameBase.hitTest(x, y, GameBase.buttonX, GameBase.buttonY, GameBase.buttonWidth, GameBase.buttonHeight)) {
         GameBase.pressButton();
      } else if (GameBase.clientState == 1000) {
         // The hit area starts at the queue header, so the header height is taken off before
         // working out the slot.
         if (GameBase.hitTest(x, y, queueX, queueY, queueWidth, 4 * cellSize) && this.queue.size() > 0) {
            this.state = 4;
            x -= queueX;
            y -= queueY;
            y -= nextImage.getHeight();
            int row = y / cellSize;
            int col = x / cellSize;
            // For example, with 10-pixel cells a tap 25 pixels right and 15 pixels below the
            // header gives column 2, row 1, index 8; slots outside the queue fall back to 0.
            int index = row * queueCols + col;
            this.cursor = index;
            if (index >= this.queue.size() || index < 0) {
               this.cursor = 0;
            }

            // a second tap on the same slot uses the item
            if (this.lastTapIndex == this.cursor) {
               this.useQueueItem();
               this.lastTapIndex = -1;
               return;
            }

            this.lastTapIndex = this.cursor;
         } else {
            this.lastTapIndex = -1;
            this.state = 0;
            int pieceX = this.piece.getCol() * cellSize + boardX;
            int pieceY = this.piece.getRow() * cellSize + boardY;
            // Left of the box moves with 1, right of the box moves with 2, inside the box rotates,
            // and below it drops.
            if (x < pieceX) {
               if (this.piece.canMove(1)) {
                  this.piece.move(1);
               }

               return;
            }

            if (x > pieceX + 4 * cellSize) {
               if (this.piece.canMove(2)) {
                  this.piece.move(2);
               }

               return;
            }

            if (x > pieceX && x < pieceX + 4 * cellSize && y > pieceY && y < pieceY + 4 * cellSize) {
               if (this.piece.canRotate()) {
                  this.piece.rotate();
               }

               return;
            }

            if (x > pieceX && x < pieceX + 4 * cellSize && y > pieceY + 4 * cellSize) {
               if (this.state != 4) {
                  this.piece.drop();
               }

               return;
            }
         }

      }
   }

   /**
    * Stops play and drops the buffer and timer objects; startGame would create new timer objects.
    */
   public final void releaseResources() {
      this.stopGame();
      this.buffer = null;
      this.timer = null;
      this.timerTask = null;
   }

   /**
    * Records the key for repeat, then acts on it unless the game is over. State 4 moves the queue
    * cursor, state 7 blocks piece moves, and any other state moves the piece.
    */
   private final void handleKey(int key, int action) {
      this.lastAction = action;
      this.lastKey = key;
      if (this.state != 5) {
         switch(action) {
         case Canvas.UP:
            if (this.state == 4) {
               // Moving up from the first row wraps two rows down; for example, cursor 2 becomes
               // -4 and then 8. Slots past the queue end reset to 0.
               this.cursor -= queueCols;
               if (this.cursor < 0) {
                  this.cursor += 2 * queueCols;
               }

               if (this.cursor >= this.queue.size()) {
                  this.cursor = 0;
               }

               return;
            }

            if (this.state != 7 && this.piece.canRotate()) {
               this.piece.rotate();
               this.state = 0;
               return;
            }
            break;
         case Canvas.LEFT:
            if (this.state == 4) {
               --this.cursor;
               if (this.cursor < 0) {
                  this.cursor = this.queue.size() - 1;
               }

               return;
            }

            if (this.state != 7 && this.piece.canMove(1)) {
               this.piece.move(1);
               this.state = 0;
               return;
            }
            break;
         case Canvas.RIGHT:
            if (this.state == 4) {
               ++this.cursor;
               if (this.cursor >= this.queue.size()) {
                  this.cursor = 0;
               }

               return;
            }

            if (this.state != 7 && this.piece.canMove(2)) {
               this.piece.move(2);
               this.state = 0;
               return;
            }
            break;
         case Canvas.DOWN:
            if (this.state == 4) {
               // Moving down adds a row and wraps past 12 by two rows; for example, cursor 8
               // becomes 14 and then 2.
               this.cursor += queueCols;
               if (this.cursor > 2 * queueCols) {
                  this.cursor -= 2 * queueCols;
               }

               if (this.cursor >= this.queue.size()) {
                  this.cursor = 0;
               }

               return;
            }

            if (this.state != 7) {
               // Setting tickCounter to tickLimit makes the next paint run the landing check at
               // once.
               this.piece.drop();
               this.tickCounter = this.tickLimit;
               return;
            }
            break;
         case Canvas.FIRE:
            if (this.state == 4) {
               this.useQueueItem();
               return;
            }

            if (this.state != 7 && this.piece.canRotate()) {
               this.piece.rotate();
               return;
            }
            break;
         default:
            // key '1' toggles the item queue, key '3' toggles the statistics
            if (key == Canvas.KEY_NUM1) {
               if (this.state != 7) {
                  this.state = this.state == 4 ? 0 : 4;
               }
            } else if (key == Canvas.KEY_NUM3 && this.state != 4) {
               this.state = this.state == 7 ? 0 : 7;
               return;
            }
         }

      }
   }
}
