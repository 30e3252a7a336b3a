/*
 * Wrapper around the list of hashtags.
 */
package com.galsalor.model

data class FeatureDiscover(
        val hashtags: ArrayList<Hashtags>
)
