/*
 * Subclass of Splash that puts its annotations into effect. onCreate sets fullscreen and no-title
 * flags, registers this instance for view-change notices, runs Splash.onCreate and only then loads
 * the layout. Each setContentView variant sends a notice, and onViewChanged then looks up the
 * loading label and start button and attaches a click handler that calls clickStart. The static
 * intent methods return an IntentBuilder_ that starts Splash_ from a Context, a platform Fragment
 * or an AndroidX Fragment.
 */
package com.brilezo.gallegoFalcon.JDC.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.brilezo.gallegoFalcon.JDC.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Splash_ extends Splash implements HasViews, OnViewChangedListener
{
    /**
     * One notifier per instance; it holds the listeners to call after each layout change.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // This instance's notifier is made the current one while init_ and the parent onCreate
        // run, so listeners registered then attach to it; the previous one is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after the notifier is restored; the override below sends the view-change notice that
        // binds the fields.
        setContentView(R.layout.activity_splash);
    }

    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        // Lookup used by onViewChanged through the HasViews interface.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Window flags and features are applied before any setContentView, as Android requires for
        // requesting features.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        // Notifies after inflation, so the views are there to be found.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static IntentBuilder_ intent(Context context)
    {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment)
    {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment fragment)
    {
        return new IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews)
    {
        // Lookups return null when the layout lacks an id, so the click handler is attached only
        // when the button exists.
        textViewLoading = hasViews.internalFindViewById(R.id.textViewLoading);
        buttonStart = hasViews.internalFindViewById(R.id.buttonStart);

        if (buttonStart != null)
        {
            buttonStart.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    clickStart();
                }
            });
        }
    }

    /**
     * Fluent builder for an intent to Splash_; the owner it stores decides how startForResult
     * launches it.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_>
    {

        /**
         * At most one of these two fields is set, depending on the constructor used.
         */
        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context)
        {
            super(context, Splash_.class);
        }

        public IntentBuilder_(Fragment fragment)
        {
            // The fragment's activity serves as context, and the fragment is kept so that it
            // receives the result.
            super(fragment.getActivity(), Splash_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment)
        {
            super(fragment.getActivity(), Splash_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode)
        {
            // Support fragment first, then platform fragment, then an Activity context; any other
            // context can only start the activity without a result.
            if (fragmentSupport_ != null)
            {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            }
            else
            {
                if (fragment_ != null)
                {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                }
                else
                {
                    if (context instanceof Activity)
                    {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    }
                    else
                    {
                        // A non-Activity context cannot receive a result, so requestCode is not
                        // used here.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }
    }
}
