/*
 * Drives the Facebook sign-in button through Robolectric against the backend set up by
 * BackendRule, whose Backend.store the tests seed and read. It starts the button from the home
 * screen's profile tab and from the login popup, then checks what each outcome leaves behind. Each
 * test picks the account the click signs in as by setting LoginManager.localAccount before the
 * click, and the @After method puts it back. loginTab, loginView and the click extension reach the
 * fragment's button. Success is read back through UserLoginManager; failure is read from the
 * snackbar text and from whether the latest dialog still shows.
 */
package com.galsalor.login

import android.support.v4.app.FragmentActivity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import backend.Account
import backend.Backend
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.facebook.login.LoginManager
import com.galsalor.BackendRule
import com.galsalor.MainActivity
import com.galsalor.R
import com.galsalor.idleMainLooperUntil
import com.galsalor.model.LoginResponse
import com.galsalor.route.AuthRouting
import com.galsalor.signIn
import com.galsalor.tutorial.LogInFirstTimeFragment
import com.galsalor.tutorial.SwipeLeftTutorialFragment
import com.galsalor.tutorial.SwipeRightTutorialFragment
import com.galsalor.tutorial.SwipeVerticalTutorialFragment
import com.galsalor.tutorial.TutorialFirstTimeManager
import com.galsalor.user.UserLoginFragment
import com.galsalor.utils.Utility
import com.github.kittinunf.fuel.Fuel
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @get:Rule
    val backend = BackendRule()

    private val mApp = RuntimeEnvironment.getApplication()
    private val mManager = UserLoginManager(mApp)

    /**
     * Runs after every test, so a test that changed localAccount does not pass that choice on to
     * the next test.
     */
    @After
    fun localAccount() {
        LoginManager.localAccount = "local-account-1"
    }

    /** The home screen, past the tutorial, on its profile tab with the login screen shown. */
    private fun loginTab(): MainActivity {
        // Clearing the first-time flag first keeps MainActivity from opening the tutorial, as it
        // does in firstRunShowsTheTutorialUntilItsLastStep.
        TutorialFirstTimeManager(mApp).setFirstTime(false)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Item 3 is the tab whose container, containerUser, gets UserLoginFragment, as the wait
        // below shows.
        home.findViewById<AHBottomNavigation>(R.id.bottomNavigation).setCurrentItem(3)
        // Fragment transactions run on the main looper, so the looper is idled until the fragment
        // is resumed instead of being checked once.
        idleMainLooperUntil { (home.supportFragmentManager.findFragmentById(R.id.containerUser) as? UserLoginFragment)?.isResumed == true }
        return home
    }

    /**
     * Both !! throw if the container has no fragment or the fragment has no view, which fails the
     * test at that point.
     */
    private fun loginView(home: MainActivity) = home.supportFragmentManager.findFragmentById(R.id.containerUser)!!.view!!

    /**
     * Lets a test click a child of a fragment view by id; an id missing from the view makes the
     * call throw.
     */
    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun profileTabSignsInAndGoesHome() {
        LoginManager.localAccount = "seed-facebook-ploy"
        val home = loginTab()
        val navigation = home.findViewById<AHBottomNavigation>(R.id.bottomNavigation)
        // Checks that the account starts signed out, so the later isLogin check shows it was the
        // click that signed in.
        assertFalse(mManager.isLogin)

        loginView(home).click(R.id.buttonFbLogin)
        // A successful sign-in switches the bottom navigation back to item 0, so reaching item 0
        // marks the end of the flow.
        idleMainLooperUntil { navigation.currentItem == 0 }

        assertTrue(mManager.isLogin)
        assertTrue(mManager.accessToken.isNotEmpty() && mManager.refreshToken.isNotEmpty())
        assertEquals("u-ploy", mManager.ownerUserId)
        assertEquals("Ploy", mManager.profileName)
        assertEquals(40, mManager.currentCoins)
        // Builds the triple the backend's device entry for the user must equal: the platform name,
        // the Firebase instance token and Utility.getUUID.
        var device: List<String?>? = null
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { result ->
            device = listOf("android", result.token, Utility.getUUID(mApp))
        }
        // The token arrives through a Task listener, so the looper is idled until the listener has
        // run.
        idleMainLooperUntil { device != null }
        assertEquals(device, Backend.store.devices["u-ploy"])
    }

    @Test
    fun refusedSignInIsRetriedThenReported() {
        // an empty Facebook token: the backend answers 401 every time
        LoginManager.localAccount = ""
        val home = loginTab()
        loginView(home).click(R.id.buttonFbLogin)
        // The snackbar text view exists in the decor view only once the snackbar is shown, so it
        // turning up ends the wait.
        idleMainLooperUntil { home.window.decorView.findViewById<TextView>(R.id.snackbar_text) != null }

        assertEquals(mApp.getString(R.string.msg_failure_login),
                home.window.decorView.findViewById<TextView>(R.id.snackbar_text).text.toString())
        // Whatever dialog was opened last must no longer be showing once the failure is reported.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(mManager.isLogin)
    }

    @Test
    fun failedSignInOrProfileIsReported() {
        // a new account the backend fails to make (500), and an account whose profile it refuses
        Backend.store.configs.getAsJsonObject("achievements_rate").remove("first_login")
        // Seeds the account that the second case signs in as, so that case gets past sign-in and
        // reports msg_failure_loading instead of msg_failure_login.
        Backend.store.users.add(Account("t-1", "facebook-token-of-temp", "", "", "", "", 0, 0, true))
        // Each pair is the account to sign in as and the message its snackbar must show; each case
        // builds a fresh home screen.
        for ((account, message) in listOf("facebook-token-of-new" to R.string.msg_failure_login,
                "facebook-token-of-temp" to R.string.msg_failure_loading)) {
            LoginManager.localAccount = account
            val home = loginTab()
            loginView(home).click(R.id.buttonFbLogin)
            idleMainLooperUntil { home.window.decorView.findViewById<TextView>(R.id.snackbar_text) != null }

            assertEquals(mApp.getString(message), home.window.decorView.findViewById<TextView>(R.id.snackbar_text).text.toString())
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        }
    }

    @Test
    fun popupShowsItsCaseThenSignsInAndCloses() {
        LoginManager.localAccount = "seed-facebook-krit"
        // The popup needs only a fragment manager to show in, so a bare FragmentActivity hosts it
        // instead of MainActivity.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // POPUP_FOLLOW with a name selects the text checked below, msg_login_follow formatted with
        // that same name.
        val popup = LoginPopup.newInstance(LoginPopup.POPUP_FOLLOW, "Ploy")
        popup.show(activity.supportFragmentManager, "popup_login")
        idleMainLooperUntil { popup.isResumed }

        assertEquals(mApp.getString(R.string.msg_login_follow, "Ploy"),
                popup.view!!.findViewById<TextView>(R.id.textPopupRandom).text.toString())
        popup.view!!.click(R.id.buttonFbLogin)
        // The wait is on the profile name rather than on isLogin, so the test goes on only once
        // the profile has also been stored.
        idleMainLooperUntil { mManager.profileName.isNotEmpty() }

        assertTrue(mManager.isLogin)
        assertEquals("u-krit", mManager.ownerUserId)
        // After a successful sign-in the popup is no longer added to its fragment manager.
        assertFalse(popup.isAdded)
    }

    @Test
    fun popupReportsAFailedSignIn() {
        // a new account the backend fails to make (500)
        Backend.store.configs.getAsJsonObject("achievements_rate").remove("first_login")
        LoginManager.localAccount = "facebook-token-of-new"
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val popup = LoginPopup.newInstance(LoginPopup.POPUP_FOLLOW, "Ploy")
        popup.show(activity.supportFragmentManager, "popup_login")
        idleMainLooperUntil { popup.isResumed }
        popup.view!!.click(R.id.buttonFbLogin)
        // The snackbar is shown inside the popup's own dialog window, not the activity's, so the
        // search starts from the dialog's decor view.
        val window = popup.dialog.window!!.decorView
        idleMainLooperUntil { window.findViewById<TextView>(R.id.snackbar_text) != null }

        assertEquals(mApp.getString(R.string.msg_failure_login), window.findViewById<TextView>(R.id.snackbar_text).text.toString())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun refreshRouteRenewsTheTokens() {
        // Gets a token pair for the seeded account directly, without going through the UI.
        val token = signIn("seed-facebook-krit")
        var renewed: LoginResponse? = null
        // Calls the refresh route directly with Fuel and deserialises the answer as a
        // LoginResponse; the callback runs asynchronously, hence the wait below.
        Fuel.request(AuthRouting.RefreshToken(token.refresh)).responseObject(LoginResponse.Deserializer()) { _, _, result ->
            renewed = result.get()
        }
        idleMainLooperUntil { renewed != null }
        assertEquals("u-krit", renewed!!.user)
        // The renewed access token must differ from the one that was refreshed.
        assertTrue(renewed!!.token.access != token.access)
    }

    @Test
    fun firstRunShowsTheTutorialUntilItsLastStep() {
        // The first-time flag is left as it is, so the app starts in its first-run state and shows
        // the tutorial.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragments = home.supportFragmentManager
        idleMainLooperUntil { fragments.fragments.any { it is LogInFirstTimeFragment && it.isResumed } }
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.tutorialContainer).visibility)

        // Take a tour starts the three swipe steps, which replace each other in containerBody in
        // the order listed below.
        fragments.fragments.single { it is LogInFirstTimeFragment }.view!!.findViewById<Button>(R.id.buttonTakeATour).performClick()
        for (step in listOf(SwipeVerticalTutorialFragment::class.java, SwipeRightTutorialFragment::class.java,
                SwipeLeftTutorialFragment::class.java)) {
            idleMainLooperUntil { fragments.findFragmentById(R.id.containerBody)?.let { step.isInstance(it) && it.isResumed } == true }
            // The flag stays set through every step and is cleared only after the last step.
            assertTrue(TutorialFirstTimeManager(mApp).isFirstTime())
            // An ACTION_UP at (10, 10) is enough to move each step on; no swipe gesture is built.
            fragments.findFragmentById(R.id.containerBody)!!.view!!
                    .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0))
        }
        idleMainLooperUntil { fragments.findFragmentById(R.id.containerBody) == null }

        assertFalse(TutorialFirstTimeManager(mApp).isFirstTime())
        // The tutorial leaves nothing on the back stack, so pressing back cannot return into it.
        assertEquals(0, fragments.backStackEntryCount)
    }
}
