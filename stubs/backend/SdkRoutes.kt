/*
 * The backend replacement (see Backend.kt): the session-recording SDK's server, on the host its
 * ApiClient names (sdk.cyvazo.example). rec/init gives a visitor id per visitor and a project id per
 * API key, the writer hosts (this server) and the project's recording and analytics allow flags;
 * rec/find a session id per session and a recording id per batch; rec/identify and rec/update keep
 * the user identifier and properties of a project's user and of a session; the writer's multipart
 * write keeps a batch (video_data, event_data, record_data) with its session, and
 * rec/events/android the event batches. The state is kept in JDK types in the system properties,
 * as Backend.configs is, so that a test in another Robolectric class loader reads what the server
 * has; Backend.reset() clears it.
 */
package backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The SDK server's records of one kind by id: "projects" by API key, "visitors" by vid, "users" by
 * pid/user identifier, "sessions" by sid (with their "batches" and "events"), "records" by rid.
 */
@Suppress("UNCHECKED_CAST")
fun sdkState(kind: String): MutableMap<String, MutableMap<String, Any?>> = synchronized(System.getProperties()) {
    System.getProperties().getOrPut("backend.sdk.$kind") { ConcurrentHashMap<String, MutableMap<String, Any?>>() }
} as MutableMap<String, MutableMap<String, Any?>>

internal fun sdkReset() = listOf("projects", "visitors", "users", "sessions", "records").forEach { sdkState(it).clear() }

private fun JsonObject.string(name: String) = get(name)?.takeIf { !it.isJsonNull }?.asString

@Suppress("UNCHECKED_CAST")
internal fun sdkRoutes(server: Backend) = with(server) {

    post("/rec/init") { call ->
        val apiKey = call.json.string("apiKey") ?: throw Fail(401, "no api key")
        val project = sdkState("projects").getOrPut(apiKey) {
            hashMapOf("pid" to "pid-" + UUID.randomUUID(), "recording" to true, "analytics" to true)
        }
        val pid = project["pid"] as String
        val vid = call.json.string("visitorId")?.takeIf { sdkState("visitors")[it]?.get("pid") == pid } ?: "vid-" + UUID.randomUUID()
        val visitor = sdkState("visitors").getOrPut(vid) { hashMapOf("pid" to pid) }
        call.json.string("userIdentifier")?.let {
            visitor["user"] = it
            visitor["properties"] = call.json.string("userProperties")
        }
        val host = call.header("Host")?.substringBefore(':')
        mapOf("ok" to true, "vid" to vid, "pid" to pid,
                "recording" to mapOf("allowed" to project["recording"], "writerHost" to host),
                "analytics" to mapOf("allowed" to project["analytics"], "writerHost" to host),
                "options" to mapOf("storeGroup" to pid))
    }

    // a sid of this visitor keeps its session; none (the first batch) or another starts a new one
    post("/rec/find") { call ->
        val pid = call.json.string("pid")
        val vid = call.json.string("vid") ?: throw Fail(400, "no vid")
        if (sdkState("visitors")[vid]?.get("pid") != pid) throw Fail(404, "no visitor $vid in project $pid")
        val sid = call.query["sid"]?.takeIf { sdkState("sessions")[it]?.get("vid") == vid } ?: "sid-" + UUID.randomUUID()
        sdkState("sessions").getOrPut(sid) {
            hashMapOf("pid" to pid, "vid" to vid, "batches" to ArrayList<Map<String, Any?>>(), "events" to ArrayList<String>())
        }
        val rid = "rid-" + UUID.randomUUID()
        sdkState("records")[rid] = hashMapOf("sid" to sid)
        mapOf("ok" to true, "sid" to sid, "rid" to rid)
    }

    post("/rec/identify") { call ->
        val project = sdkState("projects")[call.json.string("apiKey")] ?: throw Fail(401, "unknown api key")
        val user = call.json.string("userIdentifier") ?: throw Fail(400, "no user identifier")
        sdkState("users")["${project["pid"]}/$user"] = hashMapOf("properties" to call.json.string("userProperties"))
        mapOf("ok" to true)
    }

    post("/rec/update") { call ->
        val session = sdkState("sessions")[call.json.string("sid")]?.takeIf { it["vid"] == call.json.string("vid") }
                ?: throw Fail(404, "no session ${call.json.string("sid")}")
        session["user"] = call.json.string("userIdentifier")
        session["properties"] = call.json.string("userProperties")
        mapOf("ok" to true)
    }

    post("/write") { call ->
        val rid = call.query["rid"]
        val session = sdkState("sessions")[sdkState("records")[rid]?.get("sid")] ?: throw Fail(404, "no recording $rid")
        val parts = call.parts.associateBy { it.name }
        val batch = listOf("video_data", "event_data", "record_data").associateWith {
            parts[it]?.data ?: throw Fail(400, "no $it")
        }.mapValues { if (it.key == "video_data") it.value else String(it.value, Charsets.UTF_8) } +
                mapOf("rid" to rid, "group" to call.query["group"], "duration" to call.query["duration"]?.toLong())
        (session["batches"] as MutableList<Map<String, Any?>>).add(batch)
        mapOf("ok" to true)
    }

    post("/rec/events/android") { call ->
        val sid = call.query["sid"]
        val session = sdkState("sessions")[sid]?.takeIf { sdkState("records")[call.query["rid"]]?.get("sid") == sid && it["vid"] == call.query["vid"] }
                ?: throw Fail(404, "no recording ${call.query["rid"]} of session $sid")
        val events = JsonParser().parse(String(call.body, Charsets.UTF_8)).asJsonArray
        (session["events"] as MutableList<String>).addAll(events.map { it.toString() })
        mapOf("ok" to true)
    }
}
