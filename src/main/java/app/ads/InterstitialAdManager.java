/*
 * Loads one interstitial ad at a time through the Google Mobile Ads SDK and shows it at most once
 * per minute; otherwise the caller's continuation runs at once. Construction initializes the SDK
 * and starts the first load. A successful load stores the ad in interstitialAd, and dismissing it
 * clears the field and loads the next one. lastShowTime gates showing, and lastLoadTime limits
 * showAd's own reloads to one every two minutes while no ad is ready.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class InterstitialAdManager {

    public InterstitialAd interstitialAd;
    public Context context;
    public Activity activity;
    /**
     * Zero lets the first showAd pass the one-minute gate, since the current time in milliseconds
     * is far above 60000.
     */
    public long lastShowTime = 0;
    public long lastLoadTime = 0;

    public InterstitialAdManager(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        initialize();
    }

    public final void initialize() {
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        loadAd();
    }

    public final void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading is asynchronous: interstitialAd changes only when a callback fires, while
        // lastLoadTime is stamped when the request is made, not when it completes.
        InterstitialAd.load(context, "YOUR_AD_UNIT_ID", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd = null;
                    }
                });
        lastLoadTime = System.currentTimeMillis();
    }

    public void showAd(Runnable callback) {
        long currentTime = System.currentTimeMillis();
        // Example: after a show at 100000 ms, the next show is allowed only once currentTime
        // exceeds 160000.
        if(interstitialAd != null && currentTime > lastShowTime + 60 * 1000) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // The consumed ad is dropped before the continuation runs, so a showAd made
                    // from inside the callback takes the else branch instead of reusing it.
                    interstitialAd = null;
                    if(callback != null) callback.run();
                    loadAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // The caller's continuation runs after a failed show too.
                    interstitialAd = null;
                    // Unlike dismissal, no load starts here; a later showAd reloads once more than
                    // two minutes have passed since lastLoadTime.
                    if(callback != null) callback.run();
                }

                @Override
                public void onAdImpression() {
                }

                @Override
                public void onAdShowedFullScreenContent() {
                }
            });
            if(interstitialAd != null) interstitialAd.show(activity);
            // Stamped as soon as show is called, so a show that later fails still starts the
            // one-minute wait.
            lastShowTime = currentTime;
        }
        else {
            if(callback != null) callback.run();
            // Example: with lastLoadTime at 0 and currentTime at 130000, 130000 > 120000, so a new
            // load is requested.
            if(currentTime > lastLoadTime + 120 * 1000) loadAd();
        }
    }
}
