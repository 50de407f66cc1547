/*
 * Robolectric tests that play MainActivity's round through touches and the looper clock: the title
 * ball, spawning and expiry, scoring and penalties, pausing, and the hand-over to GameSet with the
 * saved record. Time moves only through idle. Balls are found as children of mainLayout, with the
 * newest last. Sounds are checked on shadows of the private SoundPools, and the end of a round
 * shows up as a started GameSet Intent.
 */
package com.calratro.ballhitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's classes are instrumented so that their clock is Robolectric's, which idling moves.
 * Robolectric's own animation stepping hangs on an AnimationSet while a later message is pending,
 * so the views run their animations as Android does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", instrumentedPackages = "com.calratro.ballhitter")
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RelativeLayout mainLayout;

    @Before
    public void launch() {
        ShadowView.setUseRealViewAnimations(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        mainLayout = activity.findViewById(R.id.mainLayout);
    }

    static void idle(long ms) {
        // Runs every main-looper message due within ms, which is what drives spawns, expiry and
        // animations here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static boolean touch(View view, float x, float y) {
        // Sends only an ACTION_DOWN in view-local coordinates; the result tells whether the view
        // or a child consumed it.
        return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    private ShadowSoundPool pool(String name) {
        // Looks the pool up by field name, so renaming a pool in MainActivity breaks these tests.
        return shadowOf((SoundPool) ReflectionHelpers.getField(activity, name));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View titleBall() {
        idle(180);
        return mainLayout.getChildAt(0);
    }

    private void start() {
        touch(titleBall(), 320, 320);
    }

    /** The newest ball, after at least one spawn. */
    private ImageView nextBall() {
        // After start the first ball appears between 240 and 250 ms, then one every 180 ms, so 250
        // ms adds at least one.
        idle(250);
        return (ImageView) mainLayout.getChildAt(mainLayout.getChildCount() - 1);
    }

    private Intent hitUntilOver() {
        // peekNextStartedActivity leaves the Intent queued for getNextStartedActivity below. Each
        // pass waits 250 ms and hits the ball's center for 15, so 67 passes (1005 > 1000) end the
        // round after about 16.75 s.
        while (shadowOf(activity).peekNextStartedActivity() == null) {
            touch(nextBall(), 125, 125);
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchShowsScoreEmptyRecordAndTitleBall() {
        assertEquals("0", text(R.id.textScore));
        assertEquals("", text(R.id.textRecord));
        assertEquals(0, mainLayout.getChildCount());
        ImageView ball = (ImageView) titleBall();
        assertEquals(R.drawable.ball_title, shadowOf(ball.getDrawable()).getCreatedFromResId());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ball.getLayoutParams();
        // At xxhdpi a dp is 3 px, so the 360dp width is 1080 px and 220 = (1080 − 640) / 2.
        assertEquals(640, lp.width);
        assertEquals(640, lp.height);
        assertEquals(220, lp.leftMargin);
        assertEquals(320, lp.topMargin);
    }

    @Test
    public void touchingTitleBallStartsRound() {
        View title = titleBall();
        assertTrue(touch(title, 320, 320));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.INVISIBLE, title.getVisibility());
        assertTrue(pool("homeRunPool").wasResourcePlayed(R.raw.hr));
        // The count rises from 1 to 2 between 240 and 250 ms after the touch, which is the window
        // nextBall relies on.
        idle(240);
        assertEquals(1, mainLayout.getChildCount());
        idle(10);
        assertEquals(2, mainLayout.getChildCount());
    }

    @Test
    public void ballsSpawnEvery180msInsideLayoutAndGoAfter5s() {
        start();
        ImageView first = nextBall();
        assertEquals(R.drawable.ball, shadowOf(first.getDrawable()).getCreatedFromResId());
        for (int i = 0; i < 20; i++) {
            View ball = mainLayout.getChildAt(mainLayout.getChildCount() - 1);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ball.getLayoutParams();
            assertEquals(250, lp.width);
            assertEquals(250, lp.height);
            // A 250 px ball lies wholly inside the layout and never starts less than 50 px from
            // its top.
            assertTrue(0 <= lp.leftMargin && lp.leftMargin + 250 <= mainLayout.getWidth());
            assertTrue(50 <= lp.topMargin && lp.topMargin + 250 <= mainLayout.getHeight());
            int count = mainLayout.getChildCount();
            idle(180);
            assertEquals(count + 1, mainLayout.getChildCount());
        }
        assertEquals(mainLayout, first.getParent());
        // The first ball was at most 10 ms old when nextBall returned, so after 3600 + 1400 ms it
        // is 5000 to 5010 ms old.
        idle(5000 - 20 * 180);
        assertNull(first.getParent());
    }

    @Test
    public void hitScores15InMiddleThirdAnd8Elsewhere() {
        start();
        pool("homeRunPool").clearPlayed();
        ImageView ball = nextBall();
        // Coordinates are local to the 250 px ball: (83, 166) scores 15 while (82, 125) scores 8,
        // so x = 83 is inside the middle third and 82 is outside.
        assertTrue(touch(ball, 83, 166));
        assertEquals("15", text(R.id.textScore));
        assertTrue(pool("homeRunPool").wasResourcePlayed(R.raw.hr));
        assertEquals(View.INVISIBLE, ball.getVisibility());
        assertTrue(touch(nextBall(), 82, 125));
        assertEquals("23", text(R.id.textScore));
        assertTrue(pool("hitPool").wasResourcePlayed(R.raw.hit));
    }

    @Test
    public void missPlaysSwingAndTakes5() {
        start();
        touch(nextBall(), 125, 125);
        // A touch on the bare layout is not consumed, yet it still costs 5: 15 becomes 10.
        assertFalse(touch(mainLayout, 10, 10));
        assertEquals("10", text(R.id.textScore));
        assertTrue(pool("swingPool").wasResourcePlayed(R.raw.swing));
    }

    @Test
    public void passing1000EndsRoundSavesRecordAndOpensGameSet() {
        start();
        Intent intent = hitUntilOver();
        assertEquals(GameSet.class.getName(), intent.getComponent().getClassName());
        // All balls are gone at the end, and none is added over the next second.
        assertEquals(0, mainLayout.getChildCount());
        idle(1000);
        assertEquals(0, mainLayout.getChildCount());
        long time = intent.getLongExtra("RESULT_TIME", 0);
        // This is about 16.75 s by the count in hitUntilOver, under 20 s, so it beats the empty
        // record and great plays instead of finish.
        assertTrue(0 < time && time < 20000);
        assertTrue(intent.getBooleanExtra("IS_OVERWRITE", false));
        float record = activity.getSharedPreferences("mPreferences", 0).getFloat("RECORD_TIME", 0);
        // The record is kept in seconds, as time / 1000f, and shown through String.valueOf.
        assertEquals(time / 1000f, record, 0);
        assertEquals(String.valueOf(record), text(R.id.textRecord));
        assertTrue(pool("greatPool").wasResourcePlayed(R.raw.greate));
        assertFalse(pool("finishPool").wasResourcePlayed(R.raw.finish));
    }

    @Test
    public void returningFromGameSetShowsTitleAgain() {
        start();
        Intent intent = hitUntilOver();
        // Replays GameSet covering MainActivity and then closing: MainActivity stops, GameSet runs
        // to destroy, and MainActivity restarts.
        controller.pause().stop();
        Robolectric.buildActivity(GameSet.class, intent).setup().pause().stop().destroy();
        controller.restart().start().resume();
        assertEquals("0", text(R.id.textScore));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(String.valueOf(intent.getLongExtra("RESULT_TIME", 0) / 1000f), text(R.id.textRecord));
        View title = titleBall();
        assertEquals(1, mainLayout.getChildCount());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textScore).getVisibility());
    }

    @Test
    public void pauseStopsSpawningAndResumeGoesOn() {
        start();
        nextBall();
        controller.pause();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        int count = mainLayout.getChildCount();
        idle(1000);
        assertEquals(count, mainLayout.getChildCount());
        controller.resume();
        idle(180);
        assertEquals(count + 1, mainLayout.getChildCount());
    }

    @Test
    public void penaltyLeaves5At5AndTakes6To1() {
        start();
        touch(nextBall(), 125, 125);
        touch(mainLayout, 10, 10);
        touch(mainLayout, 10, 10);
        touch(mainLayout, 10, 10);
        // Misses took 15 to 10 and then to 5, and the third miss left 5 unchanged.
        assertEquals("5", text(R.id.textScore));
        touch(nextBall(), 10, 10);
        touch(nextBall(), 10, 10);
        touch(mainLayout, 10, 10);
        touch(mainLayout, 10, 10);
        touch(mainLayout, 10, 10);
        // Two edge hits make 5 + 8 + 8 = 21, and three misses take it to 16, 11 and 6; from 6 the
        // next miss still takes the full 5, leaving 1.
        assertEquals("6", text(R.id.textScore));
        touch(mainLayout, 10, 10);
        assertEquals("1", text(R.id.textScore));
    }

    @Test
    public void hitBallScoresNothingAgain() {
        start();
        ImageView ball = nextBall();
        touch(ball, 125, 125);
        // The same ball, now invisible, no longer consumes touches, so the score stays at one hit.
        assertFalse(touch(ball, 125, 125));
        assertEquals("15", text(R.id.textScore));
    }

    @Test
    public void slowerRoundKeepsRecordAndPlaysFinish() {
        // commit writes at once, so the activity built next reads the 5 s record on create and
        // shows 5.0.
        activity.getSharedPreferences("mPreferences", 0).edit().putFloat("RECORD_TIME", 5f).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        mainLayout = activity.findViewById(R.id.mainLayout);
        assertEquals("5.0", text(R.id.textRecord));
        start();
        // Twenty idle seconds before the first hit make the time at least 20000 ms, slower than 5
        // s, so the record stays and finish plays.
        idle(20000);
        Intent intent = hitUntilOver();
        assertTrue(intent.getLongExtra("RESULT_TIME", 0) >= 20000);
        assertFalse(intent.getBooleanExtra("IS_OVERWRITE", true));
        assertEquals(5f, activity.getSharedPreferences("mPreferences", 0).getFloat("RECORD_TIME", 0), 0);
        assertTrue(pool("finishPool").wasResourcePlayed(R.raw.finish));
        assertFalse(pool("greatPool").wasResourcePlayed(R.raw.greate));
    }
}
