/*
 * Runs one bubble-shooter play session: it builds the game view from bundled levels.txt in
 * temporary or trial mode, from the layout otherwise, or from level bytes carried by an editor
 * intent, then lays item counters and buttons over it. Game state codes reach OnStateChanged and
 * pass through the main-thread handler into Next, which shows the win or lose dialog, credits
 * coins and decides which follow-up dialogs or ads appear. Coins, item counts, level progress and
 * one-time flags live in the "ppl" SharedPreferences, which the dialogs read and write directly,
 * so on-screen counters are refreshed by hand after each change. Rewarded videos start in videoAd,
 * which records hongbaoflag, and VideoLookend reads that flag to decide which reward to apply.
 */
package lqs.kaisi.ppll.mi;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class FrozenBubble extends BaseActivity implements OnStateListener, adMgr.VideoLookendListener {
    /**
     * Action string that onNewIntent matches before it accepts level bytes from the intent extras.
     */
    private static final String EDITORACTION = "org.jfedor.frozenbubble.GAME";
    /**
     * Read once at class load; help builds the path of the shared image from it.
     */
    private static final String SDCARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Set by the item buttons just before they open GameShop; GameShop shakes the matching shop
     * button and clears the flag, so the hint shows once per visit.
     */
    public static boolean goto_shop_back = false;
    public static boolean goto_shop_change = false;
    /**
     * Static, so every instance of the activity shares these settings through the synchronized
     * accessors further down.
     */
    private static int gameMode;
    private static boolean aimThenShoot, dontRushMe;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private boolean activityCustomStarted = false;

    private TextView text_refresh_num;
    private TextView text_back_num;
    private TextView text_game_num;
    private Animation rotate;
    private Animation shake;
    private Button ball_back, ball_jinbishop_btn;
    private FrameLayout ball_jinbishop;
    private GameView mGameView;
    private GameView.GameThread mGameThread;
    LinearLayout moreGame;
    public static boolean Toast_gameUp = false;
    public static boolean gameUp = false;
    //复活标志
    public static boolean gamefuhuo = true;
    /**
     * next_count is only incremented by handler message 0 and drives the modulo checks that pick
     * ads and the red-envelope dialog; lose_count counts consecutive failures, is reset on a win
     * or a skip, and appears in the share text.
     */
    int next_count = 0, lose_count = 0;
    private Button tv_btn;
    private Button lingqu10;
    private TextView jinbi_count;
    private LinearLayout reward_jinbi;
    private ImageView pass_hand;
    private TextView lose_tishi;
    private Animation  scale, scale_anim;
    /**
     * Created on the thread that builds the activity, which is the main thread, so every case runs
     * there and may touch views. Cases 0 to 5 match the game states 10 to 15 forwarded by
     * OnStateChanged.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Clearing gameUp here means the back item is refused until the game sets the
                    // flag again; gameClick is cleared alongside it.
                    next_count++;
                    gameUp = false;
                    FrozenGame.gameClick = false;
                    break;
                case 1:
                    lose_count++;
                    // The one-second delay lets the last move play out before the dialog covers
                    // the board; a lose passes the failure text to Next, and case 2 passes the
                    // success text that Next compares against.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Next("闯关失败");
                        }
                    }, 1000);
                    break;
                case 2:
                    lose_count = 0;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Next("闯关成功");
                        }
                    }, 1000);
                    break;
                case 3:
                    ball_back.setBackgroundResource(R.drawable.btn_back);
                    break;
                case 4:
                    ball_back.setBackgroundResource(R.drawable.btn_back_s);
                    break;
                case 5:
                    // Opens the revive offer; its button plays a video tagged "fuhuo", and its
                    // close button ends the game instead.
                    diyDoc("fuhuo", "复活", "游戏即将结束.", "看视频复活","太不容易了吧~");
                    break;

            }
        }
    };

    private Button pass_skip;
    private Button jinbishop_btn;
    private FrameLayout pass_adview, hb_adview;
    private Dialog pass_dialog = null;
    private LinearLayout pass_bg;
    private FrameLayout pass_OKBT;
    private Button lose_out;
    private Button ball_back_pass;
    private Button ball_change_pass;
    private TextView text_back_num_pass, text_refresh_num_pass;
    private FrameLayout djs;
    private TextView text_daojishi_num;
    private int jiangli, hongbaoOpen_jinbi;

    /**
     * 闯关成功时随机发放的金币奖励
     */
    private int[] jinbijiangli = {11, 12, 13, 14, 15};
    /**
     * Seconds left in daojishi_show; it counts down from 5 and is set back to 5 whenever a
     * countdown finishes or is replaced.
     */
    int time_count = 5;
    Timer timer = null;

    /**
     * 红包弹窗相关控件
     */
    public Button hongbao_lingqu;
    public TextView hongbao_jinbi, hongbao_tishi, hongbao_text, hongbao_text1, close;
    private SoundManager soundManager;
    public LinearLayout openno, openyes;
    public FrameLayout hongbao_kai;
    /**
     * Records which rewarded video is running so VideoLookend knows which reward to grant; each
     * handled case sets it back to empty.
     */
    private String hongbaoflag = "";
    private TextView paopao = null;
    private MediaPlayer player;
    /**
     * Only one custom dialog is kept; diyDoc dismisses the previous one before building a new one.
     */
    private Dialog diyDialog = null;
    private String wx_yes = null;

    /**
     * Callback registered in onCreate and onNewIntent. Each state is turned into a handler
     * message, so the UI work runs on the main looper whatever thread the game calls from. Codes
     * outside 10 to 15 are ignored.
     */
    public void OnStateChanged(int StateMode) {
        switch (StateMode) {
            case 10:
                handler.sendEmptyMessage(0);
                break;
            case 11:
                handler.sendEmptyMessage(1);
                break;
            case 12:
                handler.sendEmptyMessage(2);
                break;
            case 13:
                handler.sendEmptyMessage(3);
                break;
            case 14:
                handler.sendEmptyMessage(4);
                break;
            case 15:
                //看视频复活提示
                handler.sendEmptyMessage(5);
                break;
            default:
                break;
        }
    }

    /**
     * 更多游戏
     */
    public void moregame() {
        // Screen metrics size the margin: on a 1920-pixel-tall display the bottom margin is 1920 /
        // 6 = 320 pixels, with a fixed 50-pixel right margin.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        moreGame = new LinearLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        params.bottomMargin = dm.heightPixels / 6;
        params.rightMargin = 50;
        // addContentView lays this overlay over the content already set, so it must run after
        // setContentView in onCreate.
        addContentView(moreGame, params);
        View moregame = getLayoutInflater().inflate(R.layout.moregame, null);
        Button gamebtn = (Button) moregame.findViewById(R.id.gamebtn);
        moreGame.addView(moregame);
        AnimMore.showRepeatBtn(gamebtn);
        gamebtn.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                // The button opens the red-envelope dialog and hides itself; the OK button of the
                // level dialog shows it again.
                hongbaojinbi();
                moreGame.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 跳过关卡
     */
    public void tiaoguo() {
        // Coins are not deducted here; diyDoc takes the 500 coins before it calls this, and the
        // analytics event is logged with MobclickAgent.
        MobclickAgent.onEvent(FrozenBubble.this, "pay_pass");
        // Advances the game thread to the next level without any win being recorded, so neither
        // the saved level nor the coins change here.
        mGameView.getThread().nextLevelIndex();
        lose_count = 0;
        gameUp = false;
        Toast.makeText(FrozenBubble.this, "已跳过关卡，请继续游戏", Toast.LENGTH_LONG).show();
        // gameClick is set so play resumes, then the level dialog is closed if one exists.
        FrozenGame.gameClick = true;
        if (pass_dialog != null) {
            pass_dialog.dismiss();
        }
    }


    /**
     * Builds a fresh level-end dialog every call and stores it in pass_dialog, so tiaoguo and the
     * button listeners act on the newest one. The text argument picks the branch: the success text
     * credits coins and saves progress, any other text shows the lose layout. The dialog cannot be
     * cancelled with the back key; one of its buttons has to close it.
     */
    public void Next(final String _txt_game) {
        pass_dialog = new Dialog(this, R.style.dialog);
        pass_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pass_dialog.setContentView(R.layout.passdialog);
        pass_dialog.setCancelable(false);
        pass_adview = (FrameLayout) pass_dialog.findViewById(R.id.pass_adview);
        reward_jinbi = (LinearLayout) pass_dialog.findViewById(R.id.reward_jinbi);
        pass_bg = (LinearLayout) pass_dialog.findViewById(R.id.pass_bg);
        pass_hand = (ImageView) pass_dialog.findViewById(R.id.pass_hand);
        ball_back_pass = (Button) pass_dialog.findViewById(R.id.ball_back_pass);
        lingqu10 = (Button) pass_dialog.findViewById(R.id.lingqu10);
        ball_change_pass = (Button) pass_dialog.findViewById(R.id.ball_change_pass);
        jinbishop_btn = (Button) pass_dialog.findViewById(R.id.jinbishop_btn);
        pass_OKBT = (FrameLayout) pass_dialog.findViewById(R.id.pass_OKBT);
        lose_out = (Button) pass_dialog.findViewById(R.id.lose_out);
        pass_skip = (Button) pass_dialog.findViewById(R.id.pass_skip);
        lose_tishi = (TextView) pass_dialog.findViewById(R.id.lose_tishi);
        jinbi_count = (TextView) pass_dialog.findViewById(R.id.jinbi_count);
        text_back_num_pass = (TextView) pass_dialog.findViewById(R.id.text_back_num_pass);
        text_refresh_num_pass = (TextView) pass_dialog.findViewById(R.id.text_refresh_num_pass);
        djs = (FrameLayout) pass_dialog.findViewById(R.id.djs);
        text_daojishi_num= (TextView) pass_dialog.findViewById(R.id.text_daojishi_num);

        // A zero count shows "+" to invite a purchase instead of showing 0; game_daoju uses the
        // same rule for the main counters.
        if (sp.getInt("change_count", 0) == 0) {
            text_refresh_num_pass.setText("+");
        } else {
            text_refresh_num_pass.setText("" + sp.getInt("change_count", 0));
        }
        if (sp.getInt("back_count", 0) == 0) {
            text_back_num_pass.setText("+");
        } else {
            text_back_num_pass.setText("" + sp.getInt("back_count", 0));
        }

        Animation shoulu = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
        Animation zhankai = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
        AnimMore.showRepeatBtn(pass_hand);
        if (_txt_game.equals("闯关成功")) {
            // Math.random() is in [0, 1), so the index is 0 to 4; for example 0.63 * 5 = 3.15
            // truncates to 3, giving 14 coins.
            jiangli = jinbijiangli[(int) (Math.random() * (jinbijiangli.length))];
            if (GameMainView.game_temporary) {
                //如果比较小就正常跳关；但是金币不增加了；
                if (mGameThread.getCurrentLevelIndex() + 1 > sp.getInt("level", 0)) {
                    editor.putInt("level", mGameThread.getCurrentLevelIndex()).commit();
                    if (mGameThread.getCurrentLevelIndex() >= 1060) {
                        MobclickAgent.onEvent(FrozenBubble.this, "pass_1064");
                    }
                    // Reads the balance, adds the reward and commits in one step, so the stored
                    // coins already include the base reward before any video bonus.
                    editor.putInt("paopao_count", jiangli + sp.getInt("paopao_count", 0)).commit();
                    jinbi_count.setText("奖励+" + jiangli);
                    GameMainView.game_temporary = false;
                } else {
                    reward_jinbi.setVisibility(View.GONE);
                    lose_tishi.setVisibility(View.VISIBLE);
                }

            } else {
                // Trial play never records progress or pays coins; it only shows the hint line in
                // place of the reward row.
                if (GameMainView.game_shiwan) {
                    reward_jinbi.setVisibility(View.GONE);
                    lose_tishi.setVisibility(View.VISIBLE);
                } else {
                    //游戏模式记录
                    editor.putInt("level", mGameThread.getCurrentLevelIndex()).commit();
                    //游戏模式金币存放
                    editor.putInt("paopao_count", jiangli + sp.getInt("paopao_count", 0)).commit();
                    jinbi_count.setText("奖励+" + jiangli);
                }
            }
            pass_bg.setBackgroundResource(R.drawable.winbg);
            // In trial mode the main button only leaves the activity, as its listener below shows,
            // so it gets its own image.
            if (GameMainView.game_shiwan) {
                pass_OKBT.setBackgroundResource(R.drawable.shiwan);
            } else {
                pass_OKBT.setBackgroundResource(R.drawable.nextgamebtn);
            }
            pass_OKBT.startAnimation(zhankai);
            lose_out.startAnimation(zhankai);

        } else {
            pass_bg.setBackgroundResource(R.drawable.losebg);
            reward_jinbi.setVisibility(View.GONE);
            lose_tishi.setVisibility(View.VISIBLE);
            if (GameMainView.game_shiwan) {
                pass_OKBT.setBackgroundResource(R.drawable.shiwan);
            } else {
                pass_skip.setVisibility(View.VISIBLE);
                lose_out.setVisibility(View.VISIBLE);
                pass_OKBT.setBackgroundResource(R.drawable.gameaganbtn);
                pass_OKBT.startAnimation(shoulu);
                pass_skip.startAnimation(shoulu);
                lose_out.startAnimation(shoulu);
            }
        }

        // Quitting from the level dialog ends the activity; the level reached was already saved,
        // and onPause saves it again.
        lose_out.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                soundManager.playSound(9);
                pass_dialog.dismiss();
                FrozenBubble.this.finish();
                overridePendingTransition(R.anim.fade, R.anim.hold);
            }
        });

        pass_skip.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                soundManager.playSound(9);
                // Skipping costs coins, so it goes through the confirm dialog, which checks the
                // balance before calling tiaoguo.
                diyDoc("tiaoguo", "跳过", "需花费500金币，即可跳过此关。", "跳过此关","太难了，就选择跳过这关吧！" );
            }
        });

        lingqu10.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                // Tagged "jiangli10"; VideoLookend then raises the reward shown here to ten times
                // jiangli.
                videoAd("jiangli10");
            }
        });
        // Outside trial mode a win moves to the next level and a loss replays the same one. An ad
        // is requested when next_count is a multiple of 3, for example after 3 or 6 passed levels.
        pass_OKBT.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                soundManager.playSound(9);
                if (GameMainView.game_shiwan) {
                    pass_dialog.dismiss();
                    FrozenBubble.this.finish();
                } else {
                    if (_txt_game.equals("闯关成功")) {
                        mGameView.getThread().nextLevelIndex();
                    } else {
                        mGameView.getThread().notNextLevelIndex();
                    }
                    pass_dialog.dismiss();
                    moreGame.setVisibility(View.VISIBLE);
                    if (next_count % 3 == 0) {
                        admgr.loadcpAd(false);
                    }
                    FrozenGame.gameClick = true;
                }
            }
        });

        // The three item and shop buttons all open the same shop dialog; purchases there refresh
        // the counters in this dialog through the pass fields.
        ball_change_pass.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                soundManager.playSound(9);
                GameShop();
            }
        });

        jinbishop_btn.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                soundManager.playSound(9);
                GameShop();
            }
        });

        //回退道具按钮
        ball_back_pass.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                soundManager.playSound(9);
                GameShop();
            }
        });

        // Applied before show so the dialog window opens without the navigation bar.
        hideNavigationBar2(pass_dialog);
        pass_dialog.show();
        // Checked after the dialog is shown, so the red envelope or rating prompt opens on top of
        // it. When next_count is 6 or 12 the envelope wins; only exactly 10 reaches the rating
        // branch, which either asks for a rating or, once wx_yes is stored, loads an ad into the
        // dialog.
        if (next_count % 6 == 0) {
            hongbaojinbi();
        } else if (next_count == 10) {
            //确认是否好评
            wx_yes = sp.getString("wx_yes", null);
            if (wx_yes == null) {
                diyDoc("haoping", "好评", "嗨，如果喜欢我们的游戏可以去市场给我们一个5星好评，您将获得100金币奖励哦~", "五星好评", "好评是给我们最大的鼓励哦");
            } else {
                admgr.mubanysloadAd(pass_adview);
            }
        }

    }
    //每秒倒计时
    public void daojishi_show(){
        //取消之前的计时器
        if (timer != null) {
            timer.cancel();
            time_count = 5;
        }
        // Any earlier timer is cancelled and the count reset first, so two countdowns never run
        // together. The task decrements on the timer thread and updates views through
        // runOnUiThread; at zero it hides the countdown, shows the OK button and cancels itself.
        timer = new Timer();
        TimerTask to_second = new TimerTask() {
            public void run() {
                time_count--;
                 runOnUiThread(new Runnable() {
                    public void run() {
                        text_daojishi_num.setText("" + time_count);
                        if (time_count == 0) {
                            //取消倒计时
                            djs.setVisibility(View.GONE);
                            //按钮显示
                            pass_OKBT.setVisibility(View.VISIBLE);
                            //取消实例的定时器
                            timer.cancel();
                            //重置计数
                            time_count = 5;
                        }
                    }
                });
            }
        };
        // First tick after 1 ms, then every 1000 ms, so the text steps 4, 3, 2, 1, 0 over about
        // four seconds.
        timer.schedule(to_second, 1, 1000);
    }



    /**
     * Records the reward tag, registers this activity for the static end-of-video callback and
     * starts the video; the reward is applied later in VideoLookend only if it reports the video
     * finished.
     */
    public void videoAd(String dian) {
        hongbaoflag = dian;
        adMgr.setOnVideoLookendListener(this);
        admgr.showAdvido();
    }

    /**
     * Runs when a video ends. The shop button text is reset first whatever the outcome. On a full
     * view the hongbaoflag case grants its reward and clears the flag; an unknown or empty flag
     * grants nothing but still refreshes the balances.
     */
    @Override
    public void VideoLookend(boolean isEnd) {
        if (tv_btn != null) {
            tv_btn.setText("看1次视频，+100金币");
        }
        if (isEnd) {
            MobclickAgent.onEvent(FrozenBubble.this, "shiping");
            switch (hongbaoflag) {
                //复活视频
                case "fuhuo":
                    //复活操作；
                    hongbaoflag = "";
                    diyDialog.dismiss();
                    // The revive reuses the back item's overlay animation and sends the bubbles up
                    // without spending a back item.
                    backAnimaLayout.setVisibility(View.VISIBLE);
                    backAnimaLayout.startAnimation(scale);
                    mGameView.getThread().sendBubblesUp();
                    Toast.makeText(FrozenBubble.this, "复活成功.", Toast.LENGTH_LONG).show();
                    MobclickAgent.onEvent(FrozenBubble.this, "fuhuo");
                    break;
                //判断闯关成功的视频；
                case "jiangli10":
                    MobclickAgent.onEvent(FrozenBubble.this, "jiangli_jinbi10");
                    hongbaoflag = "";
                    // Next already added the base reward, so only nine more times jiangli is
                    // added: for jiangli 12 the balance gains 108, making 120 in total.
                    editor.putInt("paopao_count",  sp.getInt("paopao_count", 0) + jiangli*10-jiangli).commit();
                    soundManager.playSound(13);
                    lingqu10.setVisibility(View.GONE);
                    jinbi_count.setText("奖励+" + jiangli*10);
                    Toast.makeText(FrozenBubble.this, "恭喜，已经获得" + (jiangli * 10) + "金币", Toast.LENGTH_LONG).show();
                    // The dialog keeps the tenfold reward; the balance refresh below would replace it.
                    return;
                //红包双倍奖励的视频；
                case "hongbao_shungbei":
                    hongbaoflag = "";
                    // Adds hongbaoOpen_jinbi a second time after the opening credit, so the text
                    // shows twice the amount: 120 opened plus 120 here is shown as 240.
                    editor.putInt("paopao_count", hongbaoOpen_jinbi + sp.getInt("paopao_count", 0)).commit();
                    soundManager.playSound(13);
                    hongbao_jinbi.setText("恭喜获得\n" + (hongbaoOpen_jinbi * 2) + "金币");
                    hongbao_lingqu.setVisibility(View.INVISIBLE);
                    break;
                //开红包的视频；
                case "yes":
                    hongbaoflag = "";
                    MobclickAgent.onEvent(FrozenBubble.this, "open_hongbao");
                    // Only the new-player envelope holds exactly 300, since the random amounts are
                    // 110 to 140. Opening it stores newPlayer, so later envelopes use the random
                    // table, and hides the doubling button.
                    if (hongbaoOpen_jinbi == 300) {
                        editor.putString("newPlayer", "yes").apply();
                        hongbao_lingqu.setVisibility(View.INVISIBLE);
                    } else {
                        hongbao_lingqu.setVisibility(View.VISIBLE);
                    }
                    soundManager.playSound(13);
                    editor.putInt("paopao_count", hongbaoOpen_jinbi + sp.getInt("paopao_count", 0)).commit();
                    //取消红包晃动动画；
                    if (hongbao_kai.getAnimation() != null) {
                        hongbao_kai.getAnimation().cancel();
                    }
                    openyes.setVisibility(View.VISIBLE);
                    openno.setVisibility(View.GONE);
                    hongbaobg.setBackgroundResource(R.drawable.hbbg2);
                    hongbao_jinbi.setText("恭喜获得\n" + hongbaoOpen_jinbi + "金币");
                    break;
                //金币
                case "jinbi":
                    hongbaoflag = "";
                    MobclickAgent.onEvent(FrozenBubble.this, "shiping_jinbi");
                    editor.putInt("paopao_count", sp.getInt("paopao_count", 0) + 100).commit();
                    soundManager.playSound(13);
                    Toast.makeText(FrozenBubble.this, "恭喜，已经获得奖励哦.", Toast.LENGTH_LONG).show();
                    break;
            }
            // Both views may be left from earlier dialogs that are already closed; updating them
            // is harmless and keeps any still-open shop or level dialog in step with the stored
            // balance.
            if (paopao != null) {
                paopao.setText("金币：" + sp.getInt("paopao_count", 0));
            }
            if (jinbi_count != null) {
                jinbi_count.setText("" + sp.getInt("paopao_count", 0));
            }
        } else {
            Toast.makeText(this, "播放失败，请重试", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a new shop dialog each call and points paopao and tv_btn at it, so VideoLookend
     * refreshes the newest shop. Purchases write coins and item counts straight to preferences and
     * update both the overlay counters and, if present, the level dialog's counters.
     */
    public void GameShop() {
        final Dialog dialog = new Dialog(FrozenBubble.this, R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.shop);
        paopao = (TextView) dialog.findViewById(R.id.paopao);
        tv_btn = (Button) dialog.findViewById(R.id.tv_btn);
        Button quxiao = (Button) dialog.findViewById(R.id.back);
        Button back_btn, change_btn;
        back_btn = (Button) dialog.findViewById(R.id.back_btn);
        change_btn = (Button) dialog.findViewById(R.id.change_btn);
        tv_btn.startAnimation(shake);
        if (goto_shop_change) {
            change_btn.startAnimation(shake);
            goto_shop_change = false;
        } else if (goto_shop_back) {
            back_btn.startAnimation(shake);
            goto_shop_back = false;
        }
        paopao.setText("金币：" + sp.getInt("paopao_count", 0));

        tv_btn.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                soundManager.playSound(9);
                videoAd("jinbi");
            }
        });

        change_btn.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                // A change item costs 20 coins: with 130 coins a purchase leaves 110 and adds one
                // to change_count. Below 20 nothing is written; a sound plays and the video button
                // and balance shake to point at free coins.
                int temp_jinbi = sp.getInt("paopao_count", 0);
                int temp_change = sp.getInt("change_count", 0);
                if (temp_jinbi >= 20) {
                    soundManager.playSound(13);
                    temp_jinbi -= 20;
                    editor.putInt("paopao_count", temp_jinbi).commit();
                    paopao.setText("金币：" + temp_jinbi);
                    temp_change += 1;
                    editor.putInt("change_count", temp_change).commit();
                    //刷新界面
                    text_refresh_num.setText("" + temp_change);
                    if (text_refresh_num_pass != null) {
                        text_refresh_num_pass.setText("" + temp_change);
                    }
                    if (jinbi_count != null) {
                        jinbi_count.setText("" + sp.getInt("paopao_count", 0));
                    }
                    MobclickAgent.onEvent(FrozenBubble.this, "duihuan_change");
                } else {
                    soundManager.playSound(11);
                    tv_btn.startAnimation(shake);
                    paopao.startAnimation(shake);
                }
            }
        });

        back_btn.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                int temp_jinbi = sp.getInt("paopao_count", 0);
                int temp_back = sp.getInt("back_count", 0);
                // A back item costs 100 coins: with 130 coins a purchase leaves 30. The same shake
                // feedback as the change item is used when coins are short.
                if (temp_jinbi >= 100) {
                    soundManager.playSound(13);
                    temp_jinbi -= 100;
                    editor.putInt("paopao_count", temp_jinbi).commit();
                    paopao.setText("金币：" + temp_jinbi);
                    temp_back += 1;
                    editor.putInt("back_count", temp_back).commit();
                    text_back_num.setText("" + temp_back);

                    if (text_back_num_pass != null) {
                        text_back_num_pass.setText("" + temp_back);
                    }
                    if (jinbi_count != null) {
                        jinbi_count.setText("" + sp.getInt("paopao_count", 0));
                    }
                    MobclickAgent.onEvent(FrozenBubble.this, "duihuan_back");
                } else {
                    soundManager.playSound(11);
                    tv_btn.startAnimation(shake);
                    paopao.startAnimation(shake);
                }
            }
        });

        // Closing only dismisses the dialog; all purchases were already committed.
        quxiao.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                soundManager.playSound(9);
                dialog.dismiss();
            }

        });
        hideNavigationBar2(dialog);
        dialog.show();

    }

    /**
     * Shows one of three confirm dialogs chosen by flag: "fuhuo" for revive, "tiaoguo" for the
     * paid skip and "haoping" for the rating request. Any previous custom dialog is dismissed
     * first, and the title, body, button and hint texts come from the arguments.
     */
    public void diyDoc(final String flag, String title, String content, String btn, String haoping) {
        if (diyDialog != null) {
            diyDialog.dismiss();
        }
        diyDialog = new Dialog(FrozenBubble.this, R.style.dialog);
        diyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        diyDialog.setContentView(R.layout.shiwandialog);
        diyDialog.setCancelable(false);
        FrameLayout sw_adview = (FrameLayout) diyDialog.findViewById(R.id.sw_adview);
        final TextView d_title_text = (TextView) diyDialog.findViewById(R.id.dialogtitle);
        final TextView d_text = (TextView) diyDialog.findViewById(R.id.dialogcontent);
        final TextView d_tishi = (TextView) diyDialog.findViewById(R.id.tishi);
        final TextView d_close = (TextView) diyDialog.findViewById(R.id.shiwan_close);
        Button d_btn = (Button) diyDialog.findViewById(R.id.sw_OKBT);


        d_tishi.setText(haoping);
        d_title_text.setText(title);
        d_text.setText(content);
        d_btn.setText(btn);


        /**
         * 取消按钮功能；
         */
        d_close.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                diyDialog.dismiss();
                // Declining the revive clears gamefuhuo before ending the game, so the game can
                // tell that the offer was already turned down.
                switch (flag) {
                    case "fuhuo":
                        gamefuhuo = false;
                        mGameView.getThread().gameover();
                        break;
                }
            }
        });
        //按钮
        d_btn.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                switch (flag) {
                    case "fuhuo":
                        videoAd("fuhuo");
                        break;
                    case "tiaoguo":
                        int temp_jinbi = sp.getInt("paopao_count", 0);
                        // The skip needs 500 coins: with 620 the balance becomes 120 and tiaoguo
                        // advances the level. Short of coins, the shop opens instead. Either way
                        // this dialog is closed afterwards.
                        if (temp_jinbi >= 500) {
                            soundManager.playSound(13);
                            editor.putInt("paopao_count", temp_jinbi - 500).commit();
                            tiaoguo();
                        } else {
                            soundManager.playSound(11);
                            GameShop();
                            Toast.makeText(FrozenBubble.this, "金币不够！", Toast.LENGTH_LONG).show();

                        }
                        diyDialog.dismiss();
                        break;
                    case "haoping":
                        // The rating time is written after the try block, so it is stored even
                        // when starting the store screen throws; wuxing_haoping then decides the
                        // reward on the next resume.
                        wx_yes = sp.getString("wx_yes", null);
                        if (wx_yes == null) {
                            //好评
                            try {
                                Uri uri = Uri.parse("market://details?id=lqs.kaisi.ppll.mi");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(FrozenBubble.this, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            editor.putLong("haopingTime", System.currentTimeMillis()).commit();
                        } else {
                            Toast.makeText(FrozenBubble.this, "已经获得过金币啦~", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });
        diyDialog.show();
        hideNavigationBar2(diyDialog);
        // Every kind except the skip confirmation also loads an ad into the dialog's ad area.
        if (!flag.equals("tiaoguo")) {
            admgr.mubanysloadAd(sw_adview);
        }
    }

    /**
     * Called from onResume to settle a rating request. It pays only when more than 5000 ms passed
     * since the request; returning after 3 seconds gives a hint and no coins. The stored time is
     * removed in both cases, so each request is judged once.
     */
    public void wuxing_haoping() {
        long time = sp.getLong("haopingTime", 0);
        if (time != 0) {
            if ((System.currentTimeMillis() - time) > 5000) {
                // Storing wx_yes stops later rating prompts: Next then loads an ad in their place,
                // and the rating button only answers that coins were already given.
                editor.putString("wx_yes", "yes").commit();
                editor.putInt("paopao_count", sp.getInt("paopao_count", 0) + 100).commit();
                soundManager.playSound(13);
                if (paopao != null) {
                    paopao.setText("金币：" + sp.getInt("paopao_count", 0));
                }
                if (diyDialog != null) {
                    diyDialog.dismiss();
                }
                Toast.makeText(FrozenBubble.this, "恭喜你获得100个金币哦！", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(FrozenBubble.this, "完成任务才会赠送金币哦！", Toast.LENGTH_LONG).show();
            }
            editor.remove("haopingTime").commit();
        }
    }

    /**
     * Builds a help request that names the next level (saved level + 1) and the current failure
     * count, writes the bundled icon to external storage and hands text and image to the system
     * share chooser.
     */
    public void help() {
        MobclickAgent.onEvent(this, "share");
        String share_content = "快来!!! 快来!!! 帮我玩第" + (sp.getInt("level", 0) + 1) + "关!! 我都玩了" + lose_count + "次还没有通过... （来自 凯斯泡泡龙单机版）";
        // The icon is read as a class-path resource rather than through Android resources, then
        // written as PNG before the share intent points at the file.
        Bitmap img = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/res/mipmap/icon.png"));
        savePic(img, "sdcard/ppl.png");
        String imagePath = SDCARD_ROOT + "/ppl.png";

        File file = new File(imagePath);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra("Kdescription", share_content);
        shareIntent.putExtra(Intent.EXTRA_TEXT, share_content);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(shareIntent, "向朋友发起求助"));
    }

    /**
     * try-with-resources closes the stream on every path; failures are only printed, so a missing
     * directory leaves no file and the share goes ahead without it.
     */
    private static void savePic(Bitmap b, String strFileName) {
        try (FileOutputStream fos = new FileOutputStream(strFileName)) {
            b.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both menu callbacks defer to the base class and return true so the menu is allowed to show.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;

    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Two mode calls in a row leave GAME_NORMAL in place; any item also turns on dontRushMe,
        // and returning false leaves the selection to other handlers.
        setMode(FrozenBubble.GAME_COLORBLIND);
        setMode(FrozenBubble.GAME_NORMAL);
        setDontRushMe(true);
        return false;
    }

    /**
     * Requests layout again so the game view is measured with the full screen once the status bar
     * is gone.
     */
    private void setFullscreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        mGameView.requestLayout();
    }

    public static final int GAME_NORMAL = 0;
    public static final int GAME_COLORBLIND = 1;

    /**
     * These accessors are static synchronized, so reads and writes from the game thread and the UI
     * thread go through the same class lock.
     */
    public static synchronized void setMode(int mode) {
        gameMode = mode;
    }

    public static synchronized int getMode(){
        return gameMode;
    }

    public static synchronized boolean getAimThenShoot() {
        return aimThenShoot;
    }

    public static synchronized void setAimThenShoot(boolean aim){
        aimThenShoot = aim;
    }

    public static synchronized boolean getDontRushMe() {
        return dontRushMe;
    }

    public static synchronized void setDontRushMe(boolean dont){
        dontRushMe = dont;
    }

    private Animation rotate_cycle;
    public RelativeLayout hongbao_layout, hongbaobg;
    private ImageView hbbg;

    /**
     * The order matters: preferences and animations come first because later steps read them, the
     * game view must exist before its thread is taken, and the overlays from game_daoju and
     * moregame are added after setContentView so they sit on top. restoreState runs only on
     * recreation.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sp = getSharedPreferences("ppl", MODE_PRIVATE);
        editor = sp.edit();
        rotate = AnimationUtils.loadAnimation(this, R.anim.rotate);
        shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        scale = AnimationUtils.loadAnimation(this, R.anim.timeadd);
        scale.setFillAfter(true);

        soundManager = new SoundManager(this);


        //加载levels.txt作为主题游戏；
        if (GameMainView.game_temporary) {
            int index = sp.getInt("temp_level", 0);
            try {
                InputStream is = getAssets().open("levels.txt");
                // available() is used as the size of the whole asset and a single read fills the
                // buffer; an IOException stops the activity with a RuntimeException.
                byte[] levels = new byte[is.available()];
                is.read(levels);
                is.close();
                mGameView = new GameView(this, levels, index);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            setContentView(mGameView);
        }else if(GameMainView.game_shiwan){
            // Trial mode starts from the saved trial level in the same bundled level file.
            int shiwanlevel = sp.getInt("shiwan_level", 0);
            try {
                InputStream is = getAssets().open("levels.txt");
                byte[] levels = new byte[is.available()];
                is.read(levels);
                is.close();
                mGameView = new GameView(this, levels, shiwanlevel);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            setContentView(mGameView);

        }else {
            //加载主游戏界面,清除临时和试玩关卡记录
            editor.remove("temp_level").apply();
            editor.remove("shiwan_level").apply();
            // In normal mode the view comes from the layout, and the temporary and trial starting
            // levels were cleared just before so they cannot leak into a later session.
            setContentView(R.layout.frozengame);
            // Get the FrozenBubble view and its associated thread
            mGameView = (GameView) findViewById(R.id.game);
        }
        mGameThread = mGameView.getThread();
        if (savedInstanceState != null) {
            mGameThread.restoreState(savedInstanceState);
        }
        mGameView.requestFocus();
        setFullscreen();
        // 接收游戏状态回调
        mGameView.setOnStateListener(this);
        // 保存总关卡数
        sp.edit().putInt("levelall", mGameThread.getLevelAll()).apply();
        // Sets up the item overlay, which also creates backAnimaLayout through backAnimation; the
        // back button and the revive path rely on it existing.
        game_daoju();//道具区域
        moregame();
        // The looping music is created here but only started in onResume when music is enabled,
        // and it is released in onDestroy.
        player = MediaPlayer.create(FrozenBubble.this, R.raw.senlin);
        player.setLooping(true);
        admgr.banner();
    }

    LinearLayout backAnimaLayout;

    /**
     * Lays the item bar over the game, hooks up the change, back, replay and shop buttons and
     * fills the counters from preferences. Item counts are read fresh on every click, so purchases
     * made in the shop take effect at once.
     */
    public void game_daoju() {
        //在oncreate中；
        View daoju = getLayoutInflater().inflate(R.layout.daoju, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.CENTER;
        addContentView(daoju, params);
        //刷新计数；
        text_refresh_num = (TextView) daoju.findViewById(R.id.text_refresh_num);
        //回退计数
        text_back_num = (TextView) daoju.findViewById(R.id.text_back_num);
        //金币计数；
        text_game_num = (TextView) daoju.findViewById(R.id.text_game_num);
        Button ball_change, game_change;
        ball_change = (Button) daoju.findViewById(R.id.ball_change);
        ball_back = (Button) daoju.findViewById(R.id.ball_back);
        ball_jinbishop_btn = (Button) daoju.findViewById(R.id.ball_jinbishop_btn);
        ball_jinbishop = (FrameLayout) daoju.findViewById(R.id.ball_jinbishop);
        game_change = (Button) daoju.findViewById(R.id.game_change);
        backAnimation();


        // On the very first run one change and one back item are granted, and the firstGame marker
        // stops this from repeating.
        if (sp.getString("firstGame", null) == null) {
            editor.putInt("change_count", 1).commit();
            editor.putInt("back_count", 1).commit();
            editor.putString("firstGame", "yes").commit();
        }

        if (sp.getInt("change_count", 0) == 0) {
            text_refresh_num.setText("+");
        } else {
            text_refresh_num.setText("" + sp.getInt("change_count", 0));
        }
        if (sp.getInt("back_count", 0) == 0) {
            text_back_num.setText("+");
        } else {
            text_back_num.setText("" + sp.getInt("back_count", 0));
        }
        if (sp.getInt("paopao_count", 0) == 0) {
            text_game_num.setText("+");
        } else {
            text_game_num.setText("" + sp.getInt("paopao_count", 0));
        }
        ball_change.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                int temp_change = sp.getInt("change_count", 0);
                // An item is spent only if the game thread reports the change succeeded; with 0
                // items the counter shows "+" and the shop opens with the change button
                // highlighted.
                if (temp_change > 0) {
                    if (mGameView.getThread().change()) {
                        temp_change -= 1;
                        if (temp_change == 0) {
                            text_refresh_num.setText("+");
                        } else {
                            text_refresh_num.setText("" + temp_change);
                        }
                        editor.putInt("change_count", temp_change).commit();
                        ball_change.startAnimation(rotate);
                        MobclickAgent.onEvent(FrozenBubble.this, "daoju_change");
                    }
                } else {
                    text_refresh_num.setText("+");
                    goto_shop_change = true;
                    GameShop();
                    soundManager.playSound(11);
                    ball_change.startAnimation(shake);
                }
            }
        });


        ball_back.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                int temp_back = sp.getInt("back_count", 0);
                // The overlay animation plays whenever items remain, even when the move is
                // refused. An item is spent only while gameUp is set; otherwise a toast explains
                // that the ball is at the bottom.
                if (temp_back > 0) {
                    backAnimaLayout.setVisibility(View.VISIBLE);
                    backAnimaLayout.startAnimation(scale);
                    if (FrozenBubble.gameUp) {
                        temp_back -= 1;
                        if (temp_back == 0) {
                            text_back_num.setText("+");
                        } else {
                            text_back_num.setText("" + temp_back);
                        }
                        editor.putInt("back_count", temp_back).commit();
                        mGameView.getThread().sendBubblesUp();
                        ball_back.startAnimation(rotate);
                        MobclickAgent.onEvent(FrozenBubble.this, "daoju_back");
                    } else {
                        Toast.makeText(FrozenBubble.this, "球在底部，不能退！", Toast.LENGTH_LONG).show();
                        ball_back.startAnimation(shake);
                        soundManager.playSound(11);
                    }
                } else {
                    text_back_num.setText("+");
                    goto_shop_back = true;
                    GameShop();
                    soundManager.playSound(11);
                    ball_back.startAnimation(shake);
                }
            }
        });

        game_change.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                soundManager.playSound(9);
                game_change.startAnimation(rotate);
                // Restarts the current level at no cost in items or coins.
                mGameView.getThread().notNextLevelIndex();

            }
        });

        ball_jinbishop_btn.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                soundManager.playSound(9);
                GameShop();
            }
        });
    }

    public void changeAnimation() {
    }

    /**
     * A full-screen overlay kept hidden until an undo or revive shows it with the scale animation,
     * which keeps its end state.
     */
    public void backAnimation() {
        //动画背景；
        backAnimaLayout = new LinearLayout(this);
        backAnimaLayout.setBackgroundResource(R.drawable.b);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        params.gravity = Gravity.TOP | Gravity.CENTER;
        addContentView(backAnimaLayout, params);
        backAnimaLayout.setVisibility(View.GONE);
    }


    /**
     * Pauses music and the game thread, then saves progress with the same rules as Next: temporary
     * play saves only when at or past the saved level and then leaves temporary mode, trial play
     * never saves, normal play always saves.
     */
    @Override
    protected void onPause() {
        super.onPause();
        player.pause();
        mGameView.getThread().pause();
        if (GameMainView.game_temporary) {
            //如果大于当前的关卡
            if (mGameThread.getCurrentLevelIndex() + 1 > sp.getInt("level", 0)) {
                editor.putInt("level", mGameThread.getCurrentLevelIndex()).commit();
                GameMainView.game_temporary = false;
            }

        } else {
            if (!GameMainView.game_shiwan) {
                editor.putInt("level", mGameThread.getCurrentLevelIndex()).commit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settled before the music starts so a pending rating reward is paid as soon as the player
        // comes back.
        wuxing_haoping();
        if (GameMainView.musicOn) {
            player.start();
        } else {
            player.pause();
        }
    }

    /**
     * Releases the view, the thread references and the player; gameUp is static, so it is cleared
     * to stop it carrying over into the next session.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mGameView != null)
            mGameView.cleanUp();
        mGameView = null;
        mGameThread = null;
        gameUp = false;
        player.release();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with restoreState in onCreate so the game thread brings back its own state after
        // recreation.
        mGameThread.saveState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the first matching editor intent that carries levels is handled. Later ones are
        // ignored while activityCustomStarted is set.
        if (intent != null && FrozenBubble.EDITORACTION.equals(intent.getAction())
                && intent.hasExtra("levels") && !activityCustomStarted) {
            activityCustomStarted = true;
            // -2 means the intent gave no starting level, in which case the saved custom level is
            // used.
            int startingLevel = intent.getIntExtra("startingLevel", -2);
            if (startingLevel == -2) {
                startingLevel = sp.getInt("levelCustom", 0);
            }
            mGameView = new GameView(this, intent.getByteArrayExtra("levels"), startingLevel);
            setContentView(mGameView);
            mGameView.setOnStateListener(this);
            mGameThread = mGameView.getThread();

            // The new view replaces the whole content, so the item and more-games overlays from
            // onCreate are not rebuilt on this path.
            mGameThread.newGame();
            Toast.makeText(this, "test", Toast.LENGTH_LONG).show();

            mGameView.requestFocus();
            setFullscreen();
        }
    }

    /**
     * Exit confirmation opened by the back key. On the first three levels (index 0 to 2)
     * next_count is reset, which restarts the ad and envelope cycle. The three buttons leave,
     * restart the level or close the dialog.
     */
    public void outGame() {
        if (mGameThread.getCurrentLevelIndex() < 3) {
            //前3关重置通关计数
            next_count = 0;
        }
        final Dialog dialog = new Dialog(FrozenBubble.this, R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(false);
        Button okbt, nobt, rebt;
        okbt = (Button) dialog.findViewById(R.id.OKBT);
        rebt = (Button) dialog.findViewById(R.id.REBT);
        nobt = (Button) dialog.findViewById(R.id.NOBT);
        final TextView tishi = (TextView) dialog.findViewById(R.id.tishi);
        // The remaining count is 1064 minus the current index, so at index 10 the hint reads 1054
        // levels.
        tishi.setText("提示：还剩【" + (1064 - mGameThread.getCurrentLevelIndex()) + "】关等你消除闯关哦.");

        okbt.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                soundManager.playSound(9);
                dialog.dismiss();
                FrozenBubble.this.finish();
                overridePendingTransition(R.anim.fade, R.anim.hold);
            }
        });

        rebt.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                soundManager.playSound(9);
                dialog.dismiss();
                // Restarts the current level, the same call used by the replay button and by the
                // lose dialog.
                mGameView.getThread().notNextLevelIndex();
            }
        });


        nobt.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                soundManager.playSound(9);
                dialog.dismiss();
            }
        });

        hideNavigationBar2(dialog);
        dialog.show();


    }

    /**
     * The back key is consumed and shows the exit dialog, so the activity never closes straight
     * from it; all other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            outGame();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 红包金币游戏奖励区接口
     **/
    public void hongbaojinbi() {
        // Red-envelope dialog. Players without newPlayer get a fixed 300-coin envelope, and others
        // get a random 110, 120, 130 or 140 from jinbishu. Opening it needs a video tagged "yes";
        // after that the doubling button plays a video tagged "hongbao_shungbei".
        soundManager.playSound(12);
        final Dialog dialog = new Dialog(FrozenBubble.this, R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.game_hongbao);
        dialog.setCancelable(false);
        hb_adview = (FrameLayout) dialog.findViewById(R.id.hb_adview);
        hongbao_lingqu = (Button) dialog.findViewById(R.id.hongbao_lingqu);
        hongbao_jinbi = (TextView) dialog.findViewById(R.id.hongbao_jinbi);
        hongbao_tishi = (TextView) dialog.findViewById(R.id.hongbao_tishi);
        hongbao_text1 = (TextView) dialog.findViewById(R.id.hongbao_text1);
        hongbao_text = (TextView) dialog.findViewById(R.id.hongbao_text);
        openno = (LinearLayout) dialog.findViewById(R.id.openno);
        openyes = (LinearLayout) dialog.findViewById(R.id.openyes);
        close = (TextView) dialog.findViewById(R.id.hongbao_close);
        hongbao_kai = (FrameLayout) dialog.findViewById(R.id.hongbao_kai);
        hongbao_layout = (RelativeLayout) dialog.findViewById(R.id.hongbao_layout);
        hongbaobg = (RelativeLayout) dialog.findViewById(R.id.hongbaobg);
        hbbg = (ImageView) dialog.findViewById(R.id.hbbg);
        rotate_cycle = AnimationUtils.loadAnimation(this, R.anim.rotate_cycle);
        scale_anim = AnimationUtils.loadAnimation(this, R.anim.scale_anim);
        hongbao_layout.startAnimation(scale_anim);
        hbbg.startAnimation(rotate_cycle);
        AnimMore.showRepeatBtn(hongbao_kai);
        // hongbaoOpen_jinbi is set here and read in VideoLookend, so it has to be set before any
        // envelope video can end.
        if (sp.getString("newPlayer", "").equals("yes")) {
            hongbaoOpen_jinbi = jinbishu[(int) (Math.random() * (jinbishu.length))];
            hongbao_text.setText("恭喜获得");
            hongbao_text1.setText("随机大奖");
            hongbao_tishi.setText("看视频打开");
        } else {
            hongbaoOpen_jinbi = 300;
            hongbao_text.setText("新人红包");
            hongbao_text1.setText(hongbaoOpen_jinbi + "金币");
        }

        // The close control stays hidden for the first 3000 ms, so the envelope cannot be closed
        // right away.
        close.setVisibility(View.INVISIBLE);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                close.setVisibility(View.VISIBLE);
            }
        }, 3000);
        admgr.mubanysloadAd(hb_adview);

        close.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                soundManager.playSound(9);
                dialog.dismiss();
            }
        });

        // Tapping the envelope gives nothing directly; VideoLookend credits the coins and switches
        // the layout to the opened state.
        hongbao_kai.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                soundManager.playSound(9);
                videoAd("yes");
            }
        });

        hongbao_lingqu.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                videoAd("hongbao_shungbei");
            }
        });

        hideNavigationBar2(dialog);
        dialog.show();

    }

    //红包随机金币数；
    private final int[] jinbishu = {110, 120, 130, 140};
}
