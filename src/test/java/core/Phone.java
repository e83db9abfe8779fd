package core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: one headless MicroEmulator per test JVM runs the real hall (core.App) with the
 * build's .jad, its Server-URL pointed at this helper's loopback server. Tests choose games from
 * the hall List, hand it server lines and read what the client sends.
 */
public final class Phone {
  private static App app;
  private static ServerSocket server;
  static Socket client;
  private static final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();

  private static synchronized void boot() throws Exception {
    if (app != null) return;
    server = new ServerSocket(0);
    File jad = File.createTempFile("hall", ".jad");
    jad.deleteOnExit();
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("target/hall.jad"), "UTF-8"));
         Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8")) {
      for (String line; (line = in.readLine()) != null; ) {
        if (line.startsWith("Server-URL:")) line = "Server-URL: socket://localhost:" + server.getLocalPort();
        out.write(line + "\n");
      }
    }
    Thread emulator = new Thread(() -> Headless.main(new String[] {
        "--logCallLocation", "false", "--appclassloader", "system", "core.App", "--propertiesjad", jad.getPath()}));
    emulator.setDaemon(true);
    emulator.start();
    for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof App); i++) Thread.sleep(50);
    for (int i = 0; i < 200 && (App.hall == null || App.display.getCurrent() != App.hall); i++) Thread.sleep(50);
    app = (App) MIDletBridge.getCurrentMIDlet();
  }

  /** Leaves any open table (返回), then chooses the hall entry of that game and seat count. */
  public static GameBase open(String gameClass, int seats) {
    try {
      boot();
      if (App.game != null) app.commandAction(App.back, App.canvas);
      int index = 0;
      while (!((Vector) App.games.elementAt(index)).elementAt(1).equals(gameClass)
          || !((Vector) App.games.elementAt(index)).elementAt(2).equals(String.valueOf(seats))) index++;
      App.hall.setSelectedIndex(index, true);
      app.commandAction(List.SELECT_COMMAND, App.hall);
      server.setSoTimeout(5000);
      client = server.accept();
      lines.clear();
      Socket socket = client;
      Thread reader = new Thread(() -> {
        try {
          BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
          for (String line; (line = in.readLine()) != null; ) lines.add(line);
        } catch (Exception e) {
          // the table was left
        }
      });
      reader.setDaemon(true);
      reader.start();
      String join = sent();
      if (!("1&game=" + gameClass + "&seats=" + seats).equals(join)) throw new AssertionError("join was " + join);
      return App.game;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** The hall's message entry, as if the server sent this line. */
  public static void deliver(String line) {
    App.receive(new Message(line));
  }

  /** The next line the client sent to the server, or null after 3 s. */
  public static String sent() {
    try {
      return lines.poll(3, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      return null;
    }
  }

  public static void drain() {
    lines.clear();
  }

  public static void key(int keyCode) {
    App.canvas.keyPressed(keyCode);
  }

  public static void release(int keyCode) {
    App.canvas.keyReleased(keyCode);
  }

  public static void tap(int x, int y) {
    App.canvas.pointerPressed(x, y);
  }

  /** The hall canvas painted into a new screen-sized image. */
  public static Image paint() {
    Image image = Image.createImage(App.screenWidth, App.screenHeight);
    App.canvas.paint(image.getGraphics());
    return image;
  }
}
