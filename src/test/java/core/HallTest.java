/*
 * Drives the hall through Phone against its loopback server: each test opens a link-game table,
 * feeds server lines to App.receive, and checks the static fields of App and GameBase, the lines
 * the client writes, and painted pixels. Those statics and the emulator are shared by all tests in
 * the JVM, so each table test starts with Phone.open, which first leaves any table still open. The
 * last test checks Message parsing, GameBase.split and hitTest with no table at all.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The hall's jobs, run through core.App with a real game (连连看) as the hall joins them. */
public class HallTest {
  /**
   * Delivering this type 11 line starts a round, moving clientState to 1, as the tests below
   * assert.
   */
  private static final String LEVEL = "11&map=5;5;-1;-1;-1;-1;-1;-1;-1";

  /**
   * getRGB fills a one-element array, and the alpha byte is masked off so colours compare as plain
   * 0xRRGGBB.
   */
  private static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  /**
   * Polls up to 100 times at 50 ms (about 5 s) for a value another thread sets, then asserts once
   * more so a timeout fails showing the last value read.
   */
  private static void waitFor(Object expected, java.util.concurrent.Callable<Object> value) throws Exception {
    for (int i = 0; i < 100 && !expected.equals(value.call()); i++) Thread.sleep(50);
    assertEquals(expected, value.call());
  }

  @Test
  public void choosingAGameJoinsItsTableAndShowsTheWaitingRoom() throws Exception {
    GameBase game = Phone.open("game.llk.LinkBoard", 2); // the join line is checked by Phone
    assertEquals("game.llk.LinkBoard", game.getClass().getName());
    assertEquals(5, App.hall.size());
    assertEquals("方块", App.hall.getString(0));
    assertEquals("连连看练习", App.hall.getString(4));
    // After joining, the client waits in state -2, the same state the tests below expect after a
    // result screen or a lost connection.
    assertEquals(-2, GameBase.clientState);
    assertEquals(App.canvas, App.display.getCurrent());

    // Seat 0 has id -1 and an empty name, so the status asks for other players; once both seats
    // are ready it changes to waiting for the start.
    Phone.deliver("10&mySeat=1&ids=-1;5&names=;玩家5&ready=0;1");
    assertEquals("等待其他玩家...", GameBase.statusText);
    Phone.deliver("10&mySeat=1&ids=2;5&names=玩家2;玩家5&ready=1;1");
    assertEquals(1, GameBase.mySeat);
    assertEquals("玩家2", GameBase.playerNames[0]);
    assertEquals("等待开始...", GameBase.statusText);
    // the own avatar (frame 5 % 8) sits at the bottom, the other (frame 2) at the top
    Image screen = Phone.paint();
    assertEquals(0x40c0c0, pixel(screen, 88, 140));
    assertEquals(0x4060e0, pixel(screen, 88, 10));
  }

  @Test
  public void aRoundStartsAndTheClockSendsTimeUp() throws Exception {
    Phone.open("game.llk.LinkBoard", 2);
    Phone.deliver(LEVEL);
    assertEquals(1, GameBase.clientState);
    assertEquals(1800, GameBase.timeLimit); // loadLevel ran
    // tickCount is read by reflection, and getInt(null) works only because it is a static field of
    // LinkBoard.
    java.lang.reflect.Field ticks = Class.forName("game.llk.LinkBoard").getDeclaredField("tickCount");
    ticks.setAccessible(true);
    int before = ticks.getInt(null);
    // With only 2 left, the hall clock runs out within a few ticks and the client sends "3".
    GameBase.timeLimit = 2;
    assertEquals("3", Phone.sent());
    assertTrue(ticks.getInt(null) > before);
    // If the clock were still running after 1.5 s, timeLimit would have changed from 0; the assert
    // shows it stopped there.
    Thread.sleep(1500);
    assertEquals(0, GameBase.timeLimit); // the clock stopped after time up
  }

  @Test
  public void aKeyOnTheResultScreenMakesThePlayerReady() throws Exception {
    Phone.open("game.llk.LinkBoard", 2);
    Phone.deliver(LEVEL);
    Phone.deliver("203&posID=1&score=100&LianJi=0&result=2");
    int left = GameBase.timeLimit;
    Thread.sleep(1200);
    assertEquals(left, GameBase.timeLimit); // showResult stopped the clock
    // -5 is the fire key; on the result screen it sends "2" and returns to the waiting state -2.
    Phone.key(-5);
    assertEquals("2", Phone.sent());
    assertEquals(-2, GameBase.clientState);
    Phone.deliver(LEVEL);
    assertEquals(1, GameBase.clientState);

    // the other player was ready: the server starts the round as soon as the "2" arrives
    Phone.deliver("203&posID=1&score=100&LianJi=0&result=2");
    Thread key;
    // Holding the connection's monitor keeps the key thread parked in send while the round-start
    // line arrives, reproducing a server that answers before the "2" is fully written.
    synchronized (App.getConnection()) {
      key = new Thread(() -> Phone.key(-5));
      key.start();
      while (key.getState() != Thread.State.BLOCKED && key.isAlive()) Thread.sleep(5); // in send
      Phone.deliver(LEVEL);
    }
    key.join();
    // After the key thread's send completes, the state must still be 1, so nothing after the send
    // resets it to waiting.
    assertEquals(1, GameBase.clientState);
  }

  @Test
  public void backLeavesTheTableAndAGameChosenAgainStartsAfresh() throws Exception {
    GameBase first = Phone.open("game.llk.LinkBoard", 2);
    // One pixel inside the top-left corner of the touch button, which leaves the table and shows
    // the hall again.
    Phone.tap(GameBase.buttonX + 1, GameBase.buttonY + 1); // the touch button
    waitFor(App.hall, () -> App.display.getCurrent());
    // A read timeout makes a socket that stays open fail with an exception instead of hanging,
    // while a closed one gives -1 at once.
    Phone.client.setSoTimeout(3000);
    assertEquals(-1, Phone.client.getInputStream().read()); // the client closed its socket

    GameBase second = Phone.open("game.llk.LinkBoard", 2);
    assertNotSame(first, second);
    assertEquals(-2, GameBase.clientState);
    // The text reaching Phone.sent shows that the new Connection writes to the newly accepted
    // socket.
    App.getConnection().send("x");
    assertEquals("x", Phone.sent());
  }

  @Test
  public void aLostOrFailedConnectionShowsInTheWaitingRoom() throws Exception {
    Phone.open("game.llk.LinkBoard", 2);
    Phone.deliver(LEVEL);
    Phone.client.close();
    waitFor("连接断开", () -> GameBase.statusText);
    assertEquals(-2, GameBase.clientState);

    // Binding port 0 and closing it at once leaves a local port with no listener, so the new
    // Connection's connect attempt fails.
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    // Cleared first so waitFor cannot pass on the disconnect text left from the step above.
    GameBase.statusText = "";
    new Connection("socket://localhost:" + closed.getLocalPort(), "1");
    waitFor("连接失败", () -> GameBase.statusText);
  }

  @Test
  public void messagesAndListsParseAsTheGamesReadThem() {
    Message msg = new Message("366&score=5&turn=1&map=0,0,&x=a");
    assertEquals(366, msg.getType());
    assertEquals("0,0,", msg.getString("map"));
    assertEquals(1, msg.getInt("turn"));
    // A null for "scor" shows that keys must match exactly, not by prefix, even though "score" is
    // present.
    assertNull(msg.getString("scor"));
    // getInt yields 0 both for a non-numeric value ("a") and for a missing key.
    assertEquals(0, msg.getInt("x"));
    assertEquals(0, msg.getInt("none"));
    Vector pieces = GameBase.split("-1;;3;", ';');
    // Four pieces: "-1", "", "3" and the empty piece after the trailing ';', so empty pieces are
    // kept.
    assertEquals(4, pieces.size());
    assertEquals("", pieces.elementAt(1));
    assertNull(GameBase.split(null, ';'));
    // The rectangle at 0,0 is 30 wide and 16 high: x 30 lies just past its right edge, while 29,15
    // is its last inside pixel.
    assertFalse(GameBase.hitTest(30, 5, 0, 0, 30, 16));
    assertTrue(GameBase.hitTest(29, 15, 0, 0, 30, 16));
  }
}
