/*
 * Launch screen that remembers an image shared into the app, then on every resume shows a loading
 * label, schedules two timer tasks and requests an interstitial ad. The 3-second task and the ad
 * listener share the wait flag to decide which of them shows the ad. Opening the ad, or the
 * 10-second task, reveals the start button. Tapping start, closing the ad, a failed ad load or any
 * error while setting up ads all call next(), which opens Main_ with the shared image and finishes
 * this screen.
 */
package com.brilezo.gallegoFalcon.JDC.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.brilezo.gallegoFalcon.JDC.R;

import io.fabric.sdk.android.Fabric;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Fullscreen;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;

@EActivity(R.layout.activity_splash)
@Fullscreen
@WindowFeature(Window.FEATURE_NO_TITLE)
public class Splash extends AppCompatActivity {

    private static final String LOG_ID = "PDL_Splash";

    @ViewById(R.id.textViewLoading)
    TextView textViewLoading;
    @ViewById(R.id.buttonStart)
    Button buttonStart;

    /**
     * Created anew in each onResume and cancelled in onDestroy; its tasks run off the UI thread,
     * so each one posts its work back with runOnUiThread.
     */
    private Timer timer;
    /**
     * URI of an image received through a send intent; stays null on a normal launch and is
     * forwarded by next() only when set.
     */
    private Uri startImage;
    /**
     * Assigned in showInterstitial and read by the 3-second timer task.
     */
    private InterstitialAd interstitial;
    /**
     * True from onResume until the 3-second task runs. If the ad loads at 1 s, onAdLoaded skips it
     * and the task shows it at 3 s; if it loads at 5 s, wait is already false and onAdLoaded shows
     * it at once.
     */
    private boolean wait;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        startImage = null;
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only a send action with an image MIME type is taken; a type such as "text/plain" leaves
        // startImage null.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                // The shared content arrives as the EXTRA_STREAM URI; when it is absent,
                // startImage stays null.
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri != null)
                    startImage = imageUri;
            }
        }
    }

    @Click(R.id.buttonStart)
    public void clickStart() {
        // Leaves the splash at once, whether or not an ad has loaded.
        next();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending tasks from touching views after the activity is gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void showInterstitial() {
        try {
            MobileAds.initialize(this, getString(R.string.admob_app_id));
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(getString(R.string.banner_ad_unit_id));
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.i("ADS", "onAdLoaded");
                    // While the 3-second delay is still running, the timer task is left to show
                    // the ad.
                    if (!wait)
                        interstitial.show();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.i("ADS", "onAdFailedToLoad: " + errorCode);
                    next();
                }

                @Override
                public void onAdOpened() {
                    Log.i("ADS", "onAdOpened");
                    // The start button is revealed behind the ad, so it is visible when the user
                    // comes back.
                    showStartButton();
                }

                @Override
                public void onAdLeftApplication() {
                    Log.i("ADS", "onAdLeftApplication");
                    showStartButton();
                }

                @Override
                public void onAdClosed() {
                    Log.i("ADS", "onAdClosed");
                    next();
                }
            });
            interstitial.loadAd(new AdRequest.Builder().build());
        } catch (Throwable t) {
            Log.e(LOG_ID, "Error with adds: " + t.getMessage(), t);
            // Any failure in ad setup is handled like a failed load: move straight on.
            next();
        }
    }

    private void next() {
        // CLEAR_TOP with SINGLE_TOP reuses a running Main_ and removes the activities above it
        // rather than stacking a new copy.
        Intent intent = new Intent(getBaseContext(), Main_.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (startImage != null) {
            Log.d(LOG_ID, "START IMAGE: " + startImage.toString());
            // The URI travels as a string under Main_'s extra key.
            intent.putExtra(Main_.START_IMAGE_EXTRA, startImage.toString());
        }
        startActivity(intent);
        // Finishing keeps the back button from returning to the splash.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Visibility is reset on each resume, so a returning user sees the loading state again.
        textViewLoading.setVisibility(View.VISIBLE);
        buttonStart.setVisibility(View.INVISIBLE);

        // Cancelling the earlier timer stops tasks from a previous resume from firing twice.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();

        Log.d(LOG_ID, "Sarting timer");
        wait = true;
        // Fires once, 3000 ms after now.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (interstitial.isLoaded()) {
                            interstitial.show();
                        }
                        wait = false;
                    }
                });
            }
        }, new Date(System.currentTimeMillis() + 3000));

        // Fallback: the start button appears after 10 s even if no ad ever loads.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showStartButton();
                    }
                });
            }
        }, new Date(System.currentTimeMillis() + 10000));

        showInterstitial();
    }

    private void showStartButton() {
        textViewLoading.setVisibility(View.INVISIBLE);
        buttonStart.setVisibility(View.VISIBLE);
    }
}
