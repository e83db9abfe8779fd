package game.match;

import static game.match.GameCanvasTest.*;
import static org.junit.Assert.*;

import org.junit.Test;

import core.Phone;

public class BoardTest {
  @Test
  public void crossingLinesClearTogetherButPairsStay() throws Exception {
    Board b = start().board;
    set(b, 5, 0, 3, 3); // row 5: 3 3 2 3, (4,2) 3 over (5,2), (6,2) (7,2) 3 below
    set(b, 4, 2, 3);
    set(b, 6, 2, 3);
    set(b, 7, 2, 3);
    swap(b, 4, 2, 5, 2); // a row of four and a column of three: six gems
    assertEquals("366&score=6&turn=0", Phone.sent());
    assertEquals(3, b.headValues[6][1]); // (5,1)(6,1) and (6,1)(6,2) were pairs: (6,1) only fell
    assertEquals(2, b.headValues[7][2]); // the gem swapped up fell back down
    noGapsNoLines(b);
  }

  @Test
  public void fallingGemsLineUpAndClearInTurnCarryingItems() throws Exception {
    Board b = start().board;
    set(b, 7, 0, 0, 1, 1); // row 7: 0 1 1 2, row 6: 2 0 0 1
    set(b, 6, 1, 0, 0, 1);
    b.items.addElement(new Item((byte) 6, (byte) 1, (byte) 0, false));
    swap(b, 6, 3, 7, 3); // clears (7,1..3); the 0s above fall beside (7,0) and clear too
    assertEquals("366&score=6&turn=0", Phone.sent());
    assertArrayEquals(new byte[] {1, 0, 0, -1}, b.itemBar); // (7,0)'s item, then the one that fell
    assertEquals(2, b.items.size());
    Item moved = (Item) b.items.elementAt(0);
    assertEquals(3, moved.row); // (2,3) fell one row with its gem
    noGapsNoLines(b);
  }

  @Test
  public void cursorStopsAtEdgesRepeatsWhileHeldAndPickMoves() throws Exception {
    Board b = start().board;
    int[] keys = {-3, -1, -2, -4}; // left and up at the corner, then down and right
    for (int k : keys) {
      Phone.key(k);
      Phone.release(k);
    }
    assertEquals(1, b.cursorRow);
    assertEquals(1, b.cursorCol);
    Phone.key(-4);
    Thread.sleep(800);
    Phone.release(-4);
    assertEquals(7, b.cursorCol);
    b.cursorCol = 0;
    Thread.sleep(300);
    assertEquals(0, b.cursorCol);

    fire(b, 2, 2);
    fire(b, 3, 3); // diagonal: no swap, the pick moves
    assertEquals(4, b.headValues[3][3]);
    assertEquals(3, b.pickCol);
    fire(b, 3, 3);
    assertEquals(-1, b.pickRow);
  }

  @Test
  public void freezeWearsOff() throws Exception {
    Board b = start().board;
    b.frozen = 3;
    Thread.sleep(500);
    fire(b, 3, 3);
    assertEquals(3, b.pickRow);
  }

  static void noGapsNoLines(Board b) {
    for (int r = 0; r < 8; r++)
      for (int c = 0; c < 8; c++) {
        assertTrue(b.headValues[r][c] >= 0);
        assertFalse(c < 6 && b.headValues[r][c] == b.headValues[r][c + 1] && b.headValues[r][c] == b.headValues[r][c + 2]);
        assertFalse(r < 6 && b.headValues[r][c] == b.headValues[r + 1][c] && b.headValues[r][c] == b.headValues[r + 2][c]);
      }
  }
}
