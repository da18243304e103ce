/*
 * Receives the task of the in-app review request and, when it succeeds, starts the review flow in
 * the given activity.
 */
package callbacks;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;

/**
 * The answer of the review-info request (23 is its index under the machine-made name): on
 * success the review flow is launched; a failed request does nothing.
 */
public final class ReviewCompleteListener implements OnCompleteListener<ReviewInfo> {
    public final Activity activity;
    public final ReviewManager manager;

    public ReviewCompleteListener(int index, Activity activity, ReviewManager manager) {
        this.activity = activity;
        this.manager = manager;
    }

    @Override
    public void onComplete(Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            // The task this returns is not observed; whether a review is actually shown is the
            // store's decision, and the flow gives no feedback.
            manager.launchReviewFlow(activity, task.getResult());
        }
    }
}
