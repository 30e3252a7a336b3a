/*
 * The backend replacement (see Backend.kt): the discover tab (HomeRouting: the banners' featured
 * hashtags from the seed, the ended contests and the popular hashtags, and the contest lists' lazy
 * loads), the hashtag list with its lazy load and autocomplete (HashtagRouting's base path), one
 * hashtag with its published videos, newest first, and their lazy load (HashtagRouting's
 * GetHashtagWithVideo and GetHashtagVideoLazyload), and one video by its slug (CoverRouting,
 * CommentRouting.GetVideo).
 */
package backend

internal fun homeRoutes(server: Backend) = with(server) {

    // ended contests, the latest ended first
    fun pastContests() = store.contests.filter { it.expire < System.currentTimeMillis() }.sortedByDescending { it.expire }

    // hashtags by the number of published videos that carry them
    fun popularHashtags() = store.hashtags.sortedByDescending { hashtag ->
        store.videos.count { (it.status ?: "PUBLISH") == "PUBLISH" && hashtag.slug in it.hashtags }
    }

    get("/core/v1/homeWithHashtag") { call ->
        Home(FeatureDiscover(store.feature.map { store.hashtag(it) }),
                call.page(pastContests()).map { store.contestView(it) }, call.page(popularHashtags()))
    }

    get("/core/v1/homeWithHashtag/{list}") { call ->
        val now = System.currentTimeMillis()
        val contests = when (call.args[0]) {
            "pass-contest" -> pastContests()
            "present-contest" -> store.contests.filter { it.release <= now && now <= it.expire }.sortedBy { it.expire }
            else -> throw Fail(404, "no contest list ${call.args[0]}")
        }
        Home(FeatureDiscover(emptyList()), call.page(contests).map { store.contestView(it) }, emptyList())
    }

    // ?hashtag=<typed text, without '#'> keeps the hashtags that start with it
    get("/core/v1/hashtags") { call ->
        val text = call.query["hashtag"]?.trim()?.removePrefix("#")
        call.page(popularHashtags().filter { text == null || it.hashtag.removePrefix("#").startsWith(text, true) })
    }

    get("/core/v1/hashtags/{slug}") { call ->
        val viewer = store.viewer(call)
        val hashtag = store.hashtags.firstOrNull { it.slug == call.args[0] } ?: throw Fail(404, "no hashtag ${call.args[0]}")
        val videos = store.videos.filter {
            hashtag.slug in it.hashtags && (it.status ?: "PUBLISH") == "PUBLISH" && !store.isBlocked(viewer.id, it.user)
        }.sortedByDescending { it.date }
        HashtagWithVideo(hashtag, call.page(videos).map { store.videoView(it) })
    }

    get("/core/v1/covers/{slug}") { call ->
        store.videoView(store.videos.firstOrNull { it.slug == call.args[0] } ?: throw Fail(404, "no video ${call.args[0]}"))
    }
}

class HashtagWithVideo(val hashtags: Hashtag, val covers: List<VideoView>)
