/*
 * A stand-in for the hall's game server, for running the hall locally; not a rebuild of one.
 * Start it with `java stubs/GameServer.java 9009` (the port). It seats players at tables,
 * starts rounds, relays the games' messages and sends the results, as the hall protocol says.
 * One UTF-8 line per message, type&key=value&...; one thread per client, all state under one lock.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * Each client is seated at the first table of its game and seat count that has a free seat, or at
 * a new table. A round starts with an 11 carrying generated level fields once every seat is filled
 * and ready. Each line a client sends goes through handle under the shared lock. A 2 marks the
 * player ready. A 3 ends the round by scores, or against the sender in the puzzle game. Other
 * types are relayed to the rest of the table or stored for restore, which sends a player who joins
 * mid-round a 25 with the round's state. endRound clears running and each player's ready flag, so
 * the next round waits for a 2 from every seat.
 */
public class GameServer {
  static final String ELOUS = "game.elous.BattleCanvas", MATCH = "game.match.GameCanvas";
  static final String LLK = "game.llk.LinkBoard", PUZZLE = "game.puzzle.PuzzleScreen";
  static final Object lock = new Object();
  static final List<Table> tables = new ArrayList<>();
  static final Random random = new Random();
  static final PrintStream log = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
  static int nextId = 1;

  static class Player {
    int id;
    Writer out;
    Table table;
    int seat;
    boolean ready;
  }

  static class Table {
    String game;
    Player[] players;
    boolean running;
    String level;        // the level fields of the round's 11
    int[][] grid;        // llk: the level's tiles
    int[] scores, combos;
    String[] boards;     // elous: last 368 map; puzzle: last board
    boolean[][][] cleared; // llk: cells each seat cleared
  }

  public static void main(String[] args) throws IOException {
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
    log.println("game server stand-in on port " + args[0]);
    while (true) {
      Socket socket = server.accept();
      new Thread(() -> serve(socket)).start();
    }
  }

  static void serve(Socket socket) {
    Player p = new Player();
    synchronized (lock) {
      p.id = nextId++;
    }
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      p.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
      String line;
      while ((line = in.readLine()) != null) {
        synchronized (lock) {
          log.println("id " + p.id + " <- " + line);
          handle(p, line);
        }
      }
    } catch (Exception e) {
      log.println("id " + p.id + " error: " + e);
    }
    synchronized (lock) {
      log.println("id " + p.id + " left");
      leave(p);
    }
    try {
      socket.close();
    } catch (IOException e) {
    }
  }

  static void send(Player p, String line) {
    log.println("id " + p.id + " -> " + line);
    try {
      p.out.write(line + "\n");
      p.out.flush();
    } catch (IOException e) {
      log.println("id " + p.id + " send failed: " + e);
    }
  }

  static void sendOthers(Table t, int seat, String line) {
    for (Player q : t.players)
      if (q != null && q.seat != seat) send(q, line);
  }

  static Map<String, String> fields(String line) {
    Map<String, String> f = new HashMap<>();
    String[] parts = line.split("&");
    for (int i = 1; i < parts.length; i++) {
      int eq = parts[i].indexOf('=');
      if (eq > 0) f.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
    }
    return f;
  }

  static int toInt(String s) {
    try {
      return Integer.parseInt(s.trim());
    } catch (Exception e) {
      return 0;
    }
  }

  static void handle(Player p, String line) {
    int amp = line.indexOf('&');
    int type = toInt(amp < 0 ? line : line.substring(0, amp));
    Map<String, String> f = fields(line);
    Table t = p.table;
    if (type == 1 && t == null) {
      join(p, f.get("game"), toInt(f.get("seats")));
      return;
    }
    if (t == null) {
      log.println("id " + p.id + " dropped: not at a table");
      return;
    }
    if (type == 2) {
      if (t.players.length == 1) t.running = false; // practice sends nothing: its 2 ends the round
      p.ready = true;
      sendSeats(t);
      startIfReady(t);
      return;
    }
    if (!t.running) {
      log.println("id " + p.id + " dropped: no round runs");
      return;
    }
    int s = p.seat;
    if (type == 3) {
      timeUp(t, s);
    } else if (t.game.equals(ELOUS) || t.game.equals(MATCH)) {
      if (type == 366 && "1".equals(f.get("over"))) {
        boolean[] wins = others(t, s);
        endRound(t, wins);
      } else if (type == 366) {
        t.scores[s] = toInt(f.get("score"));
        sendOthers(t, s, "366&turn=" + s + "&score=" + t.scores[s] + "&result=0");
      } else if (type == 367) {
        sendOthers(t, s, line);
      } else if (type == 368) {
        t.boards[s] = f.get("map");
        sendOthers(t, s, line);
      }
    } else if (t.game.equals(LLK)) {
      if (type == 203) {
        t.scores[s] = toInt(f.get("score"));
        t.combos[s] = toInt(f.get("LianJi"));
        String m = f.get("m");
        if (m != null) {
          for (String cell : m.split(";")) {
            String[] rc = cell.split(",");
            int r = toInt(rc[0]), c = rc.length > 1 ? toInt(rc[1]) : -1;
            if (r >= 0 && r < 8 && c >= 0 && c < 9) t.cleared[s][r][c] = true;
          }
        }
        if (t.scores[s] >= 100) {
          boolean[] wins = new boolean[t.players.length];
          wins[s] = true;
          endRound(t, wins);
        } else {
          sendOthers(t, s, "203&posID=" + s + "&score=" + t.scores[s] + "&LianJi=" + t.combos[s] + "&result=0");
        }
      } else if (type == 202) {
        sendOthers(t, s, line);
      }
    } else if (t.game.equals(PUZZLE)) {
      if (type == 202) {
        sendOthers(t, s, line);
      } else if (type == 203) {
        String map = f.get("map");
        if ("win".equals(map)) {
          boolean[] wins = new boolean[t.players.length];
          wins[s] = true;
          endRound(t, wins);
        } else if ("over".equals(map)) {
          endRound(t, others(t, s));
        } else if (map != null) {
          t.boards[s] = map;
          sendOthers(t, s, "203&map=" + map + "&result=0");
        }
      }
    }
  }

  static void join(Player p, String game, int seats) {
    if (game == null || seats < 1) {
      log.println("id " + p.id + " dropped: no game or seats");
      return;
    }
    Table t = null;
    for (Table u : tables)
      if (u.game.equals(game) && u.players.length == seats && freeSeat(u) >= 0) {
        t = u;
        break;
      }
    if (t == null) {
      t = new Table();
      t.game = game;
      t.players = new Player[seats];
      tables.add(t);
    }
    p.seat = freeSeat(t);
    p.table = t;
    p.ready = true;
    t.players[p.seat] = p;
    sendSeats(t);
    if (t.running) send(p, restore(t, p.seat));
    else startIfReady(t);
  }

  static int freeSeat(Table t) {
    for (int i = 0; i < t.players.length; i++)
      if (t.players[i] == null) return i;
    return -1;
  }

  static void leave(Player p) {
    Table t = p.table;
    if (t == null) return;
    t.players[p.seat] = null;
    p.table = null;
    if (count(t) == 0) {
      tables.remove(t);
      log.println("table " + t.game + " dropped");
    } else {
      sendSeats(t);
    }
  }

  static int count(Table t) {
    int n = 0;
    for (Player q : t.players)
      if (q != null) n++;
    return n;
  }

  static void sendSeats(Table t) {
    StringBuilder ids = new StringBuilder(), names = new StringBuilder(), ready = new StringBuilder();
    for (int i = 0; i < t.players.length; i++) {
      Player q = t.players[i];
      if (i > 0) {
        ids.append(';');
        names.append(';');
        ready.append(';');
      }
      ids.append(q == null ? -1 : q.id);
      names.append(q == null ? "" : "玩家" + q.id);
      ready.append(q != null && q.ready ? 1 : 0);
    }
    for (Player q : t.players)
      if (q != null) send(q, "10&mySeat=" + q.seat + "&ids=" + ids + "&names=" + names + "&ready=" + ready);
  }

  static void startIfReady(Table t) {
    if (t.running) return;
    for (Player q : t.players)
      if (q == null || !q.ready) return;
    t.running = true;
    int n = t.players.length;
    t.scores = new int[n];
    t.combos = new int[n];
    t.boards = new String[n];
    t.cleared = new boolean[n][8][9];
    t.level = makeLevel(t);
    for (Player q : t.players) {
      q.ready = false;
      send(q, t.level.isEmpty() ? "11" : "11&" + t.level);
    }
  }

  static String makeLevel(Table t) {
    StringBuilder sb = new StringBuilder();
    if (t.game.equals(MATCH)) {
      // a gem that would make a line of three with the two before it, left or up, is drawn again
      sb.append("HeadValue=");
      int[][] g = new int[8][8];
      for (int r = 0; r < 8; r++)
        for (int c = 0; c < 8; c++) {
          do g[r][c] = random.nextInt(5);
          while (c > 1 && g[r][c] == g[r][c - 1] && g[r][c] == g[r][c - 2]
              || r > 1 && g[r][c] == g[r - 1][c] && g[r][c] == g[r - 2][c]);
          sb.append(g[r][c]).append(c < 7 ? ";" : r < 7 ? "," : "");
        }
      sb.append("&DaoJuVector=");
      List<Integer> cells = new ArrayList<>();
      for (int i = 0; i < 64; i++) cells.add(i);
      Collections.shuffle(cells, random);
      for (int i = 0; i < 3; i++)
        sb.append(i > 0 ? "," : "").append(cells.get(i) / 8).append(';').append(cells.get(i) % 8)
          .append(';').append(random.nextInt(2)).append(';').append(random.nextInt(2));
      sb.append("&DaoJuToDaoJuLan=-1;-1;-1;-1");
    } else if (t.game.equals(LLK)) {
      // 36 pairs; one pair in eight is a tool (kinds 0..4), the rest plain tiles (5..20)
      List<Integer> tiles = new ArrayList<>();
      for (int i = 0; i < 36; i++) {
        int kind = random.nextInt(8) == 0 ? random.nextInt(5) : 5 + random.nextInt(16);
        tiles.add(kind);
        tiles.add(kind);
      }
      Collections.shuffle(tiles, random);
      t.grid = new int[8][9];
      for (int i = 0; i < 72; i++) t.grid[i / 9][i % 9] = tiles.get(i);
      sb.append("map=").append(gridText(t.grid, null));
    } else if (t.game.equals(PUZZLE)) {
      // 11 rows of 8: rows 0..4 hold bubbles, the rest are empty
      sb.append("map=");
      for (int i = 0; i < 88; i++) sb.append(i < 40 ? (char) ('2' + random.nextInt(5)) : '1');
    }
    return sb.toString();
  }

  static String gridText(int[][] grid, boolean[][] cleared) {
    StringBuilder sb = new StringBuilder();
    for (int r = 0; r < 8; r++)
      for (int c = 0; c < 9; c++)
        sb.append(cleared != null && cleared[r][c] ? -1 : grid[r][c]).append(c < 8 ? ";" : r < 7 ? "," : "");
    return sb.toString();
  }

  // 25: the state of a running round for a player who took seat s
  static String restore(Table t, int s) {
    StringBuilder sb = new StringBuilder("25&CurClientState=1&CurwhosTurn=0&myTurn=" + s + "&score=");
    for (int i = 0; i < t.scores.length; i++) sb.append(i > 0 ? ";" : "").append(t.scores[i]);
    if (t.game.equals(ELOUS)) {
      sb.append("&map=").append(t.boards[s] == null ? "0,0," : t.boards[s]);
    } else if (t.game.equals(MATCH)) {
      sb.append('&').append(t.level);
    } else if (t.game.equals(LLK)) {
      sb.append("&map=").append(gridText(t.grid, t.cleared[s]));
      sb.append("&mapArr=");
      for (int r = 0; r < 8; r++)
        for (int c = 0; c < 9; c++)
          sb.append(t.grid[r][c] >= 0 ? 1 : 0).append(c < 8 ? ";" : r < 7 ? "," : "");
    } else if (t.game.equals(PUZZLE)) {
      sb.append('&').append(t.level);
      if (t.boards[s] != null) sb.append("&mapArr=").append(t.boards[s]);
    }
    return sb.toString();
  }

  static boolean[] others(Table t, int s) {
    boolean[] wins = new boolean[t.players.length];
    Arrays.fill(wins, true);
    wins[s] = false;
    return wins;
  }

  static void timeUp(Table t, int s) {
    boolean[] wins;
    if (t.game.equals(PUZZLE)) {
      wins = others(t, s);
    } else {
      int best = -1, top = Integer.MIN_VALUE;
      boolean tie = false;
      for (Player q : t.players) {
        if (q == null) continue;
        if (t.scores[q.seat] > top) {
          top = t.scores[q.seat];
          best = q.seat;
          tie = false;
        } else if (t.scores[q.seat] == top) {
          tie = true;
        }
      }
      if (tie) {
        wins = others(t, s);
      } else {
        wins = new boolean[t.players.length];
        wins[best] = true;
      }
    }
    endRound(t, wins);
  }

  // Ends the round: each player is told whether it won, in its game's result message.
  static void endRound(Table t, boolean[] wins) {
    t.running = false;
    int winner = -1, loser = -1;
    for (Player q : t.players) {
      if (q == null) continue;
      if (wins[q.seat] && winner < 0) winner = q.seat;
      if (!wins[q.seat] && loser < 0) loser = q.seat;
    }
    for (Player q : t.players) {
      if (q == null) continue;
      int seat = q.seat, result = wins[seat] ? 1 : 2;
      q.ready = false;
      if (t.game.equals(ELOUS) || t.game.equals(MATCH)) {
        send(q, "366&turn=" + seat + "&score=" + t.scores[seat] + "&result=" + result);
      } else if (t.game.equals(LLK)) {
        int w = wins[seat] || winner < 0 ? seat : winner;
        send(q, "203&posID=" + w + "&score=" + t.scores[w] + "&LianJi=" + t.combos[w] + "&result=" + result);
      } else if (t.game.equals(PUZZLE)) {
        int other = wins[seat] ? loser : winner;
        String map = other < 0 || t.boards[other] == null ? "over" : t.boards[other];
        send(q, "203&map=" + map + "&result=" + result);
      }
    }
  }
}
