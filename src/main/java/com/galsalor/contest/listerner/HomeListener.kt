/*
 * Callback for the home load, delivering the Home model or the Fuel error.
 */
package com.galsalor.contest.listerner

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.Home

interface HomeListener{
    fun onHomeLoadSuccess(home: Home)
    fun onHomeLoadFailure(error: FuelError)
}
