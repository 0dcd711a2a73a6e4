/*
 * Shows the board: it loads the level set, owns a GameThread and passes touches to it. The thread
 * builds a FrozenGame for the current level and loops at about FPS, stepping and drawing only
 * while the surface callbacks mark it ready. Game calls on the thread are synchronized, so they
 * run one at a time with the frame step and the draw. States come back through the thread, which
 * is the game's OnStateListener, and go on to the listener set on the view. Screen points map to
 * the 320x480 area through one uniform scale and a horizontal offset.
 */
package lqs.kaisi.ppll.mi;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The game board. Its thread runs the loop while the surface exists and draws when the surface
 * gives a canvas.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    private GameThread thread;
    private OnStateListener listener;

    public class GameThread extends Thread implements OnStateListener {
        private final SurfaceHolder surfaceHolder;
        private final ArrayList<int[][]> levels;
        private final SoundManager sounds;
        private int currentLevel;
        FrozenGame game;
        /**
         * These are volatile because the UI thread writes them and the loop thread reads them.
         */
        private volatile boolean running = true, surfaceReady = false;
        private boolean paused = false;
        private float scale = 1, offsetX = 0;

        GameThread(SurfaceHolder surfaceHolder, byte[] levelData, int startingLevel) {
            this.surfaceHolder = surfaceHolder;
            levels = parseLevels(new String(levelData));
            sounds = new SoundManager(getContext());
            // A negative start level becomes 0 and a large one wraps: with 5 levels, 7 starts at
            // 2.
            currentLevel = Math.max(0, startingLevel) % levels.size();
            newGame();
        }

        public void OnStateChanged(int StateMode) {
            if (listener != null) {
                listener.OnStateChanged(StateMode);
            }
        }

        /** Starts the current level over. */
        public synchronized void newGame() {
            // A pressed board left from the last round is reset, and 13 is reported so listeners
            // follow.
            if (FrozenBubble.gameUp) {
                FrozenBubble.gameUp = false;
                OnStateChanged(13);
            }
            // Each new round allows a revive again.
            FrozenBubble.gamefuhuo = true;
            paused = false;
            // A fresh FrozenGame replaces the old one, so shot, press and falling bubbles start
            // over.
            game = new FrozenGame(levels.get(currentLevel), sounds, this);
        }

        public synchronized void nextLevelIndex() {
            // After the last level play wraps to level 0.
            currentLevel = (currentLevel + 1) % levels.size();
            newGame();
        }

        public void notNextLevelIndex() {
            newGame();
        }

        public int getCurrentLevelIndex() {
            return currentLevel;
        }

        public int getLevelAll() {
            return levels.size();
        }

        public synchronized boolean change() {
            return game.change();
        }

        public synchronized void sendBubblesUp() {
            game.sendBubblesUp();
        }

        public synchronized void gameover() {
            game.gameover();
        }

        /** Stops play until the player touches the board again. */
        public synchronized void pause() {
            paused = true;
        }

        public synchronized void saveState(Bundle map) {
            map.putInt("level", currentLevel);
            game.saveState(map);
        }

        public synchronized void restoreState(Bundle map) {
            currentLevel = map.getInt("level");
            // newGame runs first to rebuild the game for the saved level; the saved cells and
            // counters then overwrite it.
            newGame();
            game.restoreState(map);
        }

        /** One frame of play. */
        public synchronized void step() {
            if (!paused) {
                game.step();
            }
        }

        public synchronized void setSurfaceSize(int width, int height) {
            // Uniform fit to the smaller ratio. For 1200x1440, min(3.75, 3) = 3, and offsetX =
            // (1200 - 960) / 2 = 120, centring the area across the width.
            scale = Math.min((float) width / FrozenGame.WIDTH, (float) height / FrozenGame.HEIGHT);
            offsetX = (width - FrozenGame.WIDTH * scale) / 2;
        }

        synchronized boolean doTouch(MotionEvent event) {
            // A touch while paused only resumes play; it does not aim or shoot.
            if (paused) {
                paused = false;
                return true;
            }
            // Reverses the draw transform; y has no offset because the area is centred only across
            // the width.
            game.aim((event.getX() - offsetX) / scale, event.getY() / scale);
            // With aim-then-shoot on, the shot fires on release, otherwise on first press; moves
            // in between only aim.
            if (event.getActionMasked() == (FrozenBubble.getAimThenShoot() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_DOWN)) {
                game.shoot();
            }
            return true;
        }

        private synchronized void draw(Canvas canvas) {
            // save and restore keep the translate and scale away from later drawing on the canvas.
            canvas.save();
            canvas.translate(offsetX, 0);
            canvas.scale(scale, scale);
            game.draw(canvas);
            canvas.restore();
        }

        @Override
        public void run() {
            // Each frame is followed by a 25 ms sleep (1000 / 40), so the rate is at most FPS.
            while (running) {
                if (surfaceReady) {
                    step();
                    Canvas canvas = surfaceHolder.lockCanvas();
                    // lockCanvas can return null, for example while the surface is going away;
                    // that frame is then not drawn.
                    if (canvas != null) {
                        draw(canvas);
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
                try {
                    Thread.sleep(1000 / FrozenGame.FPS);
                } catch (InterruptedException e) {
                    // The interrupt from cleanUp ends the thread during its sleep.
                    return;
                }
            }
        }
    }

    /** Levels of 12 lines of '-' or a colour digit, parted by blank lines. */
    static ArrayList<int[][]> parseLevels(String data) {
        ArrayList<int[][]> levels = new ArrayList<>();
        ArrayList<String> lines = new ArrayList<>();
        // The extra newline ends the last block with an empty line so that it is stored too; limit
        // -1 keeps trailing empty strings.
        for (String line : (data + "\n").split("\n", -1)) {
            line = line.trim();
            // Lines are trimmed, so lines of only spaces also separate levels.
            if (!line.isEmpty()) {
                lines.add(line);
            } else if (!lines.isEmpty()) {
                int[][] level = new int[lines.size()][FrozenGame.COLS];
                for (int r = 0; r < lines.size(); r++) {
                    for (int c = 0; c < FrozenGame.COLS; c++) {
                        // Short lines are padded with '-' and characters past COLS are ignored;
                        // '---22---' gives -1, -1, -1, 2, 2, -1, -1, -1.
                        char ch = c < lines.get(r).length() ? lines.get(r).charAt(c) : '-';
                        // Only digits 0 to 7, matching the COLORS, become colours; any other
                        // character is an empty cell.
                        level[r][c] = ch >= '0' && ch <= '7' ? ch - '0' : -1;
                    }
                }
                levels.add(level);
                lines.clear();
            }
        }
        return levels;
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            InputStream is = context.getAssets().open("levels.txt");
            byte[] levels = new byte[is.available()];
            is.read(levels);
            is.close();
            // The starting level is read from the key level in preference file ppl, and is 0 when
            // absent.
            init(levels, context.getSharedPreferences("ppl", Context.MODE_PRIVATE).getInt("level", 0));
        } catch (IOException e) {
            // A failed asset read is rethrown unchecked, so the view cannot be built.
            throw new RuntimeException(e);
        }
    }

    public GameView(Context context, byte[] levels, int startingLevel) {
        super(context);
        init(levels, startingLevel);
    }

    private void init(byte[] levels, int startingLevel) {
        // The surface callbacks drive surfaceReady and start the thread.
        getHolder().addCallback(this);
        thread = new GameThread(getHolder(), levels, startingLevel);
        setFocusable(true);
    }

    public GameThread getThread() {
        return thread;
    }

    public void setOnStateListener(OnStateListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return thread.doTouch(event);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        thread.surfaceReady = true;
        // A thread can be started only once; later surfaces reuse the loop, which idles while
        // surfaceReady is false.
        if (thread.getState() == Thread.State.NEW) {
            thread.start();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The scale follows the view size; surfaceChanged does nothing.
        thread.setSurfaceSize(w, h);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        thread.surfaceReady = false;
    }

    /** Stops the game thread. */
    public void cleanUp() {
        // Clearing running and interrupting the sleep together end the loop.
        thread.running = false;
        thread.interrupt();
    }
}
