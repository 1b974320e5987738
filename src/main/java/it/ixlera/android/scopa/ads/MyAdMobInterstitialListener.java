package it.ixlera.android.scopa.ads;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import it.ixlera.android.scopa.ScopaApplication;

/**
 * Load callback that hands the loaded interstitial to the manager and clears it again once it can
 * no longer be shown.
 */
public class MyAdMobInterstitialListener extends InterstitialAdLoadCallback {

    public static final String TAG = "MyAdMobInterstitialListener";
    private MyAdManager adManager;

    public MyAdMobInterstitialListener(MyAdManager adManager) {
        super();
        this.adManager = adManager;
    }

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {

        ScopaApplication.log(TAG, "onAdLoaded()");

        // The ad is stored before the content callback is attached, so showInterstitial can use it
        // from this point on.
        this.adManager.setAdmobInterstitial(interstitialAd);
        // Dismissal and show failure both clear the manager's reference, so a later
        // loadInterstitial asks for a fresh ad. An ad that has been shown is kept until it is
        // dismissed.
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                // Make sure to set your reference to null so you don't
                // show it a second time.
                ScopaApplication.log(TAG, "onAdLoaded().onAdDismissedFullScreenContent()");
                adManager.setAdmobInterstitial(null);

            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when fullscreen content failed to show.
                // Make sure to set your reference to null so you don't
                // show it a second time.
                ScopaApplication.log(TAG, "onAdLoaded().onAdFailedToShowFullScreenContent()");
                adManager.setAdmobInterstitial(null);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                ScopaApplication.log(TAG, "onAdLoaded().onAdShowedFullScreenContent()");

            }
        });

    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {

        ScopaApplication.log(TAG, "onAdFailedToLoad()");

        // A failed load leaves the manager with no interstitial, so showInterstitial returns false
        // until a later load succeeds.
        this.adManager.setAdmobInterstitial(null);

        ScopaApplication.log(TAG, "onAdFailedToLoad() with error: " +
                String.format("domain: %s, code: %d, message: %s",
                        loadAdError.getDomain(),
                        loadAdError.getCode(),
                        loadAdError.getMessage())
        );
    }

}
