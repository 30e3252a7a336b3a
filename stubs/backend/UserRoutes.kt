/*
 * The backend replacement (see Backend.kt): configs (with the values tests set in Backend.configs),
 * profiles, follows, the avatar upload, the users' video lists and the removal of one's own video
 * (UserProfileRouting, ConfigRouting, EditProfilePresenter), and the image files
 * (ImageLoader's prefix) from the seed and from uploads.
 */
package backend

import java.net.URLConnection

/**
 * Registers the user routes on the server's in-memory store, with the caller's account taken from
 * store.user(call) and path pieces from call.args. Following adds one Follow and a new_follower
 * notification only when it is not already there. Avatars are saved in store.files under uploads/,
 * and the last route serves any images/ or uploads/ path back from that map.
 */
internal fun userRoutes(server: Backend) = with(server) {

    get("/core/v1/configs") { _ ->
        store.configs.deepCopy().apply { Backend.configs.forEach { (key, value) -> add(key, gson.toJsonTree(value)) } }
    }

    get("/core/v1/users/me") { call -> store.user(call).let { store.profile(it, it) } }

    get("/core/v1/user-profile/{id}") { call ->
        val viewer = store.viewer(call)
        store.profile(store.account(call.args[0]), viewer)
    }

    put("/core/v1/users/update-profile") { call ->
        val user = store.user(call)
        val form = call.form
        user.name = form["name"]?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "a name is needed")
        form["picture_url"]?.let { user.pictureUrl = it }
        form["description"]?.let { user.description = it }
        form["url_link"]?.let { user.urlLink = it }
        store.profile(user, user)
    }

    post("/core/v1/users/upload-avatar") { call ->
        val user = store.user(call)
        val part = call.parts.firstOrNull { it.name == "avatar" && it.data.isNotEmpty() } ?: throw Fail(400, "no avatar")
        val name = (part.fileName ?: "avatar").replace(Regex("[^A-Za-z0-9._-]"), "_")
        val type = part.type?.takeIf { !it.contains('*') }
                ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
        val path = "uploads/${user.id}/${store.nextId("f")}-$name"
        store.files[path] = StoredFile(type, part.data)
        mapOf("url" to path)
    }

    put("/core/v1/users/follow/{id}") { call ->
        val user = store.user(call)
        val other = store.account(call.args[0])
        if (other.id == user.id) throw Fail(400, "a user can't follow himself")
        if (!store.isFollowing(user.id, other.id)) {
            store.follows.add(Follow(user.id, other.id))
            store.notifications.add(Notification(store.nextId("n"), "new_follower", user.id, other.id, user.id,
                    System.currentTimeMillis()))
        }
        store.profile(other, user)
    }

    put("/core/v1/users/un-follow/{id}") { call ->
        val user = store.user(call)
        val other = store.account(call.args[0])
        store.follows.removeAll { it.follower == user.id && it.user == other.id }
        store.profile(other, user)
    }

    get("/core/v1/users/my-video") { call ->
        val videos = store.videosOf(store.user(call).id)
        UserVideo(videos.size, call.page(videos).map { store.videoView(it) })
    }

    delete("/core/v1/users/my-video/{slug}") { call ->
        val user = store.user(call)
        val video = store.videos.firstOrNull { it.slug == call.args[0] } ?: throw Fail(404, "no video ${call.args[0]}")
        if (video.user != user.id) throw Fail(403, "only the owner removes a video")
        store.videoView(video).also { store.videos.remove(video) }
    }

    get("/core/v1/user-video/{id}") { call ->
        store.viewer(call)
        val videos = store.videosOf(store.account(call.args[0]).id).filter { (it.status ?: "PUBLISH") == "PUBLISH" }
        UserVideo(videos.size, call.page(videos).map { store.videoView(it) })
    }

    get("/((?:images|uploads)/.+)") { call ->
        val file = store.files[call.args[0]] ?: throw Fail(404, "no file ${call.args[0]}")
        Reply(file.type, file.data)
    }
}
