/*
 * The backend replacement (see Backend.kt): one contest with its videos (ContestRouting.getContest:
 * the contest, its Top, Hot and Fresh lists) and the lists' lazy loads (ContestRouting's
 * top/hot/fresh with filter[skip]). Top is by shakes, Hot by shares and comments, Fresh newest first.
 */
package backend

internal fun contestRoutes(server: Backend) = with(server) {

    fun contestVideos(call: Call, slug: String, list: String): List<Video> {
        val viewer = store.viewer(call)
        val videos = store.videos.filter {
            it.contest == store.contest(slug).slug && (it.status ?: "PUBLISH") == "PUBLISH" && !store.isBlocked(viewer.id, it.user)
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
        val lists = listOf("top", "hot", "fresh").map { list -> call.page(contestVideos(call, slug, list)).map { store.videoView(it) } }
        mapOf("contest" to store.contestView(store.contest(slug)), "top" to lists[0], "hot" to lists[1], "fresh" to lists[2])
    }

    get("/core/v1/contests/{slug}/{list}") { call ->
        call.page(contestVideos(call, call.args[0], call.args[1])).map { store.videoView(it) }
    }
}
