package app.list;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import imagebitmap.DownsamplePolicy;
import imagecache.DiskCachePolicy;
import imageload.ImageKey;
import imageload.ImageOption;
import imageload.ImageTransformation;
import imagerequest.BaseImageOptions;
import imagerequest.ImageRequestListener;

/**
 * RequestBuilder whose chain methods keep the GlideRequestBuilder type, so a call chain needs no
 * casts. Overrides only narrow the return type. Each cast holds only while the superclass returns
 * this builder or a copy with the same runtime class.
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {

  /**
   * Package-private, so builders of this type come from GlideRequestManager.i inside this package.
   */
  GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> m0(ImageRequestListener<TranscodeType> requestListener) {
    return (GlideRequestBuilder<TranscodeType>) super.m0(requestListener);
  }


  @Override
  public GlideRequestBuilder<TranscodeType> b(BaseImageOptions<?> requestOptions) {
    return (GlideRequestBuilder<TranscodeType>) super.b(requestOptions);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> clone() {
    return (GlideRequestBuilder<TranscodeType>) super.clone();
  }


  @Override
  public GlideRequestBuilder<TranscodeType> e(Class<?> clazz) {
    return (GlideRequestBuilder<TranscodeType>) super.e(clazz);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> f(DiskCachePolicy strategy) {
    return (GlideRequestBuilder<TranscodeType>) super.f(strategy);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> g(DownsamplePolicy downsampleStrategy) {
    return (GlideRequestBuilder<TranscodeType>) super.g(downsampleStrategy);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> z0(Object model) {
    return (GlideRequestBuilder<TranscodeType>) super.z0(model);
  }


  @Override
  public GlideRequestBuilder<TranscodeType> T() {
    return (GlideRequestBuilder<TranscodeType>) super.T();
  }

  @Override
  public GlideRequestBuilder<TranscodeType> U() {
    return (GlideRequestBuilder<TranscodeType>) super.U();
  }

  @Override
  public GlideRequestBuilder<TranscodeType> V() {
    return (GlideRequestBuilder<TranscodeType>) super.V();
  }

  @Override
  public GlideRequestBuilder<TranscodeType> Y(int overrideWidth, int overrideHeight) {
    return (GlideRequestBuilder<TranscodeType>) super.Y(overrideWidth, overrideHeight);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> Z(Priority priority) {
    return (GlideRequestBuilder<TranscodeType>) super.Z(priority);
  }

  @Override
  public <Y> GlideRequestBuilder<TranscodeType> d0(ImageOption<Y> option, Y value) {
    return (GlideRequestBuilder<TranscodeType>) super.d0(option, value);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> e0(ImageKey key) {
    return (GlideRequestBuilder<TranscodeType>) super.e0(key);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> f0(float sizeMultiplier) {
    return (GlideRequestBuilder<TranscodeType>) super.f0(sizeMultiplier);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> g0(boolean flag) {
    return (GlideRequestBuilder<TranscodeType>) super.g0(flag);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> j0(ImageTransformation<Bitmap> transformation) {
    return (GlideRequestBuilder<TranscodeType>) super.j0(transformation);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> l0(boolean flag) {
    return (GlideRequestBuilder<TranscodeType>) super.l0(flag);
  }

}
