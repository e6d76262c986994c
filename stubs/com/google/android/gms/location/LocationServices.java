/*
 * Stand-in for Google Play services' location API, whose fused provider runs inside the Google
 * Play services app of a device. Only the members that the plug-in calls; requests are handed on
 * to Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
