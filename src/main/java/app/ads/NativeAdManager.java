package app.ads;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * The native ads loaded for the app list, one for each group of rows.
 */
public final class NativeAdManager {
    private static final NativeAdManager instance = new NativeAdManager();
    private final List<UnifiedNativeAd> nativeAds = new ArrayList<>();

    private NativeAdManager() {
    }

    public static NativeAdManager getInstance() {
        return instance;
    }

    /**
     * Null when fewer ads than that have loaded.
     */
    public UnifiedNativeAd getNativeAd(int index) {
        return index < nativeAds.size() ? nativeAds.get(index) : null;
    }
}
