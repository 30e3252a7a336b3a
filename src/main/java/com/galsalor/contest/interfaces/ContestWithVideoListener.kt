/*
 * Callback for loading a contest with its videos; success delivers ContestWithVideo and failure
 * delivers the Fuel error.
 */
package com.galsalor.contest.interfaces

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.ContestWithVideo

interface ContestWithVideoListener {
    fun onContestLoadSuccess(contest: ContestWithVideo)
    fun onContestLoadFailure(error: FuelError)
}
