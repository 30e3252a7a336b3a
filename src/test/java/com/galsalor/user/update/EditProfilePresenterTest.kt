/*
 * Checks that an avatar uploaded through the edit-profile presenter, then saved with a new name
 * and description, is what the profile endpoint returns afterwards. Both presenter calls share one
 * listener, which records the avatar URL and the updated profile and throws on any failure. The
 * order matters: updateProfile is given the URL that the upload reports, so the test waits for
 * that URL before saving.
 */
package com.galsalor.user.update

import com.galsalor.BackendRule
import com.galsalor.idleMainLooperUntil
import com.galsalor.myProfile
import com.galsalor.model.UserProfile
import com.galsalor.signIn
import com.github.kittinunf.fuel.core.FuelError
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class EditProfilePresenterTest {

    @get:Rule
    val backend = BackendRule()

    private var mAvatarUrl: String? = null
    private var mUpdated: UserProfile? = null

    private val mListener = object : EditProfileListener {
        override fun onUploadAvatarSuccess(avatarUrl: String) {
            mAvatarUrl = avatarUrl
        }

        override fun onUploadAvatarFailure(error: FuelError) = throw AssertionError("upload failed", error)

        override fun onUpdateProfileSuccess(profile: UserProfile) {
            mUpdated = profile
        }

        override fun onUpdateProfileFailure(error: FuelError) = throw AssertionError("update failed", error)
    }

    @Test
    fun uploadedAvatarAndNewNameShowInTheProfile() {
        val token = signIn("facebook-token-of-nok").access
        // Read from the directory in the backend.seed.dir system property, with stubs/backend as
        // the fallback, so the byte comparison at the end checks the same file that was uploaded.
        val avatar = File(System.getProperty("backend.seed.dir", "stubs/backend"), "images/avatar-green.png")

        EditProfilePresenter(mListener).uploadAvatar(token, avatar)
        idleMainLooperUntil { mAvatarUrl != null }
        // The fifth argument is left empty; only the name, the uploaded URL and the description
        // are checked afterwards.
        EditProfilePresenter(mListener).updateProfile(token, "Nok", mAvatarUrl!!, "Songs at night", "")
        idleMainLooperUntil { mUpdated != null }
        // Loaded again rather than taken from mUpdated, so the checks cover what the server stored
        // and not only the update's reply.
        val loaded: UserProfile? = myProfile(token)

        assertEquals("Nok", loaded!!.name)
        assertEquals("Songs at night", loaded!!.description)
        // The stored picture URL is the relative value the upload reported, and the prefixed fetch
        // below turns it into the served image.
        assertEquals(mAvatarUrl, loaded!!.pictureUrl)
        // the avatar loads through ImageLoader's prefix
        assertArrayEquals(avatar.readBytes(), URL("https://image.cdn.example/" + loaded!!.pictureUrl).readBytes())
    }
}
