/*
 * Opens the verify-account option screen for three seeded users in turn, signing in before each
 * one, and checks the page shown for each verification status: none, confirmed and rejected.
 * openOption and optionController come from the redeem tests' helpers; the confirmed screen keeps
 * its controller so that it can be recreated. Every button or menu item that should lead to the
 * form is checked with opensTheForm, which reads the activity start that the shadow recorded.
 */
package com.galsalor.user.verify

import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import backend.Backend
import com.galsalor.BackendRule
import com.galsalor.R
import com.galsalor.idleMainLooperUntil
import com.galsalor.user.BaseOptionActivity
import com.galsalor.user.redeem.openOption
import com.galsalor.user.redeem.optionController
import com.galsalor.signInApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VerifyStatusTest {

    @get:Rule
    val backend = BackendRule()

    /**
     * Reads a view's text as a plain string so it can be compared with expected strings.
     */
    private fun BaseOptionActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Takes the next started activity from this activity's shadow, so each call checks the start
     * caused by the click just before it.
     */
    private fun BaseOptionActivity.opensTheForm() =
            assertEquals(VerifyActivity::class.java.name, shadowOf(this).nextStartedActivity.component.className)

    @Test
    fun eachStatusShowsItsPage() {
        // no verification yet: the page asks for one and its button opens the form
        signInApp("facebook-token-of-new")
        val none = openOption(BaseOptionActivity.OPTION_VERIFY_ACCOUNT)
        // For a user with no record, the status fragment in the container marks the page as ready.
        idleMainLooperUntil { none.supportFragmentManager.findFragmentById(R.id.container) is SubmitVerifyFragment }
        assertEquals("Not verified", none.text(R.id.textStatusTitle))
        none.findViewById<Button>(R.id.buttonOkay).apply { assertEquals("Verify account", text) }.performClick()
        none.opensTheForm()

        // confirmed: the status, the summary with the bank's icon, and the edit menu
        signInApp("seed-facebook-fah")
        val controller = optionController(BaseOptionActivity.OPTION_VERIFY_ACCOUNT)
        val confirmed = controller.get()
        // The ?. calls allow for the summary views not existing yet while the record loads.
        idleMainLooperUntil { confirmed.findViewById<TextView>(R.id.textUserEmail)?.text?.isNotEmpty() == true }
        assertEquals("Verified", confirmed.text(R.id.textStatusTitle))
        assertEquals(listOf("Kasikorn Bank", "0123456789", "1103700012345", "Fah Sai", "0812345678", "fah@mail.example"),
                listOf(R.id.textUserBankName, R.id.textUserBankAccount, R.id.textUserNationCardId, R.id.textUserRealName,
                        R.id.textUserMobile, R.id.textUserEmail).map { confirmed.text(it) })
        // Only the presence of a drawable is checked for the bank icon, not which image it is.
        assertNotNull(confirmed.findViewById<ImageView>(R.id.imageBankIcon).drawable)
        val menu = confirmed.findViewById<Toolbar>(R.id.toolbar).menu
        assertTrue(menu.findItem(R.id.menu_edit_verify).isVisible)
        // Runs the edit item as a tap on it would, without needing a laid-out toolbar.
        menu.performIdentifierAction(R.id.menu_edit_verify, 0)
        confirmed.opensTheForm()
        // the status and the summary are still there after the screen turns
        val turned = synchronized(Backend) { controller.recreate() }.get()
        // The recreated activity loads its record again, so it waits on the email text as the
        // first one did.
        idleMainLooperUntil { turned.findViewById<TextView>(R.id.textUserEmail)?.text?.isNotEmpty() == true }
        assertEquals("Verified", turned.text(R.id.textStatusTitle))

        // rejected: the reasons and a button to edit the data
        signInApp("seed-facebook-ton")
        val rejected = openOption(BaseOptionActivity.OPTION_VERIFY_ACCOUNT)
        idleMainLooperUntil { rejected.findViewById<TextView>(R.id.textStatusMsg)?.text?.isNotEmpty() == true }
        assertEquals("Rejected", rejected.text(R.id.textStatusTitle))
        // Each rejection reason is on its own line of a single message.
        assertEquals("The name does not match the bank book.\nThe ID card picture is not clear.", rejected.text(R.id.textStatusMsg))
        rejected.findViewById<View>(R.id.buttonEditData).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        rejected.opensTheForm()
    }
}
