/*
 * Loads the user's existing account-verification record and presents it as an editable form: bank,
 * account number, national ID number, full name, mobile, email, and two document images. After
 * onViewCreated requests the record, getVerifyDataSuccess wires the form and, unless the status is
 * "NO", fills it in. Every edit re-runs checkUserFillAllData, which decides whether the submit
 * button is enabled. Mobile and email edits also start server duplicate checks whose callbacks set
 * the flags that check reads. Submitting uploads any newly picked images one after another, with
 * mDocumentCase routing each upload result, and then posts all fields together.
 */
package com.galsalor.user.verify

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.ImageLoader
import com.galsalor.R
import com.galsalor.animation.LoadingDialog
import com.galsalor.login.UserLoginManager
import com.galsalor.model.BankListItem
import com.galsalor.model.IsDuplicateResponse
import com.galsalor.model.UserProfile
import com.galsalor.model.VerifyData
import com.galsalor.user.update.EditProfileListener
import com.galsalor.user.update.EditProfilePresenter
import com.galsalor.utils.BankListVerify
import com.galsalor.utils.BitmapUtils
import com.galsalor.utils.SnackbarUtils

import java.io.File

/**
 * Receives the results of every presenter and dialog it starts, so each network request in this
 * class finishes in one of the override methods below.
 */
class VerifyFragment : Fragment(), CheckIsDuplicatePresenter.IsDuplicateUserListener, VerifyPresenter.GetVerifyListener, BankListBottomMenu.BankListBottomListener, EditProfileListener, VerifyPresenter.PostVerifyListener, ResentVerifyDialog.ResentVerifyListener {

    /**
     * Read once in onViewCreated and passed to every presenter call in this class.
     */
    lateinit var mAccessToken: String
    private lateinit var mBottomSheet: BankListBottomMenu
    private lateinit var mBanklist: ArrayList<BankListItem>
    private lateinit var mData: VerifyData
    /**
     * Loading dialog shown when uploadVerifyData starts and dismissed by the upload failure, post
     * success and post failure callbacks.
     */
    private lateinit var mLoadingDialog: Dialog
    /**
     * Status of the loaded record. "NO" leaves the form empty and posts without the resubmit
     * dialog, "REJECT" also shows VerifyStatusFragment, and any other value pre-fills the form and
     * requires at least one change before submit.
     */
    private lateinit var mStatus: String
    /**
     * These request codes serve both as startActivityForResult codes and as values of
     * mDocumentCase.
     */
    private val REQUEST_BOOK_BANK = 101
    private val REQUEST_NATION_CARD = 102
    /**
     * Records which document the pending upload belongs to, so onUploadAvatarSuccess knows which
     * URL to store and what step comes next.
     */
    private var mDocumentCase: Int = 0
    /**
     * Taken from the loaded record or from the bottom-sheet choice, and sent to the API next to
     * the bank name.
     */
    private var mBankCode = ""
    /**
     * A non-empty path means a newly picked local image that must be uploaded before posting. A
     * non-empty URL means the server already has that document. Either one counts as the document
     * being present.
     */
    private var pathUserBookbank = ""
    private var pathUserNationalCard = ""
    private var urlUserBookbank = ""
    private var urlUserNationalCard = ""
    /**
     * Set to true when the bank account number differs from the loaded one, and handed to
     * ResentVerifyDialog.
     */
    private var isSensitiveData: Boolean = false
    /**
     * Both flags start false and are set by each server answer, true for a non-duplicate and false
     * for a duplicate, so submit stays disabled until the mobile and email checks have answered.
     */
    private var isNotDuplicateMobile: Boolean = false
    private var isNotDuplicateEmail: Boolean = false
    /**
     * The account number as loaded, kept so submitVerifyData can tell whether it was edited.
     */
    private var mUserBankAccount = ""
    /**
     * Null when the fragment is freshly created. The status transaction below runs only in that
     * case, so a recreated fragment does not add a second status screen.
     */
    private var mBundle: Bundle? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_verify_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mAccessToken = UserLoginManager(context).getAccessToken()
        mBundle = savedInstanceState
        mBanklist = BankListVerify(context!!).getBanklist()
        mLoadingDialog = LoadingDialog.newInstance(context!!)
        // The answer arrives in getVerifyDataSuccess or getVerifyDataFailure. The form is wired
        // only on success; a failure shows a message.
        VerifyPresenter().getVerifyAccount(this, mAccessToken)
    }

    /**
     * Stores the record, wires the form, then pre-fills it. Watchers are attached before the
     * fields are filled, so each setText below re-runs the completeness check. Filling mobile and
     * email also triggers their duplicate checks.
     */
    override fun getVerifyDataSuccess(data: VerifyData) {
        if (view == null) return
        mData = data
        mStatus = data.status
        mUserBankAccount = data.bankAccountNumber
        if (mStatus == "REJECT" && mBundle == null) {
            childFragmentManager.beginTransaction().replace(R.id.layoutStatus, VerifyStatusFragment.newInstance(data)).commit()
        }
        // Must run before the pre-fill: it creates mBottomSheet and attaches the watchers, and it
        // also runs for status "NO", where the form stays empty.
        editVerifyForm()
        if (mStatus != "NO") {
            var i = 0
            val editTextBankName = view!!.findViewById<TextView>(R.id.textBankname)
            editTextBankName.text = data.bank.name
            // The index i tracks the position of bank, so a name match picks that bank's icon. If
            // no name matches, the bank name is shown without an icon.
            for (bank in mBanklist) {
                if (data.bank.name == bank.name) {
                    editTextBankName.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(editTextBankName.context, mBanklist[i].icon), null, null, null)
                }
                i++
            }
            mBankCode = data.bank.code
            val editTextUserBankAccount = view!!.findViewById<EditText>(R.id.textUserBankAccount)
            editTextUserBankAccount.setText(data.bankAccountNumber)
            // Storing the existing URL lets the document count as present without picking a new
            // image.
            urlUserBookbank = data.bookbankPictureUrl
            ImageLoader.getInstance().getDocumentForVerify(data.bookbankPictureUrl, view!!.findViewById(R.id.imageUserBookbank))
            // Swaps the empty upload placeholder for an edit icon, the same change
            // onActivityResult makes after a pick.
            view!!.findViewById<FrameLayout>(R.id.layoutUploadBookBank).background = null
            view!!.findViewById<ImageView>(R.id.imageActionUploadBookbank).setImageResource(R.drawable.ic_edit_picture)
            view!!.findViewById<TextView>(R.id.textHintUploadBookbank).visibility = View.GONE
            val editTextNationalCard = view!!.findViewById<EditText>(R.id.textUserNationalCard)
            editTextNationalCard.setText(data.identificationNumber)
            urlUserNationalCard = data.nationalIdCardPictureUrl
            ImageLoader.getInstance().getDocumentForVerify(data.nationalIdCardPictureUrl, view!!.findViewById(R.id.imageUserNationalCard))
            view!!.findViewById<FrameLayout>(R.id.layoutUploadNationalCard).background = null
            view!!.findViewById<ImageView>(R.id.imageActionUploadNationalCard).setImageResource(R.drawable.ic_edit_picture)
            view!!.findViewById<TextView>(R.id.textHintUploadNationalCard).visibility = View.GONE
            view!!.findViewById<EditText>(R.id.textUserNameAndSurname).setText(data.name)
            view!!.findViewById<EditText>(R.id.textUserMobile).setText(data.cellphone)
            view!!.findViewById<EditText>(R.id.textUserEmail).setText(data.email)
        }
    }

    /**
     * Builds the bank bottom sheet and click targets, and attaches watchers. Bank account, ID and
     * name edits only re-run the completeness check. Each mobile or email edit fires a server
     * duplicate query, whose answer later updates the matching flag.
     */
    private fun editVerifyForm() {
        mBottomSheet = BankListBottomMenu(activity!!, this, mBanklist)
        view!!.findViewById<FrameLayout>(R.id.spinnerBankName).setOnClickListener { mBottomSheet.show() }
        view!!.findViewById<FrameLayout>(R.id.layoutUploadBookBank).setOnClickListener { getUserDocument(REQUEST_BOOK_BANK) }
        view!!.findViewById<FrameLayout>(R.id.layoutUploadNationalCard).setOnClickListener { getUserDocument(REQUEST_NATION_CARD) }
        view!!.findViewById<Button>(R.id.buttonSampleBank).setOnClickListener { PopupExampleDocument.newInstance(PopupExampleDocument.POPUP_BOOK_BANK).show(getFragmentManager(), "book_bank") }
        view!!.findViewById<Button>(R.id.buttonSampleNationalCard).setOnClickListener { PopupExampleDocument.newInstance(PopupExampleDocument.POPUP_NATIONAL_CARD).show(getFragmentManager(), "national_card") }
        view!!.findViewById<EditText>(R.id.textUserBankAccount).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkCompleteVerifyData()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        view!!.findViewById<EditText>(R.id.textUserNationalCard).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkCompleteVerifyData()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        view!!.findViewById<EditText>(R.id.textUserNameAndSurname).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkCompleteVerifyData()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        view!!.findViewById<EditText>(R.id.textUserMobile).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkDuplicateMobile(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        view!!.findViewById<EditText>(R.id.textUserEmail).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkDuplicateEmail(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Sets the initial button state, which stays gray until the fields and flags qualify.
        checkCompleteVerifyData()
    }

    /**
     * Toggles the submit button between enabled (gradient) and disabled (gray). When disabled, the
     * listener stays attached and only isClickable = false blocks taps.
     */
    fun checkCompleteVerifyData() {
        if (checkUserFillAllData()) {
            val completeButton = view!!.findViewById<Button>(R.id.buttonSubmitForm)
            completeButton.isClickable = true
            completeButton.background = ContextCompat.getDrawable(completeButton.context, R.drawable.gradient_button_contest)
            completeButton.setOnClickListener { submitVerifyData() }
        } else {
            val completeButton = view!!.findViewById<Button>(R.id.buttonSubmitForm)
            completeButton.isClickable = false
            completeButton.background = ContextCompat.getDrawable(completeButton.context, R.drawable.gradient_button_gray)
        }
    }

    /**
     * Bottom-sheet callback: shows the chosen bank, stores its code and re-checks the form.
     */
    override fun getBankNameAndIcon(item: BankListItem) {
        mBottomSheet.dismiss()
        val editTextBankName = view!!.findViewById<TextView>(R.id.textBankname)
        editTextBankName.text = item.name
        editTextBankName.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(editTextBankName.context, item.icon), null, null, null)
        mBankCode = item.code
        checkCompleteVerifyData()
    }

    /**
     * The chosen image comes back to onActivityResult under the given request code, which decides
     * which document slot it fills.
     */
    private fun getUserDocument(request: Int) {
        val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        photoPickerIntent.type = "image/*"
        startActivityForResult(photoPickerIntent, request)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick or a missing Intent leaves the previous path and preview unchanged.
        if (resultCode == Activity.RESULT_OK && data != null) {
            // The picked image is decoded, saved through BitmapUtils, and the returned file path
            // becomes the pending upload for that slot.
            val bitmap = MediaStore.Images.Media.getBitmap(context?.contentResolver, data.data)
            if (requestCode == REQUEST_BOOK_BANK) {
                pathUserBookbank = BitmapUtils().saveImage(bitmap)
                ImageLoader.getInstance().updateDocumentForVerify(pathUserBookbank, view!!.findViewById(R.id.imageUserBookbank))
                view!!.findViewById<FrameLayout>(R.id.layoutUploadBookBank).background = null
                view!!.findViewById<ImageView>(R.id.imageActionUploadBookbank).setImageResource(R.drawable.ic_edit_picture)
                view!!.findViewById<TextView>(R.id.textHintUploadBookbank).visibility = View.GONE
                checkCompleteVerifyData()
            } else if (requestCode == REQUEST_NATION_CARD) {
                pathUserNationalCard = BitmapUtils().saveImage(bitmap)
                ImageLoader.getInstance().updateDocumentForVerify(pathUserNationalCard, view!!.findViewById(R.id.imageUserNationalCard))
                view!!.findViewById<FrameLayout>(R.id.layoutUploadNationalCard).background = null
                view!!.findViewById<ImageView>(R.id.imageActionUploadNationalCard).setImageResource(R.drawable.ic_edit_picture)
                view!!.findViewById<TextView>(R.id.textHintUploadNationalCard).visibility = View.GONE
                checkCompleteVerifyData()
            }
        }
    }

    private fun checkUserFillAllData(): Boolean {
        var isFillData = view!!.findViewById<TextView>(R.id.textBankname).length() > 0 &&
                view!!.findViewById<EditText>(R.id.textUserBankAccount).length() in 10..15 &&
                (pathUserBookbank != "" || urlUserBookbank != "") &&
                view!!.findViewById<EditText>(R.id.textUserNationalCard).length() == 13 &&
                (pathUserNationalCard != "" || urlUserNationalCard != "") &&
                view!!.findViewById<EditText>(R.id.textUserNameAndSurname).length() > 1 &&
                view!!.findViewById<EditText>(R.id.textUserNameAndSurname).text.toString().contains(" ") &&
                isNotDuplicateMobile &&
                view!!.findViewById<EditText>(R.id.textUserMobile).length() == 10 &&
                isNotDuplicateEmail &&
                view!!.findViewById<EditText>(R.id.textUserEmail).length() > 2 &&
                view!!.findViewById<EditText>(R.id.textUserEmail).text.contains("@") &&
                view!!.findViewById<EditText>(R.id.textUserEmail).text.toString().contains(".")
        // When resubmitting existing data, at least one field or document must have changed
        if (mStatus != "NO") {
            // Compares every field with the loaded record; any newly picked image also counts as a
            // change.
            val isEdit = view!!.findViewById<TextView>(R.id.textBankname).text != mData.bank.name ||
                    view!!.findViewById<EditText>(R.id.textUserBankAccount).text.toString() != mData.bankAccountNumber ||
                    view!!.findViewById<EditText>(R.id.textUserNationalCard).text.toString() != mData.identificationNumber ||
                    view!!.findViewById<EditText>(R.id.textUserNameAndSurname).text.toString() != mData.name ||
                    view!!.findViewById<EditText>(R.id.textUserMobile).text.toString() != mData.cellphone ||
                    view!!.findViewById<EditText>(R.id.textUserEmail).text.toString() != mData.email ||
                    pathUserBookbank != "" || pathUserNationalCard != ""
            // For example, a filled-in REJECT record with nothing edited gives isEdit false, so
            // submit stays disabled.
            isFillData = isFillData && isEdit
        }
        return isFillData
    }

    /**
     * A new presenter is made per keystroke, and each answer arrives in
     * checkIsDuplicateCellphoneSuccess or its failure callback.
     */
    fun checkDuplicateMobile(cellphone: String) {
        CheckIsDuplicatePresenter(this).isDuplicateCellphone(mAccessToken, cellphone)
    }

    fun checkDuplicateEmail(email: String) {
        CheckIsDuplicatePresenter(this).isDuplicateEmail(mAccessToken, email)
    }

    /**
     * An existing record goes through ResentVerifyDialog, which calls resentData on confirm. A new
     * record ("NO") is uploaded at once.
     */
    private fun submitVerifyData() {
        if (mStatus != "NO") {
            isSensitiveData = mUserBankAccount != view!!.findViewById<EditText>(R.id.textUserBankAccount).text.toString()
            ResentVerifyDialog(context, this, isSensitiveData).showDialog()
        } else {
            uploadVerifyData()
        }
    }

    /**
     * Upload order is book bank first, then national card, then the post. The book-bank branch
     * continues to the card in onUploadAvatarSuccess. With no new images, the post goes out
     * directly.
     */
    private fun uploadVerifyData() {
        mLoadingDialog.show()
        if (pathUserBookbank != "") {
            uploadDocument(REQUEST_BOOK_BANK, pathUserBookbank)
        } else if (pathUserNationalCard != "") {
            uploadDocument(REQUEST_NATION_CARD, pathUserNationalCard)
        } else {
            sentDataToApi()
        }
    }

    override fun resentData() {
        uploadVerifyData()
    }

    /**
     * The parameter shadows the field, so this. is required to record the case that
     * onUploadAvatarSuccess will read.
     */
    private fun uploadDocument(mDocumentCase: Int, path: String) {
        this.mDocumentCase = mDocumentCase
        // The image goes through the profile presenter's avatar upload, and its result comes back
        // to onUploadAvatarSuccess or onUploadAvatarFailure.
        EditProfilePresenter(this).uploadAvatar(mAccessToken, File(path))
    }

    /**
     * Example: with both images new, the book-bank upload stores its URL and starts the card
     * upload. The card upload stores its URL and posts. If only the card is new, uploadVerifyData
     * starts here directly with REQUEST_NATION_CARD.
     */
    override fun onUploadAvatarSuccess(avatarUrl: String) {
        if (mDocumentCase == REQUEST_BOOK_BANK) {
            urlUserBookbank = avatarUrl
            if (pathUserNationalCard != "") {
                uploadDocument(REQUEST_NATION_CARD, pathUserNationalCard)
            } else {
                sentDataToApi()
            }
        } else if (mDocumentCase == REQUEST_NATION_CARD) {
            urlUserNationalCard = avatarUrl
            sentDataToApi()
        }
    }

    /**
     * Local paths are kept, so submitting again uploads every pending image again.
     */
    override fun onUploadAvatarFailure(error: FuelError) {
        mLoadingDialog.dismiss()
    }

    /**
     * Sends the current field text with the document URLs, each either loaded from the record or
     * just returned by an upload.
     */
    private fun sentDataToApi() {
        VerifyPresenter().postVerifyAccount(this, mAccessToken, view!!.findViewById<TextView>(R.id.textBankname).text.toString(),
                mBankCode, view!!.findViewById<EditText>(R.id.textUserBankAccount).text.toString(), urlUserBookbank,
                view!!.findViewById<EditText>(R.id.textUserNationalCard).text.toString(), urlUserNationalCard,
                view!!.findViewById<EditText>(R.id.textUserNameAndSurname).text.toString(),
                view!!.findViewById<EditText>(R.id.textUserMobile).text.toString(),
                view!!.findViewById<EditText>(R.id.textUserEmail).text.toString())
    }

    override fun checkIsDuplicateCellphoneSuccess(duplicate: IsDuplicateResponse) {
        if (view == null) return
        // The server answers with a string. On "true", an error is shown on the field, the flag is
        // cleared and the button re-checked.
        if (duplicate.isDuplicate == "true") {
            view!!.findViewById<TextInputLayout>(R.id.layoutEditMobile).error = getString(R.string.msg_hint_text_mobile_fail)
            isNotDuplicateMobile = false
            checkCompleteVerifyData()
        } else {
            isNotDuplicateMobile = true
            checkCompleteVerifyData()
        }
    }

    override fun checkIsDuplicateCellphoneFailure(error: FuelError) {

    }

    override fun checkIsDuplicateEmailSuccess(duplicate: IsDuplicateResponse) {
        if (view == null) return
        if (duplicate.isDuplicate == "true") {
            view!!.findViewById<TextInputLayout>(R.id.layoutEditEmail).error = getString(R.string.msg_hint_text_email_fail)
            isNotDuplicateEmail = false
            checkCompleteVerifyData()
        } else {
            isNotDuplicateEmail = true
            checkCompleteVerifyData()
        }
    }

    override fun checkIsDuplicateEmailFailure(error: FuelError) {

    }

    override fun getVerifyDataFailure(error: FuelError) {
        val view = view ?: return
        SnackbarUtils().toastSnackbar(context!!, view, getString(R.string.msg_failure_loading))
    }

    /**
     * Hides the activity's close item and shows the result screen. The extra true argument marks a
     * resubmission of an existing record.
     */
    override fun postVerifyDataSuccess(data: VerifyData) {
        mLoadingDialog.dismiss()
        VerifyActivity.closeItem.isVisible = false
        val fragment = if (mStatus == "NO") {
            SubmitVerifyFragment.newInstance(data)
        } else {
            SubmitVerifyFragment.newInstance(data, true)
        }
        if (view != null) {
            fragmentManager!!.beginTransaction().replace(R.id.container, fragment).commit()
        }
    }

    /**
     * Dismisses the loading dialog and leaves the form as entered, so the user can submit again.
     */
    override fun postVerifyDataFailure(error: FuelError) {
        mLoadingDialog.dismiss()
    }

    override fun onUpdateProfileSuccess(profile: UserProfile) {

    }

    override fun onUpdateProfileFailure(error: FuelError) {

    }
}
