/*
 * Keeps a banner view's visibility in step with its load result: the banner is shown when an ad
 * loads and removed from the layout when loading fails, and each event is logged.
 */
package it.ixlera.android.scopa.ads;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import it.ixlera.android.scopa.ScopaApplication;

public class MyAdMobListener extends AdListener {

    public static final String TAG = "MyAdMobListener";
    private AdView myAdView = null;

    public MyAdMobListener(AdView adView) {
        super();

        this.myAdView = adView;
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {

        ScopaApplication.log(TAG, "onAdFailedToLoad()");
        // The null check allows a listener built without a view; the error details are logged
        // either way.
        if (this.myAdView != null)
            this.myAdView.setVisibility(View.GONE);

        ScopaApplication.log(TAG, "onAdFailedToLoad() with error: " +
                String.format("domain: %s, code: %d, message: %s",
                        loadAdError.getDomain(),
                        loadAdError.getCode(),
                        loadAdError.getMessage())
        );

    }

    @Override
    public void onAdLoaded() {
        ScopaApplication.log(TAG, "onAdLoaded()");
        // Visibility is only ever turned on here, because MyAdManager.setView hides the banner
        // beforehand.
        if (this.myAdView != null)
            this.myAdView.setVisibility(View.VISIBLE);

    }

    @Override
    public void onAdOpened() {
    }

    @Override
    public void onAdClicked() {
        ScopaApplication.log(TAG, "onAdClicked()");
    }

}
