/*
 * Callback contract for the share-counter request: the parsed Counter or a FuelError.
 */
package com.galsalor.share

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.Counter

interface ShareCountListener {
    fun sendShareCounterSuccess(counter:Counter)
    fun sendShareCounterFailure(error: FuelError)
}
