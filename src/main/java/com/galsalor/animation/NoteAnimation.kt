/*
 * Bursts four randomly picked, randomly tinted note images out of the centre of a RelativeLayout.
 * showNote adds the images to the layout. It then gives each one a delayed animation set that
 * slides it by a random fraction of the parent's size while shrinking it from 1.5 times to
 * nothing, reveals it once the start delay has passed and takes it out once both animations are
 * over.
 */
package com.galsalor.animation

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout

import com.galsalor.R

import java.util.ArrayList
import java.util.Random

class NoteAnimation(val context: Context){

    /**
     * Extra milliseconds the scale waits beyond the translation's start offset.
     */
    private val delayScale = 100

    private val notes = arrayListOf(
        R.drawable.note1,
        R.drawable.note2,
        R.drawable.note3
    )

    private val colorsHex = arrayListOf(
        "#69D2E7",
        "#A7DBD8",
        "#60fedf",
        "#fe7f60",
        "#FA6900",
        "#FF4E50",
        "#F9D423")


    /**
     * Returns start inclusive to end exclusive; for (0, 3) that is 0, 1 or 2, matching the three
     * note drawables. It throws if end is not greater than start.
     */
    private fun randomNumber(start: Int, end: Int): Int {
        return Random().nextInt(end - start) + start
    }

    private fun randomFloatTranslation(): Float {
        // Maps nextFloat's [0, 1) onto [-1, 1); for example 0.25 gives -0.5.
        return (Random().nextFloat() * 2 - 1)
    }

    private fun createImageView(
        relativeLayout: RelativeLayout
    ):ImageView{

        val imageView = ImageView(context)

        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        // Every note starts at the parent's centre, and the translation moves it from there.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)

        imageView.setImageResource(notes[randomNumber(0, 3)])
        // The index must stay below the seven entries in colorsHex.
        imageView.setColorFilter(Color.parseColor(colorsHex[Random().nextInt(7)]))

        relativeLayout.addView(imageView, layoutParams)
        return imageView
    }

    private fun spawnImageView(
        relativeLayout: RelativeLayout
    ): ArrayList<ImageView> {
        val imageViewNote1 = createImageView(
            relativeLayout
        )

        val imageViewNote2 = createImageView(
            relativeLayout
        )

        val imageViewNote3 = createImageView(
            relativeLayout
        )
        val imageViewNote4 = createImageView(
            relativeLayout
        )

        return arrayListOf(
            imageViewNote1,
            imageViewNote2,
            imageViewNote3,
            imageViewNote4
        )
    }

    fun showNote(
        startDelay: Long,
        durationTrans: Long,
        durationScale: Long,
        layout: RelativeLayout
    ) {
        val notes = spawnImageView(layout)

        for (note in notes){
            // Hidden during the start offset so it does not sit still at the centre before moving.
            note.visibility = View.GONE
            val transX = randomFloatTranslation()
            val transY = randomFloatTranslation()

            //translate
            val translation = TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT,
                0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT,
                transX,
                TranslateAnimation.RELATIVE_TO_PARENT,
                0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT,
                transY
            )
            // The offsets are fractions of the parent's size, so a transX of -0.5 moves the note
            // left by half the layout's width.
            translation.initialize(note.width, note.height, layout.width, layout.height)
            translation.duration = durationTrans
            translation.startOffset = startDelay
            // Keeps the note at its end position instead of snapping back to the centre.
            translation.fillAfter = true
            translation.interpolator = DecelerateInterpolator(1.0f)

            //scale
            val scale = ScaleAnimation(1.5f, 0f, 1.5f, 0f)
            scale.duration = durationScale
            scale.startOffset = delayScale+startDelay
            scale.fillAfter =  true

            // Passing false keeps each child's own interpolator: only the translation decelerates.
            val animationSet = AnimationSet(false)
            animationSet.addAnimation(scale)
            animationSet.addAnimation(translation)

            note.startAnimation(animationSet)

            // startDelay is in milliseconds, like the start offsets, so the note appears as its
            // translation begins.
            note.postDelayed({
                                note.visibility = View.VISIBLE
                            }, startDelay)
            // Taken out of the layout again once both animations are over.
            layout.postDelayed({
                                layout.removeView(note)
                            }, startDelay + maxOf(durationTrans, delayScale + durationScale))
        }
    }
}
