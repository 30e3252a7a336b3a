/*
 * The backend replacement (see Backend.kt): one contest with its videos (ContestRouting.getContest:
 * the contest, its Top, Hot and Fresh lists) and the lists' lazy loads (ContestRouting's
 * top/hot/fresh with filter[skip]: the same object, with the asked list's next page under its own
 * name and the other two empty). Top is by shakes, Hot by shares and comments, Fresh newest first.
 */
package backend

internal fun contestRoutes(server: Backend) = with(server) {

    // viewer: the account whose blocks hide videos, if any
    fun contestVideos(viewer: String?, slug: String, list: String): List<Video> {
        val videos = store.videos.filter {
            it.contest == store.contest(slug).slug && (it.status ?: "PUBLISH") == "PUBLISH" && !store.isBlocked(viewer ?: "", it.user)
        }
        return when (list) {
            "top" -> videos.sortedByDescending { it.shakes }
            "hot" -> videos.sortedByDescending { it.shares + it.comments }
            "fresh" -> videos.sortedByDescending { it.date }
            else -> throw Fail(404, "no contest list $list")
        }
    }

    get("/core/v1/contests/{slug}") { call ->
        val slug = call.args[0]
        val viewer = store.viewer(call).id
        val lists = listOf("top", "hot", "fresh").map { list -> call.page(contestVideos(viewer, slug, list)).map { store.videoView(it) } }
        mapOf("contest" to store.contestView(store.contest(slug)), "top" to lists[0], "hot" to lists[1], "fresh" to lists[2])
    }

    // the app sends the user's token here even when signed out: without one, nothing is hidden
    get("/core/v1/contests/{slug}/{list}") { call ->
        val viewer = call.token?.let { store.tokens[it] }
        val videos = call.page(contestVideos(viewer, call.args[0], call.args[1])).map { store.videoView(it) }
        mapOf("contest" to store.contestView(store.contest(call.args[0])), "top" to emptyList<VideoView>(),
                "hot" to emptyList<VideoView>(), "fresh" to emptyList<VideoView>(), call.args[1] to videos)
    }
}
