/*
 * Holds a file's thumbnail drawable; FileTransfer keeps it transient, so Gson leaves it out of the
 * JSON.
 */
package model;

import android.graphics.drawable.Drawable;

public final class TaskThumbnail {
    private final Drawable drawable;

    public TaskThumbnail(Drawable drawable) {
        this.drawable = drawable;
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
