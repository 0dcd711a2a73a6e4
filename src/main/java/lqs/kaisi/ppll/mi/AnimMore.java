/*
 * Makes a view pulse to draw attention: it scales about its centre up to 110% and back, every 600
 * ms, without end.
 */
package lqs.kaisi.ppll.mi;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class AnimMore {
    /**
     * Starts an endless gentle scale on the view to draw attention to it.
     */
    public static void showRepeatBtn(View view) {
        // A pivot of 0.5 relative to the view itself keeps the centre still while the edges grow
        // and shrink.
        ScaleAnimation anim = new ScaleAnimation(1f, 1.1f, 1f, 1.1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(600);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        view.startAnimation(anim);
    }
}
