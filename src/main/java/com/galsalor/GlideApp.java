/*
 * The entry point of the generated API for the app's AppGlideModule, written by hand because the
 * build does not run Glide's annotation processor. Glide builds its request managers through
 * GeneratedAppGlideModuleImpl, so the manager it returns here is always the app's GlideRequests.
 */
package com.galsalor;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;

public final class GlideApp {

    private GlideApp() {
    }

    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
