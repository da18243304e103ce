package j2;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Colour helper under a machine-made name.
 */
public class i_2 {

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
