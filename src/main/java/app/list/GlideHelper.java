/*
 * Returns Glide's request manager for an activity or context, cast to GlideRequestManager; the
 * cast throws ClassCastException unless Glide hands out that subclass.
 */
package app.list;

import android.app.Activity;
import android.content.Context;

public final class GlideHelper {
    public static GlideRequestManager with(Activity activity) {
        return (GlideRequestManager) com.bumptech.glide.Glide.with(activity);
    }

    public static GlideRequestManager with(Context context) {
        return (GlideRequestManager) com.bumptech.glide.Glide.with(context);
    }
}
