// Stand-in for Google Play services' ConnectionResult: what a failed GoogleApiClient connection
// reports. The stand-in's connections do not fail.
package com.google.android.gms.common;

public final class ConnectionResult {
}
