// Stand-in for Google Mobile Ads' initialization status (no ad service here).
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
