/*
 * Asks the user to confirm blocking another user, then blocks that user through the backend and
 * tells the listener. Type 1 is opened from a profile; type 2 after reporting the user's video
 * (videoSlug names that video, and is empty for type 1). The dialog stays open when the call
 * fails, so the user can try again or cancel.
 */
package com.galsalor.block

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.galsalor.R
import org.json.JSONObject

class BlockDialog(private val context: Context,
                  private val type: Int,
                  private val userId: String,
                  private val accessToken: String,
                  private val videoSlug: String,
                  private val listener: BlockClickListener) {

    companion object {
        const val TYPE_PROFILE = 1
        const val TYPE_REPORTED_VIDEO = 2
    }

    val PARAM_AUTH          = "Authorization"
    val PARAM_CONTENT_TYPE  = "Content-Type"
    val PARAM_APIKEY        = "X-APIKEY"

    private val mDialog = Dialog(context)

    fun showDialog() {
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mDialog.setContentView(R.layout.dialog_block)
        mDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val message = if (type == TYPE_REPORTED_VIDEO) R.string.msg_block_reported_user else R.string.msg_block_user
        mDialog.findViewById<TextView>(R.id.textMessageBlock).text = context.getString(message)
        mDialog.findViewById<Button>(R.id.buttonCancelBlock).setOnClickListener {
            mDialog.dismiss()
        }
        mDialog.findViewById<Button>(R.id.buttonConfirmBlock).setOnClickListener {
            blockUser()
        }
        mDialog.show()
    }

    private fun blockUser() {
        val url = "https://service.musicapp.example/core/v1/users/block/$userId"

        val param = JSONObject()
        param.put("block_type", "user")
        // The reported video, when the block follows a report
        if (videoSlug.isNotEmpty()) {
            param.put("video_slug", videoSlug)
        }

        val params = mapOf(
            PARAM_AUTH          to "bearer $accessToken",
            PARAM_CONTENT_TYPE  to "application/json",
            PARAM_APIKEY        to "YOUR_API_KEY"
        )

        // Put Request
        Fuel.put(url)
            .body(param.toString())
            .header(params)
            .response { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        Toast.makeText(context, context.getString(R.string.msg_failure_data), Toast.LENGTH_SHORT).show()
                    }
                    is Result.Success -> {
                        mDialog.dismiss()
                        listener.onBlockClick()
                    }
                }
            }
    }
}
