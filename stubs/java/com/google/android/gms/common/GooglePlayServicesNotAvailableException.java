// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (checked): thrown by
// the AdvertisingIdClient stand-in, as Play services are never available here.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
