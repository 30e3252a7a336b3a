/*
 * Runs the SDK under Robolectric against the backend replacement and checks two things: what it
 * writes under the app's files folder and what reaches the server's state. Each test shows
 * activities through show(), which keeps their controllers. The @After step uses that list to send
 * them to the background and wait for the session to close, so tests that stop an activity early
 * remove it from the list first. The backend rule resets server state and device() sets up the
 * device before each test. Helpers find session files by the current session name and read server
 * events, stored as JSON strings, from sdkState.
 */
package com.cyvazo.sdk.smartlook

import android.app.Activity
import android.app.ListActivity
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import backend.sdkState
import com.cyvazo.sdk.smartlook.analytics.SessionManager
import com.cyvazo.sdk.smartlook.analytics.capture.ActivityTracker
import com.cyvazo.sdk.smartlook.analytics.tracking.Tracker
import com.cyvazo.sdk.smartlook.analytics.video.EncodeQueue
import com.cyvazo.sdk.smartlook.core.Identity
import com.cyvazo.sdk.smartlook.network.api.ApiService
import com.cyvazo.sdk.smartlook.recording.ApiClient
import com.cyvazo.sdk.smartlook.session.model.EventBatch
import com.cyvazo.sdk.smartlook.session.model.InitResponse
import com.galsalor.BackendRule
import com.galsalor.R
import com.galsalor.idleMainLooperUntil
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/**
 * The SDK as MainApplication starts it, against its server's replacement (stubs/backend/SdkRoutes.kt).
 * The SDK keeps its state in statics, as for one process: a sandbox of its own (its util package
 * instrumented, which reads no clock and holds no Retrofit interface) starts it fresh, whatever
 * activities other test classes left started.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.cyvazo.sdk.smartlook.util"])
class SdkTest {

    @get:Rule
    val backend = BackendRule()

    /**
     * A getter, read on each use, so it gives the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Controllers of shown activities, in start order; background() pauses and stops each, so a
     * test that stops one itself removes it first.
     */
    private val started = ArrayList<ActivityController<out Activity>>()

    /** A device on Wi-Fi with free storage and an H.264 encoder, which the SDK needs to record and upload. */
    @Before
    fun device() {
        // An active Wi-Fi network in the connected state.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Storage of 1 shl 20 (1,048,576) blocks with 1 shl 19 free and available, so half the
        // disk is free.
        ShadowStatFs.registerStats(app.filesDir, 1 shl 20, 1 shl 19, 1 shl 19)
        // An encoder taking surface input for AVC at 320x640, so a lookup for an H.264 encoder
        // finds one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 640))
                        .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build())
                .build())
    }

    /** The app goes to the background: Flusher closes the session before the next test. */
    @After
    fun background() {
        started.forEach { it.pause().stop() }
        // Waits on the main looper, up to 20 s, until no current session is left, so the next test
        // starts a new one.
        idleMainLooperUntil { SessionManager.getSession("") == null }
    }

    /** Shows a screen; with content, a button and a text field on white. */
    private fun <T : Activity> show(type: Class<T>, content: Boolean = true): T {
        // Only created here, so content can be set as onCreate would before the rest of the
        // lifecycle runs.
        val controller = Robolectric.buildActivity(type).create()
        if (content) controller.get().setContentView(LinearLayout(controller.get()).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            // The empty click listener makes the button clickable, so a tap on it is handled as a
            // click.
            addView(Button(context).apply { id = android.R.id.button1; text = "Send"; setOnClickListener { } })
            addView(EditText(context).apply { id = android.R.id.edit; setText("secret") })
        })
        // Brings the activity to the foreground with its window attached; the kept controller lets
        // background() stop it.
        started.add(controller.start().postCreate(null).resume().visible())
        return controller.get()
    }

    private fun tap(view: View) {
        // The tap lands at the view's centre in screen coordinates: a 200x100 view at (0, 50) is
        // tapped at (100, 100).
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        val time = SystemClock.uptimeMillis()
        // Down and up share one time and one point, a tap with no movement, sent from the root
        // view down to the target.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
    }

    /** A new screen ends a batch once the batch is 5 s old. */
    private fun changeScreenAfterBatchStart(batchStart: Long) {
        // 5100 ms is the 5 s batch age plus a 100 ms margin, counted from the time the caller
        // passes in.
        idleMainLooperUntil { System.currentTimeMillis() > batchStart + 5100 }
        // Shown bare; its appearance is the screen change that ends the batch, and background()
        // stops it too.
        show(ListActivity::class.java, false)
    }

    /**
     * The session name is read at each call, so the path follows whichever session is current
     * then.
     */
    private fun sessionFile(path: String) = File(app.filesDir, "sessions/${SessionManager.getSessionName()}/$path")

    /**
     * Throws if the file is missing or not a JSON object, which fails the test.
     */
    private fun json(file: File) = JsonParser().parse(file.readText()).asJsonObject

    @Suppress("UNCHECKED_CAST")
    private fun serverEvents(session: Map<String, Any?>?) = (session?.get("events") as List<String>? ?: listOf())
            .map { JsonParser().parse(it).asJsonObject }

    /**
     * singleOrNull gives null while the server holds no session or more than one, so the list is
     * empty then.
     */
    private fun serverEvents() = serverEvents(sdkState("sessions").values.singleOrNull())

    /**
     * Throws if the event has no props object or lacks that property.
     */
    private fun JsonObject.props(name: String) = getAsJsonObject("props")[name].asString

    @Test
    fun theFirstActivityStartsASessionWithTheServersSettings() {
        show(Activity::class.java)
        idleMainLooperUntil { SessionManager.hasCurrentRecording() }

        val init = json(sessionFile("session_setting/session_init_info.txt"))
        val find = json(sessionFile("session_setting/0/session_recording_info.txt"))
        // The recording's session id must name a session the server holds; !! fails the test
        // otherwise.
        val session = sdkState("sessions")[find["sid"].asString]!!
        assertEquals(init["vid"].asString, session["vid"])
        assertEquals(init["pid"].asString, session["pid"])
        assertEquals(Identity.getVisitorId(), init["vid"].asString)
        assertEquals("sdk.cyvazo.example", init.getAsJsonObject("recording")["writerHost"].asString)
        // The recording id stored on the server points back to the same session.
        assertEquals(find["sid"].asString, sdkState("records")[find["rid"].asString]!!["sid"])
    }

    @Test
    fun screensAndTapsLandInTheBatchsSessionData() {
        val activity = show(Activity::class.java)
        // Time of the first screen, from which changeScreenAfterBatchStart counts the batch's age.
        val start = System.currentTimeMillis()
        // The tap goes out only once a recording exists and the window's callback is a
        // TouchWindowCallback.
        idleMainLooperUntil { SessionManager.hasCurrentRecording() && activity.window.callback.javaClass.simpleName == "TouchWindowCallback" }
        tap(activity.findViewById(android.R.id.button1))
        changeScreenAfterBatchStart(start)

        val data = json(sessionFile("session/0/session.txt"))
        // Both screens appear, in the order shown, by class name.
        assertEquals(listOf("Activity", "ListActivity"), data["vc_appear_events"].asJsonArray.map { it.asJsonObject["vc_class_name"].asString })
        val gesture = data["selector_events"].asJsonArray.single().asJsonObject
        assertEquals("android:id/button1", gesture["selector_name"].asString)
        assertEquals("Button", gesture["instance_class_name"].asString)
        // The single tap gives one selector event and one touch.
        assertEquals(1, data["touches"].asJsonArray.size())
        // Events reach the server after the files are written, so this waits for both a url and a
        // click event.
        idleMainLooperUntil { serverEvents().map { it["type"].asString }.containsAll(listOf("url", "click")) }
        assertEquals("Activity", serverEvents().first { it["type"].asString == "url" }["pageUrl"].asString)
    }

    @Test
    fun framesAreCapturedEveryHalfSecond() {
        show(Activity::class.java)
        // Frames are numbered from 0, so 2.jpg is the third.
        val batch = sessionFile("video_images/0")
        // a frame is logged just after its file is written
        idleMainLooperUntil { File(batch, "2.jpg").exists() && ActivityTracker.frames.size >= 3 }
        // Captures every 500 ms make the first three frames last at least 1000 ms together.
        assertTrue(ActivityTracker.frames.take(3).sumOf { it.duration } >= 1000)
    }

    @Test
    fun framesGoOnWhileATextureViewHasNoSurfaceYet() {
        // commit() writes synchronously, so the flag is set before the activity starts.
        app.getSharedPreferences("cyvazo_sdk_identity", 0).edit().putBoolean("texture_capture_enabled", true).commit()
        val activity = show(Activity::class.java)
        idleMainLooperUntil { ActivityTracker.frames.isNotEmpty() }
        (activity.findViewById<View>(android.R.id.button1).parent as ViewGroup).addView(TextureView(activity))
        val captured = ActivityTracker.frames.size
        // Two more frames must follow the TextureView; if capture stopped there, the wait throws
        // after 20 s.
        idleMainLooperUntil { ActivityTracker.frames.size >= captured + 2 }
    }

    @Test
    fun aScreenshotIsSavedAndItsThreadEnds() {
        show(Activity::class.java)
        var drawer: Thread? = null
        val view = object : View(app) {
            override fun onDraw(canvas: Canvas) { drawer = Thread.currentThread() }
        }.apply { layout(0, 0, 100, 200) }
        ActivityTracker.captureScreenshot(view, "still")
        // drawer?.isAlive == false is false while drawer is null, so the wait needs a drawing
        // thread that has ended and the file written.
        idleMainLooperUntil { sessionFile("static_screen/still.jpg").exists() && drawer?.isAlive == false }
    }

    @Test
    fun aScreenshotUploadGoesToTheUrlItIsGiven() {
        val url = "https://sdk.cyvazo.example/rec/screenshot"
        // Only built, never executed; its request shows where it would go.
        val call = ApiClient.getRetrofit().create(ApiService::class.java).uploadScreenshot(EventBatch(ArrayList()), url)
        // The passed URL is used unchanged.
        assertEquals(url, call.request().url().toString())
    }

    /**
     * VideoEncoder's MediaCodec input surface can't run under Robolectric, so its encoding fails
     * here; the test writes what it writes on success and hands the batch on as its callback does.
     */
    @Suppress("UNCHECKED_CAST")
    @Test
    fun anEncodedBatchIsKeptWhileTheWriterRefusesItThenUploadedAndRemoved() {
        show(Activity::class.java)
        val start = System.currentTimeMillis()
        val name = SessionManager.getSessionName()
        idleMainLooperUntil { SessionManager.hasCurrentRecording() && File(sessionFile("video_images/0"), "0.jpg").exists() }
        changeScreenAfterBatchStart(start)

        // Any bytes do: the checks only compare them with what the server stores.
        val video = "an H.264 video".toByteArray()
        sessionFile("video_images/0").mkdirs()
        sessionFile("video_images/0/session_record.mp4").writeBytes(video)
        sessionFile("video_images/0/config_duration.txt").writeText("5500")
        // the writer knows no recording id: it answers 404
        val records = HashMap(sdkState("records"))
        sdkState("records").clear()
        // Hands batch 0 on as the encoder's success callback does.
        EncodeQueue().onEncodingSuccess(name, false, 0)
        val calls = (ApiClient.getRetrofit().callFactory() as OkHttpClient).dispatcher()
        // Waits until OkHttp runs no call, then idles the main looper so the refusal is handled
        // before the check.
        idleMainLooperUntil { calls.runningCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
        // After the refused upload the video stays on disk.
        assertTrue(sessionFile("video_images/0/session_record.mp4").exists())

        // With the records back, the writer accepts the same batch.
        sdkState("records").putAll(records)
        EncodeQueue().onEncodingSuccess(name, false, 0)
        idleMainLooperUntil { !sessionFile("video_images/0").exists() && !sessionFile("session/0").exists() }

        // Exactly one batch on the only session: the refused try stored nothing.
        val batch = (sdkState("sessions").values.single()["batches"] as List<Map<String, Any?>>).single()
        assertArrayEquals(video, batch["video_data"] as ByteArray)
        assertEquals(5500L, batch["duration"])
        assertEquals(name, JsonParser().parse(batch["event_data"] as String).asJsonObject["sessionName"].asString)
        // recordKey is the batch number.
        assertEquals("0", JsonParser().parse(batch["record_data"] as String).asJsonObject["recordKey"].asString)
    }

    @Test
    fun trackedEventsAreFlushedToTheServerWithTheSessionAndUserProperties() {
        show(Activity::class.java)
        idleMainLooperUntil { SessionManager.hasCurrentRecording() }
        // Session and user properties are set before the events, so the events carry them.
        Tracker.updateSessionProperties(JSONObject().put("plan", "free"))
        Tracker.updateUserProperties(JSONObject().put("country", "TH"))
        Tracker.trackCustomEvent("level up", JSONObject().put("level", "3"))
        Tracker.trackErrorEvent("IOException", "disk full")
        Tracker.trackEventWithBundle("share", Bundle().apply { putString("from", "feed") })
        Tracker.trackEventWithJson("follow", JSONObject().put("to", "profile"))
        // The wait below ends only once more than 100 events reached the server.
        repeat(100) { Tracker.trackEvent("tap") }
        idleMainLooperUntil { serverEvents().size > 100 }

        // associateBy keeps the last event of each name, so the 100 taps give one entry.
        val events = serverEvents().associateBy { it["name"].asString }
        assertEquals("custom", events.getValue("level up")["type"].asString)
        assertEquals("3", events.getValue("level up").props("level"))
        assertEquals("error", events.getValue("IOException")["type"].asString)
        assertEquals("disk full", events.getValue("IOException").props("ErrorMessage"))
        assertEquals("VANILLA_ICE_CREAM 35", events.getValue("IOException").props("os"))
        // share and follow keep their own property, tap carries the session property plan, and all
        // three carry the user property country.
        for ((name, key, value) in listOf(Triple("share", "from", "feed"), Triple("follow", "to", "profile"), Triple("tap", "plan", "free"))) {
            assertEquals(value, events.getValue(name).props(key))
            assertEquals("TH", events.getValue(name).props("country"))
        }
    }

    @Test
    fun aPendingIdentifyIsSentAfterInitAndTheUpdateBeforeAnUpload() {
        // Set before the first screen, so the identify waits for the init answer.
        Identity.setUserProperties("{\"plan\":\"gold\"}")
        Identity.setUserIdentifier("user-42")
        show(Activity::class.java)
        idleMainLooperUntil { Identity.isIdentified() && SessionManager.hasCurrentRecording() }
        // The project is found by the app's API key; the user is stored under pid/user-42.
        val pid = sdkState("projects")[app.getString(R.string.sdk_api_key)]!!["pid"]
        assertEquals("{\"plan\":\"gold\"}", sdkState("users")["$pid/user-42"]!!["properties"])
        assertTrue(Identity.hasPendingUpdate())

        // 101 events lead to an upload, before which the pending update goes out.
        repeat(101) { Tracker.trackEvent("tap") }
        idleMainLooperUntil { !Identity.hasPendingUpdate() }
        assertEquals("user-42", sdkState("sessions").values.single()["user"])
    }

    @Test
    fun aSessionLeftOnDiskIsUploadedAndRemovedAtTheNextStart() {
        show(Activity::class.java)
        val name = SessionManager.getSessionName()
        Tracker.trackCustomEvent("left behind", null)
        // to the background before the server's answers are read
        started.removeAt(0).pause().stop()
        val end = System.currentTimeMillis() + 5000
        // Sleeps instead of idling the main looper, so answers posted there stay unread; after 5 s
        // it moves on even with the session open.
        while (SessionManager.getSession("") != null && System.currentTimeMillis() < end) Thread.sleep(10)
        val left = File(app.filesDir, "sessions/$name")
        // The event is still in the session's analytics folder.
        assertTrue(File(left, "analytics").walk().any { it.isFile })

        show(Activity::class.java)
        idleMainLooperUntil { !left.exists() }
        // The old events may land in any server session, so each is searched.
        assertTrue(sdkState("sessions").values.any { session -> serverEvents(session).any { it["name"].asString == "left behind" } })
    }

    @Test
    fun anInitAnswerReadAsFlusherClosesTheSessionClearsThatSessionsEvents() {
        show(Activity::class.java)
        // Captured while open, so the answer can be given to it after it closes.
        val session = SessionManager.getSession("")
        Tracker.trackEvent("tap")
        started.removeAt(0).pause().stop()
        idleMainLooperUntil { SessionManager.getSession("") == null }
        // the main thread reads the answer while Flusher's thread closes the session
        session.setInitUserResponse(Gson().fromJson("""{"ok":true,"recording":{"allowed":true},"analytics":{"allowed":false}}""", InitResponse::class.java))
        // An answer that disallows analytics leaves no analytics folder for that session, even
        // though it is already closed.
        assertFalse(File(app.filesDir, "sessions/${session.sessionName}/analytics").exists())
    }
}
