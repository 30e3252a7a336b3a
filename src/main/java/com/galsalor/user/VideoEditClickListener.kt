/*
 * Toggles a UserFragment's video edit mode from a TextView button, restyling the button and
 * switching the fragment's adapter type to match.
 */
package com.galsalor.user

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView

import com.galsalor.R
import com.galsalor.user.video.UserVideoAdapter

class VideoEditClickListener(private val textView: TextView, private val userFragment: UserFragment) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Branches on the mode before the flip at the end. So when isEditVideo is true, the button
        // gets the msg_edit_video_cancel label and adapter type 1, and the flag then becomes
        // false.
        if(userFragment.isEditVideo) {
            textView.text = userFragment.getString(R.string.msg_edit_video_cancel)
            textView.setTextColor(ContextCompat.getColor(textView.context, R.color.ss_dark_grey))
            textView.background = ContextCompat.getDrawable(textView.context, R.drawable.button_background_white)
            userFragment.setAdapterType(UserVideoAdapter.recyclerViewRemoveVideo)
        } else {
            textView.text = userFragment.getString(R.string.msg_edit_video)
            textView.setTextColor(ContextCompat.getColor(textView.context, R.color.ss_white))
            textView.background = ContextCompat.getDrawable(textView.context, R.drawable.button_background_gray_transparents)
            userFragment.setAdapterType(UserVideoAdapter.recyclerViewDefaultType)
        }
        userFragment.isEditVideo = !userFragment.isEditVideo
    }

}
