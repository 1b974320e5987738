// Stand-in for Google Mobile Ads' load error (no ad service here): every load ends in NO_FILL.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public static final LoadAdError NO_FILL = new LoadAdError(3, "No ad service in this build", "stub");

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
