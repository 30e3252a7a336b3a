package com.galsalor.contest.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.galsalor.R
import com.galsalor.contest.listerner.BannerListener
import com.galsalor.hashtag.HashtagAdapter
import com.galsalor.model.Hashtags
import kotlinx.android.synthetic.main.item_contest_banner.view.*

/**
 * The adapter will be the bridge between the view pager and the hashtag banner list that is going to be displayed
 */
class BannerViewPagerAdapter(var context: Context, var banners: ArrayList<Hashtags>) : PagerAdapter() {
    private lateinit var listener: BannerListener

    /*
    * The method should return whether a certain key object is created at an adapter position is same as a certain View or not
    * @param view, this is the view that PagerAdapter creates and expects to be returned from instantiateItem(ViewGroup, int)method
    * @param `object`, this is the key object that was returned from instantiateItem(ViewGroup, int)
    * */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    /*
    * The method should return the number of views available
    * */
    override fun getCount(): Int {
        return banners.size
    }

    /*
    * Remove a page for the given position
    * @param container, the containing View in which the page will be shown
    * @param position, the page position to be removed
    * @param object, as same as the object return from instantiateItem(ViewGroup, int)
    * */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as FrameLayout)
    }

    /*
    * Create the page for the given position
    * @param container, the containing View in which the page will be shown
    * @param position, the page position to be instantiated
    * @return, it returns an Object representing the new page
    * */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val itemView = inflater.inflate(R.layout.item_contest_banner, container, false)

        //loads images using the current position modulo so that it doesn't exceed the size of hashtag backgrounds
        val background = HashtagAdapter.mHashtagBackground[position % HashtagAdapter.mHashtagBackground.size]
        itemView.imageHashtag.setImageDrawable(ContextCompat.getDrawable(itemView.context, background))
        itemView.textHashtagName.text = banners[position].hashtag
        itemView.setOnClickListener {
            listener.onBannerClick(position)
        }

        container.addView(itemView)
        return itemView
    }

    fun setOnBanner(listener: BannerListener) {
        this.listener = listener
    }
}
