/*
 * Drives the bubble game through Phone the way the hall does: two seats, then a level map of 88
 * characters, 11 rows of 8. The game runs on its own timer thread, so the tests set PuzzleScreen's
 * static fields directly and then poll with waitFor until the effect shows up. Sent lines are read
 * in order through line(), which drops lines that don't match and, unless asked, the periodic
 * board lines. Each test starts with start(), which also pushes the auto-fire countdown far away.
 */
package game.puzzle;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import core.App;
import core.GameBase;
import core.Phone;

/** The bubble game as the hall drives it; its Timer and the hall's clock run for real. */
public class PuzzleScreenTest {
    // popImg frame colours; mapPopImg has the first five
    static final int[] POP = {0xdc2828, 0x28b43c, 0x325ae6, 0xe6d228, 0xbe3cc8, 0x00c8c8, 0xffffff, 0x808080};
    /**
     * Five full rows of the characters 2..6, which the board reads as colours 0..4 (character
     * minus '2').
     */
    static final String ROWS5 = "2222222233333333444444445555555566666666";

    static String fill(String top) {
        StringBuffer sb = new StringBuffer(top);
        while (sb.length() < 88) sb.append('1');
        return sb.toString();
    }

    static void start(String map) {
        Phone.open("game.puzzle.PuzzleScreen", 2);
        Phone.deliver("10&mySeat=0&ids=1;2&names=A;B&ready=1;1");
        Phone.deliver("11&map=" + map);
        // Keeps the countdown from firing on its own; tests that want it set it low.
        PuzzleScreen.countdown = 1000;
    }

    static void waitFor(BooleanSupplier c) {
        // Fails the test after 8 s instead of hanging while the timer thread never gets there.
        long end = System.currentTimeMillis() + 8000;
        while (!c.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(5); } catch (InterruptedException e) {}
        }
    }

    /** The next sent line starting with prefix; the periodic board lines are skipped unless asked for. */
    static String line(String prefix, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            String s = Phone.sent();
            // The regex matches only all-digit board lines, so "203&map=win" and "203&map=over"
            // still pass through. Each line read is consumed whether or not it matches.
            if (s != null && s.startsWith(prefix) && (prefix.equals("203&map=") || !s.matches("203&map=\\d+"))) return s;
        }
        return null;
    }

    static String line(String prefix) { return line(prefix, 6000); }

    static void press(int key) { Phone.key(key); Phone.release(key); }

    static void fire() {
        // Waits for the reload to finish (30 ticks) before firing, then until every flying slot
        // has f[0] of -1, meaning nothing is in the air.
        waitFor(() -> PuzzleScreen.reloadTicks >= 30);
        press(-5);
        waitFor(() -> { for (int[] f : PuzzleScreen.flying) if (f[0] != -1) return false; return true; });
    }

    static int count() {
        int n = 0;
        for (int r = 0; r < 11; r++) for (int c = 0; c < 8; c++) if (PuzzleScreen.board[r][c] >= 0) n++;
        return n;
    }

    static boolean rowIs(int row, int value) {
        // A negative value asks whether the row is empty; otherwise every cell must equal value.
        for (int c = 0; c < 8; c++) if (value < 0 ? PuzzleScreen.board[row][c] >= 0 : PuzzleScreen.board[row][c] != value) return false;
        return true;
    }

    static Effect effect(int kind) {
        // Scans the array from toArray rather than effects itself, since the timer thread may
        // change the list meanwhile.
        for (Object o : PuzzleScreen.effects.toArray()) if (((Effect) o).kind == kind) return (Effect) o;
        return null;
    }

    static int px(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    // the touch button covers the top left, so own-field pixels are read at y 17, low in row 0

    /** The top of the result panel, drawn lines of text high in the middle of the own field. */
    static int panelTop(int lines) {
        // Centres lines of text plus 8 px of padding in the panel; +1 lands inside the first line.
        return PuzzleScreen.panelY + (PuzzleScreen.panelH - App.font.getHeight() * lines - 8) / 2 + 1;
    }

    @Test
    public void levelShowsOwnFieldAndOpponentBoard() {
        start(fill("23456234"));
        assertEquals(1, GameBase.clientState);
        Image img = Phone.paint();
        for (int c = 0; c < 8; c++) {
            int color = "23456234".charAt(c) - '2';
            assertEquals(color, PuzzleScreen.board[0][c]);
            // The own field has 13 px cells from x 4; the opponent's miniature has 7 px cells from
            // x 115, with its row 0 at y 7.
            assertEquals(POP[color], px(img, 4 + 13 * c + 2, 17));
            assertEquals(POP[color], px(img, 115 + 7 * c + 1, 7));
        }
        // Row 10, the last, is empty in both fields.
        assertEquals(0, px(img, 4 + 13 * 3 + 2, 6 + 13 * 10 + 2));
        assertEquals(0, px(img, 115 + 7 * 3 + 1, 6 + 7 * 10 + 1));
    }

    @Test
    public void keysAimAndFireAndTheCountdownFiresItself() {
        start(fill("22222222"));
        PuzzleScreen.curBubble = 1;
        PuzzleScreen.nextBubble = 2;
        // Left turns the aim from 20 toward 0 and right toward larger values. Up from 22 lands on
        // 21 here.
        press(-3);
        assertEquals(20, PuzzleScreen.angle);
        press(-4);
        press(-4);
        assertEquals(22, PuzzleScreen.angle);
        press(-1);
        assertEquals(21, PuzzleScreen.angle);
        // While held, left keeps turning until 0; a single press afterwards moves only once, with
        // no repeat within 300 ms.
        Phone.key(-3);
        waitFor(() -> PuzzleScreen.angle == 0);
        Phone.release(-3);
        press(-4);
        try { Thread.sleep(300); } catch (InterruptedException e) {}
        assertEquals(1, PuzzleScreen.angle);

        PuzzleScreen.angle = 14;
        fire();
        // Angle 14 is 7 left of 21 and comes off the wall as 28, 7 to the right.
        assertEquals("bounced once off the left wall", 28, PuzzleScreen.flying[0][3]);
        // Colour 1 sticks beside the colour 0 row, so nothing pops and 8 becomes 9.
        assertEquals(9, count());
        int stuck = 0;
        for (int c = 0; c < 8; c++) if (PuzzleScreen.board[1][c] == 1) stuck++;
        assertEquals(1, stuck);

        PuzzleScreen.angle = 21;
        // The countdown ticks down to 0 and fires at the straight-up angle by itself.
        PuzzleScreen.countdown = 1;
        waitFor(() -> count() == 10);
    }

    @Test
    public void touchPadAimsAndFires() {
        start(fill("22222222"));
        PuzzleScreen.curBubble = 1;
        // Taps at (130,154), (144,140) and (158,154) work as left, up and right.
        Phone.tap(130, 154);
        assertEquals(20, PuzzleScreen.angle);
        Phone.tap(144, 140);
        assertEquals(21, PuzzleScreen.angle);
        Phone.tap(158, 154);
        assertEquals(22, PuzzleScreen.angle);
        waitFor(() -> PuzzleScreen.reloadTicks >= 30);
        int shots = PuzzleScreen.shotCount;
        // Firing drops the countdown to 10 or less; a second tap during the reload is ignored.
        Phone.tap(144, 154);
        assertTrue(PuzzleScreen.countdown <= 10);
        Phone.tap(144, 154); // still reloading: no second shot
        assertEquals(shots + 1, PuzzleScreen.shotCount);
        waitFor(() -> count() == 9);
    }

    @Test
    public void leavingCancelsTheTimer() {
        start(fill("22222222"));
        java.util.Timer timer = PuzzleScreen.timer;
        Phone.tap(GameBase.buttonX + 1, GameBase.buttonY + 1);
        // A cancelled java.util.Timer throws IllegalStateException on schedule, which shows
        // leaving cancelled it.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new java.util.TimerTask() {
            public void run() {}
        }, 1000L));
    }

    @Test
    public void clustersOfThreePopFloatingBubblesFallAndMagicCounts() {
        // row 0 colour 0 but col 7 colour 1; row 1 cols 2..5 colour 1; row 2 col 2 colour 2 hangs from them
        start(fill("22222223" + "11333311" + "11411111"));
        // The fired colour 1 joins row 1's four colour 1 bubbles, so five pop. The colour 2 at
        // (2,2) then hangs from nothing and falls.
        PuzzleScreen.curBubble = 1;
        PuzzleScreen.nextBubble = 1;
        PuzzleScreen.smallMagic = 5;
        fire();
        assertTrue(rowIs(1, -1));
        assertEquals(-1, PuzzleScreen.board[2][2]);
        assertEquals(-1, PuzzleScreen.board[2][3]);
        assertEquals(1, PuzzleScreen.board[0][7]);
        assertEquals(8, count());
        // 5 popped: 2 small, making 7 small one big; the fallen bubble adds 1 small
        assertEquals(1, PuzzleScreen.bigMagic);
        assertEquals(1, PuzzleScreen.smallMagic);

        // The second shot meets only this single colour 1 bubble, so the two stay: 8 + 1 + 1 = 10.
        // Nothing pops or falls, so smallMagic stays 1.
        PuzzleScreen.board[1][2] = 1;
        fire();
        assertEquals(1, PuzzleScreen.board[1][2]);
        assertEquals(1, PuzzleScreen.board[1][3]);
        assertEquals(10, count());
        assertEquals(1, PuzzleScreen.smallMagic);
    }

    @Test
    public void fifteenComboPointsPutAnItemOnABubbleWithout() {
        start(fill("22222222" + "44333344"));
        // Every row 0 bubble already holds an item, so the new one can only go to a row 1 bubble.
        for (int c = 0; c < 8; c++) PuzzleScreen.reserveGrid[0][c] = 0;
        PuzzleScreen.comboCount = 10;
        PuzzleScreen.curBubble = 1;
        fire(); // straight up into row 1's four 1s: 5 points
        int items = 0;
        for (int c = 0; c < 8; c++) if (PuzzleScreen.reserveGrid[1][c] >= 0) items++;
        assertEquals(1, items);
    }

    @Test
    public void stockMenuKeysCastOnSelfSendMagicAndUseItems() {
        start(fill(ROWS5));
        PuzzleScreen.bigMagic = 1;
        PuzzleScreen.smallMagic = 1;
        PuzzleScreen.queue[0] = 0;
        PuzzleScreen.queue[1] = 2;
        // Key 49 opens the stock menu (phase 1) and key 51 casts the big magic on the own field.
        press(49);
        assertEquals(1, PuzzleScreen.phase);
        press(51);
        assertEquals(0, PuzzleScreen.bigMagic);
        assertEquals(1, effect(5).big);
        // Select sends the small magic to seat 1 as value 6 with isBig 0.
        press(-5);
        assertEquals("202&From=0&To=1&value=6&isBig=0", line("202"));
        assertEquals(0, PuzzleScreen.smallMagic);
        // Two downs reach the queue. Select sends queue[0]'s item 0 and the queue moves up, so
        // item 2 comes first; the next select uses it here and closes the menu.
        press(-2);
        press(-2);
        press(-5);
        assertEquals("202&From=0&To=1&value=0", line("202"));
        assertEquals(2, PuzzleScreen.queue[0]);
        press(-5);
        assertNotNull(effect(2));
        assertEquals(0, PuzzleScreen.phase);
    }

    @Test
    public void stockTapsCastOnSelfSendAndSkipAnEmptySeat() {
        start(fill(ROWS5));
        PuzzleScreen.bigMagic = 1;
        PuzzleScreen.smallMagic = 1;
        PuzzleScreen.queue[0] = 3;
        // Tapping (50,50) casts the big magic on the own field, and (140,40) sends the small
        // magic.
        Phone.tap(50, 50);
        assertEquals(0, PuzzleScreen.bigMagic);
        assertEquals(1, effect(5).big);
        Phone.tap(140, 40);
        assertEquals("202&From=0&To=1&value=6&isBig=0", line("202"));
        assertEquals(0, PuzzleScreen.smallMagic);
        // Two taps on the queue at (126,129) send queued item 3.
        Phone.tap(126, 129);
        Phone.tap(126, 129);
        assertEquals("202&From=0&To=1&value=3", line("202"));
        waitFor(() -> effect(7) == null);

        // Seat 1 empties. The send finds no one, nothing goes out within 1.5 s and the stock keeps
        // its one.
        Phone.deliver("10&mySeat=0&ids=1;-1&names=A;-&ready=1;0");
        PuzzleScreen.smallMagic = 1;
        Phone.tap(140, 40);
        assertNull(line("202", 1500));
        assertEquals(1, PuzzleScreen.smallMagic);
    }

    @Test
    public void received202RunsItsItemHere() {
        start(fill("2222222233333333"));
        // This one is meant for seat 1, not seat 0, so nothing runs here.
        Phone.deliver("202&From=1&To=1&value=3");
        assertEquals(0, PuzzleScreen.effects.size());
        // Item 1 from the opponent pulls the countdown down to 3 or less.
        Phone.deliver("202&From=1&To=0&value=1");
        waitFor(() -> PuzzleScreen.countdown <= 3);
    }

    @Test
    public void opponentItemsMirrorAndGreyAndIncomingMagicComesOneAtATime() {
        start(fill("2222222233333333"));
        // Item 3 from the opponent turns row 1 into colour 7, the grey of POP; row 0 stays.
        Phone.deliver("202&From=1&To=0&value=3");
        waitFor(() -> rowIs(1, 7));
        assertTrue(rowIs(0, 0));
        // Item 0 mirrors the controls, so left now raises the angle from 21 to 22.
        Phone.deliver("202&From=1&To=0&value=0");
        waitFor(() -> PuzzleScreen.mirrored);
        press(-3);
        assertEquals(22, PuzzleScreen.angle);

        // Two magics arrive together but act one after the other. Filling reaches row 3 after the
        // big one, while row 4 is still empty; the small one then reaches row 4 and leaves row 5
        // empty.
        Phone.deliver("202&From=1&To=0&value=6&isBig=1");
        Phone.deliver("202&From=1&To=0&value=6&isBig=0");
        waitFor(() -> PuzzleScreen.board[3][7] >= 0);
        assertTrue(rowIs(2, -1) == false);
        assertTrue(rowIs(4, -1));
        waitFor(() -> PuzzleScreen.board[4][7] >= 0);
        assertTrue(rowIs(5, -1));
    }

    @Test
    public void ownItemsAndMagicClearTheLowestRows() {
        start(fill(ROWS5));
        PuzzleScreen.queue[0] = 2;
        PuzzleScreen.queue[1] = 4;
        // Opens the menu, goes down to the queue and uses item 2, which clears the lowest row (4)
        // and leaves row 3.
        press(49);
        press(-2);
        press(-2);
        press(-5);
        waitFor(() -> rowIs(4, -1));
        assertTrue(rowIs(3, 3));
        // Item 4, now first in the queue, drops the countdown to 10 or less.
        press(-5);
        waitFor(() -> PuzzleScreen.countdown <= 10);

        PuzzleScreen.bigMagic = 1;
        PuzzleScreen.smallMagic = 1;
        // The big magic clears rows 3 and 2. With no big one left, the next 51 uses the small one
        // and clears only row 1.
        press(51);
        waitFor(() -> rowIs(3, -1) && rowIs(2, -1));
        assertTrue(rowIs(1, 1));
        press(51);
        waitFor(() -> rowIs(1, -1));
        assertTrue(rowIs(0, 0));
    }

    @Test
    public void boardGoesOutOpponentsShowsAndAnEmptyTopRowWins() {
        start(fill("23456234"));
        // The first periodic board line is the level just delivered.
        assertEquals("203&map=" + fill("23456234"), line("203&map="));
        // The opponent's board "6" is colour 4 at column 0 (x 116), with column 1 empty (x 123).
        Phone.deliver("203&map=" + fill("6") + "&result=0");
        Image img = Phone.paint();
        assertEquals(POP[4], px(img, 116, 7));
        assertEquals(0, px(img, 123, 7));

        // Emptying the own top row makes the game send "win" instead of a board.
        for (int c = 0; c < 8; c++) PuzzleScreen.board[0][c] = -1;
        assertEquals("203&map=win", line("203&map=w"));
        Phone.deliver("203&map=" + fill("2") + "&result=1");
        // Result 1 draws a one-line panel. Its light text colour sits at panelTop(1).
        assertEquals(0xf0f0f0, px(Phone.paint(), 56, panelTop(1)));
        Phone.key(-5);
        assertEquals("2", line("2"));
        assertEquals(-2, GameBase.clientState);
    }

    @Test
    public void aBubbleReachingTheBottomLosesAndGreysTheField() {
        // Row 0 is colour 0; rows 1..9 are empty (72 '1's); row 10 has colour 4 at columns 3 and
        // 4.
        start(fill("22222222" + fill("").substring(0, 72) + "11166111"));
        PuzzleScreen.curBubble = 1;
        fire();
        assertEquals("203&map=over", line("203&map=o"));
        // Losing greys the own field: POP[7] appears where row 0's colour was.
        assertEquals(POP[7], px(Phone.paint(), 6, 17));
        Phone.deliver("203&map=" + fill("2") + "&result=2");
        assertEquals(0xf0f0f0, px(Phone.paint(), 56, panelTop(2)));
        // Result 2 draws a two-line panel; key 49 sends ready and returns to the waiting room.
        Phone.key(49);
        assertEquals("2", line("2"));
        assertEquals(-2, GameBase.clientState);
    }

    @Test
    public void message25RestoresTheRunningRound() {
        Phone.open("game.puzzle.PuzzleScreen", 2);
        Phone.deliver("10&mySeat=0&ids=1;2&names=A;B&ready=1;1");
        String now = fill("3333333344");
        // map is the level and mapArr is the current board; myTurn=1 becomes mySeat 1.
        Phone.deliver("25&CurClientState=1&CurwhosTurn=0&myTurn=1&score=0;0&map=" + fill("22222222") + "&mapArr=" + now);
        assertEquals(1, GameBase.clientState);
        assertEquals(1, GameBase.mySeat);
        // '4' in mapArr at row 1 gives colour 2, and '3' at (0,0) gives colour 1, drawn as POP[1].
        assertEquals(2, PuzzleScreen.board[1][1]);
        assertEquals(POP[1], px(Phone.paint(), 6, 17));
        // The first board line sent after the restore is the restored board, not the level.
        assertEquals("203&map=" + now, line("203&map="));
    }
}
