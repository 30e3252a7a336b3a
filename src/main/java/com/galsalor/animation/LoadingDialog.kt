/*
 * A dialog with no title that cannot be cancelled and shows a frame animation on a transparent
 * window background. onCreate takes the animation from the loading image's background, and show
 * and dismiss start and stop it, so it runs only while the dialog is on screen.
 */
package com.galsalor.animation

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.Window
import android.widget.ImageView

import com.galsalor.R

class LoadingDialog(context: Context?) : Dialog(context) {


    private var animation: AnimationDrawable? = null


    companion object {
        fun newInstance(context: Context): LoadingDialog {
            return LoadingDialog(context)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.layout_loading)
        setCancelable(false)
        setTitle(null)
        // The image's background must be an AnimationDrawable, or this cast throws.
        animation = findViewById<ImageView>(R.id.loadingView).background as AnimationDrawable
        window.setBackgroundDrawable(
                ColorDrawable(
                        ContextCompat.getColor(
                                this@LoadingDialog.context,
                                R.color.bg_transparent
                        )
                )
        )
    }

    override fun show() {
        super.show()
        // On first use, super.show runs onCreate, which sets animation. Starting it before that
        // call would find it still null.
        animation?.start()
    }

    override fun dismiss() {
        super.dismiss()
        animation?.stop()
    }
}
