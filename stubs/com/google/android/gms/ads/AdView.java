// Stand-in for the ad service's AdView (not the real ad SDK): a plain, empty View that inflates
// from the layouts and takes a request without showing any ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
