/*
 * Shows a local video file in a VideoTrimmerView, with the file path passed in through the
 * newInstance arguments. Once the view exists, the path is turned into a file Uri. The trimmer
 * then receives, in order, a maximum duration of 6, this fragment as its trim listener, and the
 * Uri. onPause passes the pause on to the trimmer and sets its restore state to true.
 */
package com.galsalor.highlight

import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galsalor.R
import com.galsalor.trimvideo.VideoTrimmerView
import com.galsalor.trimvideo.interfaces.TrimVideoListener
import java.io.File

class HighlightVideoFragment : Fragment(), TrimVideoListener {

    private lateinit var filename: String
    /**
     * Built from filename with Uri.fromFile, so it points at a local file path.
     */
    private lateinit var uri: Uri

    override fun onStartTrim() {

    }
    override fun onFinishTrim(url: String) {

    }

    companion object {
        const val ARG_KEY_URI = "preview:uri"

        fun newInstance(uri: String): HighlightVideoFragment {
            val fragment = HighlightVideoFragment()
            val args = Bundle()
            args.putString(ARG_KEY_URI, uri)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_preview_highlight, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // The argument is required and read with !!; newInstance always sets it.
        filename = arguments!!.getString(ARG_KEY_URI)
        uri = Uri.fromFile(File(filename))

        // Configures the trimmer only when the inflated layout contains the timeline view.
        if(getView()!!.findViewById<VideoTrimmerView>(R.id.timeline) != null){
            getView()!!.findViewById<VideoTrimmerView>(R.id.timeline).setMaxDuration(6)
            getView()!!.findViewById<VideoTrimmerView>(R.id.timeline).setOnTrimVideoListener(this)
            getView()!!.findViewById<VideoTrimmerView>(R.id.timeline).setVideoURI(uri)
        }

    }

    override fun onPause() {
        super.onPause()
        // Relies on the view still existing at pause time and on the layout containing the
        // timeline.
        view!!.findViewById<VideoTrimmerView>(R.id.timeline).onPause()
        view!!.findViewById<VideoTrimmerView>(R.id.timeline).setRestoreState(true)
    }

}
