/*
 * Runs a tap-the-ball game. Resuming places a title ball, and tapping it starts the timer and a
 * spawn runnable that adds a 250-pixel ball at a random spot every 180 ms. Each ball is removed 5
 * seconds later, all on one Handler. A hit scores 15 in a ball's centre or 8 elsewhere, and a tap
 * on empty space costs 5. Passing 1000 points clears the board, stores a faster time in shared
 * preferences and opens GameSet with the time. The static ad counter is shared with GameSet to
 * choose between banner and interstitial ads.
 */
package com.calratro.ballhitter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Random;

public class MainActivity extends AppCompatActivity {
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Static, so it outlives activity instances and GameSet can read and advance it.
     * advanceAdCounter keeps it within 0..4.
     */
    private static int adCounter = 0;
    private AdView adView;

    /**
     * One main-thread Handler carries the spawn loop and every ball removal, so clearing its queue
     * stops both.
     */
    private Handler handler = new Handler();

    /**
     * Position of the previous spawned ball, used to push a new ball away from it.
     */
    private int lastBallX = 0;
    private int lastBallY = 0;
    private TextView scoreText;
    private TextView recordText;
    private int score = 0;

    /**
     * True from the title-ball tap until the score passes 1000. onResume uses it to choose between
     * resuming spawns and resetting to the title.
     */
    private boolean playing = false;
    private int screenWidth = 0;
    private int screenHeight = 0;

    private SoundPool hitPool;
    private SoundPool swingPool;
    private SoundPool homeRunPool;
    private SoundPool finishPool;
    private SoundPool greatPool;

    private int hitSoundId;
    private int swingSoundId;
    private int homeRunSoundId;
    private int finishSoundId;
    private int greatSoundId;

    private Runnable spawnRunnable;
    private Runnable hideRunnable;

    /**
     * Wall-clock start of the current run in milliseconds, set by the title-ball press.
     */
    private long startTime = 0;
    /**
     * Best time in seconds. 0 means no record has been saved yet.
     */
    private float recordTime = 0;

    private RelativeLayout mainLayout;

    public static int getAdCounter() {
        return adCounter;
    }

    /**
     * Counts 0 to 4 and wraps: at 4, one call gives 5, which is reset to 0.
     */
    public static void advanceAdCounter() {
        adCounter++;
        if (5 <= adCounter) {
            adCounter = 0;
        }
    }

    /**
     * Places the 640x640 title ball with its centre at half the screen width and a third of the
     * height. On a 1080x1920 screen that gives margins 220 and 320. It fades and scales the ball
     * in over 500 ms and stores the screen size in the fields.
     */
    void showTitleBall(Context context) {
        ImageView homeImage = new ImageView(context);
        scoreText.setVisibility(View.VISIBLE);
        homeImage.setImageResource(R.drawable.ball_title);

        homeImage.setSoundEffectsEnabled(false);
        Point outSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(outSize);

        screenWidth = outSize.x;
        screenHeight = outSize.y;
        int imageX = screenWidth / 2 - 320;
        int imageY = screenHeight / 3 - 320;
        RelativeLayout.LayoutParams lp
                = new RelativeLayout.LayoutParams( 640, 640 );
        lp.leftMargin = imageX;
        lp.topMargin = imageY;

        AnimationSet imageAnimation = new AnimationSet(true);
        AlphaAnimation imageAlpha = new AlphaAnimation(0, 1.0f);
        ScaleAnimation imageScale = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        imageScale.setDuration(500);
        imageScale.setRepeatCount(0);
        imageScale.setFillAfter(true);

        imageAnimation.addAnimation(imageAlpha);
        imageAnimation.addAnimation(imageScale);
        imageAnimation.setDuration(500);

        homeImage.setAnimation(imageAnimation);

        // A press hides the banner, starts the clock and marks the game as playing. The
        // invisibility check then stops a repeated press from replaying the sound and animation
        // and posting a second spawn loop.
        homeImage.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                boolean flag = false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (adView != null) {
                            adView.setVisibility(View.GONE);
                        }
                        startTime = System.currentTimeMillis();
                        playing = true;
                        if (v.getVisibility() == View.INVISIBLE) {
                            break;
                        }
                        homeRunPool.play(homeRunSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                        v.setVisibility(View.INVISIBLE);
                        AnimationSet animationSet = new AnimationSet(true);

                        //画面外に飛ばす
                        int distance = mainLayout.getWidth() / 2 - v.getLeft() - 320;
                        // The horizontal move puts the ball's centre at the layout's centre (320
                        // is half its width). Minus its top lifts it to the top edge.
                        TranslateAnimation translationAnimation = new TranslateAnimation(0, distance, 0, -v.getTop());
                        translationAnimation.setDuration(500);

                        ScaleAnimation scaleAnimation = new ScaleAnimation(1.3f, 0.5f, 1.3f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimation.setDuration(500);
                        scaleAnimation.setRepeatCount(0);
                        scaleAnimation.setFillAfter(true);

                        animationSet.addAnimation(translationAnimation);
                        animationSet.addAnimation(scaleAnimation);
                        animationSet.setDuration(500);

                        v.setAnimation(animationSet);

                        // The first spawn comes 250 ms after the tap; after that the spawn
                        // runnable reposts itself.
                        handler.postDelayed(spawnRunnable, 250);

                        flag = true;
                        break;
                }
                return flag;
            }
        });

        mainLayout.addView(homeImage, lp);
    }

    /**
     * Each ball gets its own removal runnable after 5000 ms. The field keeps only the latest one,
     * so onDestroy's removeCallbacks on it covers that ball alone, and removeCallbacksAndMessages
     * clears the rest.
     */
    void scheduleRemoval(final ImageView ball) {
        hideRunnable = new Runnable() {
            @Override
            public void run () {
                mainLayout.removeView(ball);
            }
        };
        handler.postDelayed(hideRunnable, 5000L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mainLayout = findViewById(R.id.mainLayout);
        scoreText = findViewById(R.id.textScore);
        recordText = findViewById(R.id.textRecord);

        scoreText.setText("0");

        playing = false;

        adView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        prefs = getSharedPreferences("mPreferences", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Reads the stored best time; the default 0 leaves the record label empty.
        recordTime = prefs.getFloat("RECORD_TIME", 0);

        if (recordTime != 0){
            recordText.setText(String.valueOf(recordTime));
        } else {
            recordText.setText("");
        }

        // Any press that no ball consumed counts as a missed swing. The score drops by 5 only when
        // above 5, so 6 becomes 1 and 5 stays 5, and it never goes negative. Returning false on
        // the press means this listener gets no further events of that gesture.
        mainLayout.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent event){
                boolean flag = true;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        swingPool.play(swingSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                        if (5 < score) {
                            score = score - 5;
                        }
                        scoreText.setText(String.valueOf(score));
                        flag = false;
                        break;
                }
                return flag;
            }
        });

        // Spawn loop: each run adds one ball and reposts itself after 180 ms. onPause cancels it,
        // and onResume reposts it while playing.
        spawnRunnable = new Runnable() {
            @Override
            public void run () {
                final ImageView ball = new ImageView(getApplicationContext());
                ball.setImageResource(R.drawable.ball);

                ball.setSoundEffectsEnabled(false);

                // Keeps the 250-pixel ball inside the layout: x lies in 0 up to width minus 250,
                // and y between 50 and height minus 250. nextInt needs a positive bound, so the
                // layout must be wider than 250 and taller than 300 pixels.
                int width = mainLayout.getWidth() - 250;
                Random r_x = new Random();
                int ball_x = r_x.nextInt(width);
                int height = mainLayout.getHeight() - 250 -50;
                Random r_y = new Random();
                int ball_y = r_y.nextInt(height)+50;

                //同じ位置にとんできたときに少しずらす
                int ran = 250;
                // If the new spot is within 250 pixels of the last one on both axes, each
                // coordinate is shifted and wrapped modulo its range. For example, last (400, 600)
                // and new (450, 650) triggers this. The shift is a random amount below the range
                // minus 250, and y gets its 50 offset back after the modulo. This step needs the
                // layout wider than 500 and taller than 550 pixels.
                if (( (lastBallX - ran < ball_x) && ( ball_x < lastBallX + ran )) && ( (lastBallY - ran < ball_y) && ( ball_y < lastBallY + ran ))) {
                    Random ran_width = new Random();
                    ball_x = (ball_x + ran_width.nextInt(width - ran) ) % width;
                    Random ran_height = new Random();
                    ball_y = (ball_y + ran_height.nextInt(height - ran) ) % height + 50;
                }

                lastBallX = ball_x;
                lastBallY = ball_y;

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(250, 250);
                lp.leftMargin = ball_x;
                lp.topMargin = ball_y;

                // Fades and scales the ball in over 500 ms. The fade-out and 50-pixel drop are
                // offset by 5000 ms, the same delay as the removal scheduled for this ball.
                AnimationSet addAnimationSet = new AnimationSet(true);
                AlphaAnimation addAlphaAnimation = new AlphaAnimation(0, 1.0f);

                ScaleAnimation addScaleAnimation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                addScaleAnimation.setDuration(500);
                addScaleAnimation.setRepeatCount(0);
                addScaleAnimation.setFillAfter(true);

                addAnimationSet.addAnimation(addAlphaAnimation);
                addAnimationSet.addAnimation(addScaleAnimation);
                addAnimationSet.setDuration(500);

                AlphaAnimation removeAlphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                removeAlphaAnimation.setStartOffset(5000);

                TranslateAnimation translationAnimation = new TranslateAnimation( 0, 0, 0, 50);
                translationAnimation.setDuration(500);
                translationAnimation.setStartOffset(5000);

                addAnimationSet.addAnimation(removeAlphaAnimation);
                addAnimationSet.addAnimation(translationAnimation);

                ball.setAnimation(addAnimationSet);

                // An invisible ball has already been hit, so its press returns false and falls
                // through to the layout's swing penalty. A visible ball returns true, consuming
                // the press so no penalty applies.
                ball.setOnTouchListener(new View.OnTouchListener(){
                    @Override
                    public boolean onTouch(View v, MotionEvent event){
                        boolean flag = false;

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                if ( v.getVisibility() == View.INVISIBLE) {
                                    break;
                                }

                                // The 83 to 166 window is the middle third of the 250-pixel ball
                                // in its own coordinates and gives a 15-point home run; anywhere
                                // else on the ball gives 8.
                                if (( 83.0f <= event.getX()) && (event.getX() <= 166.0f) && ( 83.0f <= event.getY()) && (event.getY() <= 166.0f)) {
                                    homeRunPool.play(homeRunSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                                    score = score + 15;
                                    scoreText.setText(String.valueOf(score));
                                } else {
                                    hitPool.play(hitSoundId, 0.8f, 0.8f, 0, 0, 1.0f);
                                    score = score + 8;
                                    scoreText.setText(String.valueOf(score));
                                }

                                // Passing 1000 ends the run. Animations on all children are
                                // cleared before the views are removed, and every pending spawn
                                // and removal is cancelled so no ball appears behind the result
                                // screen.
                                if (1000 < score) {

                                    scoreText.setVisibility(View.GONE);
                                    Intent intent = new Intent(MainActivity.this, GameSet.class);

                                    int cnt = mainLayout.getChildCount();
                                    for(int i = 0; i < cnt; i++) {
                                        View viewChild = mainLayout.getChildAt(i);
                                        viewChild.clearAnimation();
                                    }

                                    mainLayout.removeAllViews();
                                    handler.removeCallbacksAndMessages(null);
                                    playing = false;
                                    long time = System.currentTimeMillis() - startTime;

                                    // Elapsed milliseconds are compared with the record in seconds
                                    // times 1000. For example, 25340 ms against 30.0 s is faster,
                                    // so 25.34 is committed and the result screen is told the
                                    // record was overwritten.
                                    if (( recordTime == 0 ) || ( time < recordTime * 1000 )) {
                                        recordTime = time / (float) 1000;
                                        recordText.setText(String.valueOf(recordTime));
                                        prefsEditor.putFloat("RECORD_TIME", recordTime);
                                        prefsEditor.commit();
                                        intent.putExtra("IS_OVERWRITE", true);
                                    } else {
                                        intent.putExtra("IS_OVERWRITE", false);
                                    }

                                    // The same 20-second threshold as GameSet's praise text picks
                                    // which sound plays.
                                    if (time < 20000) {
                                        greatPool.play(greatSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                                    } else {
                                        finishPool.play(finishSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                                    }

                                    // The elapsed time goes to GameSet in milliseconds; GameSet
                                    // converts it to seconds.
                                    intent.putExtra("RESULT_TIME", time);
                                    startActivity(intent);
                                }

                                // The ball is hidden at once so a second press on it scores
                                // nothing, and its animation flies it to the top centre; 125 is
                                // half the ball's width.
                                v.setVisibility(View.INVISIBLE);
                                AnimationSet animationSet = new AnimationSet(true);

                                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);

                                //画面外に飛ばす
                                int distance = mainLayout.getWidth() / 2 - v.getLeft() - 125;
                                TranslateAnimation translationAnimation = new TranslateAnimation(0, distance, 0, -v.getTop());
                                translationAnimation.setDuration(500);

                                ScaleAnimation scaleAnimation = new ScaleAnimation(1.3f, 0.5f, 1.3f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                scaleAnimation.setDuration(500);
                                scaleAnimation.setRepeatCount(0);
                                scaleAnimation.setFillAfter(true);

                                animationSet.addAnimation(translationAnimation);
                                animationSet.addAnimation(scaleAnimation);
                                animationSet.setDuration(500);

                                v.setAnimation(animationSet);

                                flag = true;
                                break;
                        }
                        return flag;
                    }
                });

                mainLayout.addView(ball, lp);
                // Removing before reposting keeps only one spawn pending, even if a resume posted
                // the runnable as well.
                handler.removeCallbacks(spawnRunnable);
                scheduleRemoval(ball);
                handler.postDelayed(spawnRunnable, 180);
            }
        };
    }

    @Override
    protected void onDestroy() {
        // Pending spawns and removals are cancelled before the sound pools and banner are
        // released. The ad counter also goes back to 0.
        handler.removeCallbacks(spawnRunnable);
        handler.removeCallbacks(hideRunnable);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        handler = null;
        hitPool.release();
        homeRunPool.release();
        swingPool.release();
        finishPool.release();
        greatPool.release();
        adView.destroy();
        adCounter = 0;
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing stops spawning only; balls already on screen keep their pending removal
        // callbacks.
        handler.removeCallbacks(spawnRunnable);
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onResume(){
        super.onResume();
        // While playing, spawning resumes after 180 ms. Otherwise the board is reset: score to 0,
        // animations cleared, views removed, and a fresh title ball added after 180 ms.
        if (playing) {
            if(handler != null && spawnRunnable != null) {
                handler.postDelayed(spawnRunnable, 180);
            }

        } else {
            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
            }
            score = 0;
            scoreText.setText(String.valueOf(score));
            int cnt = mainLayout.getChildCount();
            for(int i = 0; i < cnt; i++) {
                View viewChild = mainLayout.getChildAt(i);
                viewChild.clearAnimation();
            }
            mainLayout.removeAllViews();
            mainLayout = findViewById(R.id.mainLayout);

            new Handler().postDelayed(new Runnable() {
                public void run() {
                     showTitleBall(getApplicationContext());
                }
            }, 180);
        }

        // The pools are built when any of the hit, swing or home-run pools is null, which first
        // happens on the first resume. Older systems use the stream-type constructor with 10
        // streams; newer ones use the builder with game usage and 2 streams per pool. Each load
        // returns the id that play later takes.
        if (( hitPool == null ) || (swingPool == null) || ( homeRunPool == null )) {
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ){
                hitPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
                hitSoundId = hitPool.load(this, R.raw.hit, 1);
                swingPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
                swingSoundId = swingPool.load(this, R.raw.swing, 1);
                homeRunPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
                homeRunSoundId = homeRunPool.load(this, R.raw.hr, 1);
                finishPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
                finishSoundId = finishPool.load(this, R.raw.finish, 1);
                greatPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
                greatSoundId = greatPool.load(this, R.raw.greate, 1);
            } else {
                AudioAttributes attr = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .build();
                hitPool = new SoundPool.Builder()
                        .setAudioAttributes(attr)
                        .setMaxStreams(2)
                        .build();
                hitSoundId = hitPool.load(this, R.raw.hit, 1);

                attr = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .build();
                swingPool = new SoundPool.Builder()
                        .setAudioAttributes(attr)
                        .setMaxStreams(2)
                        .build();
                swingSoundId = swingPool.load(this, R.raw.swing, 1);

                attr = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .build();
                homeRunPool = new SoundPool.Builder()
                        .setAudioAttributes(attr)
                        .setMaxStreams(2)
                        .build();
                homeRunSoundId = homeRunPool.load(this, R.raw.hr, 1);

                attr = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .build();
                finishPool = new SoundPool.Builder()
                        .setAudioAttributes(attr)
                        .setMaxStreams(2)
                        .build();
                finishSoundId = finishPool.load(this, R.raw.finish, 1);

                attr = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .build();
                greatPool = new SoundPool.Builder()
                        .setAudioAttributes(attr)
                        .setMaxStreams(2)
                        .build();
                greatSoundId = greatPool.load(this, R.raw.greate, 1);
            }
        }
    }
}
