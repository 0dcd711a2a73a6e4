/*
 * Runs the rules of one bubble round in a fixed 320x480 coordinate space. The constructor fills
 * the grid from a level and draws two colours. GameView's thread then calls step once per frame,
 * which moves any shot until touches reports contact, and then stick snaps the shot into the
 * nearest free cell. stick pops groups, drops cut-off bubbles, counts shots toward pressing the
 * board down and checks the bottom line, reporting outcomes as OnStateListener codes and
 * SoundManager numbers. Static flags on FrozenBubble (gameUp, gamefuhuo) are shared with the
 * activity, and gameClick gates shooting.
 */
package lqs.kaisi.ppll.mi;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * The rules of one round: a board of rows of 8 bubbles, every odd row shifted by half a bubble
 * and holding 7, the shot, pops, falls, the pressing top, the win and the loss. Coordinates are
 * in a game area of WIDTH x HEIGHT that GameView scales to the screen.
 */
public class FrozenGame {
    /** Shots are taken only while this is set. */
    public static boolean gameClick = false;

    public static final int WIDTH = 320, HEIGHT = 480;
    public static final int COLS = 8, ROWS = 13, COLORS = 8;
    /** A bubble whose row, pressed down, reaches this row is at the bottom line. */
    public static final int BOTTOM_ROW = 12;
    /**
     * D is the bubble diameter and R its radius. Rows are ROW_H apart, less than D, so offset rows
     * nest. RIGHT = 32 + 8 * 32 = 288, so the playfield spans x 32 to 288.
     */
    public static final int D = 32, R = 16, ROW_H = 28, LEFT = 32, RIGHT = LEFT + COLS * D, TOP = 16;
    public static final int LAUNCH_X = WIDTH / 2, LAUNCH_Y = 440;
    /**
     * RUSH_STEPS = 8 * 40 = 320 idle frames, about eight seconds at FPS, before step fires a shot
     * by itself. SPEED 8 moves the shot 8 units a frame.
     */
    public static final int SHOTS_PER_PRESS = 8, SPEED = 8, FPS = 40, RUSH_STEPS = 8 * FPS;
    public static final int PLAYING = 0, REVIVE = 1, OVER = 2;
    static final int[] PALETTE = {Color.BLUE, Color.GREEN, Color.RED, Color.YELLOW,
            Color.MAGENTA, Color.CYAN, Color.rgb(255, 140, 0), Color.WHITE};

    /** Colour of each cell, -1 when empty; [row][col]. */
    final int[][] grid = new int[ROWS][COLS];
    /**
     * press is the number of rows the top has been pushed down. shots counts the stuck shots and
     * drives a press every SHOTS_PER_PRESS. current and next are the colour to shoot and the
     * preview. idle counts frames with no shot.
     */
    int press, shots, state = PLAYING, current, next, idle;
    /** Aim angle in radians, PI/2 straight up. */
    double angle = Math.PI / 2;
    /** The shot in flight: position and direction, or shotColor -1 when none. */
    double shotX, shotY, dirX, dirY;
    int shotColor = -1;
    /** Falling bubbles: x, y, colour. */
    final ArrayList<float[]> falling = new ArrayList<>();
    private final Random random = new Random();
    private final SoundManager sounds;
    private final OnStateListener listener;

    public FrozenGame(int[][] level, SoundManager sounds, OnStateListener listener) {
        this.sounds = sounds;
        this.listener = listener;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                // Rows past the level data stay empty, and the missing last cell of odd rows is
                // kept at -1. Level rows need COLS entries, which parseLevels always gives; level
                // rows beyond ROWS are ignored.
                grid[r][c] = r < level.length && valid(r, c) ? level[r][c] : -1;
            }
        }
        current = randomColor();
        next = randomColor();
        // Shooting is turned back on for the new round; the flag is static, so it is shared by
        // every instance.
        gameClick = true;
    }

    static boolean valid(int r, int c) {
        // Odd rows hold one cell fewer: valid(0, 7) is true, valid(1, 7) is false.
        return r >= 0 && r < ROWS && c >= 0 && c < (r % 2 == 0 ? COLS : COLS - 1);
    }

    float cellX(int r, int c) {
        // Odd rows shift right by R; for example cell (1, 0) is centred at 32 + 16 + 0 + 16 = 64.
        return LEFT + R + c * D + (r % 2) * R;
    }

    float cellY(int r) {
        // press moves every row down ROW_H; with press 2, row 0 is centred at 16 + 16 + 2 * 28 =
        // 88.
        return TOP + R + (r + press) * ROW_H;
    }

    /**
     * Picks evenly among the colours still on the board, so each new bubble has something to
     * match; an empty board allows any of the COLORS.
     */
    int randomColor() {
        boolean[] on = colorsOnBoard();
        int count = colorsOnBoardCount();
        if (count == 0) {
            return random.nextInt(COLORS);
        }
        int pick = random.nextInt(count);
        // The loop always ends because pick < count and exactly count entries of on are true. pick
        // counts down over the present colours: with on = {0, 2, 5} and pick 1, it returns 2.
        for (int color = 0; ; color++) {
            if (on[color] && pick-- == 0) {
                return color;
            }
        }
    }

    boolean[] colorsOnBoard() {
        boolean[] on = new boolean[COLORS];
        for (int[] row : grid) {
            for (int color : row) {
                if (color >= 0) on[color] = true;
            }
        }
        return on;
    }

    /** Aims at a point of the game area, always upward. */
    public void aim(double x, double y) {
        // The y difference is flipped because screen y grows downward, so a point straight above
        // gives PI/2. The clamp keeps every aim upward: a point below the launcher gives a
        // negative angle, which becomes 0.1, a near-flat aim to the right.
        angle = Math.max(0.1, Math.min(Math.PI - 0.1, Math.atan2(LAUNCH_Y - y, x - LAUNCH_X)));
    }

    /** Shoots the waiting bubble at the current aim; false when no shot can be taken now. */
    public boolean shoot() {
        // Only one shot at a time: a shot is refused while shooting is off, the round is not
        // PLAYING, or a shot is still in flight.
        if (!gameClick || state != PLAYING || shotColor >= 0) {
            return false;
        }
        shotColor = current;
        current = next;
        next = randomColor();
        shotX = LAUNCH_X;
        shotY = LAUNCH_Y;
        dirX = Math.cos(angle);
        // The sine is negated so that the shot flies up the screen.
        dirY = -Math.sin(angle);
        // Resets the count that drives the automatic shot.
        idle = 0;
        sounds.playSound(1);
        return true;
    }

    /** One frame: moves the shot, sticks it, and shoots by itself after a long wait. */
    public void step() {
        // Falling bubbles drop 8 units a frame even after the round has ended, and are removed
        // once they are below HEIGHT + D, fully off the area.
        for (float[] f : falling) {
            f[1] += 8;
        }
        falling.removeIf(f -> f[1] > HEIGHT + D);
        if (state != PLAYING) {
            return;
        }
        if (shotColor < 0) {
            // After RUSH_STEPS frames with no shot, shoot fires at the current aim, unless the
            // dont-rush option is on.
            if (gameClick && !FrozenBubble.getDontRushMe() && ++idle >= RUSH_STEPS) {
                shoot();
            }
            return;
        }
        // Four substeps of 2 units each, instead of one 8-unit move, so contact and the walls are
        // checked at every 2 units of travel.
        for (int i = 0; i < SPEED / 2; i++) {
            shotX += dirX * 2;
            shotY += dirY * 2;
            if (shotX < LEFT + R) {
                // The overshoot is mirrored about the wall: with LEFT + R = 48, x = 46 becomes 50,
                // and the horizontal direction flips.
                shotX = 2 * (LEFT + R) - shotX;
                dirX = -dirX;
            } else if (shotX > RIGHT - R) {
                shotX = 2 * (RIGHT - R) - shotX;
                dirX = -dirX;
            }
            if (touches()) {
                stick();
                return;
            }
        }
    }

    private boolean touches() {
        // Reaching the pressed ceiling counts as contact, so a shot into an empty top row still
        // sticks there.
        if (shotY - R <= TOP + press * ROW_H) {
            return true;
        }
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                // Contact needs centres closer than D - 4 = 28, slightly inside the 32 at which
                // the edges touch.
                if (grid[r][c] >= 0 && Math.hypot(cellX(r, c) - shotX, cellY(r) - shotY) < D - 4) {
                    return true;
                }
            }
        }
        return false;
    }

    private void stick() {
        int bestR = -1, bestC = -1;
        double best = Double.MAX_VALUE;
        // Only rows whose pressed position is at or above BOTTOM_ROW are candidates; with press 3
        // these are rows 0 to 9. The shot goes to the nearest empty valid cell from where it
        // stopped.
        for (int r = 0; r + press <= BOTTOM_ROW; r++) {
            for (int c = 0; c < COLS; c++) {
                double d = Math.hypot(cellX(r, c) - shotX, cellY(r) - shotY);
                if (valid(r, c) && grid[r][c] < 0 && d < best) {
                    best = d;
                    bestR = r;
                    bestC = c;
                }
            }
        }
        grid[bestR][bestC] = shotColor;
        shotColor = -1;
        shots++;
        // The group includes the new bubble, so the shot plus two touching bubbles of its colour
        // make three and pop.
        ArrayList<int[]> group = connected(bestR, bestC, true);
        if (group.size() >= 3) {
            for (int[] cell : group) {
                grid[cell[0]][cell[1]] = -1;
            }
            // Drops run after the pop, so bubbles that hung only on the popped group fall too.
            dropLoose();
            sounds.playSound(2);
        } else {
            sounds.playSound(3);
        }
        // An empty board is a win. Codes 10 then 12 go out, and the press and bottom checks are
        // skipped.
        if (colorsOnBoardCount() == 0) {
            state = OVER;
            sounds.playSound(5);
            listener.OnStateChanged(10);
            listener.OnStateChanged(12);
            return;
        }
        // The waiting and preview colours are drawn again if their colour has left the board.
        if (!colorsOnBoard()[current]) current = randomColor();
        if (!colorsOnBoard()[next]) next = randomColor();
        // The shots that make the count 8, 16, and so on push the board down one row, set the
        // shared gameUp flag and report 14.
        if (shots % SHOTS_PER_PRESS == 0) {
            press++;
            FrozenBubble.gameUp = true;
            sounds.playSound(4);
            listener.OnStateChanged(14);
        }
        // The bottom is checked after any press, so a new press can end the round.
        checkBottom();
    }

    private int colorsOnBoardCount() {
        int count = 0;
        for (boolean b : colorsOnBoard()) {
            if (b) count++;
        }
        return count;
    }

    /** Cells joined to (r, c): of its colour only, or all bubbles when sameColor is false. */
    ArrayList<int[]> connected(int r0, int c0, boolean sameColor) {
        // Breadth-first search: found is both the result and the queue, and seen stops cells from
        // being added twice.
        ArrayList<int[]> found = new ArrayList<>();
        boolean[][] seen = new boolean[ROWS][COLS];
        found.add(new int[]{r0, c0});
        seen[r0][c0] = true;
        for (int i = 0; i < found.size(); i++) {
            // Neighbours above and below depend on row parity. Even row 2, column 3 touches (1,2)
            // and (1,3); odd row 1, column 3 touches (0,3), (0,4), (2,3) and (2,4).
            int r = found.get(i)[0], c = found.get(i)[1], shift = r % 2 == 0 ? -1 : 0;
            int[][] around = {{r, c - 1}, {r, c + 1}, {r - 1, c + shift}, {r - 1, c + shift + 1},
                    {r + 1, c + shift}, {r + 1, c + shift + 1}};
            for (int[] n : around) {
                // valid rules out cells off the grid and the missing odd-row cell before indexing.
                // Colours are compared with the start cell's colour.
                if (valid(n[0], n[1]) && !seen[n[0]][n[1]] && grid[n[0]][n[1]] >= 0
                        && (!sameColor || grid[n[0]][n[1]] == grid[r0][c0])) {
                    seen[n[0]][n[1]] = true;
                    found.add(n);
                }
            }
        }
        return found;
    }

    /** Every bubble no longer joined to the top row falls. */
    private void dropLoose() {
        boolean[][] held = new boolean[ROWS][COLS];
        for (int c = 0; c < COLS; c++) {
            // Start cells already reached from an earlier top cell are skipped, so no search is
            // repeated.
            if (grid[0][c] >= 0 && !held[0][c]) {
                for (int[] cell : connected(0, c, false)) {
                    held[cell[0]][cell[1]] = true;
                }
            }
        }
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                if (grid[r][c] >= 0 && !held[r][c]) {
                    // Loose bubbles move into falling at their drawn position, and step animates
                    // them from there.
                    falling.add(new float[]{cellX(r, c), cellY(r), grid[r][c]});
                    grid[r][c] = -1;
                }
            }
        }
    }

    private void checkBottom() {
        // Row r is at the bottom line when r + press >= BOTTOM_ROW, so the scan starts at
        // BOTTOM_ROW - press; with press 4 it covers rows 8 to 12.
        for (int r = Math.max(0, BOTTOM_ROW - press); r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                if (grid[r][c] >= 0) {
                    // While revive is allowed, the round waits in REVIVE and reports 15 instead of
                    // ending.
                    if (FrozenBubble.gamefuhuo) {
                        state = REVIVE;
                        listener.OnStateChanged(15);
                    } else {
                        gameover();
                    }
                    return;
                }
            }
        }
    }

    /** Ends the round as lost. */
    public void gameover() {
        // Reports 10 and then 11, the same codes the lost-round path sends.
        state = OVER;
        sounds.playSound(6);
        listener.OnStateChanged(10);
        listener.OnStateChanged(11);
    }

    /**
     * Lifts the board one row, undoing one press of the top; with no press left, the bubbles on
     * the bottom line are taken away. A round waiting for a revive goes on.
     */
    public void sendBubblesUp() {
        if (press > 0) {
            press--;
            // Back at press 0, gameUp is cleared and 13 is reported.
            if (press == 0) {
                FrozenBubble.gameUp = false;
                listener.OnStateChanged(13);
            }
        } else {
            // With no press to undo, the bottom-line row is emptied, and dropLoose then drops
            // anything no longer joined to row 0.
            Arrays.fill(grid[BOTTOM_ROW], -1);
            dropLoose();
        }
        if (state == REVIVE) {
            state = PLAYING;
        }
    }

    /** Gives the bubble to shoot another colour still on the board; false when it cannot. */
    public boolean change() {
        boolean[] on = colorsOnBoard();
        // on is taken before the checks and marks every board colour except the current one, so
        // the loop below cannot land on the same colour.
        on[current] = false;
        // Two board colours are needed; with one there would be no other colour to pick.
        if (state != PLAYING || shotColor >= 0 || colorsOnBoardCount() < 2) {
            return false;
        }
        int color = randomColor();
        // randomColor is drawn again until it gives a board colour other than current.
        while (!on[color]) {
            color = randomColor();
        }
        current = color;
        return true;
    }

    public void saveState(Bundle map) {
        // Flattens grid row by row: cell (r, c) goes to index r * 8 + c. The shot in flight,
        // falling bubbles, aim and state are not stored.
        int[] cells = new int[ROWS * COLS];
        for (int r = 0; r < ROWS; r++) {
            System.arraycopy(grid[r], 0, cells, r * COLS, COLS);
        }
        map.putIntArray("grid", cells);
        // The order press, shots, current, next must match the indexes restoreState reads.
        map.putIntArray("game", new int[]{press, shots, current, next});
    }

    public void restoreState(Bundle map) {
        int[] cells = map.getIntArray("grid");
        for (int r = 0; r < ROWS; r++) {
            System.arraycopy(cells, r * COLS, grid[r], 0, COLS);
        }
        int[] game = map.getIntArray("game");
        press = game[0];
        shots = game[1];
        current = game[2];
        next = game[3];
        // gameUp is static and not in the bundle, so it is rebuilt from press.
        FrozenBubble.gameUp = press > 0;
    }

    public void draw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18);
        canvas.drawColor(Color.rgb(20, 30, 60));
        paint.setColor(Color.rgb(40, 60, 110));
        // The band above the pressed top shows how far the board has come down.
        canvas.drawRect(LEFT, 0, RIGHT, TOP + press * ROW_H, paint);
        paint.setColor(Color.GRAY);
        // The line is drawn at the top edge of the bottom-line row: y = 16 + 12 * 28 = 352.
        canvas.drawLine(LEFT, TOP + BOTTOM_ROW * ROW_H, RIGHT, TOP + BOTTOM_ROW * ROW_H, paint);
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                if (grid[r][c] >= 0) {
                    drawBubble(canvas, paint, cellX(r, c), cellY(r), grid[r][c]);
                }
            }
        }
        for (float[] f : falling) {
            drawBubble(canvas, paint, f[0], f[1], (int) f[2]);
        }
        paint.setColor(Color.WHITE);
        // Aim guide 60 units long, pointing along angle from the launcher.
        canvas.drawLine(LAUNCH_X, LAUNCH_Y, (float) (LAUNCH_X + 60 * Math.cos(angle)),
                (float) (LAUNCH_Y - 60 * Math.sin(angle)), paint);
        if (shotColor >= 0) {
            drawBubble(canvas, paint, (float) shotX, (float) shotY, shotColor);
        }
        drawBubble(canvas, paint, LAUNCH_X, LAUNCH_Y, current);
        // The preview of next sits two diameters left of the launcher and R lower.
        drawBubble(canvas, paint, LAUNCH_X - 2 * D, LAUNCH_Y + R, next);
    }

    private void drawBubble(Canvas canvas, Paint paint, float x, float y, int color) {
        paint.setColor(PALETTE[color]);
        canvas.drawCircle(x, y, R - 1, paint);
        if (FrozenBubble.getMode() == FrozenBubble.GAME_COLORBLIND) {
            paint.setColor(Color.BLACK);
            // In colourblind mode the colour index is written on each bubble.
            canvas.drawText("" + color, x, y + 6, paint);
        }
    }
}
