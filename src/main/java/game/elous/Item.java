/*
 * Runs one item effect of the block battle through successive paints: its icon blinks in its slot,
 * then the effect acts once, and the item removes itself from the stage's list. Speed items are
 * removed only after their time runs out. Row items push the board up with new rows that each have
 * one hole, or drop its bottom rows.
 */
package game.elous;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import core.App;

public final class Item {
  // paints the icon flashes before the item acts, and paints a speed item lasts
  static final int showPaints = 16;
  static final int speedPaints = 500;
  static Random random = new Random();

  Grid grid;
  BattleCanvas stage;
  int type;
  int paints = 0;

  /**
   * type: 1 adds one row, 2 adds three, 3 removes one, 4 removes three, 5 makes the piece fall
   * faster, 6 slower.
   */
  public Item(Grid grid, BattleCanvas stage, int type) {
    this.grid = grid;
    this.stage = stage;
    this.type = type;
  }

  public final void draw(Graphics g, int slot) {
    paints++;
    if (paints <= showPaints) {
      // Visible when paints % 4 is 0 or 1, so on paints 1, 4, 5, 8, 9, 12, 13 and 16.
      if (paints % 4 < 2) {
        int x = BattleCanvas.boardX + 2 + slot * BattleCanvas.cellSize;
        int y = BattleCanvas.boardY + 2;
        g.setClip(x, y, BattleCanvas.cellSize, BattleCanvas.cellSize);
        g.drawImage(BattleCanvas.magicImage, x - (type - 1) * BattleCanvas.magicHeight, y, 20);
        g.setClip(0, 0, App.screenWidth, App.screenHeight);
      }
      return;
    }
    // Acts on paint 17 only, so each effect is applied once.
    if (paints == showPaints + 1) {
      if (type == 1) addRows(1);
      if (type == 2) addRows(3);
      if (type == 3) removeRows(1);
      if (type == 4) removeRows(3);
      if (type == 5) stage.tickLimit = 10;
      if (type == 6) stage.tickLimit = 40;
      stage.needRedraw = true;
    }
    if (type == 5 || type == 6) {
      // A speed item keeps its tickLimit for 500 more paints, then restores 20 and is removed like
      // the rest.
      if (paints <= showPaints + speedPaints) return;
      stage.tickLimit = 20;
    }
    stage.items.removeElement(this);
  }

  // Pushes the board up; each new bottom row has one random hole.
  private void addRows(int count) {
    int last = BattleCanvas.boardRows - 1;
    for (int k = 0; k < count; k++) {
      // Each row takes the one below, so row 0 is lost and the bottom row is freed for the new
      // one.
      for (int m = 0; m < last; m++) {
        for (int n = 0; n < BattleCanvas.boardCols; n++) {
          grid.cells[m][n] = grid.cells[m + 1][n];
          grid.bonus[m][n] = grid.bonus[m + 1][n];
        }
        grid.rowFull[m] = grid.rowFull[m + 1];
      }
      int hole = Math.abs(random.nextInt()) % BattleCanvas.boardCols;
      for (int n = 0; n < BattleCanvas.boardCols; n++) {
        // Colours 1 to 7, with 0 for the single hole.
        grid.setCell(n, last, n == hole ? 0 : Math.abs(random.nextInt()) % 7 + 1);
        grid.bonus[last][n] = 0;
      }
    }
  }

  // Drops the bottom rows; the rest comes down.
  private void removeRows(int count) {
    for (int k = 0; k < count; k++) {
      // Works upward from the bottom so each row is copied before it is overwritten; the bottom
      // row is lost.
      for (int m = BattleCanvas.boardRows - 1; m > 0; m--) {
        for (int n = 0; n < BattleCanvas.boardCols; n++) {
          grid.cells[m][n] = grid.cells[m - 1][n];
          grid.bonus[m][n] = grid.bonus[m - 1][n];
        }
        grid.rowFull[m] = grid.rowFull[m - 1];
      }
      for (int n = 0; n < BattleCanvas.boardCols; n++) {
        grid.cells[0][n] = 0;
        grid.bonus[0][n] = 0;
      }
      grid.rowFull[0] = false;
    }
  }
}
