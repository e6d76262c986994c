/*
 * Stand-in for Google Play services' location callback: the member that the plug-in overrides.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
