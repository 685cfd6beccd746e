package app.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import imagemanager.LoaderLifecycle;
import imagemanager.ManagerTreeNode;

import imagerequest.ImageRequestOptions;

public class GlideRequestManager extends RequestManager {

    public GlideRequestManager(Glide glide, LoaderLifecycle lifecycle, ManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public GlideRequestBuilder<Drawable> k() {
        return (GlideRequestBuilder<Drawable>) super.k();
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> i(Class<ResourceType> resourceClass) {
        // The casts in k, j and load hold only if the superclass builds its builders through this
        // method.
        return new GlideRequestBuilder<>(b, this, resourceClass, c);
    }

    @Override
    public GlideRequestBuilder<Bitmap> j() {
        return (GlideRequestBuilder<Bitmap>) super.j();
    }

    public GlideRequestBuilder<Drawable> load(Object model) {
        return (GlideRequestBuilder<Drawable>) super.p(model);
    }

    /**
     * Storing only GlideRequestOptions lets chain methods on the stored options keep that type.
     */
    @Override
    protected void u(ImageRequestOptions toSet) {
        // 其他类型的选项先转换为 GlideRequestOptions
        if (toSet instanceof GlideRequestOptions) {
            super.u(toSet);
        } else {
            super.u(new GlideRequestOptions().b(toSet));
        }
    }
}
