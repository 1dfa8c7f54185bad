package app.vocab.core.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ralvivex.englishvocab.activity.EnglishVocabApp;

/**
 * Keeps EnglishVocabApp's current activity in step with the activity in front. The app registers
 * one made with the Application as its lifecycle callbacks; an activity may make its own and
 * call track() to become the current one at once.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    public EnglishVocabApp app;
    /**
     * The activity this tracker was made for; null for the app-wide callbacks.
     */
    public Activity activity;

    public ActivityTracker(Application application) {
        // Any Application other than EnglishVocabApp throws ClassCastException here.
        this.app = (EnglishVocabApp) application;
    }

    public ActivityTracker(Activity activity) {
        this(activity.getApplication());
        this.activity = activity;
    }

    /**
     * Makes the activity this tracker was made for the current one.
     */
    public void track() {
        // On the app-wide tracker activity is null, so this clears the current activity.
        app.setCurrentActivity(activity);
    }

    /**
     * Clears the current activity only if it is this one, so a newer one is left in place.
     */
    public final void clear(Activity a) {
        // Identity compare: another instance of the same activity class does not count.
        if (a == app.getCurrentActivity()) {
            app.setCurrentActivity(null);
        }
    }

    @Override
    public void onActivityResumed(Activity a) {
        // The last resumed activity always becomes current.
        app.setCurrentActivity(a);
    }

    @Override
    public void onActivityPaused(Activity a) {
        // Cleared on pause so a paused activity is not left current before the next one resumes.
        clear(a);
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        clear(a);
    }

    @Override
    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity a) {
    }

    @Override
    public void onActivityStopped(Activity a) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
    }
}
