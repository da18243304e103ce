/*
 * Handles the main screen's dialog buttons, chosen by the index given at construction. The button
 * that was pressed is not read, so the index alone decides the action.
 */
package listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import billing.BillingManager;

import com.appodeal.ads.Appodeal;
import com.lantavio.sleeptimer.R;
import com.lantavio.sleeptimer.activity.MainActivity;

/**
 * The main screen's dialog buttons: 1 visits the support website, 2 continues to the ad, 3
 * removes the ads with a purchase.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int index;

    public DialogClickListener(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (index) {
            case 1:
                // The URL comes from a string resource and opens in whatever app handles
                // ACTION_VIEW.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.support_url))));
                break;
            case 2:
                // The ad is shown under the "sleeptimer_start" placement.
                Appodeal.show(activity, 3, "sleeptimer_start");
                break;
            case 3:
                // Without the store's billing service the purchase could not start, so the user
                // gets a message instead.
                if (BillingManager.isAvailable(activity)) {
                    // Only the details query starts here; the purchase flow opens later, once the
                    // store has answered.
                    activity.billingManager.purchase(activity);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.billing_unavailable), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
