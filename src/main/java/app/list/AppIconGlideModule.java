/*
 * Lets Glide turn an ApplicationInfo into a Drawable by asking the PackageManager for that app's
 * icon. registerComponents adds a factory whose build returns an IconLoader. For each request the
 * loader builds a LoadData keyed by the package name, and its fetcher calls getApplicationIcon and
 * hands the result straight to Glide.
 */
package app.list;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.signature.ObjectKey;

/**
 * The app's Glide module: it lets Glide load an installed app's icon from its ApplicationInfo.
 */
public final class AppIconGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        PackageManager packageManager = context.getPackageManager();
        // Prepending puts this loader ahead of any other loader registered for ApplicationInfo to
        // Drawable, so it is tried first.
        registry.prepend(ApplicationInfo.class, Drawable.class, new ModelLoaderFactory<ApplicationInfo, Drawable>() {
            @Override
            public ModelLoader<ApplicationInfo, Drawable> build(MultiModelLoaderFactory multiFactory) {
                return new IconLoader(packageManager);
            }

            // There is nothing to release, because the loaders hold only the PackageManager.
            @Override
            public void teardown() {
            }
        });
    }

    private static final class IconLoader implements ModelLoader<ApplicationInfo, Drawable> {
        private final PackageManager packageManager;

        IconLoader(PackageManager packageManager) {
            this.packageManager = packageManager;
        }

        /**
         * Width, height and options are ignored, so the icon comes back at its own size.
         */
        @Override
        public LoadData<Drawable> buildLoadData(ApplicationInfo model, int width, int height, Options options) {
            // The cache key is the package name alone, so any two requests for the same package
            // share cached results.
            return new LoadData<>(new ObjectKey(model.packageName), new DataFetcher<Drawable>() {
                @Override
                public void loadData(Priority priority, DataCallback<? super Drawable> callback) {
                    // The icon is fetched synchronously inside loadData, so no work is left in
                    // flight, and cleanup and cancel have nothing to do.
                    callback.onDataReady(packageManager.getApplicationIcon(model));
                }

                @Override
                public void cleanup() {
                }

                @Override
                public void cancel() {
                }

                @Override
                public Class<Drawable> getDataClass() {
                    return Drawable.class;
                }

                @Override
                public DataSource getDataSource() {
                    // LOCAL marks the icon as read from the device rather than fetched remotely.
                    return DataSource.LOCAL;
                }
            });
        }

        @Override
        public boolean handles(ApplicationInfo model) {
            // Accepts every ApplicationInfo.
            return true;
        }
    }
}
