package core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The socket to the game server: one UTF-8 line per message. A reader thread connects, sends the
 * join message and hands each line it reads to the hall.
 */
public final class Connection implements Runnable {
  private final String url;
  private final String join;
  private StreamConnection socket;
  private InputStream in;
  private OutputStream out;
  private boolean closed = false;

  Connection(String url, String join) {
    this.url = url;
    this.join = join;
    new Thread(this).start();
  }

  public final void run() {
    try {
      socket = (StreamConnection) Connector.open(url);
      in = socket.openInputStream();
      out = socket.openOutputStream();
    } catch (IOException e) {
      lost("连接失败");
      return;
    }
    if (closed) {
      close();
      return;
    }
    send(join);
    try {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) >= 0) {
        if (b != '\n') {
          line.write(b);
          continue;
        }
        String text = new String(line.toByteArray(), "UTF-8");
        line.reset();
        if (!closed) App.receive(new Message(text));
      }
    } catch (IOException e) {
      // the socket was closed or broke
    }
    lost("连接断开");
  }

  private final void lost(String status) {
    if (closed) return;
    GameBase.statusText = status;
    GameBase.clientState = -2;
    GameBase.refresh();
  }

  public final synchronized void send(String line) {
    if (out == null || closed) return;
    try {
      out.write((line + "\n").getBytes("UTF-8"));
      out.flush();
    } catch (IOException e) {
      // a broken socket ends the reader, which tells the player
    }
  }

  final void close() {
    closed = true;
    try {
      if (socket != null) {
        in.close();
        out.close();
        socket.close();
      }
    } catch (IOException e) {
      // already closed
    }
  }
}
