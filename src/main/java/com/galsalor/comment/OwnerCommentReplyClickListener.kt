/*
 * Click handler that sends its position and the slug of the comment at that position to
 * onClickedReplyBtn, with the position first.
 */
package com.galsalor.comment

import android.view.View
import com.galsalor.comment.listener.OnClickReplyBtnListener
import com.galsalor.model.Comment

internal class OwnerCommentReplyClickListener(
    private val comment: ArrayList<Comment>,
    private val position: Int,
    private val listener: OnClickReplyBtnListener
) : View.OnClickListener {

    override fun onClick(v: View?) {
        listener.onClickedReplyBtn(position, comment[position].slug)
    }

}
