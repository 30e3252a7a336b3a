/*
 * Callback for an incremental contest load, delivering a Home result or the Fuel request error.
 */
package com.galsalor.contest.listerner

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.Home

interface ContestLazyloadListener {
    fun onContestLazyloadSuccess(home: Home)
    fun onContestLazyloadFailure(error: FuelError)
}
