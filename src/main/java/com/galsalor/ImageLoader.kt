/*
 * Loads local paths and remote images into ImageViews through Glide's generated GlideApp API. Each
 * method sets its own placeholder, error image and crop or corner transforms. A single shared
 * instance holds the context weakly. init must be called before any load, because every loader
 * reads that context with !! and throws if it is unset or has been collected. Relative URLs are
 * joined to a fixed host by setImageUrlWithPrefix, while the path-based methods and the video
 * thumbnail load their argument unchanged. Most requests target the view directly. The avatar
 * update and both document methods instead decode a Bitmap and set it on the view themselves.
 */
package com.galsalor

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import java.lang.ref.WeakReference
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

/**
 * This class is used to load images into views.
 */
class ImageLoader {
    /**
     * This is a WeakReference, so the shared loader does not keep the context from being
     * collected. Once it is collected, get() returns null and the next load throws.
     */
    private var mContext: WeakReference<Context>? = null

    companion object {
        @JvmField val instance = ImageLoader()
        fun getInstance() = instance
    }

    fun init(context: Context){
        mContext = WeakReference(context)
    }

    /**
     * The bitmap is set on the view in onResourceReady, so Glide does not manage the view. Nothing
     * is shown while loading, and nothing is set if the load fails.
     */
    fun updateAvatarWithRoundedCorner(path: String, imageView: ImageView) {
        GlideApp.with(mContext?.get()!!)
            .asBitmap()
            .load(path)
            .transform(CircleCrop())
            .into(object: SimpleTarget<Bitmap>(){
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    imageView.setImageBitmap(resource)
                }
            })
    }

    /**
     * CircleCrop masks the image to a circle. The user icon is shown while loading and also when
     * the request fails.
     */
    fun loadUserPictureWithRoundedCorner(url: String, imageView: ImageView) {
        GlideApp.with(mContext?.get()!!)
            .load(setImageUrlWithPrefix(url))
            .transform(CircleCrop())
            .placeholder(R.drawable.ic_user)
            .error(R.drawable.ic_user)
            .into(imageView)
    }

    fun loadCoverContest(url: String, imageView: ImageView) {
        GlideApp.with(mContext?.get()!!)
            .load(setImageUrlWithPrefix(url))
            .placeholder(R.color.ss_grey)
            .error(R.color.ss_grey)
            .centerCrop()
            .into(imageView)
    }

    /**
     * Transforms run in order, so the 12-pixel corners round the already cropped image. No error
     * drawable is set.
     */
    fun loadCoverVideoContest(url: String, imageView: ImageView) {
        GlideApp.with(mContext?.get()!!)
            .load(setImageUrlWithPrefix(url))
            .placeholder(R.drawable.rect_round_conner_shadow)
            .transforms(CenterCrop(),RoundedCorners(12))
            .into(imageView)
    }

    /**
     * RoundedCornersTransformation(30, 0, TOP) rounds only the two top corners, with a 30-pixel
     * radius and no margin.
     */
    fun loadCoverContestPopup(url: String, imageView: ImageView) {
        GlideApp.with(mContext?.get()!!)
            .load(setImageUrlWithPrefix(url))
            .placeholder(R.drawable.rect_round_conner_popup)
            .transforms(CenterCrop(),RoundedCornersTransformation(30, 0, RoundedCornersTransformation.CornerType.TOP))
            .into(imageView)
    }

    fun loadHomeContestCorner(url: String, imageView: ImageView) {
        GlideApp.with(mContext?.get()!!)
            .load(setImageUrlWithPrefix(url))
            .placeholder(R.color.ss_grey)
            .error(R.color.ss_grey)
            .transforms(CenterCrop(),RoundedCorners(30))
            .into(imageView)
    }

    /**
     * The URL is used as given, without the host prefix that the other cover loaders add.
     */
    fun loadVideoThumbnailWithCorner(url: String, imageView: ImageView) {
        GlideApp.with(mContext?.get()!!)
            .load(url)
            .transforms(CenterCrop(),RoundedCorners(12))
            .into(imageView)
    }

    fun loadImageReward(url: String, imageView: ImageView) {
        GlideApp.with(mContext?.get()!!)
            .load(setImageUrlWithPrefix(url))
            .placeholder(R.color.ss_grey)
            .error(R.color.ss_grey)
            .fitCenter()
            .into(imageView)
    }

    fun updateDocumentForVerify(path: String, imageView: ImageView) {
        GlideApp.with(mContext?.get()!!)
            .asBitmap()
            .load(path)
            .transforms(CenterCrop(), RoundedCorners(24))
            .into(object: SimpleTarget<Bitmap>(){
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    imageView.setImageBitmap(resource)
                }
            })
    }

    /**
     * This uses the same crop and 24-pixel corners as updateDocumentForVerify, but for a prefixed
     * URL. The grey placeholder and error colors go to the SimpleTarget, which does not draw them,
     * so the view never shows them.
     */
    fun getDocumentForVerify(url: String, imageView: ImageView) {
        GlideApp.with(mContext?.get()!!).asBitmap()
            .load(setImageUrlWithPrefix(url))
            .placeholder(R.color.ss_grey)
            .error(R.color.ss_grey)
            .transforms(CenterCrop(), RoundedCorners(24))
            .into(object: SimpleTarget<Bitmap>(){
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    imageView.setImageBitmap(resource)
                }
            })
    }

    /**
     * This is a plain load with Glide's defaults: no placeholder, error image or transform.
     */
    fun loadImageNotification(url: String, imageView: ImageView) {
        GlideApp.with(mContext?.get()!!)
            .load(setImageUrlWithPrefix(url))
            .into(imageView)
    }

    /**
     * The fixed host is prepended to whatever is passed. For example, a path "a.jpg" becomes the
     * host followed by "a.jpg", and an already absolute URL gets the prefix as well.
     */
    private fun setImageUrlWithPrefix(url: String): String {
        return "https://image.cdn.example/" + url
    }
}
