package com.galsalor.user.redeem

import android.support.v7.widget.RecyclerView
import android.view.View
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Opens this page of the options as the options screen does. The backend answers once the screen
 * is drawn, as on a phone, where the first frame (and the menu) comes before any answer.
 */
fun openOption(page: Int): BaseOptionActivity = synchronized(Backend) {
    Robolectric.buildActivity(BaseOptionActivity::class.java,
            BaseOptionActivity.newIntent(RuntimeEnvironment.getApplication(), page)).setup().get()
}

@RunWith(RobolectricTestRunner::class)
class RedeemTest {

    @get:Rule
    val backend = BackendRule()

    private fun BaseOptionActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The rewards grid once it shows the user's shakes. */
    private fun BaseOptionActivity.rewards(shakes: String): RecyclerView {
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
        assertEquals(listOf(true, true, false), (0..2).map { grid.reward(it).isEnabled })

        grid.reward(0).performClick()
        idleMainLooperUntil { activity.findViewById<TextView>(R.id.textName)?.text?.isNotEmpty() == true }
        assertEquals(listOf("100", "100", "Fah Sai", "0123456789"),
                listOf(R.id.textUsedShakes, R.id.textGetBaht, R.id.textName, R.id.textBankAccount).map { activity.text(it) })
        assertNotNull(activity.findViewById<ImageView>(R.id.imageBankIcon).drawable)

        activity.findViewById<View>(R.id.buttonSubmitRedeem).performClick()
        idleMainLooperUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is SubmitRedeemFragment }
        assertEquals("Your redeem was sent. We will transfer the money soon.", activity.text(R.id.textStatusDescription))
        activity.findViewById<View>(R.id.buttonOkay).performClick()

        // back on the rewards with 220 shakes: the next reward opens the redeem again
        val after = activity.rewards("220")
        assertEquals(listOf(true, false, false), (0..2).map { after.reward(it).isEnabled })
        after.reward(0).performClick()
        idleMainLooperUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is RedeemSubmitFragment }
    }

    @Test
    fun aRewardAsksForTheVerificationUntilItIsConfirmed() {
        val token = signInApp("seed-facebook-ton")
        val rejected = openOption(BaseOptionActivity.OPTION_REDEEM_SHAKES)
        rejected.rewards("150").reward(0).performClick()
        val popup = ShadowDialog.getLatestDialog()
        assertEquals("Verify your account before you redeem shakes.", popup.findViewById<TextView>(R.id.textMessageVerifyRequest).text.toString())
        popup.findViewById<View>(R.id.buttonVerifyRequest).performClick()
        assertEquals(VerifyActivity::class.java.name, shadowOf(rejected).nextStartedActivity.component.className)

        var sent = false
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
        assertFalse(pending.supportFragmentManager.findFragmentById(R.id.container) is RedeemSubmitFragment)
    }
}
