// A plain stand-in for the ads SDK's banner view, which no registry here serves: an empty layout,
// no bigger than nothing, that takes its settings and loads no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * The SDK requests and shows an ad here; this does nothing.
     */
    public void loadAd(AdRequest adRequest) {
    }

}
