package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Activity result contracts under a machine-made name: 2 asks for one permission (a String,
 * answered with a Boolean), 3 starts an activity for its result (an Intent, answered with an
 * ActivityResult).
 */
public final class d1_2<I, O> extends ActivityResultContract<I, O> {
    public final ActivityResultContract contract;

    public d1_2(int index) {
        contract = index == 2 ? new ActivityResultContracts.RequestPermission()
                : new ActivityResultContracts.StartActivityForResult();
    }

    @Override
    public Intent createIntent(Context context, I input) {
        return contract.createIntent(context, input);
    }

    @Override
    public O parseResult(int resultCode, Intent intent) {
        return (O) contract.parseResult(resultCode, intent);
    }

    @Override
    public SynchronousResult<O> getSynchronousResult(Context context, I input) {
        return contract.getSynchronousResult(context, input);
    }
}
