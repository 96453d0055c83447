/*
 * Subclass of Main that puts its annotations into effect: in onCreate it applies fullscreen and
 * no-title window settings, copies the "uri" extra into startImage, and after setting the layout
 * finds the pizarra view. The Background methods init, saveStatus and share are wrapped to run on
 * BackgroundExecutor, and the UiThread ones, updateControles and savedImage, are posted to the
 * main thread. IntentBuilder_ builds an intent for this class, with the start image as an optional
 * extra, from a context or from either kind of fragment.
 */
package com.brilezo.gallegoFalcon.JDC.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.brilezo.gallegoFalcon.JDC.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Main_ extends Main
    implements HasViews, OnViewChangedListener
{

    /**
     * Same key as the Extra annotation on Main.startImage; used to read the extra here and to
     * write it in IntentBuilder_.
     */
    public static final String START_IMAGE_EXTRA = "uri";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is made current so init_ registers the listener on it; the
        // previous one is restored after Main.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate and before any content view, because window features have to
        // be requested before content is added.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires notifyViewChanged, which assigns pizara through onViewChanged;
        // since Main.onCreate runs first, pizara is still null there.
        setContentView(R.layout.activity_main);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Lookup used by onViewChanged to find the pizarra view.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // startImage is set here, before Main.onCreate and onResume read it.
        injectExtras_();
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static Main_.IntentBuilder_ intent(Context context) {
        return new Main_.IntentBuilder_(context);
    }

    public static Main_.IntentBuilder_ intent(Fragment fragment) {
        return new Main_.IntentBuilder_(fragment);
    }

    public static Main_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new Main_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.pizara = hasViews.internalFindViewById(R.id.pizarra);
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(START_IMAGE_EXTRA)) {
                // Left unchanged when the key is absent, so a later intent without the extra keeps
                // the previous value.
                startImage = extras_.getString(START_IMAGE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras so startImage follows the new intent.
        injectExtras_();
    }

    @Override
    protected void updateControles(final SharedPreferences sharedPref) {
        // Posted with an empty id and zero delay; the caller returns at once and
        // Main.updateControles runs on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                Main_.super.updateControles(sharedPref);
            }
        }, 0L);
    }

    @Override
    public void savedImage(final boolean imageSaved) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                Main_.super.savedImage(imageSaved);
            }
        }, 0L);
    }

    @Override
    protected void init() {
        // Main.init runs on a background thread; any throwable is handed to the default
        // uncaught-exception handler instead of being lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    Main_.super.init();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void saveStatus() {
        // Same wrapping as init, so the preferences commit happens off the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    Main_.super.saveStatus();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void share() {
        // Same wrapping as init, so compressing and writing the shared file happens off the main
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    Main_.super.share();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<Main_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, Main_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), Main_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), Main_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Prefers the support fragment, then the framework fragment, so the result is
            // delivered to the fragment; the support path passes no options.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an activity cannot receive a result, so the
                        // activity is started plainly and requestCode goes unused.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Stores the value under the "uri" key that injectExtras_ reads.
         */
        public Main_.IntentBuilder_ startImage(String startImage) {
            return super.extra(START_IMAGE_EXTRA, startImage);
        }

    }

}
