package app.list;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;

import imagebitmap.DownsamplePolicy;
import imagecache.DiskCachePolicy;
import imageload.ImageKey;
import imageload.ImageOption;
import imageload.ImageTransformation;
import imagerequest.BaseImageOptions;
import imagerequest.ImageRequestOptions;

// 所有选项方法都返回本类型，便于链式调用
public final class GlideRequestOptions extends ImageRequestOptions {

  /**
   * Each override only narrows the return type and adds no behaviour. The casts hold only while
   * the superclass returns this object or a copy with the same runtime class.
   */
  @Override
  public GlideRequestOptions Z(Priority priority) {
    return (GlideRequestOptions) super.Z(priority);
  }

  @Override
  public <Y> GlideRequestOptions d0(ImageOption<Y> option, Y value) {
    return (GlideRequestOptions) super.d0(option, value);
  }

  @Override
  public GlideRequestOptions e0(ImageKey key) {
    return (GlideRequestOptions) super.e0(key);
  }

  @Override
  public GlideRequestOptions f0(float sizeMultiplier) {
    return (GlideRequestOptions) super.f0(sizeMultiplier);
  }

  @Override
  public GlideRequestOptions g0(boolean flag) {
    return (GlideRequestOptions) super.g0(flag);
  }

  @Override
  public GlideRequestOptions j0(ImageTransformation<Bitmap> transformation) {
    return (GlideRequestOptions) super.j0(transformation);
  }

  @Override
  public GlideRequestOptions l0(boolean flag) {
    return (GlideRequestOptions) super.l0(flag);
  }

  /**
   * Merges another options object into this one; GlideRequestManager.u uses it to convert options
   * of other types.
   */
  @Override
  public GlideRequestOptions b(BaseImageOptions<?> options) {
    return (GlideRequestOptions) super.b(options);
  }

  @Override
  public GlideRequestOptions c() {
    return (GlideRequestOptions) super.c();
  }

  @Override
  public GlideRequestOptions clone() {
    return (GlideRequestOptions) super.clone();
  }

  @Override
  public GlideRequestOptions e(Class<?> clazz) {
    return (GlideRequestOptions) super.e(clazz);
  }

  @Override
  public GlideRequestOptions f(DiskCachePolicy strategy) {
    return (GlideRequestOptions) super.f(strategy);
  }

  @Override
  public GlideRequestOptions g(DownsamplePolicy downsampleStrategy) {
    return (GlideRequestOptions) super.g(downsampleStrategy);
  }

  @Override
  public GlideRequestOptions S() {
    return (GlideRequestOptions) super.S();
  }

  @Override
  public GlideRequestOptions T() {
    return (GlideRequestOptions) super.T();
  }

  @Override
  public GlideRequestOptions U() {
    return (GlideRequestOptions) super.U();
  }

  @Override
  public GlideRequestOptions V() {
    return (GlideRequestOptions) super.V();
  }

  @Override
  public GlideRequestOptions Y(int width, int height) {
    return (GlideRequestOptions) super.Y(width, height);
  }
}
