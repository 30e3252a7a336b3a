/*
 * The options type of the generated API (see GlideApp). GlideRequests keeps its default options
 * as GlideOptions; the app adds no options of its own, so it is RequestOptions as it is.
 */
package com.galsalor;

import com.bumptech.glide.request.RequestOptions;

public final class GlideOptions extends RequestOptions {
}
