/*
 * The backend replacement (see Backend.kt): blocks (BlockDialog's users/block/{id}, and
 * UnblockUserPresenter's block list and un-block). A block hides the blocked user's videos from
 * the blocker's recommend feed (FeedRoutes.kt).
 */
package backend

internal fun blockRoutes(server: Backend) = with(server) {

    put("/core/v1/users/block/{id}") { call ->
        val user = store.user(call)
        val other = store.account(call.args[0])
        if (call.json.get("block_type")?.asString != "user") throw Fail(400, "block_type \"user\" expected")
        if (other.id == user.id) throw Fail(400, "a user can't block himself")
        if (!store.isBlocked(user.id, other.id)) {
            store.blocks.add(Block(user.id, other.id, call.json.get("video_slug")?.asString))
        }
        store.profile(other, user)
    }

    get("/core/v1/users/block") { call ->
        val user = store.user(call)
        UserBlock(store.blocks.filter { it.blocker == user.id }.map { store.userView(store.account(it.user)) })
    }

    put("/core/v1/users/un-block/{id}") { call ->
        val user = store.user(call)
        val other = store.account(call.args[0])
        if (call.json.get("block_type")?.asString != "user") throw Fail(400, "block_type \"user\" expected")
        store.blocks.removeAll { it.blocker == user.id && it.user == other.id }
        store.profile(other, user)
    }
}
