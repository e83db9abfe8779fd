/*
 * Plays the link game through the hall: table opens a table, seats the players and starts a round
 * from a board written as text rows, then tests press keys, tap cells and paint, checking
 * LinkBoard's static grid, cursor, selection, tray, scores, effects and screenState along with the
 * 202 and 203 lines sent. Those fields are static and outlive each table, so table resets the
 * cursor and drains setup lines before a test acts. Later tests call findPath and LinkEffect
 * directly on a grid assigned by hand, and on that grid the cursor moves jump across empty cells
 * to the next tile.
 */
package game.llk;

import static org.junit.Assert.*;

import org.junit.Test;

import core.GameBase;
import core.Phone;

public class LinkBoardTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	LinkBoard b;

	/** Rows of up to 9 cells: '.' empty, else the kind in base 36 (0..9, a = 10 .. k = 20). */
	static int[][] grid(String... rows) {
		// Board of 8 rows by 9 columns; cells past the end of a short row, and rows not given, are
		// -1.
		int[][] g = new int[8][9];
		for(int r = 0; r < 8; r++)
			for(int c = 0; c < 9; c++) {
				String row = r < rows.length ? rows[r] : "";
				// Character.digit with radix 36 turns '5' into 5 and 'a' into 10.
				g[r][c] = c < row.length() && row.charAt(c) != '.' ? Character.digit(row.charAt(c), 36) : -1;
			}
		return g;
	}

	/**
	 * Cells are joined by ';' within a row and rows by ',', with no separator after the last cell
	 * of the last row.
	 */
	static String map(String... rows) {
		int[][] g = grid(rows);
		StringBuffer sb = new StringBuffer();
		for(int r = 0; r < 8; r++)
			for(int c = 0; c < 9; c++)
				sb.append(g[r][c]).append(c < 8 ? ";" : r < 7 ? "," : "");
		return sb.toString();
	}

	void table(int seats, String... rows) {
		b = (LinkBoard) Phone.open("game.llk.LinkBoard", seats);
		// One seat makes a practice table; two seats put this player in seat 0 with both ready.
		Phone.deliver(seats == 1 ? "10&mySeat=0&ids=1&names=A&ready=1" : "10&mySeat=0&ids=1;2&names=A;B&ready=1;1");
		LinkBoard.cursorRow = 5; // reset() brings the cursor back to row 0
		Phone.deliver("11&map=" + map(rows));
		// Drops the lines sent while joining and starting, so Phone.sent returns only what the
		// test itself causes.
		Phone.drain();
	}

	static void keys(int... k) {
		for(int i = 0; i < k.length; i++)
			Phone.key(k[i]);
	}

	void tap(int c, int r) {
		// Cells are 18 pixels square; +9 taps the centre of column c, row r.
		Phone.tap(b.boardX + c * 18 + 9, b.boardY + r * 18 + 9);
	}

	static void paintUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// Up to 150 rounds of paint and 100 ms sleep, about 15 s, for effects driven by painting
		// and timers.
		for(int i = 0; i < 150 && !done.call(); i++) {
			Phone.paint();
			Thread.sleep(100);
		}
		assertTrue(done.call());
	}

	static int rgb(javax.microedition.lcdui.Image img, int x, int y) {
		int[] px = new int[1];
		img.getRGB(px, 0, 1, x, y, 1, 1);
		return px[0] & 0xffffff;
	}

	@Test
	public void levelShowsBoardAndScoreBar() {
		b = (LinkBoard) Phone.open("game.llk.LinkBoard", 2);
		// Before any round, a board tap must leave screenState at 0.
		LinkBoard.screenState = 0;
		Phone.tap(88, 88); // the waiting room ignores board taps
		table(2, "5.......5");
		assertEquals(1, GameBase.clientState);
		assertEquals(5, LinkBoard.grid[0][8]);
		assertEquals(-1, LinkBoard.grid[1][0]);
		javax.microedition.lcdui.Image img = Phone.paint();
		assertEquals(0x00ffff, rgb(img, b.boardX + 9 + 18 * 8, b.boardY + 9));
		assertEquals(0x0000ff, rgb(img, b.menuX + b.menuWidth - 1, b.menuY + LinkBoard.menuHeight));
	}

	@Test
	public void keysMovePickAndClear() {
		table(2, "5..6.....", "", "", "5..6.....");
		// FIRE picks the 5 at row 0, column 0; RIGHT jumps over the empty cells to column 3.
		keys(FIRE, RIGHT);
		assertEquals(3, LinkBoard.cursorCol);
		assertEquals(0, LinkBoard.cursorRow);
		// Picking the 6 replaces the unmatched 5 as the selection, and DOWN jumps straight to the
		// 6 on row 3.
		keys(FIRE, DOWN);
		assertEquals(3, LinkBoard.selCol);
		assertEquals(3, LinkBoard.cursorRow);
		keys(FIRE);
		assertEquals(-1, LinkBoard.grid[3][3]);
		LinkEffect line = (LinkEffect) LinkBoard.effects.lastElement();
		assertEquals(5, line.kind);
		assertEquals(3, line.toRow);
		// m lists row,column of both cleared cells; the second pair below raises the score to 100
		// and LianJi to 2.
		assertEquals("203&posID=0&score=50&LianJi=1&m=0,3;3,3", Phone.sent());
		keys(LEFT, FIRE, UP);
		assertEquals(0, LinkBoard.cursorCol);
		assertEquals(0, LinkBoard.cursorRow);
		keys(FIRE);
		assertEquals("203&posID=0&score=100&LianJi=2&m=3,0;0,0", Phone.sent());
	}

	@Test
	public void tapsPickAndClear() {
		table(2, "5.6.....5", "", "6........");
		// Tapping a different kind moves the selection to it; the next tap on the matching 6 at
		// row 2, column 0 clears that pair and leaves the 5.
		tap(0, 0);
		tap(2, 0);
		assertEquals(2, LinkBoard.selCol);
		tap(0, 2);
		assertEquals(-1, LinkBoard.grid[2][0]);
		assertEquals(5, LinkBoard.grid[0][0]);
		assertEquals("203&posID=0&score=50&LianJi=1&m=0,2;2,0", Phone.sent());
	}

	@Test
	public void toolTilesGoToTrayAndKeysUseThem() {
		table(2, "33....11.", "", "", "", "", "", "", "5.......5");
		// Clearing the pair of 3s and then the pair of 1s places kinds 3 and 1 in tray slots 0 and
		// 1.
		keys(FIRE, RIGHT, FIRE, RIGHT, FIRE, RIGHT, FIRE);
		assertEquals(3, LinkBoard.tray[0][0]);
		assertEquals(1, LinkBoard.tray[1][0]);
		Phone.sent(); // the first pair's 203
		assertEquals("203&posID=0&score=66&LianJi=2&m=0,6;0,7", Phone.sent());
		// Key 49 opens the tray (screenState 1); the arrows end with slot 1 selected, and FIRE
		// uses its tool here as effect kind 1 before FIRE sends slot 0's tool to the other seat as
		// 202.
		keys(49, RIGHT, LEFT, RIGHT);
		assertEquals(1, LinkBoard.screenState);
		assertEquals(1, LinkBoard.tray[1][5]);
		keys(FIRE);
		assertEquals(1, ((LinkEffect) LinkBoard.effects.lastElement()).kind);
		assertEquals(-1, LinkBoard.tray[1][0]);
		assertEquals(1, LinkBoard.tray[0][5]);
		keys(FIRE);
		assertEquals("202&posID=0&value=3", Phone.sent());
	}

	@Test
	public void trayButtonAndSecondTapUseTools() {
		table(2, "5.......5");
		LinkBoard.tray[0][0] = 0;
		LinkBoard.tray[1][0] = 4;
		// The tray button lies at the right end of the button row; tray[1][1] and [1][2] give slot
		// 1's screen position, and +11 taps its centre.
		Phone.tap(LinkBoard.screenWidth - 10, GameBase.buttonY + 5);
		assertEquals(1, LinkBoard.screenState);
		int x = LinkBoard.tray[1][1] + 11, y = LinkBoard.tray[1][2] + 11;
		Phone.tap(x, y);
		Phone.tap(x, y);
		assertEquals("202&posID=0&value=4", Phone.sent());
		Phone.tap(x - 22, y);
		assertEquals(0, ((LinkEffect) LinkBoard.effects.lastElement()).kind);
		assertEquals(-1, LinkBoard.tray[0][0]);
	}

	@Test
	public void receivedToolRunsHere() throws Exception {
		table(2, "55.......", "", "", "", "", "", "", "6.......6");
		// A tool from seat 1 runs on this board: after some painting the pair of 5s is cleared and
		// this seat reports it in a 203, while the 6s stay.
		Phone.deliver("202&posID=1&value=2");
		paintUntil(() -> LinkBoard.grid[0][1] == -1);
		assertEquals(6, LinkBoard.grid[7][0]);
		assertEquals("203&posID=0&score=50&LianJi=0&m=0,0;0,1", Phone.sent());
	}

	@Test
	public void opponentScoreAndRoundEnd() {
		table(2, "5.......5");
		// A result of 0 only records the opponent's score; 2 shows screen 3 and 1 shows screen 4,
		// and a key (53) or a tap leaves either, sending "2".
		Phone.deliver("203&posID=1&score=40&LianJi=2&result=0");
		assertEquals(40, LinkBoard.scores[1]);
		assertEquals(0, LinkBoard.screenState);
		Phone.deliver("203&posID=1&score=100&LianJi=3&result=2");
		assertEquals(3, LinkBoard.screenState);
		Phone.key(53);
		assertEquals(-2, GameBase.clientState);
		assertEquals("2", Phone.sent());
		Phone.deliver("11&map=" + map("5.......5"));
		Phone.deliver("203&posID=0&score=100&LianJi=1&result=1");
		assertEquals(4, LinkBoard.screenState);
		Phone.tap(88, 88);
		assertEquals(-2, GameBase.clientState);
		assertEquals("2", Phone.sent());
	}

	@Test
	public void boardWithoutPairShufflesItself() throws Exception {
		// A checkerboard of 5s and 6s, in which no pair can link inside the board, so the game
		// shuffles it with effect kind 1.
		String[] rows = new String[8];
		for(int r = 0; r < 8; r++)
			rows[r] = r % 2 == 0 ? "565656565" : "656565656";
		table(2, rows);
		paintUntil(() -> LinkBoard.effects.size() > 0 && ((LinkEffect) LinkBoard.effects.firstElement()).kind == 1);
		paintUntil(() -> LinkBoard.effects.isEmpty());
		int fives = 0, moved = 0;
		for(int r = 0; r < 8; r++)
			for(int c = 0; c < 9; c++) {
				fives += LinkBoard.grid[r][c] == 5 ? 1 : 0;
				// (r + c) % 2 + 5 is the cell's value before the shuffle, so moved counts the
				// cells that changed.
				moved += LinkBoard.grid[r][c] != (r + c) % 2 + 5 ? 1 : 0;
			}
		// 36 is half of the 72 cells, the same number of 5s as before: the shuffle moved tiles but
		// dropped none.
		assertEquals(36, fives);
		assertTrue(moved > 0);
	}

	@Test
	public void aCrossedSquareIsUntangledWithinSomeShufflesAndKeepsItsTiles() {
		table(2, "56", "65");
		// Shuffles directly, with flashing off, up to 40 times until some pair can link.
		for(int i = 0; i < 40 && new LinkEffect(b).findMatchPath() == null; i++) {
			LinkEffect shuffle = new LinkEffect(b);
			shuffle.flashing = false;
			shuffle.shuffleBoard(null);
		}
		assertNotNull(new LinkEffect(b).findMatchPath());
		// two 5s and two 6s: no tile was lost (an empty cell is -1)
		assertEquals(22, LinkBoard.grid[0][0] + LinkBoard.grid[0][1] + LinkBoard.grid[1][0] + LinkBoard.grid[1][1]);
	}

	@Test
	public void practiceSendsNothingAndEndsAtFullClear() {
		table(1, "55.......");
		keys(FIRE, RIGHT, FIRE);
		// The only pair cleared ends the practice round (screen 5); the drain and then "2" as the
		// first line sent show that no 203 went out.
		assertEquals(5, LinkBoard.screenState);
		Phone.key(53);
		assertEquals(-2, GameBase.clientState);
		assertEquals("2", Phone.sent());
		Phone.deliver("11&map=" + map("55......."));
		tap(0, 0);
		tap(1, 0);
		assertEquals(5, LinkBoard.screenState);
		Phone.tap(88, 88);
		assertEquals(-2, GameBase.clientState);
		assertEquals("2", Phone.sent());
	}

	@Test
	public void leavingCancelsTheRefreshTimer() {
		table(2, "55.......");
		// Kept before leaving, since the field may change; a cancelled java.util.Timer rejects
		// schedule with IllegalStateException.
		java.util.Timer timer = LinkBoard.refreshTimer;
		Phone.tap(GameBase.buttonX + 1, GameBase.buttonY + 1);
		assertThrows(IllegalStateException.class, () -> timer.schedule(new java.util.TimerTask() {
			public void run() {}
		}, 1000L));
	}

	@Test
	public void restoreTakesBoardValidCellsScoresAndSeat() {
		b = (LinkBoard) Phone.open("game.llk.LinkBoard", 2);
		Phone.deliver("10&mySeat=0&ids=1;2&names=A;B&ready=1;1");
		// Type 25 with myTurn=1 puts this player in seat 1, with the scores taken in seat order.
		Phone.deliver("25&CurClientState=1&CurwhosTurn=0&myTurn=1&score=20;50&map=" + map("..6677...") + "&mapArr=1;1;1;1;1;1;0;0;0");
		assertEquals(1, GameBase.clientState);
		assertEquals(1, GameBase.mySeat);
		assertEquals(20, LinkBoard.scores[0]);
		assertEquals(-1, LinkBoard.grid[0][0]);
		tap(2, 0);
		tap(3, 0);
		// Clearing the 6s now reports posID=1, the restored seat.
		assertEquals("203&posID=1&score=66&LianJi=1&m=0,2;0,3", Phone.sent());
	}

	@Test
	public void findPathLinksWithUpToTwoBends() {
		b = (LinkBoard) Phone.open("game.llk.LinkBoard", 2);
		LinkBoard.grid = grid("56.......", "5........");
		// Adjacent cells give four -1s, meaning a link with no bend; arguments are column then
		// row.
		assertArrayEquals(new int[] {-1, -1, -1, -1}, b.findPath(0, 0, 1, 0));
		assertArrayEquals(new int[] {-1, -1, -1, -1}, b.findPath(0, 0, 0, 1));
		LinkBoard.grid = grid("5...5....", "", "...5", "", "5");
		assertArrayEquals(new int[] {-1, -1, -1, -1}, b.findPath(0, 0, 4, 0));
		assertArrayEquals(new int[] {-1, -1, -1, -1}, b.findPath(0, 0, 0, 4));
		// From (0,0) to column 3, row 2 the path turns once at column 3, row 0, reported as the
		// first pair.
		assertArrayEquals(new int[] {3, 0, -1, -1}, b.findPath(0, 0, 3, 2));
		LinkBoard.grid = grid("", ".5.5", "", ".5.5");
		// Both one-bend corners are filled, so the path turns at (1,2) and (3,2), going down,
		// across row 2, then down.
		assertArrayEquals(new int[] {1, 2, 3, 2}, b.findPath(1, 1, 3, 3));
	}

	@Test
	public void findPathRefusesSameCellAndPathsLeavingTheBoard() {
		b = (LinkBoard) Phone.open("game.llk.LinkBoard", 2);
		LinkBoard.grid = grid("5...6...5", "5.......5");
		// The same cell never links to itself.
		assertNull(b.findPath(0, 0, 0, 0));
		// Column 4 of row 0 holds a 6 and both cells below the 5s are filled, so only a path
		// outside the board could join them, and that is refused.
		assertNull(b.findPath(0, 0, 8, 0));
	}
}
