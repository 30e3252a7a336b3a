/*
 * Tests of the redeem history, which BaseOptionActivity shows as two tabs of child fragments,
 * Pending and Done. tab waits until the wanted page fragment has a view, and rows then reads each
 * row's texts once the list holds an exact number of rows. One test submits a redeem through
 * RedeemPresenter and then checks both tabs, the info dialog and the empty layouts of a user with
 * no redeems. The other recreates the screen and leaves it while holding the Backend monitor, then
 * idles the looper so that late answers reach a screen that is already gone.
 */
package com.galsalor.user.redeem

import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import backend.Backend
import com.galsalor.BackendRule
import com.galsalor.R
import com.galsalor.idleMainLooperUntil
import com.galsalor.signInApp
import com.galsalor.user.BaseOptionActivity
import com.galsalor.user.history.DoneRedeemFragment
import com.galsalor.user.history.PendingRedeemFragment
import com.github.kittinunf.fuel.core.FuelError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class HistoryRedeemTest {

    @get:Rule
    val backend = BackendRule()

    /**
     * The tab pages are children of the fragment in R.id.container; reified lets the `is T` check
     * work at run time.
     */
    private inline fun <reified T : Fragment> BaseOptionActivity.tab(): View {
        val pages = { supportFragmentManager.findFragmentById(R.id.container)?.childFragmentManager?.fragments.orEmpty() }
        idleMainLooperUntil { pages().any { it is T && it.view != null } }
        return pages().first { it is T }.view!!
    }

    /** The texts of each row once the list holds this many. */
    private fun View.rows(count: Int, vararg ids: Int): List<List<String>> {
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        // Waits for exactly count rows, so a list with more rows never matches.
        idleMainLooperUntil { list.childCount == count }
        return (0 until count).map { row -> ids.map { list.getChildAt(row).findViewById<TextView>(it).text.toString() } }
    }

    @Test
    fun theTabsListTheRedeemsByStatus() {
        val token = signInApp("seed-facebook-fah")
        var sent = false
        RedeemPresenter(object : RedeemPresenter.RedeemListener {
            override fun onRedeemSuccess() {
                sent = true
            }

            override fun onRedeemFailure(error: FuelError) = throw AssertionError("not redeemed", error)
        }).submitRedeem(token, "CASH", 300, 300)
        idleMainLooperUntil { sent }

        val activity = openOption(BaseOptionActivity.OPTION_REDEEM_HISTORY)
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Pending", "Done"), (0..1).map { tabs.getTabAt(it)!!.text.toString() })
        // Today's date is formatted as dd-MM-yyyy in UTC, to match the row's text.
        val today = SimpleDateFormat("dd-MM-yyyy").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        assertEquals(listOf(listOf("Waiting", "Shakes used: 300", "Asked on $today", "300")),
                activity.tab<PendingRedeemFragment>().rows(1, R.id.textRedeemStatus, R.id.textRedeemUsed, R.id.textRedeemDate, R.id.textRewardValue))
        // Done rows come with either a failure message or a transfer date, plus their invoice.
        assertEquals(listOf(listOf("Failed", "The bank account is closed.", "Invoice: r-fah-2"),
                listOf("Transferred", "Transferred on 20-11-2026", "Invoice: r-fah-1")),
                activity.tab<DoneRedeemFragment>().rows(2, R.id.textRedeemStatus, R.id.textRedeemMsg, R.id.textRedeemInvoice))

        // The info item opens a dialog that its confirm button closes.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_info, 0)
        val info = ShadowDialog.getLatestDialog()
        info.findViewById<View>(R.id.buttonConfirm).performClick()
        assertFalse(info.isShowing)

        // a user without redeems sees the empty layout on both tabs
        signInApp("facebook-token-of-new")
        val empty = openOption(BaseOptionActivity.OPTION_REDEEM_HISTORY)
        for (tab in listOf(empty.tab<PendingRedeemFragment>(), empty.tab<DoneRedeemFragment>())) {
            idleMainLooperUntil { tab.findViewById<View>(R.id.layoutNoRedeem).visibility == View.VISIBLE }
        }
    }

    @Test
    fun theTabsShowTheirPagesAfterARotationAndALeftOneCrashesNothing() {
        signInApp("seed-facebook-fah")
        val controller = optionController(BaseOptionActivity.OPTION_REDEEM_HISTORY)
        controller.get().tab<DoneRedeemFragment>().rows(2, R.id.textRedeemInvoice)
        // Recreating while holding the Backend monitor, as optionController does for the first
        // build.
        val rotated = synchronized(Backend) { controller.recreate() }.get()
        assertEquals(listOf(listOf("Invoice: r-fah-2"), listOf("Invoice: r-fah-1")),
                rotated.tab<DoneRedeemFragment>().rows(2, R.id.textRedeemInvoice))

        // left before the lists have answered
        synchronized(Backend) { openOption(BaseOptionActivity.OPTION_REDEEM_HISTORY).apply { tab<PendingRedeemFragment>() }.leave() }
        idleForAnswers()
    }
}
