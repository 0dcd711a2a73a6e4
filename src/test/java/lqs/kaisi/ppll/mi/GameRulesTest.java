/*
 * Drives FrozenGame and GameView under Robolectric and checks the grid, the game state and the
 * integers the game reports to its listener after scripted shots and touches. FrozenBubble holds
 * static flags that every test reads, so reset() restores them first, and tests that change one
 * mid-way restore it themselves. The game() helper builds a level from row strings, and shoot()
 * forces a colour, fires and steps until the shot settles.
 */
package lqs.kaisi.ppll.mi;

import static lqs.kaisi.ppll.mi.FrozenGame.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this list holds only the codes reported during
     * the current test, in call order.
     */
    final List<Integer> states = new ArrayList<>();
    /**
     * Rows alternate eight and seven cells, and '-' parses to -1. Alternating E and O therefore
     * adds empty rows.
     */
    static final String E = "--------", O = "-------";

    /**
     * These statics could carry over from an earlier test, so every test starts from the same flag
     * values.
     */
    @Before public void reset() {
        FrozenBubble.gameUp = false;
        FrozenBubble.gamefuhuo = true;
        FrozenBubble.setDontRushMe(false);
        FrozenBubble.setAimThenShoot(false);
    }

    FrozenGame game(String... rows) {
        return new FrozenGame(GameView.parseLevels(String.join("\n", rows)).get(0),
                new SoundManager(app), states::add);
    }

    /**
     * A negative shotColor means no shot is in flight. The 500-step cap makes a shot that never
     * settles fail the last assert instead of hanging.
     */
    static void shoot(FrozenGame g, int color, double x, double y) {
        g.current = color;
        g.aim(x, y);
        assertTrue(g.shoot());
        for (int i = 0; g.shotColor >= 0 && i < 500; i++) g.step();
        assertTrue(g.shotColor < 0);
    }

    @Test public void popAndFallWin() {
        // The shot adds a third 0 to the top pair. The 2 and 3 hang only from those bubbles, so
        // they are the two that fall, and every cell ends at -1.
        FrozenGame g = game("---00---", "---2---", "---3----");
        shoot(g, 0, 208, 32);
        assertEquals(2, g.falling.size());
        for (int[] row : g.grid) for (int c : row) assertEquals(-1, c);
        assertEquals(Arrays.asList(10, 12), states);
        assertEquals(OVER, g.state);
    }

    @Test public void bounceAndStick() {
        FrozenGame g = game("---01---");
        // Straight up, the shot sticks under the pair at grid[1][3]. Only two 0s touch, so nothing
        // pops and no code is reported.
        shoot(g, 0, 160, 0);
        assertArrayEquals(new int[]{-1, -1, -1, 0, 1, -1, -1, -1}, g.grid[0]);
        assertEquals(0, g.grid[1][3]);
        g.current = 1;
        g.aim(40, 360);
        assertTrue(g.shoot());
        // The second shot must reverse its horizontal direction at least once before it sticks at
        // grid[0][2].
        boolean left = g.dirX < 0, right = false;
        while (g.shotColor >= 0) { g.step(); right |= g.dirX > 0; }
        assertTrue(left && right);
        assertEquals(1, g.grid[0][2]);
        assertEquals(0, g.grid[1][3]);
        assertTrue(states.isEmpty());
    }

    @Test public void pressAndLift() {
        FrozenGame g = game("01234567");
        // With shots preset to 7, this shot sets press to 1, raises gameUp and reports 14.
        // sendBubblesUp undoes all three and reports 13 last.
        g.shots = 7;
        shoot(g, 0, 160, 0);
        assertEquals(1, g.press);
        assertTrue(FrozenBubble.gameUp);
        assertTrue(states.contains(14));
        g.sendBubblesUp();
        assertEquals(0, g.press);
        assertFalse(FrozenBubble.gameUp);
        assertEquals(13, (int) states.get(states.size() - 1));
    }

    FrozenGame nearBottom() {
        // The single 0 on the twelfth row lies low enough that the press from this shot ends the
        // game. The caller checks for REVIVE.
        FrozenGame g = game("01234567", O, E, O, E, O, E, O, E, O, E, "0------");
        g.shots = 7;
        shoot(g, 0, 160, 0);
        return g;
    }

    @Test public void lossWithAndWithoutRevive() {
        FrozenGame g = nearBottom();
        assertEquals(Arrays.asList(14, 15), states);
        assertEquals(REVIVE, g.state);
        // shoot() is refused while the game waits in REVIVE.
        assertFalse(g.shoot());
        g.sendBubblesUp();
        assertEquals(PLAYING, g.state);
        assertEquals(0, g.press);
        // With gamefuhuo off, the same outcome skips REVIVE, reports 10 and 11, and ends in OVER.
        FrozenBubble.gamefuhuo = false;
        g.shots = 15;
        shoot(g, 7, 160, 0);
        assertEquals(Arrays.asList(10, 11), states.subList(states.size() - 2, states.size()));
        assertEquals(OVER, g.state);
        FrozenBubble.gamefuhuo = true;
        states.clear();
        g = nearBottom();
        // Calling gameover() from REVIVE appends 10 and 11 after 14 and 15.
        g.gameover();
        assertEquals(Arrays.asList(14, 15, 10, 11), states);
        assertEquals(OVER, g.state);
    }

    @Test public void change() {
        FrozenGame g = game("---01---");
        int old = g.current;
        // The board holds only colours 0 and 1, so the swapped-in colour must be 1 - old. change()
        // is then refused during a shot, on a one-colour board and after game over.
        assertTrue(g.change());
        assertEquals(1 - old, g.current);
        g.shoot();
        assertFalse(g.change());
        assertFalse(game("---00---").change());
        g = game("---01---");
        g.gameover();
        assertFalse(g.change());
    }

    static byte[] levels() throws Exception {
        // The \A delimiter makes Scanner return the whole asset as one token.
        return new java.util.Scanner(RuntimeEnvironment.getApplication().getAssets()
                .open("levels.txt")).useDelimiter("\\A").next().getBytes();
    }

    static boolean touch(GameView v, int action) {
        return v.onTouchEvent(MotionEvent.obtain(0, 0, action, 100, 100, 0));
    }

    @Test public void rushAndAimThenShoot() throws Exception {
        GameView v = new GameView(app, levels(), 0);
        GameView.GameThread t = v.getThread();
        // Without dontRushMe, RUSH_STEPS idle frames fire a shot by themselves. With it, nothing
        // is fired.
        for (int i = 0; i < RUSH_STEPS; i++) t.step();
        assertTrue(t.game.shotColor >= 0);
        FrozenBubble.setDontRushMe(true);
        t.newGame();
        for (int i = 0; i < RUSH_STEPS; i++) t.step();
        assertTrue(t.game.shotColor < 0);
        FrozenBubble.setAimThenShoot(true);
        // In aim-then-shoot mode, a down touch only moves the angle off straight up (PI/2), and
        // the up touch fires.
        touch(v, MotionEvent.ACTION_DOWN);
        assertTrue(t.game.shotColor < 0);
        assertNotEquals(Math.PI / 2, t.game.angle, 1e-6);
        touch(v, MotionEvent.ACTION_UP);
        assertTrue(t.game.shotColor >= 0);
        FrozenBubble.setAimThenShoot(false);
        t.newGame();
        touch(v, MotionEvent.ACTION_DOWN);
        assertTrue(t.game.shotColor >= 0);
        // While paused, step() leaves shotY unchanged. A later down touch resumes play, and the
        // shot then moves up.
        t.pause();
        double y = t.game.shotY;
        t.step();
        assertEquals(y, t.game.shotY, 0);
        touch(v, MotionEvent.ACTION_DOWN);
        t.step();
        assertTrue(t.game.shotY < y);
    }

    @Test public void saveRestoreAndLevels() throws Exception {
        GameView.GameThread t = new GameView(app, levels(), 1).getThread();
        FrozenGame g = t.game;
        g.shots = 7;
        shoot(g, 2, 160, 0);
        g.current = 3;
        g.next = 4;
        Bundle b = new Bundle();
        // The state is restored into a thread built on level 0. It must bring back level index 1,
        // the grid, press, the shot count (8 after this shot), current and next.
        t.saveState(b);
        GameView.GameThread u = new GameView(app, levels(), 0).getThread();
        u.restoreState(b);
        FrozenGame h = u.game;
        assertEquals(1, u.getCurrentLevelIndex());
        assertTrue(Arrays.deepEquals(g.grid, h.grid));
        assertEquals(2, h.grid[1][3]);
        assertArrayEquals(new int[]{1, 8, 3, 4},
                new int[]{h.press, h.shots, h.current, h.next});
        assertTrue(FrozenBubble.gameUp);
        // The constructor without a level reads "level" from the "ppl" preferences. Of the five
        // levels, index 4 is the last, so nextLevelIndex wraps to 0.
        app.getSharedPreferences("ppl", 0).edit().putInt("level", 4).commit();
        t = new GameView(app, (AttributeSet) null).getThread();
        assertEquals(5, t.getLevelAll());
        assertEquals(4, t.getCurrentLevelIndex());
        t.nextLevelIndex();
        assertEquals(0, t.getCurrentLevelIndex());
    }
}
