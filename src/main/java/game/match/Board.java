/*
 * Runs one player's side of the gem-swapping game. Keys move a cursor, pick a gem and swap it with
 * a neighbour; a swap that makes a line of three clears lines and refills until none remain, then
 * sends the new score. Items on cleared gems go to a four-slot bar, and keys 1 to 4 send them
 * away. addItem shuffles the gems or freezes input. keyPressed, update and addItem are
 * synchronized on the board, so they do not interleave.
 */
package game.match;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import core.App;
import core.GameBase;
import core.Room;

/**
游戏主对象：自己的 8x8 棋盘、棋盘上的道具、道具栏和各座位得分
**/

final class Board {
	static int boardSize = 8;         //棋盘行列数
	static int cellSize = 18;         //格子边长，即图片一帧的宽高
	static int boardX = 2, boardY = 2;
	/**
	 * 2 + 8*18 + 6 = 152, just right of the board.
	 */
	static int barX = boardX + boardSize * cellSize + 6; //道具栏位置
	byte[][] headValues = new byte[boardSize][boardSize]; //宝石种类 0..4，-1 为空
	Vector items = new Vector();      //棋盘上的道具
	byte[] itemBar = {-1, -1, -1, -1}; //道具栏，-1 为空
	/**
	 * Sized once from Room.playerCount when the Board is made; a later change of seat count does
	 * not resize it.
	 */
	int[] scores = new int[Room.playerCount]; //各座位得分
	int cursorRow, cursorCol;         //光标位置
	int pickRow = -1, pickCol = -1;   //选中的宝石，-1 为未选中
	int frozen;                       //冻结剩余帧数
	int heldAction, heldTicks;        //按住的方向键及按住的帧数
	Random random = new Random();
	Image gemImage, itemImage;

	Board(GameCanvas canvas) {
		try {
			gemImage = Image.createImage(canvas.imagePath + "gems.png");
			itemImage = Image.createImage(canvas.imagePath + "items.png");
		} catch (IOException e) {System.out.println(e.getMessage());}
	}

	/**
	关卡开始前的准备
	**/
	void applySettings() {
    cursorRow = cursorCol = 0;
    pickRow = pickCol = -1;
    heldAction = 0;
    scores[GameBase.mySeat] = 0;
	}

	void reset() {
    for (int i = 0; i < scores.length; i++) scores[i] = 0;
    pickRow = pickCol = -1;
    frozen = heldAction = 0;
	}

	void setScore(int turn, int score) {
		scores[turn] = score;
	}

	synchronized void keyPressed(int keyCode, int gameAction) {
    if (frozen > 0 || GameBase.clientState != 900) return; //被冻结或不在游戏中
    if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM4) { //使用道具栏
      int slot = keyCode - Canvas.KEY_NUM1;
      if (itemBar[slot] < 0) return;
      // The bar entry is the item type, sent as daojutype; the slot is emptied at once, without
      // waiting for a reply.
      App.getConnection().send("367&daojutype=" + itemBar[slot]);
      itemBar[slot] = -1;
      App.playSound(0);
      return;
    }
    switch (gameAction) {
      case Canvas.UP: case Canvas.DOWN: case Canvas.LEFT: case Canvas.RIGHT:
        heldAction = gameAction;
        // Moves one step now; update repeats the move while the key is held.
        heldTicks = 0;
        moveCursor(gameAction);
        break;
      case Canvas.FIRE:
        // With nothing picked, pickRow and pickCol are -1, so d is at least 2 and the cursor cell
        // gets picked; a pick at (2,3) with the cursor at (2,4) gives d 1 and a swap.
        int d = Math.abs(pickRow - cursorRow) + Math.abs(pickCol - cursorCol);
        if (pickRow >= 0 && d == 1) { //与选中的宝石相邻，交换
          trySwap(pickRow, pickCol, cursorRow, cursorCol);
          pickRow = pickCol = -1;
        } else if (d == 0) pickRow = pickCol = -1; //再按一次取消选中
        else {
          pickRow = cursorRow;
          pickCol = cursorCol;
        }
        break;
      default:
    }
	}

	void keyReleased(int keyCode, int gameAction) {
		// Only the key being repeated stops the repeat; releasing another direction leaves it
		// running.
		if (gameAction == heldAction) heldAction = 0;
	}

	private void moveCursor(int action) {
		if (action == Canvas.UP && cursorRow > 0) cursorRow--;
		else if (action == Canvas.DOWN && cursorRow < boardSize - 1) cursorRow++;
		else if (action == Canvas.LEFT && cursorCol > 0) cursorCol--;
		else if (action == Canvas.RIGHT && cursorCol < boardSize - 1) cursorCol++;
	}

	/**
	每 50 毫秒由主循环调用：冻结倒数，按住方向键时连续移动光标
	**/
	synchronized void update() {
		// The first five updates after a press do nothing; from the sixth on, the cursor moves on
		// every update. A freeze also pauses the repeat.
		if (frozen > 0) frozen--;
		else if (heldAction != 0 && ++heldTicks > 5) moveCursor(heldAction);
	}

	/**
	对方使用的道具：0 打乱全部宝石，1 冻结约 3 秒
	**/
	synchronized void addItem(byte type) {
    if (type == 0) {
      // Fisher-Yates shuffle over the 64 cells taken row by row; items keep their cells.
      for (int i = boardSize * boardSize - 1; i > 0; i--) {
        int j = Math.abs(random.nextInt()) % (i + 1);
        byte t = headValues[i / boardSize][i % boardSize];
        headValues[i / boardSize][i % boardSize] = headValues[j / boardSize][j % boardSize];
        headValues[j / boardSize][j % boardSize] = t;
      }
      pickRow = pickCol = -1;
    }
    else if (type == 1) frozen = 60;
	}

	private void trySwap(int r1, int c1, int r2, int c2) {
    swap(r1, c1, r2, c2);
    // Either end of the swap may complete a line, so both are checked.
    if (!inLine(r1, c1) && !inLine(r2, c2)) { //没有成行，换回
      swap(r1, c1, r2, c2);
      App.playSound(1);
      return;
    }
    int cleared = 0, n;
    // Refilled gems can form new lines, so clearing and falling repeat until a pass clears
    // nothing; the score gains one per gem cleared across all passes.
    while ((n = clearLines()) > 0) { //消除后下落补充，新成行的继续消除
      cleared += n;
      fall();
    }
    scores[GameBase.mySeat] += cleared;
    // The message carries the running total, not the gain.
    App.getConnection().send("366&score=" + scores[GameBase.mySeat] + "&turn=" + GameBase.mySeat);
	}

	// 道具跟着宝石走
	private void swap(int r1, int c1, int r2, int c2) {
    byte t = headValues[r1][c1];
    headValues[r1][c1] = headValues[r2][c2];
    headValues[r2][c2] = t;
    for (int i = 0; i < items.size(); i++) {
      Item item = (Item) items.elementAt(i);
      if (item.row == r1 && item.col == c1) {
        item.row = (byte) r2;
        item.col = (byte) c2;
      } else if (item.row == r2 && item.col == c2) {
        item.row = (byte) r1;
        item.col = (byte) c1;
      }
    }
	}

	// (r,c) 是否在横向或纵向三个以上同种宝石的一行里
	private boolean inLine(int r, int c) {
		int k = headValues[r][c];
		// Counts same-kind neighbours on both sides; 2 or more plus this gem makes three. An empty
		// cell (-1) is never in a line.
		return k >= 0 && (count(r, c, 0, 1, k) + count(r, c, 0, -1, k) >= 2 || count(r, c, 1, 0, k) + count(r, c, -1, 0, k) >= 2);
	}

	private int count(int r, int c, int dr, int dc, int k) {
		int n = 0;
		for (r += dr, c += dc; r >= 0 && r < boardSize && c >= 0 && c < boardSize && headValues[r][c] == k; r += dr, c += dc) n++;
		return n;
	}

	// 消除所有成行的宝石，道具放入道具栏，返回消除的个数
	private int clearLines() {
    boolean[][] mark = new boolean[boardSize][boardSize];
    // All cells are marked before any is cleared, so crossing lines, such as an L, are both
    // removed.
    for (int r = 0; r < boardSize; r++)
      for (int c = 0; c < boardSize; c++) mark[r][c] = inLine(r, c);
    int n = 0;
    for (int r = 0; r < boardSize; r++) {
      for (int c = 0; c < boardSize; c++) {
        if (!mark[r][c]) continue;
        n++;
        headValues[r][c] = -1;
        for (int i = items.size() - 1; i >= 0; i--) {
          Item item = (Item) items.elementAt(i);
          if (item.row != r || item.col != c) continue;
          items.removeElementAt(i);
          // An item goes to the first empty slot; with all four slots full it is dropped.
          for (int j = 0; j < itemBar.length; j++) {
            if (itemBar[j] < 0) {
              itemBar[j] = item.type;
              break;
            }
          }
        }
      }
    }
    if (n > 0) App.playSound(0);
    return n;
	}

	// 宝石落下，顶部空格随机补充
	private void fall() {
    for (int c = 0; c < boardSize; c++) {
      // w is the lowest row not yet filled; gems move down to it in order, and their items follow
      // by row.
      int w = boardSize - 1;
      for (int r = boardSize - 1; r >= 0; r--) {
        if (headValues[r][c] < 0) continue;
        if (r != w) {
          headValues[w][c] = headValues[r][c];
          headValues[r][c] = -1;
          for (int i = 0; i < items.size(); i++) {
            Item item = (Item) items.elementAt(i);
            if (item.row == r && item.col == c) item.row = (byte) w;
          }
        }
        w--;
      }
      // Rows above w get new random gems 0 to 4; if only row 7 was empty, every gem moves down one
      // and row 0 is new.
      for (; w >= 0; w--) headValues[w][c] = (byte) (Math.abs(random.nextInt()) % 5);
    }
	}

	void paintWaiting(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, App.screenWidth, App.screenHeight);
	}

	void paint(Graphics g) {
		paintWaiting(g);
		for (int r = 0; r < boardSize; r++) {
			for (int c = 0; c < boardSize; c++) {
				if (headValues[r][c] >= 0) GameBase.drawImageFrame(g, gemImage, boardX + c * cellSize, boardY + r * cellSize, 5, 1, headValues[r][c], 0);
			}
		}
		for (int i = 0; i < items.size(); i++) {
			Item item = (Item) items.elementAt(i);
			// gems.png holds five frames, one per kind 0 to 4; items.png holds two, one per item
			// type.
			if (item.shown) GameBase.drawImageFrame(g, itemImage, boardX + item.col * cellSize, boardY + item.row * cellSize, 2, 1, item.type, 0);
		}
		g.setColor(0xffffff);
		g.drawRect(boardX + cursorCol * cellSize, boardY + cursorRow * cellSize, cellSize - 1, cellSize - 1);
		if (pickRow >= 0) {
			g.setColor(0x000000);
			// The picked gem gets a smaller box, inset 2 px inside the cursor's.
			g.drawRect(boardX + pickCol * cellSize + 2, boardY + pickRow * cellSize + 2, cellSize - 5, cellSize - 5);
		}
		for (int i = 0; i < itemBar.length; i++) { //道具栏
			int y = boardY + i * (cellSize + 4);
			g.setColor(0x808080);
			g.drawRect(barX - 1, y - 1, cellSize + 1, cellSize + 1);
			if (itemBar[i] >= 0) GameBase.drawImageFrame(g, itemImage, barX, y, 2, 1, itemBar[i], 0);
		}
		int seat = GameCanvas.frame; //轮流显示各座位的名字和得分
		g.setColor(0xffffff);
		g.setFont(App.font);
		// The name line sits under the board, at y 2 + 144 + 2 = 148.
		g.drawString(GameBase.playerNames[seat] + " " + scores[seat], boardX, boardY + boardSize * cellSize + 2, 20);
	}
}
