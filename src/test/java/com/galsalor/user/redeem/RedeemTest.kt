/*
 * Tests of the shake-redeem flow in BaseOptionActivity: the rewards grid, the redeem form, the
 * submit result, the verification check and rotations. The top-level helpers are shared with
 * HistoryRedeemTest: optionController builds the options screen while holding the Backend monitor,
 * idleForAnswers runs the looper for two seconds, snackbar reads the shown message, and leave
 * removes the shown page. rewards waits until the grid shows a given shake total and three rows,
 * and reward finds a row's button by adapter position. Several steps run inside
 * synchronized(Backend), so the backend cannot answer until the screen has been built, recreated
 * or left.
 */
package com.galsalor.user.redeem

import android.app.Activity
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import backend.Backend
import com.galsalor.BackendRule
import com.galsalor.R
import com.galsalor.idleMainLooperUntil
import com.galsalor.model.VerifyData
import com.galsalor.signInApp
import com.galsalor.user.BaseOptionActivity
import com.galsalor.user.verify.VerifyActivity
import com.galsalor.user.verify.VerifyPresenter
import com.github.kittinunf.fuel.core.FuelError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Opens this page of the options as the options screen does. The backend answers once the screen
 * is drawn, as on a phone, where the first frame (and the menu) comes before any answer.
 */
fun optionController(page: Int): ActivityController<BaseOptionActivity> = synchronized(Backend) {
    // setup runs create through resume before the monitor is released.
    Robolectric.buildActivity(BaseOptionActivity::class.java,
            BaseOptionActivity.newIntent(RuntimeEnvironment.getApplication(), page)).setup()
}

/**
 * The controller is dropped here, so callers that need to recreate the screen use optionController
 * instead.
 */
fun openOption(page: Int): BaseOptionActivity = optionController(page).get()

/** Runs the main looper for two seconds, for the answers to requests of a screen left. */
fun idleForAnswers() = (System.currentTimeMillis() + 2000).let { end -> idleMainLooperUntil { System.currentTimeMillis() > end } }

/** The text of the snackbar on screen, if one is. */
fun Activity.snackbar(): String? = findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

/** Leaves the screen in the activity's container, as a back press or another screen does. */
fun FragmentActivity.leave() = supportFragmentManager.run { beginTransaction().remove(findFragmentById(R.id.container)!!).commitNow() }

@RunWith(RobolectricTestRunner::class)
class RedeemTest {

    @get:Rule
    val backend = BackendRule()

    private fun BaseOptionActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The rewards grid once it shows the user's shakes. */
    private fun BaseOptionActivity.rewards(shakes: String): RecyclerView {
        // The ?. is there because the shake total exists only once the rewards page's view has
        // been created.
        idleMainLooperUntil { findViewById<TextView>(R.id.textTotalShakes)?.text?.toString() == shakes }
        val grid = findViewById<RecyclerView>(R.id.recyclerView)
        idleMainLooperUntil { grid.childCount == 3 }
        return grid
    }

    private fun RecyclerView.reward(position: Int) =
            findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.buttonRedeemReward)

    @Test
    fun aConfirmedUserRedeemsAndComesBackWithFewerShakes() {
        signInApp("seed-facebook-fah")
        val activity = openOption(BaseOptionActivity.OPTION_REDEEM_SHAKES)
        val grid = activity.rewards("320")
        // With 320 shakes the first two rewards are affordable and the third is not.
        assertEquals(listOf(true, true, false), (0..2).map { grid.reward(it).isEnabled })

        grid.reward(0).performClick()
        idleMainLooperUntil { activity.findViewById<TextView>(R.id.textName)?.text?.isNotEmpty() == true }
        // The first reward uses 100 shakes for 100 baht, and the form shows the account's bank
        // details.
        assertEquals(listOf("100", "100", "Fah Sai", "0123456789"),
                listOf(R.id.textUsedShakes, R.id.textGetBaht, R.id.textName, R.id.textBankAccount).map { activity.text(it) })
        assertNotNull(activity.findViewById<ImageView>(R.id.imageBankIcon).drawable)

        activity.findViewById<View>(R.id.buttonSubmitRedeem).performClick()
        idleMainLooperUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is SubmitRedeemFragment }
        assertEquals("Your redeem was sent. We will transfer the money soon.", activity.text(R.id.textStatusDescription))
        activity.findViewById<View>(R.id.buttonOkay).performClick()

        // back on the rewards with 220 shakes: the next reward opens the redeem again
        val after = activity.rewards("220")
        // With 220 shakes only the first reward remains affordable.
        assertEquals(listOf(true, false, false), (0..2).map { after.reward(it).isEnabled })
        // a row that showed an unaffordable reward, recycled for an affordable one
        val recycled = after.findViewHolderForAdapterPosition(1) as RewardAdapter.ViewHolder
        (after.adapter as RewardAdapter).onBindViewHolder(recycled, 0)
        assertTrue(recycled.itemView.findViewById<View>(R.id.buttonRedeemReward).isEnabled)
        // The foreground an unaffordable row had is cleared on rebinding.
        assertNull(recycled.itemView.findViewById<FrameLayout>(R.id.layoutItem).foreground)
        after.reward(0).performClick()
        // Tapping an affordable reward opens the redeem form again.
        idleMainLooperUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is RedeemSubmitFragment }
    }

    @Test
    fun aRewardAsksForTheVerificationUntilItIsConfirmed() {
        // This account's verification does not let it redeem, so a reward tap shows the verify
        // popup.
        val token = signInApp("seed-facebook-ton")
        val rejected = openOption(BaseOptionActivity.OPTION_REDEEM_SHAKES)
        rejected.rewards("150").reward(0).performClick()
        val popup = ShadowDialog.getLatestDialog()
        assertEquals("Verify your account before you redeem shakes.", popup.findViewById<TextView>(R.id.textMessageVerifyRequest).text.toString())
        popup.findViewById<View>(R.id.buttonVerifyRequest).performClick()
        // The popup's button opens VerifyActivity.
        assertEquals(VerifyActivity::class.java.name, shadowOf(rejected).nextStartedActivity.component.className)

        var sent = false
        // A new verification is sent straight through VerifyPresenter, so the account is then
        // waiting for checking.
        VerifyPresenter().postVerifyAccount(object : VerifyPresenter.PostVerifyListener {
            override fun postVerifyDataSuccess(data: VerifyData) {
                sent = true
            }

            override fun postVerifyDataFailure(error: FuelError) = throw AssertionError("not sent", error)
        }, token, "Siam Commercial Bank", "SCB", "9876543210", "images/cover-purple.png", "3100500098765",
                "images/cover-teal.png", "Ton Klahan", "0898765432", "ton@mail.example")
        idleMainLooperUntil { sent }

        val pending = openOption(BaseOptionActivity.OPTION_REDEEM_SHAKES)
        pending.rewards("150").reward(0).performClick()
        assertEquals("Your verification is being checked. Please wait.",
                ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textMessageVerifyRequest).text.toString())
        // While verification is pending, a reward tap does not open the redeem form.
        assertFalse(pending.supportFragmentManager.findFragmentById(R.id.container) is RedeemSubmitFragment)
    }

    @Test
    fun afterARotationARewardOpensAndItsRedeemIsConfirmed() {
        signInApp("seed-facebook-fah")
        val controller = optionController(BaseOptionActivity.OPTION_REDEEM_SHAKES)
        controller.get().rewards("320")
        val rotated = synchronized(Backend) { controller.recreate() }.get()
        rotated.rewards("320").reward(0).performClick()
        idleMainLooperUntil { rotated.findViewById<TextView>(R.id.textName)?.text?.isNotEmpty() == true }

        // A second recreate while the redeem form is shown; the form refills and its submit still
        // goes through.
        val again = synchronized(Backend) { controller.recreate() }.get()
        idleMainLooperUntil { again.findViewById<TextView>(R.id.textName)?.text?.isNotEmpty() == true }
        again.findViewById<View>(R.id.buttonSubmitRedeem).performClick()
        idleMainLooperUntil { again.supportFragmentManager.findFragmentById(R.id.container) is SubmitRedeemFragment }
    }

    @Test
    fun aRedeemThatFailsSaysSoAndALeftOneCrashesNothing() {
        signInApp("seed-facebook-fah")
        val activity = openOption(BaseOptionActivity.OPTION_REDEEM_SHAKES)
        val grid = activity.rewards("320")
        // left before the verification data and the redeem have answered
        synchronized(Backend) {
            // All four steps happen under the monitor, so no answer arrives before back has been
            // pressed.
            grid.reward(0).performClick()
            activity.supportFragmentManager.executePendingTransactions()
            activity.findViewById<View>(R.id.buttonSubmitRedeem).performClick()
            activity.onBackPressed()
        }
        // The answers now reach the screen that was left, and must not crash it.
        idleForAnswers()

        grid.reward(0).performClick()
        idleMainLooperUntil { activity.findViewById<TextView>(R.id.textName)?.text?.isNotEmpty() == true }
        Backend.store.tokens.clear() // the session ends on the server
        activity.findViewById<View>(R.id.buttonSubmitRedeem).performClick()
        // With the session ended, the submit fails and the snackbar shows its message.
        idleMainLooperUntil { activity.snackbar() == "Could not send the data. Please try again." }
    }
}
