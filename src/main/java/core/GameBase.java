package core;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the hall's games. The hall's own Canvas paints and passes events through the current
 * game; the static state is shared by the hall and that game.
 */
public abstract class GameBase {
  public static int clientState = -2; // -2 waiting room, -4 left the result screen, 1 a round runs
  public static int timeLimit;        // seconds left in the round
  public static String statusText = "";
  public static int mySeat;
  public static int[] seatIds;        // player id per seat, negative for an empty seat
  public static String[] playerNames;
  public static boolean[] seatActive; // the player in that seat is ready
  public static Image avatarImage;    // 8 frames side by side
  public static int avatarSheetWidth;
  public static int avatarHeight;
  public static Image buttonImage;    // the on-screen button of touch phones
  public static int buttonX;
  public static int buttonY;
  public static int buttonWidth;
  public static int buttonHeight;
  public String imagePath;

  static {
    try {
      avatarImage = Image.createImage("/core/image/avatar.png");
      buttonImage = Image.createImage("/core/image/button.png");
    } catch (IOException e) {
      System.out.println("Image Error" + e.getMessage());
    }
    avatarSheetWidth = avatarImage.getWidth();
    avatarHeight = avatarImage.getHeight();
    buttonWidth = buttonImage.getWidth();
    buttonHeight = buttonImage.getHeight();
  }

  public void init() {
  }

  public void releaseResources() {
  }

  public void reset() {
  }

  protected abstract void loadLevel(Message msg);

  public abstract void render(Graphics g);

  public abstract void onMessage(Message msg);

  public abstract void onKeyPressed(int keyCode, int gameAction);

  public void onKeyReleased(int keyCode, int gameAction) {
  }

  public void onPointerPressed(int x, int y) {
  }

  public void tick() {
  }

  /** Does what the hall's 返回 command does: leaves the table. */
  public static void pressButton() {
    App.leave();
  }

  public static boolean hitTest(int x, int y, int rx, int ry, int rw, int rh) {
    return x >= rx && x < rx + rw && y >= ry && y < ry + rh;
  }

  public static void refresh() {
    App.canvas.repaint();
  }

  public static void drawPanel(Graphics g, int x, int y, int w, int h) {
    g.setColor(0xf0f0f0);
    g.fillRect(x, y, w, h);
    g.setColor(0x404040);
    g.drawRect(x, y, w, h);
  }

  public static void drawAvatar(Graphics g, int seat, int x, int y, boolean highlight) {
    drawImageFrame(g, avatarImage, x, y, 8, 1, seatIds[seat] % 8, 0);
  }

  /** A game calls this when its round ends: the round clock stops. */
  public static void showResult(Message msg) {
    App.clockStopped = true;
  }

  public static void drawImageFrame(Graphics g, Image img, int x, int y, int cols, int rows, int col, int row) {
    drawSpriteFrame(g, img.getWidth(), img.getHeight(), img, x, y, cols, rows, col, row);
  }

  public static void drawSpriteFrame(Graphics g, int sheetW, int sheetH, Image img, int x, int y, int cols, int rows, int col, int row) {
    int w = sheetW / cols;
    int h = sheetH / rows;
    g.setClip(x, y, w, h);
    g.drawImage(img, x - col * w, y - row * h, 20);
    g.setClip(0, 0, App.screenWidth, App.screenHeight);
  }

  /** The pieces of s between separators, or null when s is null. */
  public static Vector split(String s, char sep) {
    if (s == null) return null;
    Vector pieces = new Vector();
    int from = 0;
    int end;
    while ((end = s.indexOf(sep, from)) >= 0) {
      pieces.addElement(s.substring(from, end));
      from = end + 1;
    }
    pieces.addElement(s.substring(from));
    return pieces;
  }

  public static int toInt(String s) {
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
