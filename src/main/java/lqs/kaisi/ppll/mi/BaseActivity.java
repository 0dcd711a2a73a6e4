/*
 * Base activity that creates an adMgr for itself in onCreate, so subclasses can use admgr after
 * calling super.onCreate; it also hides a dialog's navigation bar.
 */
package lqs.kaisi.ppll.mi;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

public class BaseActivity extends Activity {
    public adMgr admgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        admgr = new adMgr(this);
    }

    /**
     * Hides the navigation bar of the dialog's window with the immersive flags.
     */
    public void hideNavigationBar2(Dialog dialog) {
        // With sticky immersive mode a swipe shows the bars for a moment, and they then hide again
        // without any call.
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
