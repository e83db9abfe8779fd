/*
 * Runs one player's side of a networked bubble-shooter round on a MIDP canvas. It keeps an 11 x 8
 * board whose odd rows are offset, a launcher aimed by keys or taps, and a stock of magic and
 * items gained by popping bubbles. Server messages load the level through handleState and
 * loadLevel, deliver attacks from other seats (type 202) and end the round (type 203), and the
 * player's own actions send 202 and 203 strings back. A 4 ms TimerTask started by loadLevel
 * advances flying bubbles, which on attaching run popMatches, dropFloating and placeItem; the same
 * task checks for a cleared top row, sends the board now and then, and greys the field after a
 * loss. render paints the cached boardBuffer plus sprites and queued effects from the shared
 * static state; init must run before reset or loadLevel.
 */
package game.puzzle;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import core.App;
import core.GameBase;
import core.Message;
import core.Room;

/**
 * Nearly all state is static, so the anonymous timer task, the key and pointer handlers and the
 * painting code all read and write one shared copy.
 */
public final class PuzzleScreen extends GameBase {

    /**
     * Loads images from an "image" folder under this class's package path and copies the
     * background into a mutable buffer that the boards are drawn onto. It then lays out every
     * screen rectangle around a 176 x 176 board centered on the screen. A failed image load is
     * swallowed, so any image after the failing one stays null.
     */
    public final void init() {
        try {
            String name = getClass().getName();
            // For a class game.puzzle.PuzzleScreen this yields "/game/puzzle/image/".
            String dir = "/" + name.substring(0, name.lastIndexOf('.')).replace('.', '/') + "/image/";
            Image bg = Image.createImage(dir + "backImg.png");
            // An image loaded from a file is immutable in MIDP, while a blank image made by size
            // is mutable; copying the background into one lets later code take its Graphics and
            // draw bubbles into it. Anchor 20 is TOP | LEFT.
            boardBuffer = Image.createImage(bg.getWidth(), bg.getHeight());
            boardBuffer.getGraphics().drawImage(bg, 0, 0, 20);
            flagImage  = Image.createImage(dir + "flagImg.png");
            magicImage = Image.createImage(dir + "magicImg.png");
            popImage   = Image.createImage(dir + "popImg.png");
            mapPopImage= Image.createImage(dir + "mapPopImg.png");
            popW      = popImage.getWidth();
            popH      = popImage.getHeight();
            mapPopW   = mapPopImage.getWidth();
            mapPopH   = mapPopImage.getHeight();
        } catch (Exception ex) {}

        screenW = App.screenWidth;
        screenH = App.screenHeight;
        // Centers the 176 px board, for example a 240 x 320 screen gives boardX 32 and boardY 72;
        // the own field (panel) starts 4 px right and 6 px down from it.
        boardX  = (screenW - 176) / 2;
        boardY  = (screenH - 176) / 2;
        panelX  = boardX + 4;
        panelY  = boardY + 6;
        panelW  = 104;
        panelH  = 142;
        // stockGrid holds origin x, origin y, cell width, cell height, column count and row count.
        // With 4 columns and 3 rows, rows 1 and 2 are magic slots and row 3 shows items, as
        // drawStock and handleCommand read them.
        stockGrid = new int[6];
        stockGrid[0] = boardX + 4 + panelW + 12;
        stockGrid[1] = boardY + 99;
        stockGrid[2] = 12;
        stockGrid[3] = 12;
        stockGrid[4] = 4;
        stockGrid[5] = 3;
        // aimArea and shootArea are x, y, width, height; the 17 px shoot square sits centered
        // inside the 35 px aim pad, both centers at boardX + 144 and boardY + 154 in integer
        // terms.
        aimArea      = new int[4];
        aimArea[0]   = boardX + 127;
        aimArea[1]   = boardY + 137;
        aimArea[2]   = 35;
        aimArea[3]   = 35;
        shootArea    = new int[4];
        shootArea[0] = boardX + 136;
        shootArea[1] = boardY + 146;
        shootArea[2] = 17;
        shootArea[3] = 17;
        // The launcher sits under the middle of the field, 15 px below its bottom edge (panelY +
        // 142 + 15), and the next-bubble preview 35 px to its right.
        launchX = panelX + panelW / 2 - 2;
        launchY = panelY + panelH + 4 + 6 + 5;
        nextX   = launchX + 35;
        nextY   = launchY - 6;
        // flying has 5 shot slots of 9 ints: active flag (-1 free), pixel x, pixel y, angle index,
        // color, x and y in thousandths, and the last free column and row passed. popping has 20
        // slots of counter, x, y and color; falling has 8 slots of counter, column and row; queue
        // holds 20 item codes with -1 for empty.
        flying   = new int[5][9];
        popping  = new int[20][4];
        falling  = new int[8][3];
        queue    = new int[20];
        random = new Random();
        effects = new Vector();
    }

    /**
     * Drops every array and image and stops the timer; after this, reset and loadLevel fail until
     * init runs again.
     */
    public final void releaseResources() {
        flying = null;
        popping = null;
        falling = null;
        queue = null;
        random = null;
        boardBuffer = null;
        flagImage = null;
        magicImage = null;
        popImage = null;
        mapPopImage = null;
        board = null;
        reserveGrid = null;
        // Cancelling before nulling stops the task from running another tick against arrays that
        // are now null.
        if (timer != null) timer.cancel();
        timer = null;
        timerTask = null;
        if (effects != null) {
            effects.removeAllElements();
            Effect.sharedImage = null;
            effects = null;
        }
    }

    /**
     * Clears all per-round state: empty slots, no stock or items, aim straight up, countdown 10.
     * init must have run first.
     */
    public final void reset() {
        // Each color is Math.abs(random.nextInt()) % 5, a value 0 to 4 that picks a frame of
        // popImage.
        effects.removeAllElements();
        curBubble  = (byte) (Math.abs(random.nextInt()) % 5);
        nextBubble = (byte) (Math.abs(random.nextInt()) % 5);
        // -1 in column 0 marks a slot free; findRow(…, -1, 0) and the fire code look for exactly
        // that value.
        for (int f = 0; f < flying.length; ++f) flying[f][0] = -1;
        for (int f = 0; f < falling.length; ++f) falling[f][0] = -1;
        for (int f = 0; f < popping.length; ++f) popping[f][0] = -1;
        bigMagic   = 0;
        smallMagic = 0;
        for (int q = 0; q < queue.length; ++q) queue[q] = -1;
        // The item grid is allocated once and only cleared on later rounds.
        if (reserveGrid == null) reserveGrid = new byte[11][8];
        for (int y = 0; y < 11; ++y) {
            for (int x = 0; x < 8; ++x) {
                reserveGrid[y][x] = -1;
            }
        }
        // greyRow 10 is the bottom row, so nothing is grey until endRound starts lowering it after
        // a loss.
        greyRow     = 10;
        comboCount  = 0;
        shotCount   = 0;
        mirrored    = false;
        // Index 21 is the middle of the tables, where sinTable is 0 and cosTable is -1000, so the
        // launcher points straight up.
        angle       = 21;
        gameAction  = -1;
        keyCode     = -1;
        selCol      = 1;
        selRow      = 1;
        countdown   = 10;
        Effect.effectSeq = 0;
        selected    = false;
        won         = false;
        lost        = false;
        // Clears only the mini map rectangle of the buffer; the own field is cleared by
        // redrawBoard.
        Graphics g = boardBuffer.getGraphics();
        g.setColor(0);
        g.fillRect(boardRect[0], boardRect[1], boardRect[2], boardRect[3]);
    }

    /**
     * Starts a level: resets round state, decodes the board from the "map" string, draws the mini
     * map and the own field into the buffer, and starts the 4 ms timer.
     */
    protected final void loadLevel(Message msg) {
        GameBase.timeLimit = 1800;
        phase = 0;
        reset();
        // A fresh array holds 0 in every cell, so when "map" is absent or shorter than 88
        // characters the cells it leaves out hold color 0.
        board = null;
        board = new byte[11][8];
        String mapStr = msg.getString("map");
        if (mapStr != null) {
            // One digit per cell, row-major with 8 per row; the stored value is the digit minus 2,
            // so 0 and 1 become negative (empty) and 2 to 6 become colors 0 to 4. For example
            // character 9 is x 1, y 1, and a "4" there stores 2.
            for (int i = 0; i < mapStr.length(); ++i) {
                String ch = mapStr.substring(i, i + 1);
                int x = i % 8;
                int y = i / 8;
                board[y][x] = (byte) (Integer.parseInt(ch) - 2);
            }
        }
        Graphics g = boardBuffer.getGraphics();
        g.setColor(0);
        g.fillRect(boardRect[0], boardRect[1], boardRect[2], boardRect[3]);
        // 56 / 8 and 77 / 11 both give 7 px cells; odd rows shift right by 7 / 2 = 3 px, mirroring
        // the 6 px shift of the full-size field.
        int cellW = boardRect[2] / 8;
        int cellH = boardRect[3] / 11;
        for (int y = 0; y < 11; ++y) {
            for (int x = 0; x < 8; ++x) {
                int px = boardRect[0] + cellW * x;
                int py = boardRect[1] + cellH * y;
                if (y % 2 == 1) px += cellW / 2;
                if (board[y][x] >= 0) {
                    GameBase.drawSpriteFrame(g, mapPopW, mapPopH, mapPopImage, px, py, 5, 1, board[y][x], 0);
                }
            }
        }
        redrawBoard();
        // startTimer cancels any task already running, so a reloaded level never has two ticking.
        startTimer();
        GameBase.refresh();
    }

    /**
     * clientState -2 or phase 3 shows the loading panel and clientState 1 the game; any other
     * state draws nothing here. An exception while painting drops that frame.
     */
    public final void render(Graphics g) {
        try {
            if (GameBase.clientState == -2 || phase == 3) drawLoading(g);
            else if (GameBase.clientState == 1) paintGame(g);
        } catch (Exception ex) {}
    }

    public final void onMessage(Message msg) {
        switch (msg.getType()) {
            case 202:
                // Attack or item from another seat; it is ignored unless addressed to this seat
                // while the round is still running.
                int toNo = Integer.parseInt(msg.getString("To"));
                if (toNo == GameBase.mySeat && !won && !lost) {
                    byte value = (byte) Integer.parseInt(msg.getString("value"));
                    int fromNo = Integer.parseInt(msg.getString("From"));
                    // Turns the sender into a seat offset from this player, for example 4 players,
                    // mySeat 3 and From 1 gives 4 + (1 - 3) = 2, while From 0 with mySeat 2 of 2
                    // gives 2 + (0 - 2) = 0.
                    int bubbleNo = fromNo > GameBase.mySeat ? fromNo - GameBase.mySeat : Room.playerCount + (fromNo - GameBase.mySeat);
                    Effect ef = new Effect(bubbleNo, this);
                    ef.kind = value;
                    // Kind 6 is drawn by paintIncomingMagic and needs to know whether the magic
                    // was big or small; kinds 0 to 4 are items passed on as they are.
                    if (ef.kind == 6) {
                        int isBig = Integer.parseInt(msg.getString("isBig"));
                        if (isBig == 1) ef.big = 1;
                        else ef.small = 1;
                    }
                    effects.addElement(ef);
                }
                break;

            case 25:
                handleState(msg);
                break;

            case 203:
                // busy makes paintGame return at once while the mini map in the buffer is being
                // rewritten.
                busy = true;
                try {
                    String mapStr = msg.getString("map");
                    // "over" carries no board; anything else is one digit per cell, laid out like
                    // loadLevel's mini map, and digits below 2 leave the cell black.
                    if (!mapStr.equals("over")) {
                        Graphics g = boardBuffer.getGraphics();
                        g.setColor(0);
                        g.fillRect(boardRect[0], boardRect[1], boardRect[2], boardRect[3]);
                        int cellW = boardRect[2] / 8;
                        int cellH = boardRect[3] / 11;
                        String ch = null;
                        for (int i = 0; i < mapStr.length(); ++i) {
                            ch = mapStr.substring(i, i + 1);
                            int px = boardRect[0] + cellW * (i % 8);
                            int py = boardRect[1] + cellH * (i / 8);
                            if (i / 8 % 2 == 1) px += cellW / 2;
                            if (Integer.parseInt(ch) >= 2) {
                                GameBase.drawSpriteFrame(g, mapPopW, mapPopH, mapPopImage, px, py, 5, 1, Integer.parseInt(ch) - 2, 0);
                            }
                        }
                    }
                } catch (Exception ex) {}
                // Cleared outside the try, so a bad map string cannot leave painting switched off.
                busy = false;
                // A result other than 1 or 2 changes nothing.
                int result = Integer.parseInt(msg.getString("result"));
                if (result == 1) {       // this player wins
                    // Phase 5 blocks play input and makes the timer cancel itself on its next
                    // refresh tick.
                    phase = 5;
                    App.playSound(2);
                    GameBase.showResult(msg);
                    GameBase.refresh();
                    break;
                } else if (result == 2) { // this player loses
                    phase = 4;
                    // greyRow -1 is what lets paintGame show the GAME OVER panel.
                    greyRow = -1;
                    GameBase.showResult(msg);
                    App.playSound(2);
                    GameBase.refresh();
                }
                break;
        }
    }

    /**
     * Synchronized on the screen, the same lock the timer takes for auto-fire, so a key cannot
     * change the phase in the middle of that. In phases 4 and 5 any key sets clientState -4 to
     * leave the result; otherwise phase 0 routes to handleKey and phase 1 to handleCommand.
     */
    public final synchronized void onKeyPressed(int key, int action) {
        if (GameBase.clientState == -2 || GameBase.clientState == -600 || GameBase.clientState == -6 || GameBase.clientState == -5) return;
        if (phase == 5 || phase == 4) {
            GameBase.clientState = -4;
            GameBase.refresh();
            return;
        }
        if (phase == 0 && !won && !lost) handleKey(key, action);
        else if (phase == 1 && !won && !lost) handleCommand(key, action);
    }

    /**
     * A tap on the button is handled first, while loading or outside phases 3 to 5; after that the
     * same state gating as for keys applies, and taps act only in phase 0.
     */
    public final void onPointerPressed(int x, int y) {
        if (GameBase.hitTest(x, y, GameBase.buttonX, GameBase.buttonY, GameBase.buttonWidth, GameBase.buttonHeight)
                && (GameBase.clientState == -2 || phase != 4 && phase != 3 && phase != 5)) {
            GameBase.pressButton();
            return;
        }
        if (GameBase.clientState == -2 || GameBase.clientState == -600 || GameBase.clientState == -6 || GameBase.clientState == -5) return;
        if (phase == 5 || phase == 4) {
            GameBase.clientState = -4;
            GameBase.refresh();
            return;
        }
        if (phase == 0 && !won && !lost) handleTap(x, y);
    }

    /**
     * The zones are tried in order: own field (cast magic on self), mini map (cast magic at the
     * next seat), stock grid (select or use). The aim pad check below runs separately, whatever
     * the first chain did.
     */
    private final void handleTap(int x, int y) {
        // With any magic in stock, a tap on the own field spends one, big before small.
        if (x > panelX && x < panelX + panelW && y > panelY && y < panelY + panelH && bigMagic + smallMagic > 0) {
            selected = false;
            Effect ef = new Effect(0, this);
            ef.kind = 5;
            if (bigMagic > 0) ef.big = 1;
            else ef.small = 1;
            effects.addElement(ef);
            if (bigMagic > 0) --bigMagic;
            else --smallMagic;
        } else if (x > boardX + boardRect[0] && x < boardX + boardRect[0] + boardRect[2] &&
                   y > boardY + boardRect[1] && y < boardY + boardRect[1] + boardRect[3] && bigMagic + smallMagic > 0) {
            selected = false;
            Effect ef = new Effect(1, this);
            ef.kind = 7;
            effects.addElement(ef);
            // The target is the next seat round the table, for example mySeat 3 of 4 gives seat 0.
            // The outgoing effect is queued first; an empty target seat only plays sound 1 and
            // spends nothing.
            int targetNo = 1 + GameBase.mySeat;
            targetNo %= Room.playerCount;
            if (GameBase.seatIds[targetNo] < 0) {
                App.playSound(1);
                return;
            }
            StringBuffer sb = new StringBuffer();
            sb.append(Integer.toString(202));
            sb.append("&From=");
            sb.append(GameBase.mySeat);
            sb.append("&To=");
            sb.append(targetNo);
            sb.append("&value=");
            sb.append("6");
            sb.append("&isBig=");
            if (bigMagic > 0) sb.append("1");
            else sb.append("0");
            App.getConnection().send(sb.toString());
            if (bigMagic > 0) --bigMagic;
            else --smallMagic;
        } else if (x > stockGrid[0] && y > stockGrid[1] &&
                   x < stockGrid[0] + stockGrid[2] * stockGrid[4] &&
                   y < stockGrid[1] + stockGrid[3] * stockGrid[5]) {
            // col and row are 1-based, for example a tap 13 px right of and 26 px below the grid
            // origin gives col 2, row 3.
            int col = (x - stockGrid[0]) / stockGrid[2] + 1;
            int row = (y - stockGrid[1]) / stockGrid[3] + 1;
            // A second tap on the selected cell uses it through handleCommand with FIRE, the same
            // path as the key menu.
            if (selected && col == selCol && selRow == row) {
                handleCommand(0, Canvas.FIRE);
            } else if (row == 1 || row == 2) {
                // A magic slot is selectable only if that much magic is held: slot (row - 1) * 4 +
                // col, so row 2, col 1 is slot 5 and needs 5 magic.
                if (bigMagic + smallMagic >= (row - 1) * stockGrid[4] + col) {
                    selected = true;
                    selCol = col;
                    selRow = row;
                }
            } else if (row == 3 && queue[col - 1] >= 0) {
                selected = true;
                selCol = col;
                selRow = row;
            }
        }

        if (x >= aimArea[0] && y >= aimArea[1] &&
            x <= aimArea[0] + aimArea[2] && y <= aimArea[1] + aimArea[3]) {
            // dx and dy are measured from the pad center; the sign tests split the pad into left,
            // top and right triangles around the shoot square.
            int dx = x - (aimArea[0] + aimArea[2] / 2);
            int dy = y - (aimArea[1] + aimArea[3] / 2);
            if ((x < shootArea[0] && ((dx < dy && dy <= 0) || (dx < -dy && dy > 0)))) {
                if (angle > 0) --angle;
            } else if (y < shootArea[1] && ((dx > dy && dx <= 0) || (dx < -dy && dx > 0))) {
                // Tapping the top of the pad straightens the launcher.
                angle = 21;
            } else if (x > shootArea[0] + shootArea[2] && ((dx > -dy && dy <= 0) || (dx > dy && dy > 0))) {
                if (angle < 42) ++angle;
            } else if (x > shootArea[0] && x < shootArea[0] + shootArea[2] &&
                       y > shootArea[1] && y < shootArea[1] + shootArea[3] && reloadTicks >= 30) {
                countdown = 10;
                ++shotCount;
                // Uses the first free of the five slots; if none is free no bubble leaves, but
                // shotCount, countdown and the colors still change.
                for (int i = 0; i < flying.length; ++i) {
                    if (flying[i][0] == -1) {
                        reloadTicks = 0;
                        flying[i][0] = 0;
                        flying[i][1] = launchX;
                        flying[i][2] = launchY;
                        flying[i][3] = angle;
                        flying[i][4] = curBubble;
                        // Position is kept in thousandths of a pixel so the per-step table values
                        // can add fractional movement.
                        flying[i][5] = launchX * 1000;
                        flying[i][6] = launchY * 1000;
                        flying[i][7] = -1;
                        flying[i][8] = -1;
                        App.playSound(0);
                        break;
                    }
                }
                curBubble  = nextBubble;
                nextBubble = (byte) (Math.abs(random.nextInt()) % 5);
            }
        }
    }

    /**
     * Draws one field cell into g at coordinates relative to the board, since g targets
     * boardBuffer, which is painted at boardX, boardY. Cells are 13 px and odd rows shift 6 px;
     * for example col 2, row 1 lands at x 4 + 26 + 6 = 36, y 6 + 13 = 19.
     */
    public final void drawBubble(int color, Graphics g, int col, int row) {
        int py = panelY - boardY + row * 13;
        int px;
        if (row % 2 == 0) {
            px = panelX - boardX + col * 13;
        } else {
            px = panelX - boardX + col * 13 + 6;
        }
        GameBase.drawSpriteFrame(g, popW, popH, popImage, px, py, 8, 1, color, 0);
        // bubbles that hold an item carry a flag
        if (color < 5 && reserveGrid[row][col] >= 0) {
            // Centers the flag in the 13 px cell, moved 1 px right and down.
            g.drawImage(flagImage, px + (13 - flagImage.getWidth()) / 2 + 1, py + (13 - flagImage.getHeight()) / 2 + 1, 20);
        }
    }

    /**
     * The red frame marks the cursor while the menu is open or a tapped cell is selected. Magic
     * slots show big magic first, then small, for example bigMagic 2 and smallMagic 3 fill slots 0
     * and 1 with frame 5 and slots 2 to 4 with frame 6.
     */
    private final void drawStock(Graphics g) {
        if (phase == 1 || selected) {
            g.setColor(255, 0, 0);
            g.drawRect(stockGrid[0] + (selCol - 1) * stockGrid[2] - 1, stockGrid[1] + (selRow - 1) * stockGrid[3] - 1,
                    stockGrid[2], stockGrid[3]);
        }
        // 4 * (3 - 1) = 8 magic slots are drawn, so magic beyond 8 has no icon.
        for (int i = 0; i < stockGrid[4] * (stockGrid[5] - 1); i++) {
            int px = stockGrid[0] + i % stockGrid[4] * stockGrid[2];
            int py = stockGrid[1] + i / stockGrid[4] * stockGrid[3];
            if (i < bigMagic) {
                GameBase.drawImageFrame(g, magicImage, px, py, 7, 1, 5, 0);
            } else if (i < bigMagic + smallMagic) {
                GameBase.drawImageFrame(g, magicImage, px, py, 7, 1, 6, 0);
            }
        }
        // Only queue[0] to queue[3] are shown, in the third row, with the item code as the frame.
        for (int i = 0; i < stockGrid[4]; i++) {
            int px = stockGrid[0] + i % stockGrid[4] * stockGrid[2];
            int py = stockGrid[1] + 2 * stockGrid[3];
            if (queue[i] >= 0) {
                GameBase.drawImageFrame(g, magicImage, px, py, 7, 1, queue[i], 0);
            }
        }
    }

    /**
     * Shows seat 1's name when this player is seat 0 and seat 0's name otherwise, just below the
     * mini map.
     */
    private final void drawOpponentName(Graphics g) {
        String name;
        if (GameBase.mySeat == 0) {
            name = GameBase.playerNames[1];
        } else {
            name = GameBase.playerNames[0];
        }
        int x = boardRect[0] + boardX;
        int y = boardRect[1] + boardRect[3] + boardY;
        g.setColor(0);
        g.drawString(name, x, y, 20);
    }

    /**
     * No lower bound: the timer auto-fires only while countdown is exactly 0, and firing sets it
     * back to 10.
     */
    public final void tickCountdown() { --countdown; }

    // The hall's one-second clock counts the auto-fire countdown down.
    public final void tick() { tickCountdown(); }

    /**
     * Builds and schedules the round's only repeating task. Each run checks the client state,
     * counts the tick and reload, repeats held turn keys, runs the grey-out after a loss,
     * auto-fires on an expired countdown, then advances the board and requests a repaint every 7
     * ticks.
     */
    private final void startTimer() {
        // Cancelling both the old task and the old timer keeps exactly one task ticking after a
        // level reload.
        if (timerTask != null) timerTask.cancel();
        timerTask = null;
        timerTask = new TimerTask() {
            public final void run() {
                // The task does nothing outside client states 1 and -4.
                if (GameBase.clientState != 1 && GameBase.clientState != -4) return;
                ++tick;
                // reloadTicks stops at 30, the value the fire checks require.
                if (reloadTicks < 30) ++reloadTicks;
                // held left/right keys keep turning the launcher
                if ((gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) && tick % 8 == 0) {
                    // This goes through onKeyPressed, so in phase 1 a held key moves the stock
                    // cursor instead. Every 8 ticks is about 32 ms.
                    onKeyPressed(keyCode, gameAction);
                }
                // Once lost, only the grey-out runs; bubbles and animations freeze.
                if (lost) { endRound(); return; }
                // countdown ran out: fire automatically
                if (countdown == 0 && (phase == 0 || phase == 1)) {
                    // Forces phase 0 so that onKeyPressed routes to the fire branch of handleKey,
                    // even from the stock menu, and then restores the phase. It fires only once
                    // reloadTicks reaches 30, and firing resets countdown to 10; until then it
                    // tries again on every tick. The screen's lock keeps a key from changing the
                    // phase in between.
                    synchronized (PuzzleScreen.this) {
                        int phaseSave = phase;
                        phase = 0;
                        onKeyPressed(0, Canvas.FIRE);
                        phase = phaseSave;
                    }
                }
                // checkWin and sendMap read the board before moveBubbles moves bubbles and possibly
                // changes it. An exception skips the remaining steps of this tick.
                try {
                    checkWin();
                    sendMap();
                    moveBubbles();
                    growFalling();
                    advancePopping();
                } catch (Exception ex) {}
                // A repaint every 7 ticks is about every 28 ms. Once phase is 5 the timer is
                // cancelled there for good.
                if (tick % 7 == 0) {
                    GameBase.refresh();
                    if (phase == 5) timer.cancel();
                }
            }

            // The round is won when every top-row cell is empty; won makes the "win" message go
            // out only once.
            private final void checkWin() {
                if (won) return;
                for (int i = 0; i < 8; ++i) {
                    if (board[0][i] >= 0) return;
                }
                won = true;
                StringBuffer sb = new StringBuffer(100);
                sb.append(Integer.toString(203));
                sb.append("&map=win");
                App.getConnection().send(sb.toString());
            }

            // Every 500 ticks (about 2 s) sends all 88 cells as board value + 2, the inverse of
            // loadLevel's decoding: empty -1 goes out as 1 and color 0 as 2.
            private final void sendMap() {
                if (tick % 500 != 0) return;
                StringBuffer sb = new StringBuffer(200);
                sb.append(Integer.toString(203));
                sb.append("&map=");
                for (int y = 0; y < 11; ++y) {
                    for (int x = 0; x < 8; ++x) {
                        sb.append(board[y][x] + 2);
                    }
                }
                App.getConnection().send(sb.toString());
            }

            private final void sendOver() {
                StringBuffer sb = new StringBuffer(100);
                sb.append(Integer.toString(203));
                sb.append("&map=over");
                App.getConnection().send(sb.toString());
            }

            // Every 5 ticks greyRow drops by one, greying one more row from the bottom. Once it
            // is below 0 the timer stops and "over" is sent. Starting from 10 this takes 12 steps,
            // about 60 ticks.
            private final void endRound() {
                if (tick % 5 == 0) {
                    if (greyRow >= 0) --greyRow;
                    else { timer.cancel(); sendOver(); }
                    GameBase.refresh();
                }
            }

            // Each falling marker counts 0 to 12 and is freed on the tick after that, so it shows
            // for 13 ticks.
            private final void growFalling() {
                for (int i = 0; i < falling.length; ++i) {
                    if (falling[i][0] >= 0) {
                        if (falling[i][0] < 12) ++falling[i][0];
                        else falling[i][0] = -1;
                    }
                }
            }

            // Dropped bubbles move 13 px down when the counter reaches 29 and 59, and are freed
            // after 60 or once they pass the field's bottom edge.
            private final void advancePopping() {
                for (int i = 0; i < popping.length; ++i) {
                    if (popping[i][0] >= 0) {
                        if (popping[i][2] >= panelY + panelH) popping[i][0] = -1;
                        else if (popping[i][0] < 60) {
                            ++popping[i][0];
                            if (popping[i][0] % 30 == 29) popping[i][2] += 13;
                        } else popping[i][0] = -1;
                    }
                }
            }
        };
        // Timer.schedule with delay 0 and period 4 ms runs the task at once and then repeatedly.
        if (timer != null) timer.cancel();
        timer = null;
        timer = new Timer();
        timer.schedule(timerTask, 0L, 4L);
    }

    /**
     * Clearing the held key stops the timer's repeat of LEFT and RIGHT.
     */
    public final void onKeyReleased(int key, int action) {
        gameAction = -1;
        keyCode    = -1;
    }

    /**
     * Phase 0 keys aim, cast magic on self, open the stock menu or fire. angle stays within 0..42.
     */
    private final void handleKey(int key, int action) {
        // Kept so the timer can repeat a held LEFT or RIGHT.
        gameAction = action;
        keyCode    = key;
        // Key 1 opens the stock menu only if some magic or item is held, with the cursor at the
        // top-left cell.
        if (key == Canvas.KEY_NUM1) {
            if (bigMagic + smallMagic > 0) {
                phase = 1;
            } else {
                for (int i = 0; i < queue.length; ++i) {
                    if (queue[i] >= 0) phase = 1;
                }
            }
            if (phase == 1) { selCol = 1; selRow = 1; }
        } else if (action == Canvas.UP) {
            angle = 21;
        } else if (action == Canvas.LEFT && !mirrored || mirrored && action == Canvas.RIGHT) {
            if (angle > 0) --angle;
        } else if (action == Canvas.RIGHT && !mirrored || mirrored && action == Canvas.LEFT) {
            if (angle < 42) ++angle;
        } else if (key == Canvas.KEY_NUM3 && bigMagic + smallMagic > 0) {
            Effect ef = new Effect(0, this);
            ef.kind = 5;
            if (bigMagic > 0) ef.big = 1;
            else ef.small = 1;
            effects.addElement(ef);
            if (bigMagic > 0) --bigMagic;
            else --smallMagic;
        } else if (action == Canvas.FIRE && reloadTicks >= 30) {
            countdown = 10;
            ++shotCount;
            for (int i = 0; i < flying.length; ++i) {
                if (flying[i][0] == -1) {
                    reloadTicks = 0;
                    flying[i][0] = 0;
                    flying[i][1] = launchX;
                    flying[i][2] = launchY;
                    flying[i][3] = angle;
                    flying[i][4] = curBubble;
                    flying[i][5] = launchX * 1000;
                    flying[i][6] = launchY * 1000;
                    flying[i][7] = -1;
                    flying[i][8] = -1;
                    App.playSound(0);
                    break;
                }
            }
            curBubble  = nextBubble;
            nextBubble = (byte) (Math.abs(random.nextInt()) % 5);
        }
    }

    /**
     * Stock menu: direction keys move the cursor over the 4 x 3 stock grid, and key 1 leaves the
     * menu.
     */
    private final void handleCommand(int key, int action) {
        if (key == Canvas.KEY_NUM1) {
            phase = 0;
        } else if (action == Canvas.LEFT && selCol > 1) {
            --selCol;
        } else if (action == Canvas.RIGHT && selCol < stockGrid[4]) {
            ++selCol;
        } else if (action == Canvas.UP && selRow > 1) {
            --selRow;
        } else if (action == Canvas.DOWN && selRow < stockGrid[5]) {
            ++selRow;
        } else if ((selRow < stockGrid[5] && bigMagic + smallMagic >= selCol + stockGrid[4] * (selRow - 1))) {
            int spellNo = selCol + stockGrid[4] * (selRow - 1);
            // Key 3 casts on the own field; FIRE sends the magic to the next seat.
            if (key == Canvas.KEY_NUM3) {
                Effect ef = new Effect(0, this);
                ef.kind = 5;
                if (bigMagic >= spellNo) ef.big = 1;
                else ef.small = 1;
                effects.addElement(ef);
            } else if (action == Canvas.FIRE) {
                Effect ef = new Effect(1, this);
                ef.kind = 7;
                effects.addElement(ef);
                int targetNo = 1 + GameBase.mySeat;
                targetNo %= Room.playerCount;
                if (GameBase.seatIds[targetNo] < 0) {
                    App.playSound(1);
                    return;
                }
                StringBuffer sb = new StringBuffer();
                sb.append(Integer.toString(202));
                sb.append("&From=");
                sb.append(GameBase.mySeat);
                sb.append("&To=");
                sb.append(targetNo);
                sb.append("&value=");
                sb.append("6");
                sb.append("&isBig=");
                if (bigMagic >= spellNo) sb.append("1");
                else sb.append("0");
                App.getConnection().send(sb.toString());
            }
            // Magic is spent for a self cast or a sent attack, but not when the empty-seat check
            // returned above.
            if (key == Canvas.KEY_NUM3 || action == Canvas.FIRE) {
                if (bigMagic >= spellNo) --bigMagic;
                else --smallMagic;
            }
        } else if (selRow == stockGrid[5] && action == Canvas.FIRE) {
            if (queue[selCol - 1] >= 0) {
                if (queue[selCol - 1] == 0 || queue[selCol - 1] == 1 || queue[selCol - 1] == 3) {
                    int targetNo = 1 + GameBase.mySeat;
                    targetNo %= Room.playerCount;
                    if (GameBase.seatIds[targetNo] < 0) {
                        App.playSound(1);
                        return;
                    }
                    Effect ef = new Effect(1, this);
                    ef.kind = 7;
                    effects.addElement(ef);
                    StringBuffer sb = new StringBuffer();
                    sb.append(Integer.toString(202));
                    sb.append("&From=");
                    sb.append(GameBase.mySeat);
                    sb.append("&To=");
                    sb.append(targetNo);
                    sb.append("&value=");
                    sb.append(queue[selCol - 1]);
                    App.getConnection().send(sb.toString());
                } else {
                    Effect ef = new Effect(0, this);
                    ef.kind = (byte) queue[selCol - 1];
                    effects.addElement(ef);
                }
                // Removes the used item and shifts later ones left so the queue stays packed from
                // index 0; for example [3, 0, 2, -1, …] using col 2 becomes [3, 2, -1, …]. The
                // cursor steps left if its slot is now empty.
                queue[selCol - 1] = -1;
                for (int q = selCol; q < queue.length; ++q) queue[q - 1] = queue[q];
                queue[queue.length - 1] = -1;
                if (queue[selCol - 1] == -1 && selCol > 1) --selCol;
            }
        }

        // The menu closes by itself once no magic or item is left.
        if (bigMagic + smallMagic > 0) return;
        for (int i = 0; i < queue.length; ++i) {
            if (queue[i] >= 0) return;
        }
        phase = 0;
    }

    /**
     * The wrap width for side names is half of what the status text leaves of 176 px, less 2; for
     * example a text 100 px wide gives (176 - 100) / 2 - 2 = 36 px.
     */
    private final void drawLoading(Graphics g) {
        g.setColor(0, 68, 128);
        g.fillRect(0, 0, screenW, screenH);
        g.setColor(255, 255, 255);
        g.drawRect(boardX, boardY, 175, 175);
        int w = g.getFont().stringWidth(GameBase.statusText) + 4;
        int h = g.getFont().getHeight() + 4;
        int x = (App.screenWidth - w) / 2;
        int y = (App.screenHeight - h) / 2;
        GameBase.drawPanel(g, x, y, w, h);
        g.setColor(0);
        g.drawString(GameBase.statusText, x + 2, y + 2, 20);
        try {
            int textW = g.getFont().stringWidth(GameBase.statusText) + 4;
            for (int seat = 0; seat < Room.playerCount; seat++) {
                drawPlayer(g, seat, (176 - textW) / 2 - 2);
            }
        } catch (Exception ex) {}
        if (App.touchEnabled) {
            g.drawImage(GameBase.buttonImage, GameBase.buttonX, GameBase.buttonY, 20);
        }
    }

    /**
     * Two-line panel centered on the own field; its width comes from "GAME", and each word is
     * centered on its own width.
     */
    private final void drawGameOver(Graphics g) {
        String top = "GAME";
        String bottom = "OVER";
        int w = App.font.stringWidth(top) + 14;
        int h = App.font.getHeight() * 2 + 8;
        int x = panelX + (panelW - w) / 2;
        int y = panelY + (panelH - h) / 2;
        GameBase.drawPanel(g, x, y, w, h);
        g.setColor(0);
        int lineH = App.font.getHeight();
        g.drawString(top, panelX + (panelW - App.font.stringWidth(top)) / 2, y + 2, 20);
        g.drawString(bottom, panelX + (panelW - App.font.stringWidth(bottom)) / 2, y + 4 + lineH, 20);
    }

    private final void drawWin(Graphics g) {
        String text = "YOU WIN";
        int w = App.font.stringWidth(text) + 14;
        int h = App.font.getHeight() + 8;
        int x = panelX + (panelW - w) / 2;
        int y = panelY + (panelH - h) / 2;
        GameBase.drawPanel(g, x, y, w, h);
        g.setColor(0);
        g.drawString(text, panelX + (panelW - App.font.stringWidth(text)) / 2, y + 2, 20);
    }

    /**
     * Clears the own field in the buffer and draws every occupied cell; after a loss, rows at or
     * below greyRow are drawn with color 7. Board cells must not carry the 0x10 mark when this
     * runs.
     */
    public final void redrawBoard() {
        Graphics g = boardBuffer.getGraphics();
        g.setColor(0);
        g.fillRect(panelX - boardX, panelY - boardY, panelW, 143);
        for (int row = 0; row < 11; row++) {
            for (int col = 0; col < 8; col++) {
                if (board[row][col] >= 0) {
                    // after losing, rows turn grey one by one from the bottom up
                    if (lost && row >= greyRow) {
                        drawBubble(7, g, col, row);
                    } else {
                        drawBubble(board[row][col], g, col, row);
                    }
                }
            }
        }
    }

    /**
     * Paints back to front: background, buffer, the grey losing bubble, shots, dropped and falling
     * bubbles, the arrow, stock, launcher bubbles, countdown, name, effects, button and the end
     * panels.
     */
    private final void paintGame(Graphics g) {
        if (busy) {
            return;
        }
        g.setColor(0, 64, 128);
        g.fillRect(0, 0, screenW, screenH);
        // During the grey-out the field is redrawn every frame, so each drop of greyRow shows up.
        if (lost) {
            redrawBoard();
        }
        if (boardBuffer != null) {
            g.drawImage(boardBuffer, boardX, boardY, 20);
        }
        if (lost) {
            GameBase.drawSpriteFrame(g, popW, popH, popImage, dropX, dropY, 8, 1, 7, 0);
        }
        for (int i = 0; i < flying.length; i++) {
            if (flying[i][0] >= 0) {
                // Shot positions are centers, so subtracting 6 gives the sprite's top-left corner.
                GameBase.drawSpriteFrame(g, popW, popH, popImage, flying[i][1] - 6, flying[i][2] - 6, 8, 1, flying[i][4], 0);
            }
        }
        for (int i = 0; i < popping.length; i++) {
            if (popping[i][0] >= 0) {
                GameBase.drawSpriteFrame(g, popW, popH, popImage, popping[i][1], popping[i][2], 8, 1, popping[i][3], 0);
            }
        }
        for (int i = 0; i < falling.length; i++) {
            // Falling markers use frame 6 at their field cell, with the odd-row 6 px shift.
            if (falling[i][0] >= 0 && falling[i][2] % 2 == 0) {
                GameBase.drawSpriteFrame(g, popW, popH, popImage, panelX + 13 * falling[i][1], panelY + 13 * falling[i][2], 8, 1, 6, 0);
            } else if (falling[i][0] >= 0 && falling[i][2] % 2 == 1) {
                GameBase.drawSpriteFrame(g, popW, popH, popImage, panelX + 13 * falling[i][1] + 6, panelY + 13 * falling[i][2], 8, 1, 6, 0);
            }
        }
        // launcher arrow
        int tipX = launchX + (sinTable[angle] << 5) / 1000;
        int tipY = launchY + (cosTable[angle] << 5) / 1000;
        int tailX = launchX + sinTable[21 - angle + 21] * 7 / 1000;
        int tailY = launchY + cosTable[21 - angle + 21] * -7 / 1000;
        g.setColor(255, 255, 0);
        g.drawLine(tipX, tipY, tailX, tailY);
        // Each arrowhead line runs 10 px back from the tip at the aim index plus or minus 6, with
        // the index mirrored so it stays within 0 to 42 near either end.
        int leftX;
        int leftY;
        if (angle > 36) {
            leftX = tipX + sinTable[(angle + 6) % 42] * 10 / 1000;
            leftY = tipY + cosTable[(angle + 6) % 42] * 10 / 1000;
        } else {
            leftX = tipX + sinTable[42 - (angle + 6)] * 10 / 1000;
            leftY = tipY + cosTable[42 - (angle + 6)] * -10 / 1000;
        }
        int rightX;
        int rightY;
        if (angle < 6) {
            rightX = tipX + sinTable[42 - angle] * 10 / 1000;
            rightY = tipY + cosTable[42 - angle] * 10 / 1000;
        } else {
            rightX = tipX + sinTable[42 - (angle - 6)] * 10 / 1000;
            rightY = tipY + cosTable[42 - (angle - 6)] * -10 / 1000;
        }
        g.drawLine(tipX, tipY, leftX, leftY);
        g.drawLine(tipX, tipY, rightX, rightY);
        drawStock(g);
        if (lost) {
            GameBase.drawSpriteFrame(g, popW, popH, popImage, nextX, nextY, 8, 1, 7, 0);
            GameBase.drawSpriteFrame(g, popW, popH, popImage, launchX - 6, launchY - 6, 8, 1, 7, 0);
        } else {
            GameBase.drawSpriteFrame(g, popW, popH, popImage, nextX, nextY, 8, 1, nextBubble, 0);
            // The current bubble is hidden until reloaded, which shows the reload gap after a
            // shot.
            if (reloadTicks >= 30) {
                GameBase.drawSpriteFrame(g, popW, popH, popImage, launchX - 6, launchY - 6, 8, 1, curBubble, 0);
            }
        }
        // Only the last five counts before auto-fire are shown.
        if (countdown > 0 && countdown <= 5) {
            g.setColor(255, 255, 255);
            g.drawString(Integer.toString(countdown), launchX - panelW / 4, launchY - g.getFont().getHeight() / 2, 17);
        }
        drawOpponentName(g);
        // Starts at most one pending incoming attack before the effects are painted.
        activateNextAttack();
        for (int i = 0; i < effects.size(); i++) {
            Effect ef = (Effect) effects.elementAt(i);
            // kind picks the painter: 0 to 4 items, 5 own magic, 6 incoming magic, 7 outgoing
            // magic; other kinds draw nothing.
            switch (ef.kind) {
                case 0:
                    ef.paintFirstItem(g);
                    break;
                case 1:
                    ef.paintSecondItem(g);
                    break;
                case 2:
                    ef.paintThirdItem(g);
                    break;
                case 3:
                    ef.paintFourthItem(g);
                    break;
                case 4:
                    ef.paintFifthItem(g);
                    break;
                case 5:
                    ef.paintOwnMagic(g);
                    break;
                case 6:
                    ef.paintIncomingMagic(g);
                    break;
                case 7:
                    ef.paintOutgoingMagic(g);
                    break;
                default:
                    break;
            }
        }
        // Counts down once per paint; activateNextAttack sets it back to 70 when an attack starts.
        blinkTimer--;
        if (App.touchEnabled && phase != 4 && phase != 5) {
            g.drawImage(GameBase.buttonImage, GameBase.buttonX, GameBase.buttonY, 20);
        }
        // GAME OVER appears only after the grey-out has finished, when greyRow is below 0.
        if (phase == 4 && greyRow < 0) {
            drawGameOver(g);
            return;
        }
        if (phase == 5) {
            drawWin(g);
        }
    }

    /**
     * Places a seat's avatar relative to this player: own seat bottom center, in two-player rooms
     * the other seat at the top. In four-player rooms seat 1 goes left, 2 top and 3 right, while
     * seat 0 takes the place this player's seat leaves free. Other player counts leave x and y at
     * 0.
     */
    public final void drawPlayer(Graphics g, int seat, int wrapWidth) {
        if (seat < 0) {
            return;
        }
        if (GameBase.seatIds[seat] < 0) {
            return;
        }
        int x = 0;
        int y = 0;
        if (Room.playerCount == 2) {
            if (seat == GameBase.mySeat) {
                // Centering uses one eighth of avatarSheetWidth as the avatar's width.
                x = boardX + (176 - GameBase.avatarSheetWidth / 8) / 2;
                y = boardY + 176 - GameBase.avatarHeight - 15;
            } else {
                x = boardX + (176 - GameBase.avatarSheetWidth / 8) / 2;
                y = boardY + 3;
            }
        } else if (Room.playerCount == 4) {
            if (seat == GameBase.mySeat) {
                x = boardX + (176 - GameBase.avatarSheetWidth / 8) / 2;
                y = boardY + 176 - GameBase.avatarHeight - 15;
            } else if (seat == 0) {
                if (GameBase.mySeat == 1) {
                    x = boardX + 4;
                    y = boardY + (176 - GameBase.avatarHeight) / 2;
                } else if (GameBase.mySeat == 2) {
                    x = boardX + (176 - GameBase.avatarSheetWidth / 8) / 2;
                    y = boardY + 3;
                } else if (GameBase.mySeat == 3) {
                    x = boardX + 176 - GameBase.avatarSheetWidth / 8 - 4;
                    y = boardY + (176 - GameBase.avatarHeight) / 2;
                }
            } else if (seat == 1) {
                x = boardX + 4;
                y = boardY + (176 - GameBase.avatarHeight) / 2;
            } else if (seat == 2) {
                x = boardX + (176 - GameBase.avatarSheetWidth / 8) / 2;
                y = boardY + 3;
            } else if (seat == 3) {
                x = boardX + 176 - GameBase.avatarSheetWidth / 8 - 4;
                y = boardY + (176 - GameBase.avatarHeight) / 2;
            }
        }
        if (seat >= 0 && GameBase.seatIds[seat] >= 0 && GameBase.seatActive[seat]) {
            GameBase.drawAvatar(g, seat, x, y, false);
            if (GameBase.playerNames[seat] == null) {
                return;
            }
            if (Room.playerCount == 2) {
                g.drawString(GameBase.playerNames[seat], x + GameBase.avatarSheetWidth / 8 / 2, y + GameBase.avatarHeight + 2, 17);
                return;
            }
            // Top and bottom avatars get their name centered on one line below them.
            if (Room.playerCount == 4 && (seat == GameBase.mySeat || seat == 2 || GameBase.mySeat == 2 && seat == 0)) {
                g.drawString(GameBase.playerNames[seat], x + GameBase.avatarSheetWidth / 8 / 2, y + GameBase.avatarHeight + 2, 17);
                return;
            }
            if (Room.playerCount == 4) {
                // side seats: wrap the name over several lines
                Font font = g.getFont();
                String line = "";
                String prevLine = "";
                String name = GameBase.playerNames[seat];
                int lineY = y + GameBase.avatarHeight + 2;
                // The column of wrapWidth at the left or right edge, on the avatar's side.
                int lineX = x > boardX + 88 ? boardX + 176 - 4 - wrapWidth / 2 : boardX + 4 + wrapWidth / 2;
                // Adds one character at a time; when the line grows wider than wrapWidth, the
                // previous line is drawn and the new line starts with this character. For example
                // "ABCD" at 8 px per char and width 20 draws "AB", then "CD". The last character
                // is drawn without a width check.
                for (int c = 0; c < name.length(); c++) {
                    line = new StringBuffer().append(line).append(name.substring(c, c + 1)).toString();
                    if (c == name.length() - 1) {
                        g.drawString(line, lineX, lineY, 17);
                    } else if (font.stringWidth(line) > wrapWidth) {
                        g.drawString(prevLine, lineX, lineY, 17);
                        line = name.substring(c, c + 1);
                        lineY = lineY + font.getHeight() + 2;
                    }
                    prevLine = line;
                }
            }
        }
    }

    /**
     * Linear search for the first row whose given column equals value; passing -1 and 0 finds a
     * free animation slot, and -1 is returned for none or a null array.
     */
    public final int findRow(int[][] rows, int value, int column) {
        if (rows == null) {
            return -1;
        }
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][column] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Flood-marks the same-colored cluster around the placed bubble with bit 0x10. Three or more
     * are removed; otherwise the marks are cleared. Every bubble popped beyond the third gives one
     * small magic, and each 15 popped or dropped bubbles place one item.
     */
    private final void popMatches(int color, int col, int row) {
        int count = markCluster(color, col, row, 0);
        for (int r = 0; r < 11; r++) {
            for (int c = 0; c < 8; c++) {
                // bit 0x10 marks cells of the cluster just found
                if ((board[r][c] & 0x10) == 16 && board[r][c] >= 0) {
                    if (count > 2) {
                        collectItem(c, r);
                        int slot;
                        // A falling marker appears only if one of the 8 slots is free.
                        if ((slot = findRow(falling, -1, 0)) >= 0) {
                            falling[slot][0] = 0;
                            falling[slot][1] = c;
                            falling[slot][2] = r;
                        }
                        board[r][c] = -1;
                    } else {
                        // Subtracting 16 removes the mark and restores the color, and the cell is
                        // redrawn.
                        board[r][c] -= 16;
                        drawBubble(board[r][c], boardBuffer.getGraphics(), c, r);
                    }
                }
            }
        }
        // For example smallMagic 5 and a pop of 6 give smallMagic 8, which turns into bigMagic + 1
        // and smallMagic 1.
        if (count > 3) {
            smallMagic += count - 3;
            bigMagic += smallMagic / 7;
            smallMagic %= 7;
        }
        // Only a real pop drops unattached bubbles and repaints the field.
        if (count > 2) {
            dropFloating();
            comboCount += count;
            redrawBoard();
        }
        // For example comboCount 32 places 2 items and keeps 2.
        for (int i = 0; i < comboCount / 15; i++) {
            placeItem();
        }
        comboCount %= 15;
    }

    /**
     * Recursive flood fill over the six neighbors: even rows reach up and down to col - 1 and col,
     * odd rows to col and col + 1, matching the right shift of odd rows. A marked cell no longer
     * equals color, so it is not visited again and recursion ends. The result is the number of
     * cells marked, counting the start.
     */
    private final int markCluster(int color, int col, int row, int count) {
        if ((board[row][col] & 0x10) != 16) {
            board[row][col] |= 0x10;
            count++;
        }
        if (col > 0 && board[row][col - 1] == color) {
            count = markCluster(color, col - 1, row, count);
        }
        if (col < 7 && board[row][col + 1] == color) {
            count = markCluster(color, col + 1, row, count);
        }
        if (row > 0 && board[row - 1][col] == color) {
            count = markCluster(color, col, row - 1, count);
        }
        if (row > 0 && col > 0 && row % 2 == 0 && board[row - 1][col - 1] == color) {
            count = markCluster(color, col - 1, row - 1, count);
        }
        if (row > 0 && col < 7 && row % 2 == 1 && board[row - 1][col + 1] == color) {
            count = markCluster(color, col + 1, row - 1, count);
        }
        if (row < 10 && board[row + 1][col] == color) {
            count = markCluster(color, col, row + 1, count);
        }
        if (row < 10 && col > 0 && row % 2 == 0 && board[row + 1][col - 1] == color) {
            count = markCluster(color, col - 1, row + 1, count);
        }
        if (row < 10 && col < 7 && row % 2 == 1 && board[row + 1][col + 1] == color) {
            count = markCluster(color, col + 1, row + 1, count);
        }
        return count;
    }

    /**
     * Finds bubbles no longer connected to the top row and removes them. Each removed one adds to
     * the combo and small magic, gives up its item, and becomes a dropping sprite.
     */
    public final void dropFloating() {
        boolean[][] loose = new boolean[11][8];
        // Occupied top-row cells start as not loose, which makes them the anchors; every cell
        // below starts loose.
        for (int i = 0; i < 8; i++) {
            if (board[0][i] < 0) {
                loose[0][i] = true;
            }
        }
        for (int r = 1; r < 11; r++) {
            for (int c = 0; c < 8; c++) {
                loose[r][c] = true;
            }
        }
        for (int i = 0; i < 8; i++) {
            if (board[0][i] >= 0) {
                loose = markAttached(i, 0, loose);
            }
        }
        for (int r = 1; r < 11; r++) {
            for (int c = 0; c < 8; c++) {
                if (board[r][c] >= 0 && loose[r][c]) {
                    comboCount++;
                    collectItem(c, r);
                    smallMagic++;
                    bigMagic += smallMagic / 7;
                    smallMagic %= 7;
                    int slot;
                    // A dropping sprite appears only if one of the 20 slots is free.
                    if ((slot = findRow(popping, -1, 0)) >= 0) {
                        popping[slot][0] = 0;
                        if (r % 2 == 0) {
                            popping[slot][1] = panelX + 13 * c;
                        } else {
                            popping[slot][1] = panelX + 13 * c + 6;
                        }
                        popping[slot][2] = panelY + 13 * r;
                        // The color is copied before the cell is cleared.
                        popping[slot][3] = board[r][c];
                    }
                    board[r][c] = -1;
                }
            }
        }
    }

    /**
     * Same six-neighbor rules as markAttached's caller expects: each occupied neighbor still
     * marked loose is cleared and searched from in turn, and the loose check stops revisits. The
     * same array is returned.
     */
    private final boolean[][] markAttached(int col, int row, boolean[][] loose) {
        if (col > 0 && loose[row][col - 1] && board[row][col - 1] >= 0) {
            loose[row][col - 1] = false;
            loose = markAttached(col - 1, row, loose);
        }
        if (col < 7 && loose[row][col + 1] && board[row][col + 1] >= 0) {
            loose[row][col + 1] = false;
            loose = markAttached(col + 1, row, loose);
        }
        if (row > 0 && loose[row - 1][col] && board[row - 1][col] >= 0) {
            loose[row - 1][col] = false;
            loose = markAttached(col, row - 1, loose);
        }
        if (row > 0 && col > 0 && row % 2 == 0 && loose[row - 1][col - 1] && board[row - 1][col - 1] >= 0) {
            loose[row - 1][col - 1] = false;
            loose = markAttached(col - 1, row - 1, loose);
        }
        if (row > 0 && col < 7 && row % 2 == 1 && loose[row - 1][col + 1] && board[row - 1][col + 1] >= 0) {
            loose[row - 1][col + 1] = false;
            loose = markAttached(col + 1, row - 1, loose);
        }
        if (row < 10 && loose[row + 1][col] && board[row + 1][col] >= 0) {
            loose[row + 1][col] = false;
            loose = markAttached(col, row + 1, loose);
        }
        if (row < 10 && col > 0 && row % 2 == 0 && loose[row + 1][col - 1] && board[row + 1][col - 1] >= 0) {
            loose[row + 1][col - 1] = false;
            loose = markAttached(col - 1, row + 1, loose);
        }
        if (row < 10 && col < 7 && row % 2 == 1 && loose[row + 1][col + 1] && board[row + 1][col + 1] >= 0) {
            loose[row + 1][col + 1] = false;
            loose = markAttached(col + 1, row + 1, loose);
        }
        return loose;
    }

    private final void moveBubbles() {
        for (int i = 0; i < flying.length; i++) {
            if (flying[i][0] != -1) {
                // three steps per tick, positions kept in thousandths
                flying[i][5] += sinTable[flying[i][3]];
                flying[i][6] += cosTable[flying[i][3]];
                flying[i][5] += sinTable[flying[i][3]];
                flying[i][6] += cosTable[flying[i][3]];
                flying[i][5] += sinTable[flying[i][3]];
                flying[i][6] += cosTable[flying[i][3]];
                int x = flying[i][5] / 1000;
                int y = flying[i][6] / 1000;
                flying[i][1] = x;
                flying[i][2] = y;
                // Walls sit 6 px inside the field because the tracked point is the bubble's
                // center.
                int right = panelX + panelW - 6;
                int left = panelX + 6;
                // bounce off the side walls
                if (x > right || x < left) {
                    if (x > right) {
                        flying[i][1] = right;
                        flying[i][5] = flying[i][1] * 1000;
                    }
                    if (x < left) {
                        flying[i][1] = left;
                        flying[i][5] = flying[i][1] * 1000;
                    }
                    // 42 - a negates the sin entry and keeps the cos entry, so only the horizontal
                    // direction flips; for example 10 becomes 32.
                    flying[i][3] = 42 - flying[i][3];
                }
                if (y - 1 < panelY + 6) {
                    // reached the ceiling
                    int col = (x - panelX) / 13;
                    if (board[0][col] >= 0) {
                        if (flying[i][3] < 21 && col < 7 && board[0][col + 1] < 0) {
                            col++;
                        } else if (flying[i][3] >= 21 && col > 0 && board[0][col - 1] < 0) {
                            col--;
                        }
                    }
                    board[0][col] = (byte) flying[i][4];
                    popMatches(flying[i][4], col, 0);
                    flying[i][0] = -1;
                    redrawBoard();
                } else {
                    // Row from the center y; 11 or more means the shot is below the grid.
                    int row = (flying[i][2] - panelY) / 13;
                    boolean attached = false;
                    if (row >= 11) {
                        // touching the bottom row of the field loses the game
                        int col;
                        // Below the grid, touching either of the two nearest bottom-row bubbles
                        // ends the round as lost.
                        if ((col = (x - panelX - 6) / 13) > 6) {
                            col = 6;
                        }
                        if (touches(flying[i][1], flying[i][2], col, 10) || touches(flying[i][1], flying[i][2], col + 1, 10)) {
                            dropX = flying[i][1] - 6;
                            dropY = flying[i][2] - 6;
                            lost = true;
                            flying[i][0] = -1;
                        }
                    } else {
                        int col;
                        // Odd rows compute the column from x - 6 and limit it to 6; they test both
                        // same-row neighbors and the two cells above.
                        if (row % 2 == 1) {
                            if ((col = (flying[i][1] - panelX - 6) / 13) > 6) {
                                col = 6;
                            }
                            if (col > 0 && touches(flying[i][1], flying[i][2], col - 1, row)) {
                                attached = true;
                            } else if (col < 6 && touches(flying[i][1], flying[i][2], col + 1, row)) {
                                attached = true;
                            } else if (row > 0 && touches(flying[i][1], flying[i][2], col, row - 1)) {
                                attached = true;
                            } else if (row > 0 && touches(flying[i][1], flying[i][2], col + 1, row - 1)) {
                                attached = true;
                            }
                        } else {
                            if ((col = (flying[i][1] - panelX) / 13) > 7) {
                                col = 7;
                            }
                            if (col > 0 && touches(flying[i][1], flying[i][2], col - 1, row)) {
                                attached = true;
                            } else if (col < 7 && touches(flying[i][1], flying[i][2], col + 1, row)) {
                                attached = true;
                            } else if (row > 0 && col > 0 && touches(flying[i][1], flying[i][2], col - 1, row - 1)) {
                                attached = true;
                            } else if (row > 0 && col < 7 && touches(flying[i][1], flying[i][2], col, row - 1)) {
                                attached = true;
                            }
                        }
                        // While free, the shot remembers the last empty cell it crossed so it can
                        // fall back to it.
                        if (!attached) {
                            // remember the last free cell passed through
                            if (board[row][col] == -1) {
                                flying[i][7] = col;
                                flying[i][8] = row;
                            }
                        } else {
                            // On contact the bubble goes into the current cell if empty, otherwise
                            // into the remembered cell, and then matches are popped.
                            if (board[row][col] == -1) {
                                board[row][col] = (byte) flying[i][4];
                                popMatches(flying[i][4], col, row);
                            } else {
                                board[flying[i][8]][flying[i][7]] = (byte) flying[i][4];
                                popMatches(flying[i][4], flying[i][7], flying[i][8]);
                            }
                            flying[i][0] = -1;
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the cell is occupied and the shot center is within 13 px (169 = 13 squared) of a
     * cell center placed at col * 13 + 6 on even rows or col * 13 + 13 on odd rows, and row * 13 +
     * 6 down.
     */
    private final boolean touches(int x, int y, int col, int row) {
        if (board[row][col] < 0) {
            return false;
        }
        int dx;
        int dy;
        if (row % 2 == 1) {
            dx = Math.abs(x - (panelX + col * 13 + 13));
            dy = Math.abs(y - (panelY + row * 13 + 6));
        } else {
            dx = Math.abs(x - (panelX + col * 13 + 6));
            dy = Math.abs(y - (panelY + row * 13 + 6));
        }
        if (dx * dx + dy * dy > 169) {
            return false;
        }
        return true;
    }

    /**
     * Moves the cell's item into the first empty queue slot; the cell's item is cleared even if
     * all 20 slots are full.
     */
    private final void collectItem(int col, int row) {
        if (reserveGrid[row][col] >= 0) {
            for (int i = 0; i < queue.length; i++) {
                if (queue[i] < 0) {
                    queue[i] = reserveGrid[row][col];
                    break;
                }
            }
            reserveGrid[row][col] = -1;
            return;
        }
    }

    /**
     * Puts a random item 0 to 4 on a random occupied cell that has none; with no such cell nothing
     * happens.
     */
    private final void placeItem() {
        int[][] cells = new int[88][2];
        int count = 0;
        for (int r = 0; r < 11; r++) {
            for (int c = 0; c < 8; c++) {
                // Eligible cells are packed from index 0; each -1 write lands at r * 8 + c, which
                // is never below the current count, so entries 0 to count - 1 always hold real
                // cells.
                if (board[r][c] >= 0 && reserveGrid[r][c] < 0) {
                    cells[count][0] = c;
                    cells[count][1] = r;
                    count++;
                } else {
                    cells[r * 8 + c][0] = -1;
                    cells[r * 8 + c][1] = -1;
                }
            }
        }
        if (count <= 0) {
            return;
        }
        int item = Math.abs(random.nextInt()) % 5;
        int pick = Math.abs(random.nextInt()) % count;
        int c = cells[pick][0];
        int r = cells[pick][1];
        if (c >= 0 && r >= 0) {
            reserveGrid[r][c] = (byte) item;
        }
    }

    /**
     * Lets only one incoming magic play at a time: while a started one is still listed nothing
     * changes, otherwise the first unstarted, unfinished one starts and the blink timer restarts
     * at 70. Nothing starts once phase is above 2.
     */
    private final void activateNextAttack() {
        if (phase > 2) {
            return;
        }
        for (int i = 0; i < effects.size(); i++) {
            Effect ef = (Effect) effects.elementAt(i);
            if (ef.started && ef.kind == 6) {
                return;
            }
        }
        for (int i = 0; i < effects.size(); i++) {
            Effect ef = (Effect) effects.elementAt(i);
            if (!ef.started && ef.kind == 6 && !ef.finished) {
                blinkTimer = 70;
                ef.started = true;
                return;
            }
        }
    }

    /**
     * Full state sync: reloads the level, then takes the client state and this player's seat, and
     * a "mapArr" board replaces the one from "map".
     */
    private final void handleState(Message msg) {
        loadLevel(msg);
        GameBase.clientState = msg.getInt("CurClientState");
        msg.getInt("CurwhosTurn");
        String mapArr = msg.getString("mapArr");
        if (mapArr != null) {
            for (int i = 0; i < mapArr.length(); ++i) {
                String ch = mapArr.substring(i, i + 1);
                int x = i % 8;
                int y = i / 8;
                board[y][x] = (byte) (Integer.parseInt(ch) - 2);
            }
            redrawBoard();
        }
        GameBase.mySeat = msg.getInt("myTurn");
        GameBase.refresh();
    }

    int screenW;
    int screenH;
    static int boardX;
    static int boardY;
    static int panelX;
    static int panelY;
    static int panelW;
    static int panelH;
    /**
     * 0 plays, 1 is the stock menu, 3 shows loading, 4 is lost and 5 won.
     */
    static int phase;
    /**
     * Row by column; negative is empty, otherwise a color frame, with bit 0x10 set only while
     * popMatches is working.
     */
    static byte[][] board;
    /**
     * Item code carried by the bubble in each cell, -1 for none; placeItem sets it and collectItem
     * moves it to the queue.
     */
    static byte[][] reserveGrid;
    static Random random;
    static Timer timer;
    static TimerTask timerTask;
    static Image boardBuffer;
    static Image magicImage;
    static Image popImage;
    static Image flagImage;
    static Image mapPopImage;
    static int popW;
    static int popH;
    static int mapPopW;
    static int mapPopH;
    static int[][] flying;
    static int[][] popping;
    static int[][] falling;
    static int[] queue;
    /**
     * Seven small magic convert into one big, so smallMagic stays within 0 to 6.
     */
    static int bigMagic;
    static int smallMagic;
    static byte curBubble;
    static byte nextBubble;
    static int launchX;
    static int launchY;
    static int nextX;
    static int nextY;
    /**
     * Index 0 to 42 into sinTable and cosTable.
     */
    static int angle;

    /**
     * Horizontal step per unit of travel, in thousandths of a pixel; symmetric so that entry 42 -
     * i is the negative of entry i, with 0 at index 21.
     */
    public static final int[] sinTable = {-994,-984,-970,-951,-927,-898,-866,-829,-788,-743,-694,-642,-587,-529,-469,-406,-342,-275,-207,-139,-69,
    0,69,139,207,275,342,406,469,529,587,642,694,743,788,829,866,898,927,951,970,984,994};

    /**
     * Vertical step in thousandths; every entry is negative, so shots only travel upward, and
     * entry 42 - i equals entry i.
     */
    public static final int[] cosTable = {-104,-173,-241,-309,-374,-438,-499,-559,-615,-669,-719,-766,-809,-848,-882,-913,-939,-961,-978,-990,-997,-1000,
    -997,-990,-978,-961,-939,-913,-882,-848,-809,-766,-719,-669,-615,-559,-499,-438,-374,-309,-241,-173,-104};

    /**
     * Mini map rectangle relative to the board: x 115, y 6, 56 x 77 px, holding 8 x 11 cells of 7
     * px.
     */
    final int[] boardRect = {115, 6, 56, 77};
    int[] stockGrid;
    int[] aimArea;
    int[] shootArea;
    static Vector effects;
    /**
     * Rows at or below this index draw grey after a loss; endRound lowers it every 5 ticks.
     */
    static int greyRow;
    /**
     * Top-left of the grey bubble drawn where the losing shot stopped.
     */
    static int dropX;
    static int dropY;
    /**
     * Ticks since the last shot, capped at 30; firing needs 30.
     */
    static int reloadTicks;
    static int shotCount;
    static boolean mirrored;
    static int gameAction;
    static int keyCode;
    /**
     * Popped and dropped bubbles not yet turned into items; popMatches keeps it below 15.
     */
    static int comboCount;
    static int blinkTimer;
    static int tick;
    static int selCol;
    static int selRow;
    /**
     * Counts down toward auto-fire and is set back to 10 by every shot.
     */
    static int countdown;
    /**
     * True while onMessage rewrites the mini map, which makes paintGame skip the frame.
     */
    static boolean busy;
    static boolean selected;
    static boolean won;
    static boolean lost;

    static {
        // not used anywhere
        byte[][] outline = {{16, 81}, {16, 80}, {16, 79}, {16, 79}, {17, 78}, {17, 76}, {18, 76}, {18, 75}, {19, 75},
                {20, 74}, {20, 74}, {21, 73}, {22, 73}, {23, 72}, {24, 72}, {25, 72}, {25, 71}, {26, 71}, {27, 72},
                {28, 72}, {29, 72}, {30, 71}, {30, 72}, {31, 72}, {32, 72}, {33, 72}, {33, 72}, {34, 73}, {35, 73},
                {36, 74}, {37, 75}, {38, 75}, {38, 76}, {38, 77}, {39, 78}, {40, 79}, {39, 80}, {40, 81}, {40, 82},
                {41, 83}, {40, 84}, {40, 85}, {40, 86}};
        byte[][] outlineAlt = {{16, 85}, {16, 84}, {16, 83}, {15, 82}, {16, 82}, {16, 80}, {17, 80}, {16, 79}, {17, 78},
                {18, 77}, {18, 76}, {18, 75}, {19, 75}, {19, 74}, {20, 73}, {21, 73}, {22, 72}, {22, 72}, {23, 72},
                {24, 72}, {25, 72}, {27, 71}, {27, 72}, {28, 72}, {29, 72}, {30, 71}, {31, 71}, {31, 72}, {32, 72},
                {33, 72}, {34, 73}, {35, 73}, {36, 74}, {36, 74}, {37, 75}, {38, 76}, {38, 77}, {39, 77}, {39, 79},
                {40, 79}, {40, 80}, {40, 81}, {40, 82}};
        // Initial values for the first level; reset sets countdown, selected, won and lost again,
        // but not blinkTimer, tick or busy.
        blinkTimer = 70;
        tick = 0;
        countdown = 10;
        busy = false;
        selected = false;
        won = false;
        lost = false;
    }
}
