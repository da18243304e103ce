/*
 * Holds only the activity and a string resource id. Each click reads the URL from resources and
 * starts an ACTION_VIEW intent for it, so the link target lives in resources rather than in the
 * span.
 */
package ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link in the intro text that opens its URL (a string resource) in the browser; the last
 * argument is its index under the machine-made name.
 */
public final class LinkClickSpan extends ClickableSpan {
    public final Activity activity;
    public final int urlResId;

    public LinkClickSpan(Activity activity, int urlResId, int index) {
        this.activity = activity;
        this.urlResId = urlResId;
    }

    @Override
    public void onClick(View widget) {
        // The URL is looked up at click time, not when the span is built.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(urlResId))));
    }
}
