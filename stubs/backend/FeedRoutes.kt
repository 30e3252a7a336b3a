/*
 * The backend replacement (see Backend.kt): the recommend feed (RecommendRouting; without the
 * videos of users the viewer blocked) and the achievement claims (DailyAccessPresenter).
 */
package backend

import java.util.concurrent.TimeUnit

internal fun feedRoutes(server: Backend) = with(server) {

    get("/core/v1/recommend") { call ->
        val viewer = store.viewer(call)
        val videos = store.videos.filter { (it.status ?: "PUBLISH") == "PUBLISH" && !store.isBlocked(viewer.id, it.user) }
                .sortedByDescending { it.date }
        call.page(videos).map { store.videoView(it) }
    }

    post("/core/v1/achievements/claim") { call ->
        val user = store.user(call)
        val type = call.json.get("achievement_type")?.asString
        if (type != "DAILY_ACCESS") throw Fail(400, "unknown achievement $type")
        val today = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis())
        val days = store.claims.getOrPut(user.id + type) { HashSet() }
        val claimed = days.add(today)
        val inRow = generateSequence(today) { it - 1 }.takeWhile { it in days }.count()
        if (claimed) {
            val rates = store.configs.getAsJsonObject("achievements_rate").getAsJsonArray("daily_access")
            user.coins += rates[(inRow - 1) % rates.size()].asInt
        }
        AchieveResponse(claimed, AchieveData(inRow))
    }
}
