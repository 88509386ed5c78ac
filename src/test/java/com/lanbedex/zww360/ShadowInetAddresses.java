package com.lanbedex.zww360;

import android.net.InetAddresses;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Under Robolectric every string counts as numeric here, so the OSS SDK refuses its host name: true only for IP literals. */
@Implements(value = InetAddresses.class, minSdk = 29)
public class ShadowInetAddresses {
    @Implementation
    protected static boolean isNumericAddress(String address) {
        return address.matches("\\d{1,3}(\\.\\d{1,3}){3}") || address.contains(":");
    }
}
