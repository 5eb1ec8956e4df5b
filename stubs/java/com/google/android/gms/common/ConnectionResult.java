// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult, which no
// registry serves. Only the result code that util.AppUtils.checkPlayServices compares against.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
