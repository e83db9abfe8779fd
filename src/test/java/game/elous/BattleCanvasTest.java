/*
 * Plays the falling-block battle game through the hall: each test opens a two-seat table, readies
 * both seats, starts the round with a server line and raises tickLimit so the piece holds still
 * unless a test lowers it. Tests set the falling piece by hand, press keys or tap through Phone,
 * paint to let pending work run, and read back Grid cells, the piece's 4x4 blocks and the 366, 367
 * and 368 lines the client sends. Grid cells are addressed column first, then row, and 0 means
 * empty. Some lines go out on timers, so await scans sent lines for a prefix.
 */
package game.elous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import core.GameBase;
import core.Phone;

/**
 * The jobs, through the hall as a player drives it. The 20 ms task and the hall clock run; the
 * piece falls on its own only where a test lowers tickLimit.
 */
public class BattleCanvasTest {
  /**
   * Negative codes are the emulator's game keys; 49 and 51 are the character codes of '1' and '3'.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, KEY1 = 49, KEY3 = 51;
  /**
   * 1 << 20 = 1048576, far more ticks than any test runs, so the piece only falls when a test
   * lowers the limit.
   */
  static final int BIG = 1 << 20;
  BattleCanvas game;
  Grid grid;
  BlockSprite piece;

  @Before
  public void start() {
    // A bare "11" starts the round with an empty board.
    enter("11");
  }

  /**
   * Also used to re-enter mid-test, so board and piece are read again after each round line rather
   * than kept from the previous table.
   */
  void enter(String line) {
    game = (BattleCanvas) Phone.open("game.elous.BattleCanvas", 2);
    Phone.deliver("10&mySeat=0&ids=1;2&names=甲;乙&ready=1;1");
    Phone.deliver(line);
    grid = game.board;
    piece = game.piece;
    // Set after the round line because a round line resets tickLimit (a later test sees "11" put
    // it back to 20).
    game.tickLimit = BIG;
  }

  /** Puts the falling piece: shape kind, quarter turns, box row and column. */
  void place(int kind, int turns, int row, int col) {
    // Colour is kind + 1, so settled cells of kind 2 read 3 and 0 stays free to mean empty.
    piece.blockColor = kind + 1;
    piece.item = 0;
    // Shapes are stored as 16 row-major entries, so m / 4 is the box row and m % 4 the box column.
    for (int m = 0; m < 16; m++) piece.blocks[m / 4][m % 4] = BlockSprite.shapes[kind][m];
    // Turns go through rotate itself, so a placed piece looks exactly as it would after that many
    // turn keys in play.
    for (int t = 0; t < turns; t++) piece.rotate();
    piece.row = row;
    piece.col = col;
  }

  String blocks() {
    StringBuffer sb = new StringBuffer();
    for (int m = 0; m < 16; m++) sb.append(piece.blocks[m / 4][m % 4]);
    return sb.toString();
  }

  /**
   * With 12 columns, fill(r, 0) leaves only column 0 open and fill(r, 11) only column 11.
   */
  void fill(int row, int hole) {
    for (int n = 0; n < BattleCanvas.boardCols; n++) if (n != hole) grid.setCell(n, row, 1);
  }

  int count(int row) {
    int k = 0;
    for (int n = 0; n < BattleCanvas.boardCols; n++) if (grid.getCell(n, row) != 0) k++;
    return k;
  }

  static void press(int key) {
    Phone.key(key);
    Phone.release(key);
  }

  /**
   * Lines without the prefix are thrown away; each sent() waits up to 3 s, so the total wait can
   * exceed ms by that much.
   */
  static String await(String prefix, long ms) {
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end) {
      String s = Phone.sent();
      if (s != null && s.startsWith(prefix)) return s;
    }
    return null;
  }

  void awaitItems() {
    // Up to 3000 paints, stopping as soon as the items vector is empty.
    for (int i = 0; i < 3000 && !game.items.isEmpty(); i++) Phone.paint();
  }

  static int pixel(Image img, int x, int y) {
    int[] rgb = new int[1];
    img.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  @Test
  public void roundStartsEmptyWithAPreviewAndThePieceFallsAndObeysKeys() throws Exception {
    for (int r = 0; r < BattleCanvas.boardRows; r++) assertEquals(0, count(r));
    assertEquals(0, piece.getRow());
    assertEquals(4, piece.getCol());
    Image screen = Phone.paint();
    // The brick strip holds one 8-pixel tile per colour, so colour c is sampled at its centre x =
    // (c - 1) * 8 + 4; colour 3 gives 20.
    int brick = pixel(BattleCanvas.brickImage, (piece.color - 1) * 8 + 4, 4);
    // Each 1 in the preview shape should show as a brick on an 8-pixel grid, starting 5 pixels
    // into the preview area and 4 below the next-piece band.
    for (int m = 0; m < 16; m++) {
      if (piece.shape[m / 4][m % 4] == 1)
        assertEquals(brick, pixel(screen, BattleCanvas.boardX + game.previewX + 5 + m % 4 * 8,
            BattleCanvas.boardY + BattleCanvas.nextHeight + 4 + m / 4 * 8));
    }
    // With the counter at 0 and a limit of 20, the piece is still on row 0 after ten paints and on
    // row 1 after twenty.
    game.tickCounter = 0;
    game.tickLimit = 20;
    for (int i = 0; i < 10; i++) Phone.paint();
    assertEquals(0, piece.getRow());
    for (int i = 0; i < 10; i++) Phone.paint();
    assertEquals(1, piece.getRow());
    game.tickLimit = BIG;

    place(2, 0, 5, 4);
    press(LEFT);
    assertEquals(3, piece.getCol());
    press(RIGHT);
    assertEquals(4, piece.getCol());
    press(UP);
    // UP turns the piece once; FIRE then turns it again, giving the second pattern.
    assertEquals("0100011001000000", blocks());
    press(FIRE);
    assertEquals("0000111001000000", blocks());
    Phone.key(RIGHT);
    // Holding RIGHT repeats moves; the shape fills box columns 0 to 2, so at column 9 it covers
    // board columns 9 to 11, the right wall.
    for (int i = 0; i < 100 && piece.getCol() < 9; i++) Thread.sleep(20);
    Phone.release(RIGHT);
    assertEquals(9, piece.getCol());
    press(LEFT);
    // After a single press and release, 300 ms pass with no further repeat, so the piece moves
    // exactly one column.
    Thread.sleep(300);
    assertEquals(8, piece.getCol());
    press(DOWN);
    // The shape uses box rows 1 and 2, so box row 17 puts its cells on rows 18 and 19, the floor.
    assertEquals(17, piece.getRow());
    Phone.paint();
    // At column 8, box row 1 covers columns 8 to 10 of row 18 and box row 2 column 9 of row 19;
    // the paint settles them as colour 3 and a new piece starts at row 0.
    assertEquals(3, grid.getCell(9, 18));
    assertEquals(3, grid.getCell(9, 19));
    assertEquals(0, piece.getRow());
  }

  @Test
  public void tapsBesideOnAndBelowThePieceSteerIt() {
    place(2, 0, 5, 4);
    // Screen position of the piece box's top-left corner: 8 pixels per cell, so column 4 gives 32
    // and row 5 gives 40.
    int x = BattleCanvas.boardX + 32, y = BattleCanvas.boardY + 40;
    // The taps fall left of the box, right of its 32-pixel width, inside it and below it: move
    // left, move right, turn, drop.
    Phone.tap(x - 4, y + 8);
    assertEquals(3, piece.getCol());
    Phone.tap(x + 36, y + 8);
    assertEquals(4, piece.getCol());
    Phone.tap(x + 12, y + 12);
    assertEquals("0100011001000000", blocks());
    Phone.tap(x + 12, y + 40);
    assertEquals(17, piece.getRow());
  }

  @Test
  public void fullRowsClearTheRowsAboveComeDownAndTheirItemsQueue() {
    // Rows 17 to 19 are full except column 0, and (5, 16) sits above them.
    for (int r = 17; r < 20; r++) fill(r, 0);
    grid.setCell(5, 16, 7);
    // One turn makes kind 0 a vertical bar in box column 2, so box column -2 puts it on board
    // column 0.
    place(0, 1, 10, -2);
    piece.item = 4;
    piece.itemRow = 2;
    piece.itemCol = 2;
    press(DOWN);
    Phone.paint();
    // The bar drops to rows 16 to 19 and completes rows 17 to 19; the item at box row 2 lands on
    // row 18, a cleared row, so its type 4 joins the queue.
    assertEquals("367&daojutype=1", await("367", 3000));
    assertEquals(3, BattleCanvas.clearedLines[0]);
    assertEquals(1, grid.getCell(0, 19));
    // Row 16, holding the bar's top cell (colour 1) and the 7, comes down three rows to row 19.
    assertEquals(7, grid.getCell(5, 19));
    assertEquals(2, count(19));
    for (int r = 0; r < 19; r++) assertEquals(0, count(r));
    assertEquals("[4]", game.queue.toString());
    assertEquals(17, grid.clearedRows[2]);
  }

  @Test
  public void theQueueOpensMovesAndUsesItemsAndKey3ShowsTheStatistics() {
    game.queue.addElement("1");
    game.queue.addElement("3");
    game.queue.addElement("5");
    // KEY1 opens the queue (state 4); RIGHT selects the second entry, whose type 3 runs here as an
    // Item, while type 1 next goes out as a 367 line.
    press(KEY1);
    assertEquals(4, game.state);
    press(RIGHT);
    press(FIRE);
    assertEquals(3, ((Item) game.items.elementAt(0)).type);
    press(FIRE);
    assertEquals("367&daojutype=1", await("367", 3000));
    press(KEY1);
    assertEquals(0, game.state);
    // Tapping this point opens the queue and a second tap uses the remaining type 5, leaving the
    // queue empty.
    int x = BattleCanvas.boardX + 101, y = BattleCanvas.boardY + 55;
    Phone.tap(x, y);
    assertEquals(4, game.state);
    Phone.tap(x, y);
    assertEquals("367&daojutype=5", await("367", 3000));
    assertEquals(0, game.queue.size());
    Phone.paint();
    // KEY3 shows the statistics (state 7) and pressing it again returns to play (state 0).
    press(KEY3);
    assertEquals(7, game.state);
    press(KEY3);
    assertEquals(0, game.state);
  }

  @Test
  public void aReceivedItemAddsRowsOrSpeedsTheFallForAWhile() {
    grid.setCell(0, 19, 2);
    // Type 2 pushes three rows up from the bottom, each with 11 of the 12 cells filled, so the
    // block at row 19 ends on row 16.
    Phone.deliver("367&daojutype=2");
    awaitItems();
    assertEquals(2, grid.getCell(0, 16));
    for (int r = 17; r < 20; r++) assertEquals(11, count(r));
    Phone.deliver("367&daojutype=5");
    // Type 5 takes effect on a later paint, dropping tickLimit from BIG to 10; the next round line
    // puts it back to 20.
    for (int i = 0; i < 100 && game.tickLimit == BIG; i++) Phone.paint();
    assertEquals(10, game.tickLimit);
    Phone.deliver("11");
    assertEquals(20, game.tickLimit);
  }

  @Test
  public void boardAndScoreGoOutAndTheOpponentsComeIn() {
    grid.setCell(2, 19, 1);
    grid.setCell(3, 19, 1);
    BattleCanvas.clearedLines[0] = 5;
    // These lines come from timers, hence the 9 s waits; the score value 5 is the clearedLines[0]
    // set just above.
    assertEquals("368&map=0,12,0,", await("368", 9000));
    assertEquals("366&score=5&turn=0", await("366", 9000));
    Phone.deliver("368&map=0,32,0,");
    Image screen = Phone.paint();
    // The opponent's board is drawn small in the preview area; the bottom-left pixel is filled
    // while the pixel 4 to its right stays black.
    int x = BattleCanvas.boardX + game.previewX + 1, y = BattleCanvas.boardY + BattleCanvas.boardHeight - 1;
    assertNotEquals(0, pixel(screen, x, y));
    assertEquals(0, pixel(screen, x + 4, y));
    Phone.deliver("366&turn=1&score=7&result=0");
    // The opponent's score from the 366 line lands in clearedLines[1].
    assertEquals(7, BattleCanvas.clearedLines[1]);
  }

  @Test
  public void aPieceStuckAtTheTopEndsTheRoundAndAnyKeyLeavesTheResult() {
    place(1, 0, 0, 4);
    grid.setCell(4, 2, 1);
    // Forces a fall on the next paint; the piece is blocked by (4, 2) while still at row 0, so the
    // round ends (state 5) and the client sends "366&over=1".
    game.tickCounter = BIG;
    Phone.paint();
    assertEquals(5, game.state);
    assertEquals("366&over=1", await("366", 3000));
    Phone.deliver("366&turn=0&score=0&result=2");
    // A result of 2 maps to client state -104 and a result of 1 to -103; any key on that screen
    // returns to waiting and sends "2".
    assertEquals(-104, GameBase.clientState);
    Phone.paint();
    press(FIRE);
    assertEquals(-2, GameBase.clientState);
    assertEquals("2", await("2", 3000));
    Phone.deliver("11");
    Phone.deliver("366&turn=0&score=0&result=1");
    assertEquals(-103, GameBase.clientState);
  }

  @Test
  public void enteringARunningRoundLoadsThisSeatsBoard() {
    // Type 25 re-enters a running round: state 1000, and the map fills this seat's board with two
    // cells on row 19 only.
    enter("25&CurClientState=1&CurwhosTurn=0&myTurn=0&score=0;0&map=0,12,0,");
    assertEquals(1000, GameBase.clientState);
    assertEquals(2, count(19));
    assertNotEquals(0, grid.getCell(2, 19));
    assertNotEquals(0, grid.getCell(3, 19));
    assertEquals(0, count(18));
  }

  @Test
  public void movesAndTurnsStopAtWallsFloorAndSettledBlocks() {
    place(0, 0, 5, 0);
    press(LEFT);
    assertEquals(0, piece.getCol());
    // The unturned kind 0 is horizontal across board columns 0 to 3 of row 6, so moving right
    // would hit (4, 6).
    grid.setCell(4, 6, 1);
    press(RIGHT);
    assertEquals(0, piece.getCol());
    grid.setCell(2, 8, 1);
    // The vertical form would cover rows 5 to 8 of column 2, where (2, 8) is filled, so the turn
    // is refused.
    press(UP);
    assertEquals("0000111100000000", blocks());
    place(0, 0, 5, 7);
    press(RIGHT);
    press(RIGHT);
    assertEquals(8, piece.getCol());
    // At box row 18 the vertical form would reach below row 19, so the turn is refused at the
    // floor.
    place(0, 0, 18, 4);
    press(UP);
    assertEquals("0000111100000000", blocks());
    grid.setCell(5, 12, 1);
    place(0, 0, 6, 4);
    press(DOWN);
    // The bar covers columns 4 to 7; with (5, 12) filled it stops at box row 10, its cells on row
    // 11.
    assertEquals(10, piece.getRow());
  }

  /**
   * Bounds the two awaits, which can wait several seconds each.
   */
  @Test(timeout = 20000)
  public void clearingMovesOnlyTheRowsAboveAndFourRowsSendItemTwo() {
    // Row 18 lacks columns 4 to 7 and row 19 has five cells; the bar dropped at columns 4 to 7
    // stops on row 18, completing only that row.
    for (int n = 0; n < 12; n++) if (n < 4 || n > 7) grid.setCell(n, 18, 1);
    grid.setCell(0, 19, 1);
    for (int n = 4; n < 8; n++) grid.setCell(n, 19, 1);
    place(0, 0, 3, 4);
    press(DOWN);
    Phone.paint();
    assertEquals(1, BattleCanvas.clearedLines[0]);
    assertEquals(0, count(18));
    // Row 19, below the cleared row, keeps all five of its cells.
    assertEquals(5, count(19));
    grid.clear();
    // Rows 16 to 19 are full except column 11; one turn at box column 9 puts the vertical bar in
    // column 11, clearing four rows.
    for (int r = 16; r < 20; r++) fill(r, 11);
    grid.setCell(0, 15, 6);
    place(0, 1, 5, 9);
    press(DOWN);
    Phone.paint();
    assertEquals("367&daojutype=2", await("367", 3000));
    // 1 earlier plus these 4 makes 5, and the cell at (0, 15) drops four rows to row 19.
    assertEquals(5, BattleCanvas.clearedLines[0]);
    assertEquals(6, grid.getCell(0, 19));
    assertEquals(1, count(19));
  }

  @Test
  public void anOwnItemRemovesRowsFromTheBottom() {
    grid.setCell(5, 10, 2);
    // A type 4 item run here moves the cell at (5, 10) down to row 13, three rows lower.
    game.items.addElement(new Item(grid, game, 4));
    awaitItems();
    assertEquals(2, grid.getCell(5, 13));
  }
}
