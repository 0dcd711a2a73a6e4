/*
 * Loads the numbered sounds into one SoundPool when built, then plays them by number at full
 * volume in both channels.
 */
package lqs.kaisi.ppll.mi;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Plays the short sounds by number. The game uses 1 launch, 2 destroy, 3 stick, 4 newroot,
 * 5 win, 6 lose; the activity 9 tap, 11 refused, 12 red packet, 13 reward.
 */
public class SoundManager {
    /**
     * At most four sounds play at once, on the music stream.
     */
    private final SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
    private final SparseIntArray sounds = new SparseIntArray();

    public SoundManager(Context context) {
        int[][] raw = {{1, R.raw.launch}, {2, R.raw.destroy}, {3, R.raw.stick}, {4, R.raw.newroot},
                {5, R.raw.win}, {6, R.raw.lose}, {9, R.raw.tap}, {11, R.raw.refused},
                {12, R.raw.hongbao}, {13, R.raw.reward}};
        for (int[] sound : raw) {
            // Maps each game number to the sound id that load returns. SoundPool loads in the
            // background, so a sound played before loading finishes may not be heard.
            sounds.put(sound[0], soundPool.load(context, sound[1], 1));
        }
    }

    public void playSound(int sound) {
        // A number that was never put maps to 0, the default of SparseIntArray.get. Priority 0, no
        // loop, normal rate.
        soundPool.play(sounds.get(sound), 1f, 1f, 0, 0, 1f);
    }
}
