/*
 * Callback for a contest load, receiving either the parsed Contest or the Fuel request error.
 */
package com.galsalor.contest.interfaces

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.Contest

interface ContestListener {

    fun onContestLoadSuccess(contest: Contest)
    fun onContestLoadFailure(error: FuelError)
}
