/*
 * Wraps one banner view and one full-screen interstitial for a hosting activity. The constructor
 * starts the mobile ads SDK, and setView hands over the banner, which is hidden at once. The
 * banner only becomes visible when MyAdMobListener sees the load started by showBanner succeed.
 * loadInterstitial starts an asynchronous load whose callback stores the result through
 * setAdmobInterstitial and clears it again after dismissal or a failed display, so
 * showInterstitial only succeeds between a finished load and the next display. pause, resume and
 * destroy pass the host's lifecycle on to the banner.
 */
package it.ixlera.android.scopa.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import it.ixlera.android.scopa.R;
import it.ixlera.android.scopa.ScopaApplication;

public class MyAdManager {

    public static final String TAG = "MyAdManager";

    private InterstitialAd admobInterstitial = null;
    private ScopaApplication app = null;
    /**
     * Context for the interstitial load, for reading its ad unit id string, and the activity it is
     * shown over.
     */
    private Activity act = null;
    private Bundle extras = null;

    private AdView admobView;

    public MyAdManager(Activity activity) {
        super();

        this.act = activity;

        // The completion listener is empty, so later ad requests do not wait for initialization to
        // finish.
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

    }

    public void setView(AdView adView) {
        this.admobView = adView;
        hideBanner(this.admobView);
    }

    public void setAdmobInterstitial(InterstitialAd interstitialAd) {
        this.admobInterstitial = interstitialAd;
    }

    /*
     * Nasconde l'annuncio al caricamento
     */
    public void hideBanner(View adView) {

        if (adView != null)
            adView.setVisibility(View.GONE);

    }

    /*
     * Richiede e mostra l'annuncio
     */
    public void showBanner() {

        if (this.admobView != null) {

            // A fresh listener is attached on each call, so the banner's visibility follows the
            // latest request's result.
            this.admobView.setAdListener(new MyAdMobListener(this.admobView));

            AdRequest adRequest = new AdRequest.Builder().build();
            this.admobView.loadAd(adRequest);

        }
    }

    // Richiede un interstitial (pubblicità full-screen)
    public void loadInterstitial() {

        // Loads only when no interstitial is held; the field is filled later by the load callback,
        // not by this method.
        if (this.admobInterstitial == null) {

            AdRequest adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(this.act,
                    this.act.getString(R.string.admob_interstitial_unit_id),
                    adRequest,
                    new MyAdMobInterstitialListener(this));

        }
    }

    // Apre l'interstitial (pubblicità full-screen)
    public boolean showInterstitial() {

        // Returns false when no loaded interstitial is held, for example before the first load
        // completes or after the held one was dismissed.
        if (this.admobInterstitial != null) {
            this.admobInterstitial.show(act);
            return true;
        } else
            return false;
    }

    /**
     * Reimposta l'annuncio mostrandolo nuovamente dopo la posa con pause()
     */
    public void resume() {
        if (this.admobView != null)
            this.admobView.resume();
    }

    /**
     * Mette in pausa l'annuncio
     */
    public void pause() {
        if (this.admobView != null)
            this.admobView.pause();
    }

    /**
     * Eliminazione dell'annuncio, estremi rimedi!!!!!!!!
     */
    public void destroy() {
        if (this.admobView != null)
            this.admobView.destroy();
    }
}
