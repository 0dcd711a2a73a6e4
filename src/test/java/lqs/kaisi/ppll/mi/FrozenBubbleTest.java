package lqs.kaisi.ppll.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class FrozenBubbleTest {
    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void startsInNormalMode() {
        FrozenBubble activity = Robolectric.buildActivity(FrozenBubble.class).setup().get();
        assertNotNull(activity.findViewById(R.id.game));
        assertEquals("1", ((TextView) activity.findViewById(R.id.text_refresh_num)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.text_back_num)).getText().toString());
        assertNotNull(activity.findViewById(R.id.gamebtn));
    }
}
