/*
 * Builds a fresh android.os.Bundle of analytics parameters on each call, keyed by the constants
 * below. Contest methods write the slug and title under the contest keys, and the Hashtags
 * overloads write the slug and hashtag text under the hashtag keys, so one event can describe
 * either kind of item. Most methods add the owner user id from the single UserLoginManager in
 * mManager, while the upload and select methods add it only after a login check. No method changes
 * shared state, so they can be called in any order.
 */
package com.galsalor.analytics

import android.content.Context
import android.os.Bundle

import com.galsalor.login.UserLoginManager
import com.galsalor.model.Contest
import com.galsalor.model.Hashtags

class BundleAnalytics(val context: Context) {

    /**
     * Values written under cover_type that tell a contest upload from a hashtag upload.
     */
    private val ANALYTIC_COVER_TYPE_CONTEST = "contest"
    private val ANALYTIC_COVER_TYPE_HASHTAG = "hashtag"

    /**
     * Bundle keys: renaming one changes that parameter in every event that uses it.
     */
    private val constContestId = "contest_id"
    private val constContestName = "contest_name"
    private val constUserId = "user_id"
    private val constTabName = "tab_name"
    private val constCoverId = "cover_id"
    private val constCoverType = "cover_type"
    private val constReason = "reason"
    private val constRewardName = "reward_name"
    private val constAmount = "amount"
    private val constVideoUserId = "video_user_id"
    private val constHashtagId = "hashtag_id"
    private val constHashtagName = "hashtag_name"

    /**
     * Created once with the class and read for ownerUserId by every method that reports the
     * current user.
     */
    private val mManager: UserLoginManager = UserLoginManager(context)

    /**
     * The user id is put only when the login check passes, so a guest's bundle has no user_id key
     * at all.
     */
    fun setBundleUploadFlowWithContest(contest: Contest): Bundle {
        val bundle = Bundle()
        bundle.putString(constContestId, contest.slug)
        bundle.putString(constContestName, contest.title)
        bundle.putString(constCoverType, ANALYTIC_COVER_TYPE_CONTEST)
        if (UserLoginManager(context).isLogin) {
            bundle.putString(constUserId, mManager.ownerUserId)
        }
        return bundle
    }

    /**
     * Hashtag counterpart of the contest upload bundle, with cover type hashtag.
     */
    fun setBundleUploadFlowWithHashtag(hashtag: Hashtags): Bundle {
        val bundle = Bundle()
        bundle.putString(constHashtagId, hashtag.slug)
        bundle.putString(constHashtagName, hashtag.hashtag)
        bundle.putString(constCoverType, ANALYTIC_COVER_TYPE_HASHTAG)
        if (UserLoginManager(context).isLogin) {
            bundle.putString(constUserId, mManager.ownerUserId)
        }
        return bundle
    }

    /**
     * Same as the hashtag upload bundle but with no cover_type entry.
     */
    fun setBundleUploadCoverFlow(hashtags: Hashtags): Bundle {
        val bundle = Bundle()
        bundle.putString(constHashtagId, hashtags.slug)
        bundle.putString(constHashtagName, hashtags.hashtag)
        if (UserLoginManager(context).isLogin) {
            bundle.putString(constUserId, mManager.ownerUserId)
        }
        return bundle
    }

    /**
     * Unlike the upload methods, this puts the user id with no login check, whatever ownerUserId
     * returns.
     */
    fun setBundleContestFlowHome(contest: Contest): Bundle {
        val bundle = Bundle()
        bundle.putString(constContestId, contest.slug)
        bundle.putString(constContestName, contest.title)
        bundle.putString(constUserId, mManager.ownerUserId)
        return bundle
    }

    fun setBundleHashtagFlow(hashtags: Hashtags): Bundle {
        val bundle = Bundle()
        bundle.putString(constHashtagId, hashtags.slug)
        bundle.putString(constHashtagName, hashtags.hashtag)
        bundle.putString(constUserId, mManager.ownerUserId)
        return bundle
    }

    /**
     * Hashtag flow bundle plus the id of the clicked cover.
     */
    fun setBundleHashtagFlowVideoClick(hashtags: Hashtags, coverId: String): Bundle {
        val bundle = Bundle()
        bundle.putString(constHashtagId, hashtags.slug)
        bundle.putString(constHashtagName, hashtags.hashtag)
        bundle.putString(constUserId, mManager.ownerUserId)
        bundle.putString(constCoverId, coverId)

        return bundle
    }

    /**
     * tab_name is added only while the contest is ongoing, and otherwise the tabName argument is
     * ignored.
     */
    fun setBundleContestFlowContest(contest: Contest, tabName: String, isOnGoing: Boolean): Bundle {
        val bundle = Bundle()
        bundle.putString(constContestId, contest.slug)
        bundle.putString(constContestName, contest.title)
        bundle.putString(constUserId, mManager.ownerUserId)
        if (isOnGoing)
            bundle.putString(constTabName, tabName)
        return bundle
    }

    /**
     * isContest picks whether slug and name go under the contest keys or the hashtag keys. For
     * example, isContest=false with slug "abc" yields hashtag_id=abc. Tab name follows the ongoing
     * rule and the reason is always stored.
     */
    fun setBundleContestFlowReport(slug: String, name: String, coverId: String, tabName: String,
                                   reason: String, isOnGoing: Boolean, isContest: Boolean): Bundle {
        val bundle = Bundle()
        if (isContest) {
            bundle.putString(constContestId, slug)
            bundle.putString(constContestName, name)
        } else {
            bundle.putString(constHashtagId, slug)
            bundle.putString(constHashtagName, name)
        }
        bundle.putString(constUserId, mManager.ownerUserId)
        bundle.putString(constCoverId, coverId)
        if (isOnGoing)
            bundle.putString(constTabName, tabName)
        bundle.putString(constReason, reason)
        return bundle
    }

    /**
     * Ranking bundle; the reward name is added unless it equals the empty string.
     */
    fun setBundleContestFlowRanking(contest: Contest, coverId: String, tabName: String, rewardName: String?, isOnGoing: Boolean): Bundle {
        val bundle = Bundle()
        bundle.putString(constContestId, contest.slug)
        bundle.putString(constContestName, contest.title)
        bundle.putString(constUserId, mManager.ownerUserId)
        bundle.putString(constCoverId, coverId)
        if (isOnGoing)
            bundle.putString(constTabName, tabName)

        if (rewardName != "") {
            bundle.putString(constRewardName, rewardName)
        }
        return bundle
    }

    /**
     * Always includes tab_name, with no ongoing check.
     */
    fun setBundleContestFlow(contest: Contest, coverId: String, tabName: String): Bundle {
        val bundle = Bundle()
        bundle.putString(constContestId, contest.slug)
        bundle.putString(constContestName, contest.title)
        bundle.putString(constUserId, mManager.ownerUserId)
        bundle.putString(constCoverId, coverId)
        bundle.putString(constTabName, tabName)

        return bundle
    }

    /**
     * Overloads, chosen by whether a Contest or a Hashtags is passed, that pair the item keys with
     * the user and cover ids.
     */
    fun setBundleVideo(contest: Contest, coverId: String): Bundle {
        val bundle = Bundle()
        bundle.putString(constContestId, contest.slug)
        bundle.putString(constContestName, contest.title)
        bundle.putString(constUserId, mManager.ownerUserId)
        bundle.putString(constCoverId, coverId)

        return bundle
    }

    fun setBundleVideo(hashtags: Hashtags, coverId: String): Bundle {
        val bundle = Bundle()
        bundle.putString(constHashtagId, hashtags.slug)
        bundle.putString(constHashtagName, hashtags.hashtag)
        bundle.putString(constUserId, mManager.ownerUserId)
        bundle.putString(constCoverId, coverId)

        return bundle
    }

    /**
     * The shake amount is stored with putInt, so readers must fetch it as an Int, not as a String.
     */
    fun setBundleFullVideoShake(contest: Contest, coverId: String, amount: Int): Bundle {
        val bundle = Bundle()
        bundle.putString(constContestId, contest.slug)
        bundle.putString(constContestName, contest.title)
        bundle.putString(constUserId, mManager.ownerUserId)
        bundle.putString(constCoverId, coverId)
        bundle.putInt(constAmount, amount)

        return bundle
    }

    fun setBundleFullVideoShake(hashtag: Hashtags, coverId: String, amount: Int): Bundle {
        val bundle = Bundle()
        bundle.putString(constHashtagId, hashtag.slug)
        bundle.putString(constHashtagName, hashtag.hashtag)
        bundle.putString(constUserId, mManager.ownerUserId)
        bundle.putString(constCoverId, coverId)
        bundle.putInt(constAmount, amount)

        return bundle
    }

    /**
     * video_user_id holds the id passed in for the video's user, while user_id is always the owner
     * from mManager.
     */
    fun setBundleVideoUser(contest: Contest, videoUserId: String): Bundle {
        val bundle = Bundle()
        bundle.putString(constContestId, contest.slug)
        bundle.putString(constContestName, contest.title)
        bundle.putString(constUserId, mManager.ownerUserId)
        bundle.putString(constVideoUserId, videoUserId)

        return bundle
    }

    fun setBundleVideoUser(hashtags: Hashtags, videoUserId: String): Bundle {
        val bundle = Bundle()
        bundle.putString(constHashtagId, hashtags.slug)
        bundle.putString(constHashtagName, hashtags.hashtag)
        bundle.putString(constUserId, mManager.ownerUserId)
        bundle.putString(constVideoUserId, videoUserId)

        return bundle
    }

    /**
     * Here user_id comes from the caller instead of mManager.
     */
    fun setBundleHashtagClick(hashtags: Hashtags, userId: String, coverId: String): Bundle {
        val bundle = Bundle()
        bundle.putString(constHashtagId, hashtags.slug)
        bundle.putString(constHashtagName, hashtags.hashtag)
        bundle.putString(constUserId, userId)
        bundle.putString(constCoverId, coverId)

        return bundle
    }

    /**
     * Takes a raw slug and name instead of a Hashtags object, and the user id follows the same
     * login check as the upload bundles.
     */
    fun setBundleHashtagSelect(slug: String, name: String): Bundle {
        val bundle = Bundle()
        bundle.putString(constHashtagId, slug)
        bundle.putString(constHashtagName, name)
        if (UserLoginManager(context).isLogin) {
            bundle.putString(constUserId, mManager.ownerUserId)
        }
        return bundle
    }
}
