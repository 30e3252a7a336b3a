/*
 * The backend replacement (see Backend.kt): a video's comments and a comment's replies
 * (CommentRouting: comments/{videoSlug} newest first, comments/reply/{commentSlug} a page of the
 * latest replies before the skipped ones, oldest first, by filter[skip]/filter[limit]) and
 * posting them as the signed-in user (users/comments/{videoSlug},
 * users/comments/reply/{commentSlug}, form field "comment"). Each comment and reply raises the
 * video's comment count that covers/{slug} shows (HomeRoutes.kt).
 */
package backend

internal fun commentRoutes(server: Backend) = with(server) {

    fun commentView(comment: Comment) = CommentView(comment.slug, comment.slug,
            store.userView(store.account(comment.user)), comment.text, Store.date(comment.date), comment.video,
            store.comments.count { it.parent == comment.slug })

    fun video(slug: String) = store.videos.firstOrNull { it.slug == slug } ?: throw Fail(404, "no video $slug")

    fun comment(slug: String) = store.comments.firstOrNull { it.slug == slug } ?: throw Fail(404, "no comment $slug")

    fun postComment(call: Call, video: Video, parent: String?): CommentResponse {
        val user = store.user(call)
        val text = call.form["comment"]?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "a comment is needed")
        val comment = Comment(store.nextId("comment"), video.slug, user.id, text, parent)
        store.comments.add(comment)
        video.comments++
        return CommentResponse(comment.slug)
    }

    // newest first: store.comments holds them in the order they were posted
    get("/core/v1/comments/{videoSlug}") { call ->
        val video = video(call.args[0])
        call.page(store.comments.filter { it.video == video.slug && it.parent == null }.asReversed()).map { commentView(it) }
    }

    get("/core/v1/comments/reply/{commentSlug}") { call ->
        val comment = comment(call.args[0])
        call.page(store.comments.filter { it.parent == comment.slug }.asReversed()).asReversed().map { commentView(it) }
    }

    post("/core/v1/users/comments/{videoSlug}") { call -> postComment(call, video(call.args[0]), null) }

    post("/core/v1/users/comments/reply/{commentSlug}") { call ->
        val comment = comment(call.args[0])
        postComment(call, video(comment.video), comment.slug)
    }
}

/** A comment on a video, or a reply to the comment `parent`. */
class Comment(val slug: String, val video: String, val user: String, val text: String, val parent: String?) {
    val date = System.currentTimeMillis()
}

class CommentView(val id: String, val slug: String, val user: UserView, val comment: String, val dateCreated: String,
                  val video: String, val amountReply: Int)

class CommentResponse(val slug: String)
