/*
 * Exposes one permission name as a string constant, for code that checks media control access.
 */
package com.galsalor;

public final class Manifest {
    public static final class permission {
        /**
         * Allows an application to interact with the currently playing media.
         */
        public static final String MEDIA_CONTENT_CONTROL="android.permission.MEDIA_CONTENT_CONTROL";
    }
}
