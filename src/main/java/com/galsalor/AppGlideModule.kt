package com.galsalor

import com.bumptech.glide.annotation.GlideModule

/**
 * Lets Glide generate the GlideApp API used by the app.
 * */
@GlideModule
class AppGlideModule : com.bumptech.glide.module.AppGlideModule()
