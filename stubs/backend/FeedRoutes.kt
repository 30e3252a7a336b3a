/*
 * The backend replacement (see Backend.kt): the recommend feed (RecommendRouting; without the
 * videos of users the viewer blocked) and the achievement claims (DailyAccessPresenter, AchievementPresenter).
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

    // DAILY_ACCESS pays the configs' daily_access rate of the day in a row; DAILY_SHARE and
    // DAILY_COMMENT pay once a day, FIRST_UPLOAD once ever, their configs' rates
    post("/core/v1/achievements/claim") { call ->
        val user = store.user(call)
        val type = call.json.get("achievement_type")?.asString
        val rates = store.configs.getAsJsonObject("achievements_rate")
        if (type !in listOf("DAILY_ACCESS", "DAILY_SHARE", "DAILY_COMMENT", "FIRST_UPLOAD")) throw Fail(400, "unknown achievement $type")
        val today = if (type == "FIRST_UPLOAD") 0 else TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis())
        val days = store.claims.getOrPut(user.id + type) { HashSet() }
        val claimed = days.add(today)
        val inRow = generateSequence(today) { it - 1 }.takeWhile { it in days }.count()
        if (claimed) {
            user.coins += if (type == "DAILY_ACCESS") rates.getAsJsonArray("daily_access").let { it[(inRow - 1) % it.size()].asInt }
            else rates.get(type!!.lowercase()).asInt
        }
        AchieveResponse(claimed, AchieveData(inRow))
    }
}
