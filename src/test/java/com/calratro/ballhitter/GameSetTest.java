/*
 * Robolectric tests of GameSet's result text and praise view, and of the ad counter that GameSet
 * and MainActivity share. Result tests pass RESULT_TIME in milliseconds and IS_OVERWRITE as
 * extras, then read the views after setup. Counter tests read MainActivity.getAdCounter and
 * GameSet's private interstitialAd field. The counter outlives each activity, so those tests first
 * destroy a MainActivity to bring it to 0.
 */
package com.calratro.ballhitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GameSetTest {
    /**
     * setup() runs create, start and resume, so the views already hold the text built from the
     * extras when the test reads them.
     */
    private static GameSet result(long time, boolean overwrite) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameSet.class)
                .putExtra("RESULT_TIME", time).putExtra("IS_OVERWRITE", overwrite);
        return Robolectric.buildActivity(GameSet.class, intent).setup().get();
    }

    private static String text(GameSet gameSet, int id) {
        return ((TextView) gameSet.findViewById(id)).getText().toString();
    }

    /** Resets the shared counter as the app does, by destroying a MainActivity. */
    private static void newMainActivity() {
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
    }

    @Test
    public void showsNewRecordAndPraiseUnder20s() {
        GameSet gameSet = result(18500, true);
        // 18500 ms is shown as 18.5 s, and the last line appears because IS_OVERWRITE is true;
        // 18.5 s is under the 20 s praise limit.
        assertEquals("あなたのタイムは\n 18.5 秒です\n記録更新！", text(gameSet, R.id.resultTime));
        assertEquals(View.VISIBLE, gameSet.findViewById(R.id.textGreat).getVisibility());
    }

    @Test
    public void at20sHidesPraiseAndWithoutRecordSaysNoUpdate() {
        // Exactly 20000 ms already hides the praise, so the limit is exclusive; with IS_OVERWRITE
        // false the record line is left out.
        GameSet gameSet = result(20000, false);
        assertEquals("あなたのタイムは\n 20.0 秒です", text(gameSet, R.id.resultTime));
        assertEquals(View.INVISIBLE, gameSet.findViewById(R.id.textGreat).getVisibility());
    }

    @Test
    public void bannerFourTimesThenInterstitialThenWrapsToZero() {
        newMainActivity();
        for (int i = 0; i < 4; i++) {
            ActivityController<GameSet> banner = Robolectric.buildActivity(GameSet.class).setup();
            assertNull(ReflectionHelpers.getField(banner.get(), "interstitialAd"));
            banner.destroy();
            assertEquals(i + 1, MainActivity.getAdCounter());
        }
        // Each destroyed GameSet added one, so this fifth one sees 4 and creates an interstitial,
        // and its destroy wraps the count to 0 rather than 5.
        ActivityController<GameSet> interstitial = Robolectric.buildActivity(GameSet.class).setup();
        assertNotNull(ReflectionHelpers.getField(interstitial.get(), "interstitialAd"));
        interstitial.destroy();
        assertEquals(0, MainActivity.getAdCounter());
    }

    @Test
    public void destroyingMainActivityResetsCounterAndReleasesSounds() {
        newMainActivity();
        Robolectric.buildActivity(GameSet.class).setup().destroy();
        // One GameSet after the reset leaves 1, so the 0 below can only come from MainActivity's
        // destroy.
        assertEquals(1, MainActivity.getAdCounter());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().destroy().get();
        assertEquals(0, MainActivity.getAdCounter());
        // A released SoundPool is in state 0, PLAYER_STATE_RELEASED.
        for (String pool : new String[] {
                "hitPool", "swingPool", "homeRunPool", "finishPool", "greatPool"}) {
            Object soundPool = ReflectionHelpers.getField(main, pool);
            assertEquals(pool, 0, (int) ReflectionHelpers.getField(soundPool, "mState"));
        }
    }
}
