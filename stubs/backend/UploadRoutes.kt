/*
 * The backend replacement (see Backend.kt): the upload of a clip (UploadPresenter), multipart
 * users/contests/register/{slug} into a running contest and users/cover/register as a cover under
 * its hashtags. The parts full_video, teaser_path and cover_image are kept in Store.files; the
 * fields are hashtags (slugs of existing hashtags), caption and hashtags_new (texts with '#', made
 * into hashtags unless they exist). The new video joins Store.videos, so the contest's lists, the
 * hashtag's videos and the uploader's videos show it, and so do the uploader's followers'
 * notifications (NotificationRoutes.kt).
 * A body over the system property backend.upload.limit (bytes, 100 MB unless set) gets 413. The
 * answer is the contest, or for a cover the new video.
 */
package backend

import java.net.URLConnection

internal fun uploadRoutes(server: Backend) = with(server) {

    fun register(call: Call, contest: Contest?): Any {
        val user = store.user(call)
        if (call.body.size > (System.getProperty("backend.upload.limit")?.toLong() ?: 100L * 1024 * 1024)) {
            throw Fail(413, "request entity too large")
        }
        if (contest != null && store.contestView(contest).let { it.isEnd || contest.release > System.currentTimeMillis() }) {
            throw Fail(403, "the contest ${contest.slug} is not open")
        }
        val parts = call.parts
        fun field(name: String) = parts.firstOrNull { it.name == name && it.fileName == null }?.let { String(it.data, Charsets.UTF_8) } ?: ""
        fun file(name: String): String {
            val part = parts.firstOrNull { it.name == name && it.data.isNotEmpty() } ?: throw Fail(400, "no $name")
            val fileName = (part.fileName ?: name).replace(Regex("[^A-Za-z0-9._-]"), "_")
            val path = "uploads/${user.id}/${store.nextId("f")}-$fileName"
            store.files[path] = StoredFile(part.type?.takeIf { !it.contains('*') }
                    ?: URLConnection.guessContentTypeFromName(fileName) ?: "application/octet-stream", part.data)
            return path
        }
        val named = field("hashtags").split(',').filter { it.isNotBlank() }.map { slug ->
            store.hashtags.firstOrNull { it.slug == slug }?.slug ?: throw Fail(400, "no hashtag $slug")
        }
        val typed = field("hashtags_new").split(',').map { it.trim() }.filter { it.length > 1 && it.startsWith("#") }.map { text ->
            (store.hashtags.firstOrNull { it.hashtag.equals(text, true) }
                    ?: Hashtag(store.nextId("h"), text, store.nextId(text.substring(1).lowercase()), "").also { store.hashtags.add(it) }).slug
        }
        val hashtags = (named + typed).distinct()
        if (contest == null && hashtags.isEmpty()) throw Fail(400, "a cover needs a hashtag")
        val video = Video(store.nextId("v"), user.id, contest?.slug, hashtags, field("caption"), file("cover_image"),
                file("full_video"), file("teaser_path"), null, null, "PUBLISH", 0, 0, 0, 0)
        video.date = System.currentTimeMillis()
        store.videos.add(video)
        return contest?.let { store.contestView(it) } ?: store.videoView(video)
    }

    post("/core/v1/users/contests/register/{slug}") { call -> register(call, store.contest(call.args[0])) }

    post("/core/v1/users/cover/register") { call -> register(call, null) }
}
