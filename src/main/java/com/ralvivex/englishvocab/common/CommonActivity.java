/*
 * Base activity that applies a language saved in preferences over the system locale, can bind the
 * in-app billing service, records the resumed activity on the application object, and shows or
 * hides the banner ad. onCreate and onStart both reapply the saved language, and onStart recreates
 * the activity when the language differs from the one seen at creation. onStart then advances the
 * remove-ads and rate-app countdowns kept in shared preferences. Subclasses opt into billing by
 * overriding needsBillingService and get the connected service through onBillingConnected.
 */
package com.ralvivex.englishvocab.common;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import androidx.appcompat.app.AlertDialog;

import app.lesson.AnalyticsLogger;
import app.vocab.BillingProduct;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ralvivex.englishvocab.R;
import com.ralvivex.englishvocab.activity.EnglishVocabApp;
import com.ralvivex.englishvocab.activity.PurchaseRemoveAdsActivity;

import java.util.Locale;

public abstract class CommonActivity extends AppCompatActivity
{
    public EnglishVocabApp app;

    /**
     * Starts true, and only hideAds and showAds change it.
     */
    public Boolean adHidden = true;
    public Locale forcedLocale = null;
    /**
     * The default language captured in onCreate after the forced locale is applied; onStart
     * compares it with the current one.
     */
    public String deviceLanguage = null;

    public IInAppBillingService billingService;
    /**
     * Sets the service field and notifies the subclass on connect, and clears the field on
     * disconnect, so getBillingService returns null whenever the service is not connected.
     */
    public ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            onBillingConnected(billingService);
        }
    };

    /**
     * Returns false when the code equals the stored one; a missing preference reads as "", so
     * passing "" with nothing stored does nothing. An empty code removes the preference and resets
     * the configuration and default Locale to the system locale. Any other code is stored and
     * applied through applyForcedLocale. Views already inflated keep the old language until
     * onStart sees the changed language and recreates the activity.
     */
    public boolean setForcedLanguage(String languageCode)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String prevLanguageCode = prefs.getString("force_language", "");
        if (languageCode.equals(prevLanguageCode))
            return false;

        Configuration conf;

        if(languageCode.length() == 0)
        {
            prefs.edit().remove("force_language").apply();

            Context context = getBaseContext();

            conf = context.getResources().getConfiguration();

            Locale locale = Resources.getSystem().getConfiguration().locale;
            Locale.setDefault(locale);

            conf.locale = locale;
            // setLayoutDirection exists only from API 17.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                conf.setLayoutDirection(locale);
            }

            getBaseContext().getResources().updateConfiguration(conf,
                    getBaseContext().getResources().getDisplayMetrics());
        }
        else
        {
            prefs.edit().putString("force_language", languageCode).apply();
            applyForcedLocale();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The cast requires the application class to be EnglishVocabApp. The locale is applied
        // before deviceLanguage is read, so deviceLanguage holds the forced language when one is
        // set.
        app = (EnglishVocabApp)getApplicationContext();
        applyForcedLocale();

        deviceLanguage = Locale.getDefault().getLanguage();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // The bind here and the unbind in onDestroy are both gated by needsBillingService, so an
        // override must return the same value for the activity's whole life.
        if(needsBillingService()) {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public IInAppBillingService getBillingService()
    {
        return billingService;
    }

    public boolean needsBillingService()
    {
        return false;
    }

    public void onBillingConnected(IInAppBillingService billingService)
    {
    }

    @Override
    public void onDestroy()
    {
        // Clears this activity's registration before destruction; the service is unbound only
        // after super.onDestroy.
        unregisterApp();

        super.onDestroy();

        if(needsBillingService()) {
            unbindService(billingConnection);
        }
    }

    @Override
    public void onPause(){
        unregisterApp();

        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        app.setCurrentActivity(this);
    }

    /**
     * Clears the registration only when this activity holds it, so a late onPause or onDestroy of
     * an older activity does not erase what a newer activity's onResume stored.
     */
    public final void unregisterApp()
    {
        if (this.equals(app.getCurrentActivity()))
        {
            app.setCurrentActivity(null);
        }
    }

    public Locale getForcedLocale()
    {
        return forcedLocale;
    }

    public boolean isDeviceRtl()
    {
        Locale locale = Locale.getDefault();
        return isRtlLocale(locale);
    }

    /**
     * Decides from the directionality of the first character of the locale's display name. That
     * name is rendered in the default locale's language, so the result depends on
     * Locale.getDefault as well as on the argument.
     */
    public boolean isRtlLocale(Locale locale)
    {
        byte direction = Character.getDirectionality(locale.getDisplayName()
                .charAt(0));
        return direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    @Override
    public void recreate()
    {
        // Before API 11 there is no platform recreate, so the activity finishes and relaunches
        // with the same intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            super.recreate();
        }
        else
        {
            finish();
            startActivity(getIntent());
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Reapplied on every start, because another activity may have changed the saved language
        // while this one was stopped.
        applyForcedLocale();

        // Recreates the activity when the language captured at creation differs from the current
        // one (the forced one, or the system one once it is cleared), so resources reload in it.
        if(deviceLanguage != null)
        {
            String currentLanguage = Locale.getDefault().getLanguage();
            if(!deviceLanguage.equals(currentLanguage)) {
                recreate();
            }
        }

        // The remove-ads prompt runs only for non-premium users; the rate prompt runs on every
        // start.
        if(!BillingProduct.isPremium())
        {
            showRemoveAdsPrompt();
        }

        showRatePrompt();
    }

    /**
     * A missing value (-1) falls through and is set to 80. Values above 1 drop by one per start,
     * so a fresh install sees the dialog on its 81st start. At 1 the dialog is shown and the value
     * then falls through to 80. The positive and negative buttons store 0, which stops the prompt
     * for good because 0 is neither decremented nor shown; the neutral button restarts at 80. If
     * the activity is finishing, 1 is left as is and the prompt is retried on the next start.
     */
    public void showRemoveAdsPrompt()
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        int adCountdown = prefs.getInt("ads_countdown", -1);

        if(adCountdown>=0)
        {
            if(adCountdown==1)
            {
                if(this.isFinishing())
                {
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);

                builder.setMessage(R.string.remove_ads_01);
                builder.setPositiveButton(R.string.rate_app_02, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        prefs.edit().putInt("ads_countdown", 0).apply();

                        try {
                            startActivity(new Intent(CommonActivity.this, PurchaseRemoveAdsActivity.class));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                builder.setNeutralButton(R.string.rate_app_04, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        prefs.edit().putInt("ads_countdown", 80).apply();
                    }
                });
                builder.setNegativeButton(R.string.rate_app_03, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        prefs.edit().putInt("ads_countdown", 0).apply();
                    }
                });

                builder.show();
            }
            else
            {
                if(adCountdown>0) {
                    prefs.edit().putInt("ads_countdown", adCountdown-1).apply();
                }

                return;
            }
        }

        prefs.edit().putInt("ads_countdown", 80).apply();
    }

    /**
     * A missing value is set to 60 and then drops by one per start, so the dialog first shows on
     * the 61st start. Showing it stores 80 at once, so dismissing the dialog without a button
     * restarts the countdown. "Yes" and "No" store 0, which stops the prompt; "Later" stores 80.
     * The analytics event is logged even when the activity is finishing and no dialog appears.
     */
    public void showRatePrompt()
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        int rateCountdown = prefs.getInt("rate_countdown", -1);

        if(rateCountdown < 0)
        {
            prefs.edit().putInt("rate_countdown", 60).apply();
        }
        else
        {
            if(rateCountdown == 1)
            {
                AnalyticsLogger.logActionEvent(getApplication(), "Show Rate Dialog", "");

                if(this.isFinishing())
                {
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);

                builder.setMessage(R.string.rate_app_01);
                builder.setPositiveButton(R.string.rate_app_02, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        prefs.edit().putInt("rate_countdown", 0).apply();

                        AnalyticsLogger.logActionEvent(getApplication(), "Rate App", "Yes");

                        try {
                            // When no app handles the market scheme, the web store page opens
                            // instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.wordapp")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.wordapp")));
                        }
                    }
                });
                builder.setNeutralButton(R.string.rate_app_04, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AnalyticsLogger.logActionEvent(getApplication(), "Rate App", "Later");

                        prefs.edit().putInt("rate_countdown", 80).apply();
                    }
                });
                builder.setNegativeButton(R.string.rate_app_03, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AnalyticsLogger.logActionEvent(getApplication(), "Rate App", "No");

                        prefs.edit().putInt("rate_countdown", 0).apply();
                    }
                });

                builder.show();

                prefs.edit().putInt("rate_countdown", 80).apply();
            }
            else if(rateCountdown > 0)
            {
                prefs.edit().putInt("rate_countdown", --rateCountdown).apply();
            }
        }
    }

    /**
     * The flag changes even when the layout has no ad view, so openWord still follows it.
     */
    public void hideAds()
    {
        adHidden = true;
        AdView mAdView = findViewById(R.id.adView);
        if(mAdView!=null)
            mAdView.setVisibility(View.GONE);
    }

    /**
     * Each call issues a new ad request, so repeated billing results reload the banner.
     */
    public void showAds()
    {
        adHidden = false;
        AdView mAdView = findViewById(R.id.adView);
        if(mAdView==null)
            return;

        mAdView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Reapplies the forced locale before super, so the incoming configuration does not restore
        // the system language.
        if(forcedLocale!=null)
        {
            Configuration conf = getBaseContext().getResources().getConfiguration();
            Locale.setDefault(forcedLocale);

            conf.locale = forcedLocale;
            getBaseContext().getResources().updateConfiguration(conf,
                    getBaseContext().getResources().getDisplayMetrics());
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Only the language part is set, so "fr" becomes new Locale("fr"). Any Throwable along the way
     * leaves forcedLocale null, the same state as having no saved language.
     */
    public final void applyForcedLocale()
    {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String forcedLanguage = prefs.getString("force_language", null);
            if (forcedLanguage != null) {
                Configuration conf = getBaseContext().getResources().getConfiguration();
                Locale locale = forcedLocale = new Locale(forcedLanguage);
                Locale.setDefault(locale);

                conf.locale = locale;
                conf.setLayoutDirection(locale);

                getBaseContext().getResources().updateConfiguration(conf,
                        getBaseContext().getResources().getDisplayMetrics());
            } else {
                forcedLocale = null;
            }
        }
        catch (Throwable ignored){
            forcedLocale = null;
        }
    }
}
