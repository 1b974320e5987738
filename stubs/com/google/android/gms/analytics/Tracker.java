// Stand-in for Google Analytics' tracker (no analytics service here).
package com.google.android.gms.analytics;

public class Tracker {
}
