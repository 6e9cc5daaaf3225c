package com.google.android.gms.common;

/** Stand-in for Play services' result codes: the ones the availability check gives. */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
