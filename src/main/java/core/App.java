package core;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The game hall: a List of the games named by the Game-N properties (title,class,seats), and the
 * Canvas the chosen game runs on, with its connection to the server and its round clock.
 */
public class App extends MIDlet implements CommandListener {
  public static int screenWidth;
  public static int screenHeight;
  public static boolean touchEnabled;
  public static Font font;
  static Display display;
  static Hall canvas;
  static List hall;
  static Vector games = new Vector(); // the split Game-N entries
  static GameBase game;
  static Connection connection;
  static boolean clockStopped;        // the round ended here: no time up is sent
  static Command back = new Command("返回", Command.BACK, 1);
  static boolean backShown;

  protected void startApp() {
    if (display != null) return;
    display = Display.getDisplay(this);
    canvas = new Hall();
    screenWidth = canvas.getWidth();
    screenHeight = canvas.getHeight();
    touchEnabled = canvas.hasPointerEvents();
    font = Font.getDefaultFont();
    canvas.setCommandListener(this);
    hall = new List(getAppProperty("MIDlet-Name"), List.IMPLICIT);
    String entry;
    for (int n = 1; (entry = getAppProperty("Game-" + n)) != null; n++) {
      Vector parts = GameBase.split(entry, ',');
      hall.append((String) parts.elementAt(0), null);
      games.addElement(parts);
    }
    hall.setCommandListener(this);
    display.setCurrent(hall);
    new Timer().schedule(new TimerTask() {
      public void run() {
        clock();
      }
    }, 1000L, 1000L);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    if (connection != null) connection.close();
  }

  public void commandAction(Command c, Displayable d) {
    if (d == hall) {
      open(hall.getSelectedIndex());
    } else if (c == back) {
      GameBase.pressButton();
    }
  }

  /** Sits down at a table of the chosen game. */
  final void open(int index) {
    Vector parts = (Vector) games.elementAt(index);
    String name = (String) parts.elementAt(1);
    int seats = GameBase.toInt((String) parts.elementAt(2));
    Room.playerCount = seats;
    GameBase.seatIds = new int[seats];
    GameBase.playerNames = new String[seats];
    GameBase.seatActive = new boolean[seats];
    for (int i = 0; i < seats; i++) {
      GameBase.seatIds[i] = -1;
      GameBase.playerNames[i] = "";
    }
    GameBase.mySeat = 0;
    GameBase.statusText = "等待其他玩家...";
    GameBase chosen;
    try {
      chosen = (GameBase) Class.forName(name).newInstance();
    } catch (Exception e) {
      System.out.println("Game Error " + e);
      return;
    }
    GameBase.clientState = -2;
    clockStopped = false;
    chosen.init();
    game = chosen;
    switchMode(1);
    display.setCurrent(canvas);
    connection = new Connection(getAppProperty("Server-URL"), "1&game=" + name + "&seats=" + seats);
  }

  /** Leaves the table and shows the hall. */
  static void leave() {
    connection.close();
    GameBase current = game;
    game = null;
    current.releaseResources();
    display.setCurrent(hall);
  }

  /** The hall's message entry: seats and round starts are the hall's, the rest the game's. */
  static void receive(Message msg) {
    GameBase current = game;
    if (current == null) return;
    switch (msg.getType()) {
      case 10:
        seat(msg);
        break;
      case 11:
        GameBase.clientState = 1;
        clockStopped = false;
        current.reset();
        current.loadLevel(msg);
        switchMode(1);
        break;
      default:
        current.onMessage(msg);
    }
    GameBase.refresh();
  }

  private static void seat(Message msg) {
    GameBase.mySeat = msg.getInt("mySeat");
    Vector ids = GameBase.split(msg.getString("ids"), ';');
    Vector names = GameBase.split(msg.getString("names"), ';');
    Vector ready = GameBase.split(msg.getString("ready"), ';');
    boolean full = true;
    for (int i = 0; i < Room.playerCount; i++) {
      GameBase.seatIds[i] = GameBase.toInt((String) ids.elementAt(i));
      GameBase.playerNames[i] = (String) names.elementAt(i);
      GameBase.seatActive[i] = "1".equals(ready.elementAt(i));
      if (GameBase.seatIds[i] < 0) full = false;
    }
    GameBase.statusText = full ? "等待开始..." : "等待其他玩家...";
  }

  /** Once a second: the round clock, and the game's tick. */
  static void clock() {
    GameBase current = game;
    if (current == null) return;
    if (!clockStopped && GameBase.clientState > 0 && --GameBase.timeLimit <= 0) {
      clockStopped = true;
      connection.send("3");
    }
    current.tick();
  }

  public static void playSound(int n) {
    AlertType sound = n == 0 ? AlertType.CONFIRMATION : n == 1 ? AlertType.ERROR : AlertType.ALARM;
    sound.playSound(display);
  }

  public static Connection getConnection() {
    return connection;
  }

  /** 2: every key, soft keys too, goes to the game (its result screen); 1: the 返回 command is back. */
  public static void switchMode(int mode) {
    if (mode == 2 && backShown) canvas.removeCommand(back);
    if (mode == 1 && !backShown) canvas.addCommand(back);
    backShown = mode == 1;
  }

  /** The Canvas the current game paints on and takes its input from. */
  static final class Hall extends Canvas {
    protected void paint(Graphics g) {
      GameBase current = game;
      if (current != null) current.render(g);
    }

    protected void keyPressed(int keyCode) {
      game.onKeyPressed(keyCode, action(keyCode));
      afterInput();
    }

    protected void keyReleased(int keyCode) {
      game.onKeyReleased(keyCode, action(keyCode));
      afterInput();
    }

    protected void pointerPressed(int x, int y) {
      game.onPointerPressed(x, y);
      afterInput();
    }

    private int action(int keyCode) {
      try {
        return getGameAction(keyCode);
      } catch (IllegalArgumentException e) {
        return 0; // a key with no game action, such as a soft key
      }
    }

    /**
     * A game that left its result screen (clientState -4) is ready for the next round. The state
     * is set before "2" goes out, so a round that the server starts at once is not undone.
     */
    private void afterInput() {
      if (GameBase.clientState != -4) return;
      GameBase.clientState = -2;
      switchMode(1);
      connection.send("2");
      GameBase.refresh();
    }
  }
}
