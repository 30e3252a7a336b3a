/*
 * Single-method callback that a caller implements to be told a report happened.
 */
package com.galsalor.block

interface ReportClickListener {
    fun onReported()
}
