/*
 * Receives one report request's outcome: success, or failure with its Fuel error.
 */
package com.galsalor.report

import com.github.kittinunf.fuel.core.FuelError

interface ReportVideoListener {
    fun onReportVideoSuccess()
    fun onReportVideoFailure(error: FuelError)
}
