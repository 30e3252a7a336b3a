/*
 * Signs a seed user in and uploads an avatar image through EditProfilePresenter. ImageLoader then
 * loads the returned URL into an 80x80 ImageView, and the test checks the bitmap it shows. The
 * backend rule resets server state before the test. idleMainLooperUntil runs the main looper until
 * each asynchronous answer arrives.
 */
package com.galsalor

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.galsalor.base.MainApplication
import com.galsalor.model.UserProfile
import com.galsalor.user.update.EditProfileListener
import com.galsalor.user.update.EditProfilePresenter
import com.github.kittinunf.fuel.core.FuelError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageLoaderTest {

    @get:Rule
    val backend = BackendRule()

    /**
     * Set by the upload callback; stays null until the server answers.
     */
    private var mAvatarUrl: String? = null

    @Test
    fun loadsAnUploadedAvatarIntoAnImageView() {
        // the Application of the manifest, which gave ImageLoader its context
        assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
        // The seed's sign-in token gives the access token for the upload.
        val token = signIn("facebook-token-of-ploy").access
        EditProfilePresenter(object : EditProfileListener {
            override fun onUploadAvatarSuccess(avatarUrl: String) {
                mAvatarUrl = avatarUrl
            }

            override fun onUploadAvatarFailure(error: FuelError) = throw AssertionError("upload failed", error)
            override fun onUpdateProfileSuccess(profile: UserProfile) {}
            override fun onUpdateProfileFailure(error: FuelError) = throw AssertionError("update failed", error)
        }).uploadAvatar(token, File(System.getProperty("backend.seed.dir", "stubs/backend"), "images/avatar-red.png"))
        idleMainLooperUntil { mAvatarUrl != null }

        val imageView = ImageView(RuntimeEnvironment.getApplication())
        // Measured and laid out at exactly 80x80, so the view has its final size before the load
        // starts.
        imageView.measure(View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY))
        imageView.layout(0, 0, 80, 80)
        ImageLoader.instance.loadUserPictureWithRoundedCorner(mAvatarUrl!!, imageView)

        // the placeholder and the error image are ic_user, a shape; the picture comes as a bitmap
        idleMainLooperUntil { imageView.drawable is BitmapDrawable }
        val picture = (imageView.drawable as BitmapDrawable).bitmap
        // The bitmap is sized to the view, 80 by 80.
        assertEquals(80, picture.width)
        assertEquals(80, picture.height)
    }
}
