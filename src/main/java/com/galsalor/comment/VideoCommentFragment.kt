/*
 * Shows and edits the comment thread of one video inside a fragment, keeping three index-aligned
 * lists (comments, typeComment, numGetReply) that the adapter renders and every insertion updates
 * together at the same index. On view creation it first fetches the video's comment count, and
 * only that first count response triggers loading the first page, so the page can be checked
 * against the total. Later pages and reply pages are appended or spliced in by the presenter
 * callbacks. Posting a comment or reply inserts a local row, then refetches the count and claims
 * the daily comment achievement.
 */
package com.galsalor.comment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.R
import com.galsalor.comment.listener.CloseCommentListener
import com.galsalor.comment.listener.CommentListener
import com.galsalor.comment.listener.NumCommentListener
import com.galsalor.comment.listener.OnClickReplyBtnListener
import com.galsalor.comment.listener.PostCommentListener
import com.galsalor.comment.listener.PostReplyListener
import com.galsalor.comment.listener.ReplyListener
import com.galsalor.comment.presenter.CommentPresenter
import com.galsalor.comment.presenter.NumCommentPresenter
import com.galsalor.comment.presenter.PostCommentPresenter
import com.galsalor.comment.presenter.PostReplyPresenter
import com.galsalor.comment.presenter.ReplyPresenter
import com.galsalor.login.LoginPopup
import com.galsalor.login.UserLoginManager
import com.galsalor.model.AchieveResponse
import com.galsalor.model.Comment
import com.galsalor.model.CommentResponse
import com.galsalor.model.UserComment
import com.galsalor.model.Video
import com.galsalor.reward.AchievementListener
import com.galsalor.reward.AchievementPopup
import com.galsalor.reward.AchievementPresenter
import com.galsalor.user.UserActivity
import com.galsalor.utils.SnackbarUtils
import com.galsalor.utils.TimeUtils

import java.util.Calendar

/**
 * The host activity must implement CloseCommentListener (checked in onAttach); every presenter
 * callback below arrives through one of the implemented listener interfaces.
 */
class VideoCommentFragment : Fragment(),
        NumCommentListener,
        PostCommentListener,
        PostReplyListener,
        OnClickReplyBtnListener,
        CommentListener,
        ReplyListener, AchievementListener {

    /**
     * Skip and limit are passed to the API as strings; the first page always uses skip 0 and every
     * page or reply request asks for 10.
     */
    private val SKIP = "0"
    private val LIMIT = "10"
    /**
     * Row kinds stored in typeComment, one per entry of comments; the two reply kinds mark rows
     * nested under the nearest earlier top-level row.
     */
    private val TYPE_COMMENT = "comment"
    private val TYPE_OWNER_COMMENT = "owner"
    private val TYPE_REPLY = "reply"
    private val TYPE_REPLY_OWNER = "reply_owner"
    /**
     * Total taken from the count endpoint; it decides whether the first page already holds
     * everything and is handed back to the host on close.
     */
    private var commentSize: Int = 0
    /**
     * Skip offset for the next page of top-level comments; onMoreComment raises it by 10 and each
     * local post raises it by one.
     */
    private var numData = 0
    private var isAllComment = false
    /**
     * True between tapping reply and a successful reply post; it decides which endpoint
     * sendComment calls and which branch fakeComment takes.
     */
    private var isReply = false
    /**
     * True when the row after the target comment is already a reply, meaning its replies are
     * expanded and a new reply must be inserted as a row.
     */
    private var isReplyShow = false
    private var positionCommentToReply = 0
    private var postCommentPosition = 0
    private var mPosition = 0
    /**
     * Counts loaded top-level comments plus their reply counts, compared with commentSize to
     * detect that no more pages exist.
     */
    private var currentCommentReceived = 0
    /**
     * Guards against reloading the first page, because the count is refetched after every post.
     */
    private var isFirstPageCalled = false
    private val numLazyLoadComment = 10
    /**
     * Set only in onClickedReplyBtn together with isReply = true, so sendComment reads it only
     * after it has been assigned.
     */
    private lateinit var slugCommentReply: String

    private lateinit var mManager: UserLoginManager
    private lateinit var mContestVideo: Video
    private lateinit var commentRecyclerAdapter: CommentAdapter
    private lateinit var mCloseCommentListener: CloseCommentListener

    /**
     * These three lists must always have equal length; numGetReply holds, per row, the skip offset
     * for that comment's next reply page.
     */
    private val comments = arrayListOf<Comment>()
    private val typeComment = arrayListOf<String>()
    private val numGetReply = arrayListOf<Int>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_comment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mManager = UserLoginManager(context)
        // Arguments must come from newInstance; a missing bundle or video throws here.
        mContestVideo = arguments!!.getParcelable<Parcelable>(ARG_CONTEST_VIDEO) as Video
        mPosition = arguments!!.getInt(ARG_KEY_POSITION)
        // The count request is started before the adapter exists, so the first page is requested
        // only after the count returns.
        callApiVideo()
        setRecyclerView()
        setImageSendBtn()
        view.findViewById<ImageView>(R.id.buttonCloseComment).setOnClickListener {
            closeComment()
        }
        view.findViewById<ImageView>(R.id.sendComment).setOnClickListener {
            sendComment()
        }
        view.findViewById<ImageView>(R.id.closeReplyBtn).setOnClickListener {
            closeReply()
        }
        view.findViewById<ImageView>(R.id.buttonCloseComment).setColorFilter(Color.parseColor("#FFFFFF"))

        val commentInput = view.findViewById<EditTextComment>(R.id.inputComment)
        // Switches the window to resize for the keyboard on first touch; returning false lets the
        // field handle the touch normally.
        commentInput.setOnTouchListener { _, _ ->
            activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            false
        }
        commentInput.setOnKeyboardListener(IgnoreKeyboardBackListener())
    }

    private fun setRecyclerView() {
        // The adapter is built from the fragment's own comments and typeComment lists plus this
        // fragment as listener, and starts with isAllComment false.
        commentRecyclerAdapter = CommentAdapter(context!!, comments, this, typeComment, isAllComment)
        val mLayoutManager = LinearLayoutManager(view!!.findViewById<RecyclerView>(R.id.recyclerViewComment).context,
                LinearLayoutManager.VERTICAL, false)
        view!!.findViewById<RecyclerView>(R.id.recyclerViewComment).apply {
            layoutManager = mLayoutManager
            adapter = commentRecyclerAdapter
        }
    }


    private fun setImageSendBtn() {
        view!!.findViewById<EditTextComment>(R.id.inputComment).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // isBlank already covers the empty case; a blank field shows the white send icon,
                // any visible text shows the blue one.
                if (s.toString().isBlank() || s.toString().isEmpty()) {
                    view!!.findViewById<ImageView>(R.id.sendComment)
                            .setImageResource(R.drawable.ic_comment_button_white)
                } else {
                    view!!.findViewById<ImageView>(R.id.sendComment)
                            .setImageResource(R.drawable.ic_comment_button_blue)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
    }

    /**
     * Reports the current count and the row position from the arguments to the host before
     * removing the fragment tagged Comment and popping the back stack.
     */
    private fun closeComment() {
        hideKeyboard()
        mCloseCommentListener.onCloseComment(commentSize, mPosition)
        val ft = fragmentManager!!.beginTransaction()
        ft.remove(fragmentManager!!.findFragmentByTag("Comment")!!).commit()
        fragmentManager!!.popBackStack()
    }

    private fun sendComment() {
        // Guests get the login popup, which names the video owner, instead of a request.
        val isLogin = mManager.isLogin()
        if (isLogin) {
            if (!view!!.findViewById<EditTextComment>(R.id.inputComment).text.isBlank()
                    && view!!.findViewById<EditTextComment>(R.id.inputComment).text.isNotEmpty()) {
                // Only spaces are collapsed; the cleaned text is what gets posted.
                val comment = convertWhiteSpace(view!!
                        .findViewById<EditTextComment>(R.id.inputComment).text.toString())
                // A reply goes to the comment chosen in onClickedReplyBtn; a new top-level comment
                // appears at the top, so the list scrolls there.
                if (isReply) {
                    postReply(comment, slugCommentReply)
                } else {
                    postComment(comment)
                    view!!.findViewById<RecyclerView>(R.id.recyclerViewComment).smoothScrollToPosition(0)
                }
                hideKeyboard()
                view!!.findViewById<RelativeLayout>(R.id.replyForm).visibility = View.GONE
            }
        } else {
            LoginPopup.newInstance(LoginPopup.POPUP_COMMENT, mContestVideo.user.name)
                    .show(fragmentManager, "popup_login")
        }
    }

    private fun closeReply() {
        view!!.findViewById<RelativeLayout>(R.id.replyForm).visibility = View.GONE
        isReply = false
        view!!.findViewById<EditTextComment>(R.id.inputComment).setText("")
        view!!.findViewById<EditTextComment>(R.id.inputComment).clearFocus()
        hideKeyboard()
    }

    /**
     * Example: with typeComment [comment, reply, comment], position 0 sees a reply next and sets
     * isReplyShow; position 2 is last, so the check is skipped and it stays false.
     */
    override fun onClickedReplyBtn(position: Int, slug_comment: String) {
        isReplyShow = false
        if (position < typeComment.size - 1) {
            if (typeComment[position + 1] == TYPE_REPLY || typeComment[position + 1] == TYPE_REPLY_OWNER) {
                isReplyShow = true
            }
        }
        isReply = true
        slugCommentReply = slug_comment
        positionCommentToReply = position
        view!!.findViewById<RelativeLayout>(R.id.replyForm)
                .apply {
                    visibility = View.VISIBLE
                    startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_grow_fade_in_from_bottom))
                }

        view!!.findViewById<TextView>(R.id.replyToText).text =
                getString(R.string.msg_reply, comments[position].user.name)

        // When the chosen comment is the last row, the list scrolls to it.
        if (position == comments.size - 1) {
            view!!.findViewById<RecyclerView>(R.id.recyclerViewComment).scrollToPosition(comments.size - 1)
        }
    }

    // Collapses runs of spaces into one and drops leading spaces
    private fun convertWhiteSpace(comment: String): String {
        var beforeWhiteSpace = true
        var mComment = ""

        for (i in 0 until comment.length) {
            if (comment[i] != ' ') {
                mComment += comment[i]
                beforeWhiteSpace = false
            } else {
                if (beforeWhiteSpace == false) {
                    mComment += " "
                    beforeWhiteSpace = true
                }
            }
        }

        return mComment
    }

    private fun hideKeyboard() {
        // The keyboard is hidden using the window token of layoutMain, and only when the input
        // method manager reports itself active.
        val imm: InputMethodManager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isActive) {
            imm.hideSoftInputFromWindow(view!!.findViewById<RelativeLayout>(R.id.layoutMain).windowToken, 0)
        }
    }


    /**
     * Example: after the first page numData is 0, so the first tap requests skip 10, the next skip
     * 20; each local post adds one more.
     */
    override fun onMoreComment() {
        numData += numLazyLoadComment
        callApiData(numData.toString(), LIMIT)
        commentRecyclerAdapter.notifyItemChanged(numData)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The listener is required; any other host fails fast here instead of later in
        // closeComment.
        if (context is CloseCommentListener) {
            mCloseCommentListener = context
        } else {
            throw ClassCastException(context.toString()
                    + "must be implement CloseCommentListener")
        }
    }

    private fun callApiVideo() {
        NumCommentPresenter(this)
                .getVideo(mContestVideo.slug)
    }

    /**
     * Ignores responses that arrive after the view is gone; otherwise updates the counter text and
     * chooses between the empty-state text and the list.
     */
    override fun onLoadCommentNumSuccess(comment: Video) {
        if (view == null) return
        commentSize = comment.counter.comment

        view!!.findViewById<TextView>(R.id.textCommentQuantity).text =
                if (comment.counter == null) "0"
                else commentSize.toString()

        if (commentSize == 0) {
            view!!.findViewById<TextView>(R.id.textFirstComment).visibility = View.VISIBLE
        } else {
            view!!.findViewById<RecyclerView>(R.id.recyclerViewComment).visibility = View.VISIBLE
        }
        // the first page waits for the count, which tells whether it holds all comments
        if (!isFirstPageCalled) {
            isFirstPageCalled = true
            callApiData(SKIP, LIMIT)
        }
    }

    override fun onLoadCommentNumFailure(error: FuelError) {
        // the first page waits for the count, so a failed count is shown as a failed load
        onLoadCommentDataFailure(error)
    }

    private fun callApiData(skip: String, limit: String) {
        CommentPresenter(this)
                .getComment(mContestVideo.slug, skip, limit)
    }

    /**
     * Example: commentSize 25, a page of 10 top-level comments carrying 15 replies in total gives
     * currentCommentReceived 25, so the adapter is told all comments are loaded. Rows are appended
     * at the end with a reply offset of 0 and a type chosen by comparing the author with the video
     * owner.
     */
    override fun onLoadCommentDataSuccess(comment: ArrayList<Comment>) {
        currentCommentReceived += comment.size
        for (i in comment.indices) {
            comments.add(comments.size, comment[i])
            numGetReply.add(0)
            if (mContestVideo.user.id == comment[i].user.id) {
                typeComment.add(TYPE_OWNER_COMMENT)
            } else {
                typeComment.add(TYPE_COMMENT)
            }
            currentCommentReceived += comment[i].amountReply
        }

        // A total of 10 or less also marks everything loaded after the first page; the flag is
        // only ever set to true here, never reset.
        if (currentCommentReceived == commentSize || commentSize <= numLazyLoadComment) {
            commentRecyclerAdapter.isAllComment = true
        }
        commentRecyclerAdapter.notifyDataSetChanged()
    }

    override fun onLoadCommentDataFailure(error: FuelError) {
        if (view == null) return
        SnackbarUtils().toastSnackbar(context!!, view!!.findViewById<RelativeLayout>(R.id.layoutMain),
                getString(R.string.msg_failure_loading))
    }

    private fun postComment(comment: String) {
        val authorization = mManager.getAccessToken()
        PostCommentPresenter(this)
                .postComment(authorization, mContestVideo.slug, comment)
    }

    override fun onPostCommentSuccess(response: CommentResponse) {
        if (view == null) return
        val adapter = view!!.findViewById<RecyclerView>(R.id.recyclerViewComment).adapter
        adapter?.let {
            adapter.notifyItemInserted(0)
            adapter.notifyDataSetChanged()
        }
        // The input text is read before it is cleared below, so the local row gets the posted
        // text; with isReply false this inserts at the top.
        fakeComment(convertWhiteSpace(
                view!!.findViewById<EditTextComment>(R.id.inputComment).text.toString()),
                isReplyShow, postCommentPosition, response.slug)
        numData++
        if (comments.size != 0) {
            view!!.findViewById<RecyclerView>(R.id.recyclerViewComment).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.textFirstComment).visibility = View.GONE
        }
        view!!.findViewById<EditTextComment>(R.id.inputComment).setText("")
        view!!.findViewById<EditTextComment>(R.id.inputComment).clearFocus()
        // Refreshes the count only; isFirstPageCalled stops the first page from being reloaded.
        callApiVideo()
        // Each successful post tries the daily comment achievement; the popup appears only if the
        // server reports success.
        AchievementPresenter(this).claimAchievement(mManager.getAccessToken(), AchievementPopup.PARAM_DAILY_COMMENT)
    }

    override fun onPostCommentFailure(error: FuelError) {
        if (context != null) {
            SnackbarUtils().toastSnackbar(context!!, view!!.findViewById<RelativeLayout>(R.id.layoutMain),
                    getString(R.string.msg_failure_comment))
        }
    }

    private fun postReply(comment: String, slug_comment: String) {
        val authorization = mManager.getAccessToken()
        PostReplyPresenter(this)
                .postReply(authorization, comment, slug_comment, positionCommentToReply)
    }

    /**
     * The position comes back from the presenter, the value captured when postReply was called.
     */
    override fun onPostReplySuccess(response: CommentResponse, positionCommentToReply: Int) {
        if (view == null) return
        // Expanded replies get a local row and the comment's reply offset advances by one;
        // collapsed ones only grow the reply count shown on the comment.
        if (isReplyShow) {
            fakeComment(view!!
                    .findViewById<EditTextComment>(R.id.inputComment).text.toString(),
                    isReplyShow, positionCommentToReply, response.slug)
            numGetReply[positionCommentToReply] = numGetReply[positionCommentToReply] + 1
        } else {
            comments[positionCommentToReply].amountReply = comments[positionCommentToReply].amountReply + 1
        }

        view!!.findViewById<EditTextComment>(R.id.inputComment).setText("")
        view!!.findViewById<EditTextComment>(R.id.inputComment).clearFocus()
        // isReply is cleared only after fakeComment, which relies on it still being true to take
        // the reply branch.
        isReply = false
        commentRecyclerAdapter.notifyDataSetChanged()
        callApiVideo()
        AchievementPresenter(this).claimAchievement(mManager.getAccessToken(), AchievementPopup.PARAM_DAILY_COMMENT)
    }

    override fun onPostReplyFailure(error: FuelError) {
        if (context != null) {
            // A failed reply also empties the input, unlike a failed top-level comment.
            view!!.findViewById<EditTextComment>(R.id.inputComment).setText("")
            view!!.findViewById<EditTextComment>(R.id.inputComment).clearFocus()
            SnackbarUtils().toastSnackbar(context!!, view!!.findViewById<RelativeLayout>(R.id.layoutMain),
                    getString(R.string.msg_failure_comment))
        }
    }

    override fun onGetAchievementSuccess(body: AchieveResponse) {
        if (view == null) return
        if (body.success) {
            AchievementPopup.newInstance(AchievementPopup.POPUP_DAILY_COMMENT)
                    .show(fragmentManager, "achievementPopup")
        }
    }

    /**
     * A failed achievement claim shows nothing.
     */
    override fun onGetAchievementFailure(error: FuelError) {
    }

    // Inserts the just-posted comment locally so it shows without reloading the list
    private fun fakeComment(comment: String, isReplyShowed: Boolean, position: Int, slug: String) {
        val userComment = UserComment(mManager.profileName,
                mManager.avatarUrl, mManager.ownerUserId)
        val commentEntity = Comment("", slug, userComment, comment,
                TimeUtils(context!!).getTextCurrentDate(Calendar.getInstance().time),
                mContestVideo.slug, 0)
        // Example: typeComment [comment, reply, reply, comment] with position 0 scans i = 1, 2, 3
        // and inserts at index 3, after the existing replies. When no later top-level row exists,
        // position + i reaches the list size, the lookup throws and the catch appends the reply at
        // the end.
        if (isReply && isReplyShowed) {
            try {
                for (i in 1..typeComment.size - position) {
                    if (typeComment[position + i] == TYPE_COMMENT ||
                            typeComment[position + i] == TYPE_OWNER_COMMENT) {
                        comments.add(position + i, commentEntity)
                        numGetReply.add(position + i, 0)
                        if (mContestVideo.user.id == userComment.id) {
                            typeComment.add(position + i, TYPE_REPLY_OWNER)
                        } else {
                            typeComment.add(position + i, TYPE_REPLY)
                        }
                        view!!.findViewById<RecyclerView>(R.id.recyclerViewComment).smoothScrollToPosition(position + i)
                        break
                    }
                }
            } catch (e: Exception) {
                // No following top-level comment: the reply goes to the end of the list
                comments.add(commentEntity)
                numGetReply.add(0)
                if (mContestVideo.user.id == userComment.id) {
                    typeComment.add(TYPE_REPLY_OWNER)
                } else {
                    typeComment.add(TYPE_REPLY)
                }
                view!!.findViewById<RecyclerView>(R.id.recyclerViewComment).smoothScrollToPosition(comments.size)
            }
        } else {
            // New top-level comments always go to index 0 in all three lists.
            comments.add(0, commentEntity)
            numGetReply.add(0, 0)
            if (mContestVideo.user.id == userComment.id) {
                typeComment.add(0, TYPE_OWNER_COMMENT)
            } else {
                typeComment.add(0, TYPE_COMMENT)
            }
        }
    }

    /**
     * The request uses the current offset, then the offset grows by 10 right away, so the next tap
     * asks for the following page: 0, then 10, then 20.
     */
    override fun onMoreReply(commentSlug: String, position: Int) {
        ReplyPresenter(this)
                .getReply(commentSlug, numGetReply[position].toString(), LIMIT, position)
        numGetReply[position] = numGetReply[position] + numLazyLoadComment
    }

    override fun onLoadReplySuccess(reply: ArrayList<Comment>, position: Int) {
        // Inserting in reverse at position + 1 leaves the replies in their received order directly
        // under the parent, e.g. [r1, r2, r3] is inserted r3, r2, r1.
        for (i in reply.size - 1 downTo 0) {
            comments.add(position + 1, reply[i])
            numGetReply.add(position + 1, 0)
            if (mContestVideo.user.id == reply[i].user.id) {
                typeComment.add(position + 1, TYPE_REPLY_OWNER)
            } else {
                typeComment.add(position + 1, TYPE_REPLY)
            }
            commentRecyclerAdapter.notifyItemInserted(position + 1)
        }

        // The remaining count drops by a full page whatever was received, clamped at zero: 13
        // becomes 3, 4 becomes 0.
        comments[position].amountReply = comments[position].amountReply - numLazyLoadComment
        if (comments[position].amountReply <= 0) {
            comments[position].amountReply = 0
        }
        commentRecyclerAdapter.notifyItemRangeChanged(0, comments.size)
    }

    override fun onLoadReplyFailure(error: FuelError) {
        if (view == null) return
        SnackbarUtils().toastSnackbar(context!!, view!!.findViewById<RelativeLayout>(R.id.layoutMain),
                getString(R.string.msg_failure_loading))
    }

    override fun onClickUserComment(position: Int) {
        // Opens the profile of the row's author, top-level or reply alike.
        startActivity(UserActivity.newIntent(context, comments[position].user.id))
    }

    companion object {
        private const val ARG_KEY_POSITION = "view:position"
        const val ARG_CONTEST_VIDEO = "comment:mContestVideo"
        /**
         * The video is stored as a Parcelable and the position as an int; onViewCreated reads both
         * back and needs the video to be present.
         */
        fun newInstance(video: Video?, position: Int): VideoCommentFragment {
            val fragment = VideoCommentFragment()
            val args = Bundle().apply {
                putParcelable(ARG_CONTEST_VIDEO, video)
                putInt(ARG_KEY_POSITION, position)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
