package com.galsalor

import android.os.Looper
import backend.Backend
import com.galsalor.login.FacebookLoginListener
import com.galsalor.login.FacebookLoginPresenter
import com.galsalor.login.UserLoginManager
import com.galsalor.home.recommend.RecommendPresenter
import com.galsalor.model.Token
import com.galsalor.model.UserProfile
import com.galsalor.model.UserVideo
import com.galsalor.model.Video
import com.galsalor.user.UserProfileListener
import com.galsalor.user.UserProfilePresenter
import com.galsalor.user.follow.FollowUserListener
import com.galsalor.user.follow.FollowUserPresenter
import com.galsalor.user.video.VideoProfileListener
import com.galsalor.user.video.VideoProfilePresenter
import com.github.kittinunf.fuel.core.FuelError
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the backend replacement (stubs/backend) once for all tests and puts its state back to the
 * seed before each test.
 */
class BackendRule : ExternalResource() {

    override fun before() {
        // Robolectric may load this class in more than one sandbox class loader; the server started
        // first owns port 443, so its reset is kept where every loader finds it.
        val properties = System.getProperties()
        synchronized(properties) {
            if (properties[RESET] == null) {
                Backend.start()
                properties[RESET] = Runnable { Backend.reset() }
            }
        }
        (properties[RESET] as Runnable).run()
    }

    companion object {
        private const val RESET = "backend.reset"
    }
}

/**
 * Runs the main looper, where Fuel's callbacks arrive from its background threads, until done()
 * holds; fails after the timeout.
 */
fun idleMainLooperUntil(timeoutMillis: Long = 20000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        if (System.currentTimeMillis() > end) throw AssertionError("nothing came back in $timeoutMillis ms")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Signs in through the app's FacebookLoginPresenter with this sign-in token; the app's tokens. */
fun signIn(facebookToken: String): Token {
    var result: Token? = null
    FacebookLoginPresenter(object : FacebookLoginListener {
        override fun onFacebookLoginSuccess(token: Token) {
            result = token
        }

        override fun onFacebookLoginFailure(error: FuelError) = throw AssertionError("sign-in failed", error)
    }).getAuthFacebook(facebookToken, "firebase-token", "install-id")
    idleMainLooperUntil { result != null }
    return result!!
}

/** Signs in with this sign-in token as the sign-in screens do; the access token. */
fun signInApp(facebookToken: String): String {
    val token = signIn(facebookToken)
    UserLoginManager(RuntimeEnvironment.getApplication()).apply {
        isLogin = true
        accessToken = token.access
        refreshToken = token.refresh
    }
    return token.access
}

/** The signed-in user's own profile, through the app's UserProfilePresenter. */
fun myProfile(token: String): UserProfile {
    var result: UserProfile? = null
    UserProfilePresenter(object : UserProfileListener {
        override fun onLoadUserProfileSuccess(profile: UserProfile) {
            result = profile
        }

        override fun onLoadUserProfileFailure(error: FuelError) = throw AssertionError("profile failed", error)
    }).getUserProfile(token)
    idleMainLooperUntil { result != null }
    return result!!
}

/** The signed-in user's own videos, through the app's VideoProfilePresenter. */
fun myVideos(token: String): UserVideo {
    var result: UserVideo? = null
    VideoProfilePresenter(object : VideoProfileListener {
        override fun onLoadUserVideoSuccess(video: UserVideo) {
            result = video
        }

        override fun onLoadUserVideoFailure(error: FuelError) = throw AssertionError("videos failed", error)
    }).getUserVideo(token)
    idleMainLooperUntil { result != null }
    return result!!
}

/** The signed-in user follows this user, through the app's FollowUserPresenter. */
fun follow(token: String, userId: String) {
    var followed = false
    FollowUserPresenter(object : FollowUserListener {
        override fun onFollowSuccess(profile: UserProfile) {
            followed = true
        }

        override fun onFollowFailure(error: FuelError) = throw AssertionError("follow failed", error)
        override fun onUnfollowSuccess(profile: UserProfile) = Unit
        override fun onUnfollowFailure(error: FuelError) = Unit
    }).getFollowUser(token, userId)
    idleMainLooperUntil { followed }
}

/** The first page of the recommend feed, through the app's RecommendPresenter. */
fun recommendedVideos(token: String): ArrayList<Video> {
    var result: ArrayList<Video>? = null
    RecommendPresenter(object : RecommendPresenter.RecommendListener {
        override fun onRecommendLoadSuccess(video: ArrayList<Video>) {
            result = video
        }

        override fun onRecommendLoadFailure(error: FuelError) = throw AssertionError("feed failed", error)
    }).getRecommend(token)
    idleMainLooperUntil { result != null }
    return result!!
}
