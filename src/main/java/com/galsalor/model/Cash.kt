/*
 * A type label together with its list of redeem items.
 */
package com.galsalor.model

data class Cash(
        val type: String,
        val items: ArrayList<RedeemItems>
)
