// Stand-in for MediaView (com.facebook.ads), the view that shows a native ad's image or video. Ads
// are not served here: it is an empty view, placed in layouts and sized by the app.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MediaView extends View {

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
