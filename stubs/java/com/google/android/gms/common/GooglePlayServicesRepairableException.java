// Stand-in for Google Play services' GooglePlayServicesRepairableException (checked): declared by
// AdvertisingIdClient.getAdvertisingIdInfo so the callers' catch blocks compile; never thrown here.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
