package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;

import java.util.Collections;
import java.util.Set;

import app.list.AppIconGlideModule;
import app.list.GlideRequestManager;

/**
 * What Glide's annotation processor would generate for app.list.AppIconGlideModule, kept by hand.
 * Glide loads this class by name; its factory makes Glide build app.list.GlideRequestManager
 * instances, which GlideHelper relies on.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final AppIconGlideModule appGlideModule = new AppIconGlideModule();

    GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return GlideRequestManager::new;
    }
}
