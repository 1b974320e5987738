// Stand-in for Google Mobile Ads' banner view (no ad service here): a plain View that no ad ever
// fills. loadAd reports a failed load to its listener on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        final AdListener l = listener;
        if (l != null)
            new Handler(Looper.getMainLooper()).post(() -> l.onAdFailedToLoad(LoadAdError.NO_FILL));
    }

    /**
     * Empty, unlike the real view's resume, pause and destroy, which act on a loaded ad.
     */
    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
