/*
 * The backend replacement (see Backend.kt): the player's actions. shakes/send (ShakesPresenter)
 * spends the configs' coin_rate of the signed-in user's coins per shake and adds the configs'
 * shakes_rate to the video's shakes; counter/{slug} (ShareCountPresenter) counts a share;
 * reports/{slug} (ReportVideoPresenter) keeps a signed-in user's report with one of the configs'
 * report reasons.
 */
package backend

internal fun playerRoutes(server: Backend) = with(server) {

    fun video(slug: String) = store.videos.firstOrNull { it.slug == slug } ?: throw Fail(404, "no video $slug")

    post("/core/v1/shakes/send") { call ->
        val user = store.user(call)
        val video = video(call.json.get("slug")?.asString ?: "")
        val count = call.json.get("shakes_count")?.asInt ?: 0
        val cost = count * store.configs.get("coin_rate").asInt
        if (count < 1) throw Fail(400, "shakes_count must be at least 1")
        if (video.user == user.id) throw Fail(400, "a user can't shake his own video")
        if (user.coins < cost) throw Fail(402, "not enough coins")
        user.coins -= cost
        video.shakes += count * store.configs.get("shakes_rate").asInt
        mapOf("coins_balance" to user.coins)
    }

    put("/core/v1/counter/{slug}") { call ->
        val video = video(call.args[0])
        if (call.json.get("action")?.asString != "shares" || call.json.get("model")?.asString != "cover") {
            throw Fail(400, "only shares of a cover are counted")
        }
        video.shares++
        store.videoView(video).counter
    }

    post("/core/v1/reports/{slug}") { call ->
        val user = store.user(call)
        val video = video(call.args[0])
        val index = call.json.get("index")?.asInt
        if (store.configs.getAsJsonArray("reasons").none { it.asJsonObject.get("index").asInt == index }) {
            throw Fail(400, "no report reason $index")
        }
        Report(user.id, video.slug, index!!).also { store.reports.add(it) }
    }
}
