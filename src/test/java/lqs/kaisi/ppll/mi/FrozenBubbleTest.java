/*
 * Robolectric tests that start the FrozenBubble activity at a stored level and drive it through
 * its views, dialogs and game thread. Preference file ppl holds the level, the coins
 * (paopao_count) and the item counts. The static mode flags on GameMainView and FrozenBubble
 * outlive an activity, so each test resets them first. A shot is a touch straight above the
 * launcher followed by stepping the thread by hand, then idling the main looper so the result
 * dialog appears. dialog() always returns the newest dialog, so each step that opens one changes
 * what later lookups see.
 */
package lqs.kaisi.ppll.mi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** What the game activity does, started as the manifest starts it. Level 0 and 1 are won by one shot straight up. */
@RunWith(RobolectricTestRunner.class)
public class FrozenBubbleTest {
    private ActivityController<FrozenBubble> controller;

    @Before
    public void setUp() {
        // Every media source reports a 1000 ms length, so the activity's MediaPlayer can be
        // prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        GameMainView.game_temporary = false;
        GameMainView.game_shiwan = false;
        FrozenBubble.gameUp = false;
        FrozenBubble.gamefuhuo = true;
        // The automatic shot stays on, but the helpers step only 100 frames per shot, below
        // RUSH_STEPS.
        FrozenBubble.setDontRushMe(false);
        // Shots fire on ACTION_DOWN, which is what touch sends.
        FrozenBubble.setAimThenShoot(false);
    }

    private FrozenBubble start(int level) {
        // commit writes at once, before setup creates the activity that reads the level.
        sp().edit().putInt("level", level).commit();
        controller = Robolectric.buildActivity(FrozenBubble.class).setup();
        return controller.get();
    }

    private static SharedPreferences sp() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ppl", Context.MODE_PRIVATE);
    }

    private static int coins() {
        return sp().getInt("paopao_count", 0);
    }

    private static GameView view(Activity a) {
        // The GameView is the first child of the content frame.
        return (GameView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static FrozenGame game(Activity a) {
        return view(a).getThread().game;
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Touches above the launcher, so a shot flies straight up. */
    private static void touch(Activity a) {
        // Runs pending main-looper tasks before the view width is read.
        idle(0);
        GameView v = view(a);
        // x at the middle of the view always maps to game x 160, since (w/2 - offsetX) / scale =
        // 160. y 0 is far above LAUNCH_Y, so the angle is exactly PI/2.
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, 0, 0));
    }

    /** Shoots straight up, steps the game until the shot has landed and waits for the result dialog. */
    private static void shoot(Activity a) {
        touch(a);
        // 100 frames at 8 units cover 800 units, more than the climb from LAUNCH_Y 440 to the top,
        // so the shot has landed. A touch made while an earlier shot is still flying is refused,
        // and these steps land that earlier shot instead.
        for (int i = 0; i < 100; i++) {
            view(a).getThread().step();
        }
        // One second of looper time lets delayed posts, such as the result dialog, run.
        idle(1000);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        idle(0);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(0);
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int background(Dialog d) {
        // Tells the won layout from the lost one by the drawable resource of the pass_bg
        // background.
        return shadowOf(d.findViewById(R.id.pass_bg).getBackground()).getCreatedFromResId();
    }

    private static MediaPlayer player(FrozenBubble a) throws Exception {
        // player is private, so it is read by reflection to check its state through
        // ShadowMediaPlayer.
        Field player = FrozenBubble.class.getDeclaredField("player");
        player.setAccessible(true);
        return (MediaPlayer) player.get(a);
    }

    @Test
    public void startsInNormalMode() throws Exception {
        FrozenBubble a = start(3);
        assertEquals(3, view(a).getThread().getCurrentLevelIndex());
        assertNotNull(a.findViewById(R.id.game));
        // levelall stores the number of parsed levels, 5 here.
        assertEquals(5, sp().getInt("levelall", 0));
        assertEquals("1", text(a, R.id.text_refresh_num));
        assertEquals("1", text(a, R.id.text_back_num));
        assertEquals(View.VISIBLE, a.findViewById(R.id.gamebtn).getVisibility());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(a)).getState());
        // With no refresh item left the counter shows '+'; the back counter mirrors the stored
        // count.
        sp().edit().putInt("change_count", 0).putInt("back_count", 3).commit();
        FrozenBubble again = start(3);
        assertEquals("+", text(again, R.id.text_refresh_num));
        assertEquals("3", text(again, R.id.text_back_num));
    }

    @Test
    public void trialAndTemporaryModesStartAtTheirLevels() {
        // Trial mode starts at shiwan_level, pays nothing, leaves the stored level alone, and
        // closes the activity on OK.
        GameMainView.game_shiwan = true;
        sp().edit().putInt("shiwan_level", 1).commit();
        FrozenBubble trial = start(0);
        assertEquals(1, view(trial).getThread().getCurrentLevelIndex());
        shoot(trial);
        assertEquals(0, sp().getInt("level", 0));
        assertEquals(0, coins());
        click(dialog(), R.id.pass_OKBT);
        assertTrue(trial.isFinishing());

        GameMainView.game_shiwan = false;
        // Temporary mode starts at temp_level; a win stores that level, pays coins and clears the
        // flag.
        GameMainView.game_temporary = true;
        sp().edit().putInt("temp_level", 1).commit();
        FrozenBubble temporary = start(0);
        assertEquals(1, view(temporary).getThread().getCurrentLevelIndex());
        shoot(temporary);
        assertEquals(1, sp().getInt("level", 0));
        assertTrue(coins() >= 11);
        assertFalse(GameMainView.game_temporary);
    }

    @Test
    public void wonAndLostRoundsOpenTheResultDialog() {
        FrozenBubble a = start(0);
        // Level 0 is cleared by one straight shot; the win pays 11 to 15 coins and shows the
        // amount in the reward text.
        shoot(a);
        Dialog won = dialog();
        assertEquals(R.drawable.winbg, background(won));
        assertTrue(coins() >= 11 && coins() <= 15);
        assertEquals("奖励+" + coins(), text(won, R.id.jinbi_count));
        assertTrue(sp().contains("level"));
        click(won, R.id.pass_OKBT);
        // OK on a won round moves to the next level.
        assertEquals(1, view(a).getThread().getCurrentLevelIndex());

        // gameover called from outside the loop reaches the same lost dialog through codes 10 and
        // 11.
        view(a).getThread().gameover();
        idle(1000);
        Dialog lost = dialog();
        assertEquals(R.drawable.losebg, background(lost));
        assertEquals(View.VISIBLE, lost.findViewById(R.id.pass_skip).getVisibility());
        assertEquals(View.VISIBLE, lost.findViewById(R.id.lose_out).getVisibility());
    }

    @Test
    public void refreshItemIsSpentOnlyWhenTheColourChanges() {
        FrozenBubble a = start(2);
        // touch already fires a shot, which is still in flight, so FrozenGame.change refuses and
        // the item is kept.
        touch(a);
        click(a, R.id.ball_change);
        assertEquals("1", text(a, R.id.text_refresh_num));
        shoot(a);
        // After the shot lands the change works and spends the last item; one more click opens the
        // coin dialog.
        click(a, R.id.ball_change);
        assertEquals("+", text(a, R.id.text_refresh_num));
        assertEquals(0, sp().getInt("change_count", -1));
        click(a, R.id.ball_change);
        assertNotNull(dialog().findViewById(R.id.paopao));
    }

    @Test
    public void backItemLiftsOnlyAPressedBoard() {
        FrozenBubble a = start(2);
        // A board at press 0 cannot be lifted: a toast appears and the item is kept.
        click(a, R.id.ball_back);
        assertEquals("球在底部，不能退！", ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(a, R.id.text_back_num));
        // With shots 7, the next stuck shot is the eighth, which presses the board down.
        game(a).shots = 7;
        shoot(a);
        assertTrue(FrozenBubble.gameUp);
        // The back item undoes that press, clearing gameUp and using the last item.
        click(a, R.id.ball_back);
        assertEquals(0, game(a).press);
        assertFalse(FrozenBubble.gameUp);
        assertEquals("+", text(a, R.id.text_back_num));
        click(a, R.id.ball_back);
        assertNotNull(dialog().findViewById(R.id.paopao));
    }

    @Test
    public void restartButtonStartsTheLevelAgain() {
        FrozenBubble a = start(2);
        shoot(a);
        // Restart rebuilds the same level with the shot count back at 0.
        click(a, R.id.game_change);
        assertEquals(0, game(a).shots);
        assertEquals(2, view(a).getThread().getCurrentLevelIndex());
    }

    @Test
    public void shopSellsItemsForCoins() {
        sp().edit().putInt("paopao_count", 120).commit();
        FrozenBubble a = start(0);
        click(a, R.id.ball_jinbishop_btn);
        Dialog shop = dialog();
        // From 120 coins, a refresh item costs 20 and a back item 100; with 0 left the next
        // purchase is refused and the count stays 2. The video button then adds 100.
        click(shop, R.id.change_btn);
        assertEquals(100, coins());
        assertEquals("2", text(a, R.id.text_refresh_num));
        click(shop, R.id.back_btn);
        assertEquals(0, coins());
        assertEquals("2", text(a, R.id.text_back_num));
        click(shop, R.id.change_btn);
        assertEquals(2, sp().getInt("change_count", 0));
        click(shop, R.id.tv_btn);
        assertEquals(100, coins());
        assertEquals("金币：100", text(shop, R.id.paopao));
    }

    @Test
    public void resultDialogPaysVideoSkipsAndExits() {
        FrozenBubble a = start(0);
        shoot(a);
        Dialog won = dialog();
        int reward = coins();
        // lingqu10 raises the balance to ten times the win reward.
        click(won, R.id.lingqu10);
        assertEquals(reward * 10, coins());
        click(won, R.id.pass_OKBT);

        view(a).getThread().gameover();
        idle(1000);
        Dialog lost = dialog();
        // With too few coins, the skip confirmation opens the coin dialog and charges nothing.
        click(lost, R.id.pass_skip);
        click(dialog(), R.id.sw_OKBT);
        assertNotNull(dialog().findViewById(R.id.paopao));
        assertEquals(reward * 10, coins());
        // With 600 coins the skip charges 500 and moves from level 1 to level 2.
        sp().edit().putInt("paopao_count", 600).commit();
        click(lost, R.id.pass_skip);
        click(dialog(), R.id.sw_OKBT);
        assertEquals(100, coins());
        assertEquals(2, view(a).getThread().getCurrentLevelIndex());
        // lose_out finishes the activity.
        click(lost, R.id.lose_out);
        assertTrue(a.isFinishing());
    }

    @Test
    public void redPacketPaysNewPlayerThenRandomDoubled() {
        FrozenBubble a = start(0);
        a.findViewById(R.id.gamebtn).performClick();
        Dialog first = dialog();
        // The close button stays hidden for 3 seconds; opening this first packet pays 300 and
        // marks the new player.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.hongbao_close).getVisibility());
        idle(3000);
        assertEquals(View.VISIBLE, first.findViewById(R.id.hongbao_close).getVisibility());
        click(first, R.id.hongbao_kai);
        assertEquals(300, coins());
        assertEquals("yes", sp().getString("newPlayer", null));

        // next_count 5 makes the following win open another red packet after the round reward.
        a.next_count = 5;
        shoot(a);
        int reward = coins() - 300;
        Dialog sixth = dialog();
        click(sixth, R.id.hongbao_kai);
        int random = coins() - reward - 300;
        // This packet pays a random 110 to 140, and lingqu pays the same amount again.
        assertTrue(random >= 110 && random <= 140);
        click(sixth, R.id.hongbao_lingqu);
        assertEquals(reward + 300 + 2 * random, coins());
    }

    @Test
    public void ratingPromptPaysOnALateResume() {
        FrozenBubble a = start(0);
        // next_count 9 makes the following win show the rating prompt.
        a.next_count = 9;
        shoot(a);
        Dialog rating = dialog();
        assertEquals("好评", text(rating, R.id.dialogtitle));
        // OK opens the store page for the package.
        click(rating, R.id.sw_OKBT);
        assertEquals("market://details?id=lqs.kaisi.ppll.mi", shadowOf(a).getNextStartedActivity().getDataString());
        int before = coins();
        // A resume soon after leaving pays nothing; once haopingTime is 6 seconds back, the next
        // two resume cycles pay 100 in total.
        controller.pause().resume();
        assertEquals(before, coins());
        sp().edit().putLong("haopingTime", System.currentTimeMillis() - 6000).commit();
        controller.pause().resume();
        controller.pause().resume();
        assertEquals(before + 100, coins());
    }

    @Test
    public void reviveByVideoOrEndOnClose() {
        FrozenBubble a = start(2);
        // press 7 puts the stuck shot at the bottom line, and with revive allowed the revive
        // dialog opens. Colour 0 fixes the shot's colour so the outcome does not hang on a random
        // draw.
        game(a).press = 7;
        game(a).current = 0;
        shoot(a);
        // Accepting lifts the board one row, to press 6, and play resumes.
        click(dialog(), R.id.sw_OKBT);
        assertEquals("复活成功.", ShadowToast.getTextOfLatestToast());
        assertEquals(6, game(a).press);
        assertEquals(FrozenGame.PLAYING, game(a).state);

        game(a).current = 0;
        shoot(a);
        // Closing the second revive offer turns revive off and ends the round as lost.
        click(dialog(), R.id.shiwan_close);
        idle(1000);
        assertFalse(FrozenBubble.gamefuhuo);
        assertEquals(R.drawable.losebg, background(dialog()));
    }

    @Test
    public void backKeyOpensTheExitDialog() {
        FrozenBubble a = start(0);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        Dialog exit = dialog();
        assertEquals("提示：还剩【1064】关等你消除闯关哦.", text(exit, R.id.tishi));
        // NO only closes the dialog, REBT restarts the level with shots back at 0, and OK finishes
        // the activity.
        click(exit, R.id.NOBT);
        assertFalse(exit.isShowing());
        game(a).shots = 3;
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        click(dialog(), R.id.REBT);
        assertEquals(0, game(a).shots);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        click(dialog(), R.id.OKBT);
        assertTrue(a.isFinishing());
    }

    @Test
    public void levelEditorIntentPlaysItsLevel() {
        FrozenBubble a = start(0);
        // The level-editor action without extras keeps level 0.
        controller.newIntent(new Intent("org.jfedor.frozenbubble.GAME"));
        assertEquals(0, view(a).getThread().getCurrentLevelIndex());
        // With its own two-level set and startingLevel 1, the view plays the '---22---' level.
        // randomColor can only give 2, so the straight shot joins the pair, three pop and the
        // board empties.
        controller.newIntent(new Intent("org.jfedor.frozenbubble.GAME")
                .putExtra("levels", "01234567\n\n---22---\n".getBytes())
                .putExtra("startingLevel", 1));
        assertEquals(1, view(a).getThread().getCurrentLevelIndex());
        shoot(a);
        assertEquals(R.drawable.winbg, background(dialog()));
    }

    @Test
    public void pauseResumeAndRecreateKeepProgress() throws Exception {
        FrozenBubble a = start(2);
        // A win on level 3 is stored by pause; the music pauses and restarts with the activity.
        view(a).getThread().nextLevelIndex();
        shoot(a);
        controller.pause();
        assertEquals(3, sp().getInt("level", 0));
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player(a)).getState());
        controller.resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(a)).getState());
        int[][] grid = game(a).grid;
        FrozenBubble b = controller.recreate().get();
        assertEquals(3, view(b).getThread().getCurrentLevelIndex());
        // assertArrayEquals compares the nested rows by content, so the recreated game holds the
        // same cells.
        assertArrayEquals(grid, game(b).grid);
    }

    @Test
    public void helpSharesTheStoredLevel() {
        FrozenBubble a = start(4);
        // help shares text naming the stored index 4 as level 5.
        a.help();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("帮我玩第5关"));
    }

    @Test
    public void countdownShowsTheOkButton() throws Exception {
        FrozenBubble a = start(0);
        shoot(a);
        Dialog result = dialog();
        // OK is hidden first, so its return proves the countdown shows it when the count reaches
        // 0.
        result.findViewById(R.id.pass_OKBT).setVisibility(View.GONE);
        // Starting from 2, the count reads 1 after about 0.3 s and 0 after about 1.3 s.
        a.time_count = 2;
        a.daojishi_show();
        Thread.sleep(300);
        idle(0);
        assertEquals("1", text(result, R.id.text_daojishi_num));
        assertEquals(View.GONE, result.findViewById(R.id.pass_OKBT).getVisibility());
        Thread.sleep(1000);
        idle(0);
        assertEquals("0", text(result, R.id.text_daojishi_num));
        assertEquals(View.VISIBLE, result.findViewById(R.id.pass_OKBT).getVisibility());
    }

    @Test
    public void optionsItemSetsNormalModeAndDontRushMe() {
        FrozenBubble.setMode(FrozenBubble.GAME_COLORBLIND);
        FrozenBubble a = start(0);
        // Menu item 1 switches to normal mode and turns dont-rush-me on.
        a.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(FrozenBubble.GAME_NORMAL, FrozenBubble.getMode());
        assertTrue(FrozenBubble.getDontRushMe());
    }

    @Test
    public void adsShowEveryThirdTapAtRoundTenAndAFailedVideoPaysNothing() {
        // wx_yes turns ads on. With next_count 2, OK after the win logs one interstitial under tag
        // adMgr.
        sp().edit().putString("wx_yes", "yes").commit();
        FrozenBubble a = start(0);
        a.next_count = 2;
        shoot(a);
        click(dialog(), R.id.pass_OKBT);
        assertEquals(1, ShadowLog.getLogsForTag("adMgr").stream().filter(l -> l.msg.startsWith("interstitial")).count());
        // At round ten the result dialog holds a banner child, and its OK logs no second
        // interstitial.
        a.next_count = 9;
        shoot(a);
        Dialog tenth = dialog();
        assertEquals(1, ((ViewGroup) tenth.findViewById(R.id.pass_adview)).getChildCount());
        click(tenth, R.id.pass_OKBT);
        assertEquals(1, ShadowLog.getLogsForTag("adMgr").stream().filter(l -> l.msg.startsWith("interstitial")).count());
        int before = coins();
        // A failed video shows a toast and pays nothing.
        a.VideoLookend(false);
        assertEquals("播放失败，请重试", ShadowToast.getTextOfLatestToast());
        assertEquals(before, coins());
    }
}
