// A plain stand-in for the ads SDK's banner size, which no registry here serves.
package com.google.android.gms.ads;

public class AdSize {

    /**
     * A bare object with no width or height, unlike the SDK's sizing constant.
     */
    public static final AdSize SMART_BANNER = new AdSize();

}
