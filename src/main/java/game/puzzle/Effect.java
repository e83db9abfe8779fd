package game.puzzle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import core.App;
import core.GameBase;

/**
 * One effect on this player's board. kind 0 to 4 are the items, 5 magic cast on self, 6 magic
 * sent by the opponent and 7 magic or an item sent away. The icon flashes a few paints where
 * the effect comes from, then the effect acts once and removes itself from PuzzleScreen.effects.
 */
final class Effect {

    /**
     * no is where the effect comes from, relative to this player: 0 the own field, else the
     * opponent's board.
     */
    public Effect(int no, PuzzleScreen screen) {
        this.no = no;
        this.screen = screen;
        number = effectSeq++;
        step = 0;
        flashTicks = 0;
        flashing = true;
        if (sharedImage == null) {
            try {
                sharedImage = Image.createImage("/game/puzzle/image/effectImg.png");
            } catch (Exception ex) {}
        }
    }

    /**
     * Mirrors the aim keys for 2500 timer ticks, about 10 s at the 4 ms period.
     */
    public final void paintFirstItem(Graphics g) {
        if (flashing) {
            drawFlash(g);
            return;
        }
        if (step == 0) {
            PuzzleScreen.mirrored = true;
            step = PuzzleScreen.tick + 2500;
        } else if (PuzzleScreen.tick >= step) {
            PuzzleScreen.mirrored = false;
            finish();
        }
    }

    public final void paintSecondItem(Graphics g) {
        if (flashing) {
            drawFlash(g);
            return;
        }
        PuzzleScreen.countdown = 3;
        finish();
    }

    public final void paintThirdItem(Graphics g) {
        if (flashing) {
            drawFlash(g);
            return;
        }
        clearRow(lowestRow());
        screen.redrawBoard();
        finish();
    }

    public final void paintFourthItem(Graphics g) {
        if (flashing) {
            drawFlash(g);
            return;
        }
        int row = lowestRow();
        for (int c = 0; c < 8 && row >= 0; c++) {
            if (PuzzleScreen.board[row][c] >= 0) PuzzleScreen.board[row][c] = 7;
        }
        screen.redrawBoard();
        finish();
    }

    public final void paintFifthItem(Graphics g) {
        if (flashing) {
            drawFlash(g);
            return;
        }
        PuzzleScreen.reloadTicks = 30;
        PuzzleScreen.countdown = 10;
        finish();
    }

    public final void paintOwnMagic(Graphics g) {
        if (flashing) {
            drawFlash(g);
            return;
        }
        clearRow(lowestRow());
        if (big == 1) clearRow(lowestRow());
        screen.redrawBoard();
        finish();
    }

    /**
     * Waits until activateNextAttack starts it, blinks while blinkTimer runs down, then adds one
     * row (small) or two (big) of random bubbles under the lowest row, down to row 10 at most.
     */
    public final void paintIncomingMagic(Graphics g) {
        if (!started) return;
        if (PuzzleScreen.blinkTimer > 0) {
            if (PuzzleScreen.blinkTimer % 2 == 1) drawIcon(g, iconX(no), iconY(no));
            return;
        }
        int row = lowestRow();
        for (int r = row + 1; r <= row + (big == 1 ? 2 : 1) && r < 11; r++) {
            for (int c = 0; c < 8; c++) {
                PuzzleScreen.board[r][c] = (byte) (Math.abs(PuzzleScreen.random.nextInt()) % 5);
            }
        }
        App.playSound(0);
        screen.redrawBoard();
        finish();
    }

    /**
     * The icon moves from the own field to the opponent's board in 15 paints.
     */
    public final void paintOutgoingMagic(Graphics g) {
        int fromX = iconX(0);
        int fromY = iconY(0);
        drawIcon(g, fromX + (iconX(no) - fromX) * step / 15, fromY + (iconY(no) - fromY) * step / 15);
        if (++step > 15) finish();
    }

    private final void drawFlash(Graphics g) {
        // The icon is drawn on odd calls 1 to 19. After call 19 the effect acts, with a sound.
        flashTicks++;
        if (flashTicks % 2 == 0) return;
        drawIcon(g, iconX(no), iconY(no));
        if (flashTicks > 18) {
            flashing = false;
            App.playSound(0);
        }
    }

    /**
     * The 12 px magicImage frame on the 16 px effect picture: items use their own frame, big
     * magic 5 and small magic 6.
     */
    private final void drawIcon(Graphics g, int x, int y) {
        g.drawImage(sharedImage, x - 2, y - 2, 20);
        GameBase.drawImageFrame(g, PuzzleScreen.magicImage, x, y, 7, 1, kind < 5 ? kind : (big == 1 ? 5 : 6), 0);
    }

    // Icons sit in the middle of their board, four to a row of 13 px steps, placed by number.
    private final int iconX(int where) {
        if (where == 0) return PuzzleScreen.panelX + PuzzleScreen.panelW / 2 - 26 + number % 4 * 13;
        return PuzzleScreen.boardX + screen.boardRect[0] + screen.boardRect[2] / 2 - 26 + number % 4 * 13;
    }

    private final int iconY(int where) {
        if (where == 0) return PuzzleScreen.panelY + PuzzleScreen.panelH / 2 - 19 + number / 4 % 3 * 13;
        return PuzzleScreen.boardY + screen.boardRect[1] + screen.boardRect[3] / 2 - 19 + number / 4 % 3 * 13;
    }

    /**
     * The lowest row holding a bubble, or -1 when the field is empty.
     */
    private static final int lowestRow() {
        for (int r = 10; r >= 0; r--) {
            for (int c = 0; c < 8; c++) {
                if (PuzzleScreen.board[r][c] >= 0) return r;
            }
        }
        return -1;
    }

    /**
     * Takes a row's bubbles away as a pop does, each into a free falling slot; their items go
     * with them.
     */
    private final void clearRow(int row) {
        for (int c = 0; c < 8 && row >= 0; c++) {
            if (PuzzleScreen.board[row][c] >= 0) {
                int slot;
                if ((slot = screen.findRow(PuzzleScreen.falling, -1, 0)) >= 0) {
                    PuzzleScreen.falling[slot][0] = 0;
                    PuzzleScreen.falling[slot][1] = c;
                    PuzzleScreen.falling[slot][2] = row;
                }
                PuzzleScreen.board[row][c] = -1;
                PuzzleScreen.reserveGrid[row][c] = -1;
            }
        }
    }

    private final void finish() {
        finished = true;
        PuzzleScreen.effects.removeElement(this);
    }

    static Image sharedImage;
    static int effectSeq;
    private final PuzzleScreen screen;
    private final int no;
    private final int number;
    public byte kind;
    public int big;
    public int small;
    public boolean started;
    public boolean finished;
    private int step;
    private int flashTicks;
    private boolean flashing;
}
