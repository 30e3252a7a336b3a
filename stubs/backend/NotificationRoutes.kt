/*
 * The backend replacement (see Backend.kt): the notification feed (NotificationRouting), newest
 * first. It follows from what users did: a new follower (recorded by the follow call) and each
 * published video of a followed user posted since the follow began; and from the contests: each
 * contest released and not yet ended is a new contest, dated at its release.
 */
package backend

internal fun notificationRoutes(server: Backend) = with(server) {

    get("/core/v1/notification") { call ->
        val user = store.user(call)
        fun feed(id: String, date: Long, type: String, uniqId: String, data: DataNotification) =
                Store.date(date).let { NotificationFeed(id, it, it, type, uniqId, data, listOf(user.id)) }

        val followers = store.notifications.filter { it.receiver == user.id }.map {
            val sender = store.account(it.sender)
            // the follower rows show contest_name as the follower's name
            feed(it.id, it.date, it.type, it.uniqId, DataNotification(sender.pictureUrl, sender.name))
        }
        val videos = store.follows.filter { it.follower == user.id }.flatMap { follow ->
            store.videos.filter { it.user == follow.user && it.date >= follow.date && (it.status ?: "PUBLISH") == "PUBLISH" }
        }.map { video ->
            val where = video.contest?.let { store.contest(it).title } ?: video.hashtags.firstOrNull()?.let { store.hashtag(it).hashtag }
            feed("v-${video.slug}", video.date, "new_video", video.slug, DataNotification(video.coverImage, where))
        }
        val now = System.currentTimeMillis()
        val contests = store.contests.filter { it.release <= now && it.expire > now }.map {
            feed("c-${it.slug}", it.release, "new_contest", it.slug, DataNotification(it.coverImage, it.title))
        }
        (followers + videos + contests).sortedByDescending { it.dateCreated }
    }
}
