/*
 * Edits a user's name, description, website and avatar and saves them through
 * EditProfilePresenter. The profile arrives as a fragment argument and its fields fill the inputs.
 * Text watchers and the image-pick result each set one change flag, and checkChangeData enables
 * the save button whenever any flag is set. Saving first uploads a newly picked avatar and then
 * updates the profile in onUploadAvatarSuccess with the returned URL; with no new avatar it
 * updates the profile directly with the old URL. The loading dialog shown by updateUserProfile is
 * dismissed by the update callbacks, which then close the screen or show a snackbar, by a failed
 * avatar upload, which shows the same snackbar, or at once when no request is sent.
 */
package com.galsalor.user.update

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.ImageLoader
import com.galsalor.R
import com.galsalor.animation.LoadingDialog
import com.galsalor.login.UserLoginManager
import com.galsalor.model.UserProfile
import com.galsalor.utils.BitmapUtils
import com.galsalor.utils.SnackbarUtils
import java.io.File

class EditProfileFragment : Fragment(), EditProfileListener {

    private lateinit var mLoadingDialog: Dialog
    private lateinit var mPrefManager: UserLoginManager
    /**
     * URL of the picture the profile had on entry, sent unchanged when no new image is picked.
     */
    private lateinit var mOldAvatar: String
    private val READ_REQUEST_CODE = 101
    /**
     * Path of the locally saved picked image; it is empty until a pick succeeds, and a non-empty
     * value routes saving through the avatar upload.
     */
    private var mAvatarFile = ""
    /**
     * One flag per editable item; the save button is enabled exactly while at least one of them is
     * true.
     */
    var isUsernameChange = false
    var isDescriptionChange = false
    var isProfileImageChange = false
    var isWebsiteChange = false

    companion object {
        const val BUNDLE_USER_PROFILE = "user:profile"

        fun newInstance(profile: UserProfile): EditProfileFragment {
            val fragment = EditProfileFragment()
            val bundle = Bundle()
            bundle.putParcelable(BUNDLE_USER_PROFILE, profile)
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mPrefManager = UserLoginManager(context)

        // The cast fails if the argument is missing, so the fragment must be created with
        // newInstance.
        val profile = arguments?.getParcelable<UserProfile>(BUNDLE_USER_PROFILE) as UserProfile
        mOldAvatar = profile.pictureUrl
        ImageLoader.instance.loadUserPictureWithRoundedCorner(mOldAvatar, view.findViewById(R.id.imageProfile))
        view.findViewById<EditText>(R.id.editUserName).setText(profile.name)
        view.findViewById<EditText>(R.id.editUserDescription).setText(profile.description)
        view.findViewById<EditText>(R.id.editUserWebsite).setText(profile.urlLink)

        view.findViewById<ImageView>(R.id.imageChangeAvatar).setOnClickListener {
            changeUserAvatar()
        }

        view.findViewById<TextView>(R.id.textChangeAvatar).setOnClickListener {
            changeUserAvatar()
        }

        // Save starts disabled because nothing has changed yet.
        val buttonDisabled = view.findViewById<Button>(R.id.saveEditUserData)
        buttonDisabled.isEnabled = false

        view.findViewById<Button>(R.id.saveEditUserData).setOnClickListener {
            updateUserProfile()
        }

        // Watchers are attached only after the fields are filled above, so the initial setText
        // calls do not mark anything as changed.
        onProfileChange(profile)
    }

    private fun onProfileChange(profile: UserProfile) {
        val editUsername = view!!.findViewById<EditText>(R.id.editUserName)
        editUsername.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Compares against the original value, so typing a change and then undoing it
                // clears the flag again.
                if (s.toString() != profile.name) {
                    isUsernameChange = true
                } else {
                    isUsernameChange = false
                }
                checkChangeData()
            }

        })
        val pfDescription = view!!.findViewById<EditText>(R.id.editUserDescription)
        pfDescription.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s.toString() != profile.description) {
                    isDescriptionChange = true
                } else {
                    isDescriptionChange = false
                }
                checkChangeData()
            }

        })

        val pfWebLink = view!!.findViewById<EditText>(R.id.editUserWebsite)
        pfWebLink.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if ((s.toString() != profile.urlLink && s.toString().contains("https://")
                                && s.toString().contains(".com")) || s.toString() == "") {
                    isWebsiteChange = true
                } else {
                    isWebsiteChange = false
                }
                checkChangeData()
            }
        })
    }

    private fun checkChangeData() {
        // The two conditions are opposites, so exactly one branch runs, and the background
        // drawable is swapped along with the enabled state.
        if (isUsernameChange || isDescriptionChange || isProfileImageChange || isWebsiteChange) {
            val buttonEnabled = view!!.findViewById<Button>(R.id.saveEditUserData)
            buttonEnabled.isEnabled = true
            view!!.findViewById<Button>(R.id.saveEditUserData).background = ContextCompat.getDrawable(context!!, R.drawable.gradient_button_contest)
        }
        if (!isUsernameChange && !isDescriptionChange && !isProfileImageChange && !isWebsiteChange) {
            val buttonDisabled = view!!.findViewById<Button>(R.id.saveEditUserData)
            buttonDisabled.isEnabled = false
            view!!.findViewById<Button>(R.id.saveEditUserData).background = ContextCompat.getDrawable(context!!, R.drawable.gradient_button_gray)
        }
    }

    private fun changeUserAvatar() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        startActivityForResult(intent, READ_REQUEST_CODE)
    }

    /**
     * A successful pick saves the image to a file via BitmapUtils, shows it in place of the old
     * picture and enables save directly rather than through checkChangeData.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val bitmap: Bitmap = MediaStore.Images.Media.getBitmap(context!!.contentResolver, data.data)
                mAvatarFile = BitmapUtils().saveImage(bitmap)
                ImageLoader.instance.updateAvatarWithRoundedCorner(mAvatarFile, view!!.findViewById(R.id.imageProfile))
                view!!.findViewById<Button>(R.id.saveEditUserData).background = ContextCompat.getDrawable(context!!, R.drawable.gradient_button_contest)
                view!!.findViewById<Button>(R.id.saveEditUserData).isEnabled = true
                isProfileImageChange = true

            }
        }
    }

    /**
     * The dialog is created here and dismissed by the profile update callbacks, by a failed avatar
     * upload, or here when the name is empty and nothing is sent, so those callbacks rely on this
     * method running first.
     */
    private fun updateUserProfile() {
        mLoadingDialog = LoadingDialog.newInstance(context!!)
        mLoadingDialog.show()

        // With a picked avatar, the profile update is deferred to onUploadAvatarSuccess; otherwise
        // the profile is updated at once, but only when the name field is not empty.
        if (mAvatarFile.length > 0) {
            EditProfilePresenter(this).uploadAvatar(
                    mPrefManager.getAccessToken(),
                    avatarFile = File(mAvatarFile))
        } else if (view!!.findViewById<EditText>(R.id.editUserName).text.isNotEmpty()) {

            EditProfilePresenter(this).updateProfile(
                    mPrefManager.getAccessToken(),
                    view!!.findViewById<EditText>(R.id.editUserName).text.toString(),
                    mOldAvatar,
                    view!!.findViewById<EditText>(R.id.editUserDescription).text.toString(),
                    urlLink = view!!.findViewById<EditText>(R.id.editUserWebsite).text.toString()
            )
        } else {
            mLoadingDialog.dismiss()
        }

    }

    /**
     * Stores the new URL locally, then sends the profile update with it, reading the fields as
     * they are now.
     */
    override fun onUploadAvatarSuccess(avatarUrl: String) {
        mPrefManager.setAvatarUrl(avatarUrl)

        EditProfilePresenter(this).updateProfile(
                mPrefManager.getAccessToken(),
                view!!.findViewById<EditText>(R.id.editUserName).text.toString(),
                avatarUrl,
                view!!.findViewById<EditText>(R.id.editUserDescription).text.toString(),
                urlLink = view!!.findViewById<EditText>(R.id.editUserWebsite).text.toString()
        )
    }

    override fun onUploadAvatarFailure(error: FuelError) {
        onUpdateProfileFailure(error)
    }

    /**
     * Saves the entered name locally, closes the dialog and leaves the screen through the host's
     * back handling; the returned profile is not read.
     */
    override fun onUpdateProfileSuccess(profile: UserProfile) {

        mPrefManager.setProfileName(view!!.findViewById<EditText>(R.id.editUserName).text.toString())
        mLoadingDialog.dismiss()
        activity?.onBackPressed()
    }

    /**
     * Keeps the screen open so the user can try saving again.
     */
    override fun onUpdateProfileFailure(error: FuelError) {
        mLoadingDialog.dismiss()
        SnackbarUtils().toastSnackbar(
                context = context!!,
                rootview = view!!.findViewById<LinearLayout>(R.id.rootview),
                text = getString(R.string.msg_failure_loading))
    }

}
