/*
 * The banks a user can choose when verifying the account for redeems, each with its code (what
 * the backend's verification data names) and an icon.
 */
package com.galsalor.utils

import android.content.Context
import android.widget.ImageView
import com.galsalor.R
import com.galsalor.model.BankListItem

class BankListVerify(private val context: Context) {

    fun getBanklist(): ArrayList<BankListItem> {
        return arrayListOf(
                BankListItem(context.getString(R.string.bank_name_bbl), "BBL", R.drawable.ic_bank_bbl),
                BankListItem(context.getString(R.string.bank_name_kbank), "KBANK", R.drawable.ic_bank_kbank),
                BankListItem(context.getString(R.string.bank_name_scb), "SCB", R.drawable.ic_bank_scb),
                BankListItem(context.getString(R.string.bank_name_ktb), "KTB", R.drawable.ic_bank_ktb))
    }

    /**
     * Shows the icon of the bank with this name; a name not in the list leaves the view empty.
     */
    fun setBankIcon(bankName: String, imageView: ImageView) {
        val bank = getBanklist().firstOrNull { it.name == bankName }
        if (bank != null) {
            imageView.setImageResource(bank.icon)
        } else {
            imageView.setImageDrawable(null)
        }
    }
}
