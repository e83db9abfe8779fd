/*
 * Keeps the falling piece of the block battle and the next piece, which spawn copies into the
 * falling box before rolling a new preview. Each can-method tests the shifted or turned box with
 * fits against walls, floor and the Grid's settled cells; the matching move method applies the
 * change without checking. settle writes the piece's colour into the Grid, and its item into the
 * Grid's bonus table.
 */
package game.elous;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import core.App;

public final class BlockSprite {
  /**
   * The seven four-block shapes, each a 4x4 box read row by row; colour is the shape's index + 1.
   * sizes is the square each one turns in.
   */
  static final int[][] shapes = {
      {0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0},
      {1, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {0, 1, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {0, 1, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {1, 1, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {1, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {0, 0, 1, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
  static final int[] sizes = {4, 2, 3, 3, 3, 3, 3};
  static Random random = new Random();

  // the next piece, shown by drawPreview
  public int[][] shape = new int[4][4];
  public int color;

  // the falling piece: its box's top-left cell, and the item (0 none) on one of its blocks
  int[][] blocks = new int[4][4];
  int blockColor;
  int row;
  int col;
  int item;
  int itemRow;
  int itemCol;
  Grid grid;

  public BlockSprite(Grid grid) {
    this.grid = grid;
    pickNext();
  }

  private void pickNext() {
    // kind is 0 to 6, so color runs 1 to 7 and later indexes sizes and the brick frames.
    int kind = Math.abs(random.nextInt()) % shapes.length;
    for (int m = 0; m < 16; m++) shape[m / 4][m % 4] = shapes[kind][m];
    color = kind + 1;
  }

  public final void spawn() {
    for (int m = 0; m < 16; m++) blocks[m / 4][m % 4] = shape[m / 4][m % 4];
    blockColor = color;
    row = 0;
    // Centres the 4-wide box; for example, with 10 columns col is 3.
    col = (BattleCanvas.boardCols - 4) / 2;
    item = 0;
    // One piece in four carries an item of type 1 to 6; k chooses which of the piece's four blocks
    // holds it, counting set cells in reading order.
    if (Math.abs(random.nextInt()) % 4 == 0) {
      item = Math.abs(random.nextInt()) % 6 + 1;
      int k = Math.abs(random.nextInt()) % 4;
      for (int m = 0; m < 16; m++) {
        if (blocks[m / 4][m % 4] == 1 && k-- == 0) {
          itemRow = m / 4;
          itemCol = m % 4;
        }
      }
    }
    pickNext();
  }

  // Whether the blocks b fit with the box at (y, x): inside the walls, above the floor and clear
  // of settled blocks.
  private boolean fits(int[][] b, int y, int x) {
    for (int m = 0; m < 4; m++) {
      for (int n = 0; n < 4; n++) {
        if (b[m][n] == 0) continue;
        // Empty cells of the 4x4 box may lie outside the board; only set cells must be inside it.
        if (x + n < 0 || x + n >= BattleCanvas.boardCols || y + m >= BattleCanvas.boardRows) return false;
        if (grid.getCell(x + n, y + m) != 0) return false;
      }
    }
    return true;
  }

  public final boolean canFall(boolean solid) {
    return fits(blocks, row + 1, col);
  }

  public final void fall() {
    row++;
  }

  public final boolean canMove(int dir) {
    // dir 1 is left and any other value is right; move uses the same rule.
    return fits(blocks, row, dir == 1 ? col - 1 : col + 1);
  }

  public final void move(int dir) {
    col += dir == 1 ? -1 : 1;
  }

  // A quarter turn clockwise inside the shape's own square.
  private int[][] turned() {
    int size = sizes[blockColor - 1];
    int[][] b = new int[4][4];
    for (int m = 0; m < size; m++) {
      // Cell (m, n) goes to (n, size-1-m); in a size-3 square the top-middle cell (0,1) goes to
      // the middle-right cell (1,2). The new box starts empty, so only the size x size corner is
      // carried over.
      for (int n = 0; n < size; n++) b[n][size - 1 - m] = blocks[m][n];
    }
    return b;
  }

  public final boolean canRotate() {
    return fits(turned(), row, col);
  }

  public final void rotate() {
    int m = itemRow;
    blocks = turned();
    // The item's cell follows the same turn as its block.
    itemRow = itemCol;
    itemCol = sizes[blockColor - 1] - 1 - m;
  }

  /**
   * Used for a hard drop: steps down until the next row would not fit.
   */
  public final void drop() {
    while (canFall(true)) fall();
  }

  public final int getRow() {
    return row;
  }

  public final int getCol() {
    return col;
  }

  public final void settle() {
    for (int m = 0; m < 4; m++) {
      for (int n = 0; n < 4; n++) {
        if (blocks[m][n] == 1) grid.setCell(col + n, row + m, blockColor);
      }
    }
    // The item is stored at the board cell of its block, beside the colour set above.
    if (item != 0) grid.bonus[row + itemRow][col + itemCol] = item;
  }

  public final void draw(Graphics g) {
    int x = BattleCanvas.boardX + 2 + col * BattleCanvas.cellSize;
    int y = BattleCanvas.boardY + 2 + row * BattleCanvas.cellSize;
    for (int m = 0; m < 4; m++) {
      for (int n = 0; n < 4; n++) {
        if (blocks[m][n] == 1)
          draw(x + n * BattleCanvas.cellSize, y + m * BattleCanvas.cellSize, g, blockColor - 1);
      }
    }
    if (item == 0) return;
    x += itemCol * BattleCanvas.cellSize;
    y += itemRow * BattleCanvas.cellSize;
    g.setClip(x, y, BattleCanvas.cellSize, BattleCanvas.cellSize);
    // Item icons are square frames magicHeight wide, laid side by side in item order.
    g.drawImage(BattleCanvas.magicImage, x - (item - 1) * BattleCanvas.magicHeight, y, 20);
    g.setClip(0, 0, App.screenWidth, App.screenHeight);
  }

  public static final void draw(int x, int y, Graphics g, int frame) {
    g.setClip(x, y, BattleCanvas.cellSize, BattleCanvas.cellSize);
    // frame is the colour minus 1; the brick sheet holds one cell-sized frame per colour.
    g.drawImage(BattleCanvas.brickImage, x - frame * BattleCanvas.cellSize, y, 20);
    g.setClip(0, 0, App.screenWidth, App.screenHeight);
  }
}
