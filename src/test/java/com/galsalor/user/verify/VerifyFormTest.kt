/*
 * Drives the verification form screen in Robolectric against the test backend. open signs in,
 * starts VerifyActivity and waits for its setup; type and pick fill text fields and upload frames;
 * verifyData reads the saved record back through VerifyPresenter. The tests cover a first
 * submission whose submit button follows both the field rules and the backend's checks of mobile
 * and email. They also cover an edit to a confirmed record, which goes through a confirmation
 * dialog and keeps the earlier status in its history, and leaving the screen while answers are
 * still pending. mController and mActivity are set by open and replaced when the screen is
 * recreated.
 */
package com.galsalor.user.verify

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import backend.Backend
import com.galsalor.BackendRule
import com.galsalor.R
import com.galsalor.idleMainLooperUntil
import com.galsalor.model.VerifyData
import com.galsalor.signInApp
import com.galsalor.user.redeem.idleForAnswers
import com.galsalor.user.redeem.leave
import com.galsalor.user.redeem.snackbar
import com.github.kittinunf.fuel.core.FuelError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class VerifyFormTest {

    @get:Rule
    val backend = BackendRule()

    private lateinit var mController: ActivityController<VerifyActivity>
    private lateinit var mActivity: VerifyActivity

    private fun open(facebookToken: String): String {
        val token = signInApp(facebookToken)
        mController = Robolectric.buildActivity(VerifyActivity::class.java).setup()
        mActivity = mController.get()
        // The bank picker's click listener marks the end of the screen's setup; a click before it
        // is attached would do nothing.
        idleMainLooperUntil { mActivity.findViewById<View>(R.id.spinnerBankName).hasOnClickListeners() }
        return token
    }

    private fun type(id: Int, text: String) = mActivity.findViewById<EditText>(id).setText(text)

    /**
     * A getter rather than a stored view, so it always finds the button in the current mActivity,
     * including after a recreate.
     */
    private val mSubmit get() = mActivity.findViewById<Button>(R.id.buttonSubmitForm)

    /** Picks a picture in the gallery for this upload frame, as the picker's answer brings it. */
    private fun pick(id: Int, name: String) {
        mActivity.findViewById<View>(id).performClick()
        val picked = Uri.parse("content://media/external/images/media/$name")
        // An 8 by 8 bitmap compressed to PNG gives the picked URI real image bytes to read.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Registered before the result is delivered, so any read of the picked URI while the
        // result is handled finds these bytes.
        shadowOf(mActivity.contentResolver).registerInputStream(picked, png.toByteArray().inputStream())
        // The result is matched to the intent that the frame's click started, and it carries the
        // picked URI the way a gallery answer would.
        shadowOf(mActivity).receiveResult(shadowOf(mActivity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
    }

    /**
     * Reads the record as the backend stored it, so the tests check the server's state rather than
     * what the screen shows.
     */
    private fun verifyData(token: String): VerifyData {
        var result: VerifyData? = null
        VerifyPresenter().getVerifyAccount(object : VerifyPresenter.GetVerifyListener {
            override fun getVerifyDataSuccess(data: VerifyData) {
                result = data
            }

            override fun getVerifyDataFailure(error: FuelError) = throw AssertionError("no verification data", error)
        }, token)
        idleMainLooperUntil { result != null }
        return result!!
    }

    @Test
    fun aNewFormIsUploadedAndSentOnceEveryRuleHolds() {
        val token = open("facebook-token-of-new")
        mActivity.findViewById<View>(R.id.spinnerBankName).performClick()
        // The bank list opens in a dialog, so its RecyclerView is found through the latest dialog
        // and not through the activity.
        val banks = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerViewBankList)
        // Measured and laid out by hand so that the row at position 2 has a view holder that can
        // be clicked.
        banks.measure(0, 0)
        banks.layout(0, 0, 1000, 1000)
        banks.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.itemBank).performClick()
        assertEquals("Siam Commercial Bank", mActivity.findViewById<TextView>(R.id.textBankname).text.toString())

        mActivity.findViewById<View>(R.id.buttonSampleBank).performClick()
        // The sample popup is a fragment tagged book_bank, and its view exists only after the
        // transaction runs, hence the wait before the cast.
        idleMainLooperUntil { mActivity.supportFragmentManager.findFragmentByTag("book_bank")?.view != null }
        val sample = mActivity.supportFragmentManager.findFragmentByTag("book_bank") as PopupExampleDocument
        assertEquals("Example: bank book", sample.view!!.findViewById<TextView>(R.id.textDocumentType).text.toString())
        sample.view!!.findViewById<View>(R.id.btnClose).performClick()

        type(R.id.textUserBankAccount, "1234567890")
        type(R.id.textUserNationalCard, "1234567890123")
        type(R.id.textUserNameAndSurname, "Nok Noi")
        type(R.id.textUserEmail, "nok@mail.example")
        pick(R.id.layoutUploadBookBank, "1")
        pick(R.id.layoutUploadNationalCard, "2")
        // Fah's mobile: taken by another user, so submit stays disabled
        type(R.id.textUserMobile, "0812345678")
        // The taken mobile is reported as an error on its input layout, so the wait is for that
        // error and not just for the text change.
        idleMainLooperUntil { mActivity.findViewById<TextInputLayout>(R.id.layoutEditMobile).error != null }
        // All other fields are valid at this point, so the taken mobile alone keeps submit
        // disabled.
        assertFalse(mSubmit.isClickable)

        type(R.id.textUserMobile, "0811111111")
        idleMainLooperUntil { mSubmit.isClickable }
        // a mobile or email taken after a free one disables submit again
        for ((id, taken, free) in listOf(Triple(R.id.textUserMobile, "0812345678", "0811111111"),
                Triple(R.id.textUserEmail, "fah@mail.example", "nok@mail.example"))) {
            // Each value switch must trigger a new check, and the button has to follow the latest
            // answer, not an earlier one.
            type(id, taken)
            idleMainLooperUntil { !mSubmit.isClickable }
            type(id, free)
            idleMainLooperUntil { mSubmit.isClickable }
        }
        mSubmit.performClick()
        // After submit the container shows the status fragment, and its title tells a first send
        // apart from a repeated one.
        idleMainLooperUntil { mActivity.supportFragmentManager.findFragmentById(R.id.container) is SubmitVerifyFragment }
        assertEquals("Data sent", mActivity.findViewById<TextView>(R.id.textStatusTitle).text.toString())

        val sent = verifyData(token)
        // The chosen bank comes back with both its name and its code, next to every typed field
        // and the PENDING status.
        assertEquals(listOf("PENDING", "Siam Commercial Bank", "SCB", "1234567890", "1234567890123", "Nok Noi", "0811111111", "nok@mail.example"),
                listOf(sent.status, sent.bank.name, sent.bank.code, sent.bankAccountNumber, sent.identificationNumber, sent.name, sent.cellphone, sent.email))
        // Both picture fields must point into uploads/ and not at the content URIs picked on the
        // device.
        assertTrue(sent.bookbankPictureUrl.startsWith("uploads/") && sent.nationalIdCardPictureUrl.startsWith("uploads/"))
    }

    @Test
    fun aChangeToAConfirmedFormIsSentAgainAfterTheConfirmation() {
        val token = open("seed-facebook-fah")
        // the screen turns before the edits
        mActivity = mController.recreate().get()
        // The recreated activity needs the same setup wait as open, plus a second wait until the
        // saved record has filled the form.
        idleMainLooperUntil { mActivity.findViewById<View>(R.id.spinnerBankName).hasOnClickListeners() }
        idleMainLooperUntil { mActivity.findViewById<EditText>(R.id.textUserEmail).text.isNotEmpty() }
        assertEquals("0123456789", mActivity.findViewById<EditText>(R.id.textUserBankAccount).text.toString())
        // nothing changed yet
        assertFalse(mSubmit.isClickable)
        // Each field first gets a value that breaks its rule, then a changed valid one. For
        // example, a 9-digit account number is refused and a 10-digit one accepted, and a 12-digit
        // card number is refused and a 13-digit one accepted.
        for ((id, wrong, right) in listOf(Triple(R.id.textUserBankAccount, "123456789", "1112223334"),
                Triple(R.id.textUserNationalCard, "110370001234", "1103700012345"),
                Triple(R.id.textUserNameAndSurname, "FahSai", "Fah Sai"))) {
            type(id, wrong)
            // No wait here: in the second and third rounds the button was clickable just before,
            // so this shows that a value breaking a rule disables it at once.
            assertFalse(mSubmit.isClickable)
            type(id, right)
            idleMainLooperUntil { mSubmit.isClickable }
        }
        // An email without a full domain disables submit again.
        type(R.id.textUserEmail, "fah@mail")
        idleMainLooperUntil { !mSubmit.isClickable }
        type(R.id.textUserEmail, "fah@mail.example")
        idleMainLooperUntil { mSubmit.isClickable }

        mSubmit.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Changing the account number of a confirmed record opens this dialog first, and only its
        // save button sends the form.
        assertEquals("Changing the account number needs a new check.", dialog.findViewById<TextView>(R.id.textMsgCase).text.toString())
        dialog.findViewById<View>(R.id.buttonSaveData).performClick()
        idleMainLooperUntil { mActivity.supportFragmentManager.findFragmentById(R.id.container) is SubmitVerifyFragment }
        assertEquals("Data sent again", mActivity.findViewById<TextView>(R.id.textStatusTitle).text.toString())

        val sent = verifyData(token)
        assertEquals("PENDING" to "1112223334", sent.status to sent.bankAccountNumber)
        // The record goes back to PENDING, and the earlier CONFIRM state is kept as its only
        // history entry.
        assertEquals(listOf("CONFIRM"), sent.histories.map { it.status })
    }

    @Test
    fun aRecordThatDoesNotLoadSaysSoAndALeftFormCrashesNothing() {
        signInApp("seed-facebook-fah")
        // left before the record has answered, and before the mobile's check has
        synchronized(Backend) { Robolectric.buildActivity(VerifyActivity::class.java).setup().get().leave() }
        open("seed-facebook-fah")
        // Typing and leaving happen inside one synchronized(Backend) block, as for the first
        // activity, so the screen is gone before the mobile's check is answered.
        synchronized(Backend) {
            type(R.id.textUserMobile, "0899999999")
            mActivity.leave()
        }
        // Reaching the next line without an exception is the check that answers arriving at left
        // activities crash nothing.
        idleForAnswers()

        // With the stored tokens cleared, loading the record fails for the next activity, which
        // shows the failure in a snackbar.
        Backend.store.tokens.clear() // the session ends on the server
        val activity = Robolectric.buildActivity(VerifyActivity::class.java).setup().get()
        idleMainLooperUntil { activity.snackbar() == "Could not load. Please try again." }
    }
}
