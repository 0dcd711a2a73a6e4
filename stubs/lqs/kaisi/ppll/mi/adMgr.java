package lqs.kaisi.ppll.mi;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the ad service: banner and interstitial only go to the log, an ad frame gets a
 * labelled placeholder, and the rewarded video counts as watched to its end.
 */
public class adMgr {
    private static VideoLookendListener listener;
    private final Activity activity;

    public interface VideoLookendListener {
        void VideoLookend(boolean isEnd);
    }

    public adMgr(Activity activity) {
        this.activity = activity;
    }

    public static void setOnVideoLookendListener(VideoLookendListener l) {
        listener = l;
    }

    public void banner() {
        Log.i("adMgr", "banner");
    }

    public void loadcpAd(boolean show) {
        Log.i("adMgr", "interstitial " + show);
    }

    public void mubanysloadAd(ViewGroup frame) {
        TextView ad = new TextView(activity);
        ad.setText("AD");
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.GRAY);
        frame.removeAllViews();
        frame.addView(ad);
    }

    public void showAdvido() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.VideoLookend(true);
                }
            }
        });
    }
}
