/*
 * Keeps one player's board as three row-major grids (cells for blocks, bonus for item icons, marks
 * for a second imported layout) plus one rowFull flag per row. Moves and loads fill the grids.
 * clearFullRows then removes complete rows near a landing point, shifts the rows above down, moves
 * their items into stage.queue and reports the count. draw paints cells and then item icons.
 * loadCells and loadMarks decode a comma-separated list of 6-bit numbers, bottom row first.
 * sendMap encodes cells as the same kind of list and sends it.
 */
package game.elous;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import core.App;
import core.GameBase;

public final class Grid {
  /**
   * 0 means empty; draw passes value - 1 to BlockSprite as the block's frame.
   */
  protected int[][] cells;  //格子
  int[][] marks;
  /**
   * 0 means no item; a nonzero value picks the icon frame and is queued as a string when its row
   * is cleared.
   */
  protected int[][] bonus;  //道具
  /**
   * Set when any cell of the row is written or loaded, even with 0; clearFullRows shifts rows only
   * while this holds, and sendMap stops at the first row without it.
   */
  protected boolean[] rowFull;
  BattleCanvas stage;
  /**
   * Refilled with -1 on each clearFullRows call; a slot gets a row number only when the pass using
   * that slot cleared a row.
   */
  public int[] clearedRows = {
      -1, -1, -1, -1};

  public Grid(BattleCanvas battle) {
    cells = new int[BattleCanvas.boardRows][BattleCanvas.boardCols];
    bonus = new int[BattleCanvas.boardRows][BattleCanvas.boardCols];
    marks = new int[BattleCanvas.boardRows][BattleCanvas.boardCols];
    rowFull = new boolean[BattleCanvas.boardRows];
    stage = battle;
  }

  public final void clear() {
    for (int m = 0; m < BattleCanvas.boardRows; m++) {
      for (int n = 0; n < BattleCanvas.boardCols; n++) {
        cells[m][n] = 0;
        marks[m][n] = 0;
        bonus[m][n] = 0;
      }
      rowFull[m] = false;
    }
  }

  public final int getCell(int x, int y) {
    return cells[y][x];
  }

  /**
   * Takes column then row, while the arrays index [row][column]; negative coordinates are ignored.
   */
  public final void setCell(int x, int y, int cell) {
    if (x < 0 || y < 0) return;
    cells[y][x] = cell;
    rowFull[y] = true;
  }

  // 画所有道具
  public final void drawBlocks(Graphics g) {
    for (int m = 0; m < BattleCanvas.boardRows; m++) {
      for (int n = 0; n < BattleCanvas.boardCols; n++) {
        if (bonus[m][n] == 0)  continue;
        // The clip limits drawing to one cell, so only one frame of the icon strip shows.
        g.setClip(n * BattleCanvas.cellSize + 2, m * BattleCanvas.cellSize + 2,
            BattleCanvas.cellSize, BattleCanvas.cellSize);
        // The strip is shifted left by (bonus - 1) * magicHeight, so bonus 3 draws the frame two
        // steps in.
        g.drawImage(BattleCanvas.magicImage,
                    n * BattleCanvas.cellSize + 2 +
                    (-(bonus[m][n] - 1)) * BattleCanvas.magicHeight,
                    m * BattleCanvas.cellSize + 2,
                    Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, App.screenWidth, App.screenHeight);
      }
    }
  }

  public final boolean clearFullRows(Graphics g, int y) {
    int m, o;
    int p = 0;
    for (m = 0; m < clearedRows.length; m++) clearedRows[m] = -1;
    // The window is the four rows ending at o, clamped to the bottom row, e.g. y = 10 gives o = 13
    // and checks rows 13, 12, 11, 10.
    if (y + 3 >= BattleCanvas.boardRows){
      o = BattleCanvas.boardRows - 1;
    } else {
      o = y + 3;
    }
    // Under 3 the window would reach negative row indexes.
    if (o < 3) return false;
    // m 只在当前行未满时前进，slot 每轮都前进
    int slot = 0;
    for (m = 0; m < 4;) {
      boolean full = true;
      for (int q = 0; q < BattleCanvas.boardCols; q++) {
        // An empty cell moves to the next row up; after a full row m stays put, so the row shifted
        // into that index is checked next.
        if (cells[o - m][q] == 0) {
          full = false;
          m++;
          break;
        }
      }
      if (full) {
        p++;
        // Items are queued before the row is zeroed, otherwise they would be lost.
        spawnBlocks(o - m);
        for (int r = 0; r < BattleCanvas.boardCols; r++) cells[o - m][r] = 0;
        // Shifting stops at the first row above whose rowFull is false, and each row moved leaves
        // zeros and a false flag behind.
        for (int q = o - m; q > 0 && rowFull[q - 1]; q--) {
          for (int r = 0; r < BattleCanvas.boardCols; r++) {
            cells[q][r] = cells[q - 1][r];
            cells[q - 1][r] = 0;
            bonus[q][r] = bonus[q - 1][r];
            bonus[q - 1][r] = 0;
          }
          rowFull[q] = rowFull[q - 1];
          rowFull[q - 1] = false;
        }
        // With o = 13 and only row 12 full, slot 0 fails and slot 1 records 12, giving {-1, 12,
        // -1, -1}.
        clearedRows[slot] = o - slot;
      }
      slot++;
    }
    if (p != 0){
      BattleCanvas.clearedLines[GameBase.mySeat] += p;
      // Four rows cleared send item use 2 and three rows send 1; one or two rows only add to the
      // line count and play the sound.
      if (p == 4) stage.sendItemUse(2);
      if (p == 3) stage.sendItemUse(1);
      App.playSound(0);
    }
    if (p > 0) return true;
    return false;
  }

  public final void spawnBlocks(int line) {
    for (int m = 0; m < BattleCanvas.boardCols; m++){
      if (bonus[line][m] != 0) {
        // Once the queue holds 2 * queueCols entries, further items are dropped, but the cell is
        // cleared either way.
        if (stage.queue.size() >= 2 * BattleCanvas.queueCols) {
          bonus[line][m] = 0;
        } else {
          stage.queue.addElement(String.valueOf(bonus[line][m]));
          bonus[line][m] = 0;
        }
      }
    }
  }

  public final void draw(Graphics g) {
    BattleCanvas.fillRectColor(g, 2, 2, BattleCanvas.boardCols * BattleCanvas.cellSize,
                               BattleCanvas.boardRows * BattleCanvas.cellSize, BattleCanvas.clearColor);
    // Rows are painted bottom first, and item icons go on top afterwards.
    for (int m = BattleCanvas.boardRows -1; m >= 0; m--) {
      for (int n = 0; n < BattleCanvas.boardCols; n++) {
        if (cells[m][n] != 0)
          BlockSprite.draw(n * BattleCanvas.cellSize + 2, m *
                        BattleCanvas.cellSize + 2, g, cells[m][n] - 1);
      }
    }
    drawBlocks(g);
  }

  public final void clearMarks() {
    for (int m = 0; m < BattleCanvas.boardRows; m++) {
      for (int n = 0; n < BattleCanvas.boardCols; n++) {
        marks[m][n] = 0;
      }
    }
  }

  public final void loadCells(String str) {
    int m = str.length();
    if (m < 2) return;
    // Each token that is followed by a comma is one number whose bits 5..0 fill six columns left
    // to right, e.g. 40 sets columns p and p + 2. Text after the last comma is never parsed. A
    // non-numeric token throws NumberFormatException.
    String str2 = str.substring(2); //跳过前2个字符
    int n = str2.indexOf(",");
    if (n < 0) return;
    boolean flag = false;
    int p = 0, q = BattleCanvas.boardRows - 1;
    Random random = new Random();
    while (!flag) {
      String str3 = str2.substring(0, n);
      str2 = str2.substring(n + 1);
      n = str2.indexOf(",");
      if (n < 0) flag = true;
      // The row moves up only at the start of a token, so bits past boardCols in a token are
      // skipped.
      if (p >= BattleCanvas.boardCols) {
        p = 0;
        q--;
      }
      if (q < 0) break;
      for (int r = 5; r >= 0; r--) {
        int s = Integer.parseInt(str3);
        if ((s & 1 << r) > 0 && p < BattleCanvas.boardCols) {
          // Loaded blocks get a random colour 1..7, since only occupancy is carried in the string.
          cells[q][p] = Math.abs(random.nextInt()) % 7 + 1;
          rowFull[q] = true;
        }
        p++;
      }
    }
  }

  public final void loadMarks(String str) {
    // Marks are wiped before decoding, and rowFull is not touched here.
    clearMarks();
    int m = str.length();
    if (m < 2) return;
    String str2 = str.substring(2);
    int n = str2.indexOf(",");
    if (n < 0) return;
    boolean flag = false;
    int p = 0, q = BattleCanvas.boardRows - 1;
    Random random = new Random();
    while (!flag) {
      String str3 = str2.substring(0, n);
      str2 = str2.substring(n + 1);
      n = str2.indexOf(",");
      if (n < 0) flag = true;
      if (p >= BattleCanvas.boardCols) {
        p = 0;
        q--;
      }
      if (q < 0) break;
      for (int r = 5; r >= 0; r--) {
        int s = Integer.parseInt(str3);
        if ((s & 1 << r) > 0 && p < BattleCanvas.boardCols)
          marks[q][p] = Math.abs(random.nextInt()) % 7 + 1;
        p++;
      }
    }
  }

  public final void sendMap() {
    StringBuffer sb = new StringBuffer(256);
    // The message begins with type 368 and then "&map=".
    sb.append(368);
    sb.append("&map=");
    int m = 0;
    for (int n = BattleCanvas.boardRows - 1; n >= 0; n--) {
      if (!rowFull[n]) {
        // A group's sum is appended when the next group or row starts, or when an empty row ends
        // the walk, so the list begins with the initial 0.
        sb.append(m);
        sb.append(",");
        break;
      }
      for (int p = 0; p < BattleCanvas.boardCols; p++) {
        if (p % 6 == 0) {
          sb.append(m);
          sb.append(",");
          m = 0;
        }
        if (cells[n][p] > 0)
          m += 1 << 5 - p % 6;
      }
    }
    App.getConnection().send(sb.toString());
  }
}
