/*
 * Request manager that hands out GlideRequestBuilder and keeps its options as GlideRequestOptions.
 * as creates the builders that asDrawable, asBitmap and load cast back. setRequestOptions wraps
 * any plain RequestOptions in the subclass before storing it.
 */
package app.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import com.bumptech.glide.request.RequestOptions;

public class GlideRequestManager extends RequestManager {

    public GlideRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // The casts in asDrawable, asBitmap and load hold only if the superclass builds its
        // builders through this method.
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    public GlideRequestBuilder<Drawable> load(Object model) {
        // It has no @Override annotation, but it still overrides RequestManager.load(Object) and
        // starts a drawable request.
        return (GlideRequestBuilder<Drawable>) super.load(model);
    }

    @Override
    protected void setRequestOptions(RequestOptions toSet) {
        // 其他类型的选项先转换为 GlideRequestOptions
        if (toSet instanceof GlideRequestOptions) {
            super.setRequestOptions(toSet);
        } else {
            // A fresh GlideRequestOptions merged with toSet, so the stored options always have the
            // subclass type.
            super.setRequestOptions(new GlideRequestOptions().apply(toSet));
        }
    }
}
