/*
 * Tests for the match game that drive it the way the hall would. They open a two-seat GameCanvas
 * through Phone and deliver the seat message 10 and the level message 11, then check the painted
 * image, the Board fields and the lines the game sends. start() must run before the board helpers:
 * it builds the board the other helpers edit and swaps in a counting Random. GameBase.clientState,
 * GameBase.mySeat and Phone's queue of sent lines are shared across the calls, and each test reads
 * them in the order its events happen.
 */
package game.match;

import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import core.GameBase;
import core.Phone;

public class GameCanvasTest {
  /**
   * Indexed by gem kind and item type, as plain 0xRRGGBB so they compare with px, which drops the
   * alpha byte.
   */
  static final int[] GEM = {0xff0000, 0x00c000, 0x0040ff, 0xffff00, 0xc000c0}, ITEM = {0x00ffff, 0xff8000};

  /** A level without lines: kind (2 * row + col) % 5. */
  static String level() {
    StringBuffer s = new StringBuffer();
    // Row 0 reads 0 1 2 3 4 0 1 2. Neighbours in a row differ by 1 and in a column by 2 (mod 5),
    // so no three in a line match. Separators give "0;1;...;2,2;3;..." with nothing after the last
    // cell.
    for (int r = 0; r < 8; r++)
      for (int c = 0; c < 8; c++) s.append((2 * r + c) % 5).append(c < 7 ? ";" : r < 7 ? "," : "");
    return s.toString();
  }

  /** A table of two in a round; refills count 0, 1, 2, ... so they make no line by themselves. */
  static GameCanvas start() {
    GameCanvas gc = (GameCanvas) Phone.open("game.match.GameCanvas", 2);
    Phone.deliver("10&mySeat=0&ids=1;2&names=玩家1;玩家2&ready=1;1");
    // Each DaoJuVector entry is row;col;type;flag. The tests show the third field is the type that
    // reaches the bar, and flag 0 leaves the gem showing at (5,5). DaoJuToDaoJuLan puts type 0 in
    // bar slot 1 and leaves the other slots at -1.
    Phone.deliver("11&HeadValue=" + level() + "&DaoJuVector=2;3;1;1,5;5;0;0,7;0;1;1&DaoJuToDaoJuLan=-1;0;-1;-1");
    // Only nextInt() is overridden and it counts 0, 1, 2, ...; any other Random method the board
    // calls stays random.
    gc.board.random = new Random() {
      int n;
      public int nextInt() { return n++; }
    };
    return gc;
  }

  static void set(Board b, int r, int c, int... kinds) {
    for (int i = 0; i < kinds.length; i++) b.headValues[r][c + i] = (byte) kinds[i];
  }

  /**
   * Sets the cursor directly, so no arrow-key repeat is involved, then presses and releases the
   * select key.
   */
  static void fire(Board b, int r, int c) {
    b.cursorRow = r;
    b.cursorCol = c;
    Phone.key(-5);
    Phone.release(-5);
  }

  /**
   * The first fire picks a cell; the second, on a neighbour, tries the swap.
   */
  static void swap(Board b, int r1, int c1, int r2, int c2) {
    fire(b, r1, c1);
    fire(b, r2, c2);
  }

  /** Row 7 becomes 3 3 1 and (6,2) 3: swapping (6,2) with (7,2) lines up (7,0..2). */
  static void lineSwap(Board b) {
    set(b, 7, 0, 3, 3);
    b.headValues[6][2] = 3;
    swap(b, 6, 2, 7, 2);
  }

  static int px(Image img, int x, int y) {
    int[] p = new int[1];
    // Reads one pixel into a one-element array; an unpainted pixel compares as 0.
    img.getRGB(p, 0, 1, x, y, 1, 1);
    return p[0] & 0xffffff;
  }

  static int cell(Image img, int r, int c) {
    // Cells are 18 px from an origin at (2,2), and +9 hits the centre. For example, cell(4,6)
    // reads x 119, y 83.
    return px(img, 2 + c * 18 + 9, 2 + r * 18 + 9);
  }

  @Test
  public void waitingRoomShowsSeatedPlayers() {
    Phone.open("game.match.GameCanvas", 2);
    Phone.deliver("10&mySeat=0&ids=3;-1&names=玩家3;无&ready=1;0");
    // x is the middle of one avatar frame (one eighth of the sheet). mine is the y of the own
    // seat, near the bottom.
    int x = (176 - GameBase.avatarSheetWidth / 8) / 2 + 1, mine = 176 - GameBase.avatarHeight - 14;
    Image img = Phone.paint();
    assertNotEquals(0, px(img, x, mine));
    assertEquals(0, px(img, x, 4));
    Phone.deliver("10&mySeat=0&ids=3;4&names=玩家3;玩家4&ready=1;1");
    assertNotEquals(0, px(Phone.paint(), x, 4));
  }

  @Test
  public void levelAndRestoreShowBoardItemsAndBar() {
    GameCanvas gc = start();
    Image img = Phone.paint();
    assertEquals(900, GameBase.clientState);
    // (2*4+6)%5 = 4, so GEM[4] is expected.
    assertEquals(GEM[(2 * 4 + 6) % 5], cell(img, 4, 6));
    assertEquals(ITEM[1], cell(img, 2, 3));
    assertEquals(GEM[0], cell(img, 5, 5)); // hidden item
    assertEquals(0, px(img, Board.barX + 9, 11));
    // Bar slots start at y 2 and are 22 px apart. Slot 0 is empty (black) and slot 1 shows the
    // type 0 seeded by DaoJuToDaoJuLan.
    assertEquals(ITEM[0], px(img, Board.barX + 9, 2 + 22 + 9));
    // Replacing '0' with '4' turns (0,5), which was kind 0, into kind 4. The new DaoJuVector
    // replaces all three items with one shown type 0 item at (0,0).
    Phone.deliver("25&CurClientState=1&CurwhosTurn=0&myTurn=1&score=4;9&HeadValue=" + level().replace('0', '4')
        + "&DaoJuVector=0;0;0;1&DaoJuToDaoJuLan=-1;-1;-1;-1");
    img = Phone.paint();
    assertEquals(1, GameBase.mySeat);
    assertArrayEquals(new int[] {4, 9}, gc.board.scores);
    assertEquals(ITEM[0], cell(img, 0, 0));
    assertEquals(GEM[4], cell(img, 0, 5));
    assertEquals(1, gc.board.items.size());
    Phone.deliver("25&CurClientState=-2&CurwhosTurn=0&myTurn=1&score=4;9&HeadValue=" + level());
    assertEquals(-2, GameBase.clientState); // the waiting room the server tells of stays
  }

  @Test
  public void aResumeThatComesBeforeTheLoopWaitsIsNotLost() throws Exception {
    GameCanvas gc = start();
    synchronized (gc) {
      gc.paused = true;
      // Waits up to 1 s, in 10 ms steps, for the worker to block on the monitor this test holds.
      for (int i = 0; i < 100 && gc.worker.getState() != Thread.State.BLOCKED; i++) Thread.sleep(10);
      // The resume runs while the worker cannot yet call wait; the check below fails if that
      // resume is dropped.
      gc.resumeLoop(gc); // the loop has read paused and waits for the monitor
    }
    for (int i = 0; i < 100 && gc.worker.getState() != Thread.State.TIMED_WAITING; i++) Thread.sleep(10);
    assertEquals(Thread.State.TIMED_WAITING, gc.worker.getState()); // back in its 50 ms frames
  }

  @Test
  public void swapClearsOrSwapsBackAndSendsScore() {
    Board b = start().board;
    // Row 0 would read 1 0 2 with no line, so the two gems are swapped back.
    swap(b, 0, 0, 0, 1); // 1 0 2: no line
    assertEquals(0, b.headValues[0][0]);
    assertEquals(1, b.headValues[0][1]);
    lineSwap(b);
    assertEquals("366&score=3&turn=0", Phone.sent()); // nothing was sent for the swap back
    // columns 0..2 fell one row: old row 6 (2 3 after the swap 1) is at the bottom, refills on top
    assertArrayEquals(new byte[] {2, 3, 1, 2}, new byte[] {b.headValues[7][0], b.headValues[7][1], b.headValues[7][2], b.headValues[7][3]});
    assertArrayEquals(new byte[] {0, 1, 2, 3}, new byte[] {b.headValues[0][0], b.headValues[0][1], b.headValues[0][2], b.headValues[0][3]});
    assertEquals(0, b.headValues[1][0]);
  }

  @Test
  public void scoresAndResultsFromServer() {
    GameCanvas gc = start();
    // A score from seat 1 with result 0 only updates scores[1]; the round goes on.
    Phone.deliver("366&turn=1&score=7&result=0");
    assertEquals(7, gc.board.scores[1]);
    assertEquals(900, GameBase.clientState);
    // Pairs of result and the clientState it leads to.
    int[][] results = {{1, -103}, {2, -104}};
    for (int[] r : results) {
      start();
      Phone.deliver("366&turn=0&score=3&result=" + r[0]);
      assertEquals(r[1], GameBase.clientState);
      Phone.paint();
      // Key code 48, the 0 key, sends ready ("2") and returns to the waiting room.
      Phone.key(48);
      assertEquals("2", Phone.sent());
      assertEquals(-2, GameBase.clientState);
    }
  }

  @Test
  public void aTapOnStartOnTheResultScreenMakesThePlayerReady() {
    start();
    Phone.deliver("366&turn=0&score=3&result=1");
    Phone.tap(170, 170); // 开始
    assertEquals("2", Phone.sent());
    assertEquals(-2, GameBase.clientState);
  }

  @Test
  public void itemsGoToBarAndAreUsedOrReceived() {
    Board b = start().board;
    lineSwap(b); // clears (7,0) with its item (type 1): first free slot is 0
    Phone.sent(); // its 366
    assertArrayEquals(new byte[] {1, 0, -1, -1}, b.itemBar);
    // Digit keys use slot digit-1. Key 50 sends slot 1's type 0 and empties it, so the second
    // press finds nothing to send.
    Phone.key(50);
    Phone.key(50); // slot 2 is empty now: nothing sent
    Phone.key(49);
    assertEquals("367&daojutype=0", Phone.sent());
    assertEquals("367&daojutype=1", Phone.sent());
    assertArrayEquals(new byte[] {-1, -1, -1, -1}, b.itemBar);

    // Kind counts taken before type 0 arrives; it must keep the counts but move the gems.
    int[] before = kinds(b);
    byte corner = b.headValues[0][0];
    Phone.deliver("367&daojutype=0");
    assertArrayEquals(before, kinds(b));
    assertFalse(corner == b.headValues[0][0] && b.headValues[0][1] == 1);
    // A received type 1 freezes the board, so the next pick is ignored.
    Phone.deliver("367&daojutype=1");
    fire(b, 3, 3);
    assertEquals(-1, b.pickRow);
  }

  /** How many gems of each kind. */
  static int[] kinds(Board b) {
    // Indexed by kind, so any kind outside 0..4 throws here.
    int[] n = new int[5];
    for (int r = 0; r < 8; r++)
      for (int c = 0; c < 8; c++) n[b.headValues[r][c]]++;
    return n;
  }
}
