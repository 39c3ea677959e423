// Stand-in for Play services' LocationRequest (Play services absent under Robolectric): holds the request's values.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private long interval;
    /**
     * Stays 0 unless set; Play services derives it from interval.
     */
    long fastestInterval;
    private int priority;

    public static LocationRequest create() { return new LocationRequest(); }

    public LocationRequest setInterval(long millis) { interval = millis; return this; }

    public LocationRequest setFastestInterval(long millis) { fastestInterval = millis; return this; }

    public LocationRequest setPriority(int priority) { this.priority = priority; return this; }
}
