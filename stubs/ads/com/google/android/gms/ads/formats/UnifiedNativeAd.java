/*
 * Stand-in for the ads SDK (not part of this app, not served): a loaded native ad's assets.
 * This stand-in serves no ads, so nothing creates one.
 */
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.MediaContent;

public abstract class UnifiedNativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract NativeAd.Image getIcon();

    public abstract MediaContent getMediaContent();
}
