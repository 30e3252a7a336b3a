package com.galsalor

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galsalor.home.SplashScreenActivity
import com.galsalor.tutorial.TutorialFirstTimeManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start, run by hand (README, "Start the app"; surefire leaves it out of the tests):
 * starts the backend replacement, launches the launcher activity, lets the splash hand over to
 * MainActivity, prints what the home screen shows and saves a picture of it in target/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {

    @get:Rule
    val backend = BackendRule()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // past the first-run tutorial (sign in or take the tour), to the home screen itself
        TutorialFirstTimeManager(app).setFirstTime(false)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashScreenActivity::class.java)
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, launcher).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        val next = shadowOf(splash).nextStartedActivity
        println("The splash handed over to ${next.component!!.className}")

        val home = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val videos = home.findViewById<RecyclerView>(R.id.recyclerViewVideo)
        idleMainLooperUntil { (videos.adapter?.itemCount ?: 0) > 0 && videos.childCount > 0 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        println("The home screen shows:")
        printTexts(home.window.decorView)
        val root = home.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File(System.getProperty("build.dir", "target"), "home.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
