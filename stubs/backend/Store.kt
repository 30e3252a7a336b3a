/*
 * The backend replacement's state (see Backend.kt): accounts and their tokens, follows, blocks,
 * videos, uploaded files and notifications, kept in memory. load() builds it from
 * stubs/backend/seed.json; everything else follows from the requests. The classes below are also
 * the JSON shapes of the seed and of the answers (snake_case names through Backend.gson).
 */
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID

class Store {

    var configs = JsonObject()
    var rewards = JsonObject()
    var banks = JsonArray()
    var contests = ArrayList<Contest>()
    var hashtags = ArrayList<Hashtag>()
    var feature = ArrayList<String>()     // slugs of the hashtags the discover banners feature
    var users = ArrayList<Account>()
    var follows = ArrayList<Follow>()
    var videos = ArrayList<Video>()
    var verifications = HashMap<String, Verification>()   // account id -> its verification data
    var redeems = ArrayList<Redeem>()

    @Transient val tokens = HashMap<String, String>()          // access token -> account id
    @Transient val refreshTokens = HashMap<String, String>()   // refresh token -> account id
    @Transient val files = HashMap<String, StoredFile>()       // image path -> file
    @Transient val notifications = ArrayList<Notification>()
    @Transient val blocks = ArrayList<Block>()
    @Transient val claims = HashMap<String, MutableSet<Long>>()   // account id + achievement type -> days claimed
    @Transient val comments = ArrayList<Comment>()                 // comments and replies, in the order posted
    @Transient val reports = ArrayList<Report>()
    @Transient val devices = HashMap<String, List<String?>>()    // account id -> device, messaging token, install id of its last sign-in
    @Transient private var mCount = 0

    fun nextId(prefix: String) = "$prefix-${++mCount}"

    fun account(id: String): Account = users.firstOrNull { it.id == id } ?: throw Fail(404, "no user $id")

    /** The caller's account, user or temp user; 401 without a valid token. */
    fun viewer(call: Call): Account =
            call.token?.let { tokens[it] }?.let { account(it) } ?: throw Fail(401, "unauthorized")

    /** The caller's account where a signed-in user is needed; 401 for a temp user too. */
    fun user(call: Call): Account = viewer(call).takeIf { !it.temp } ?: throw Fail(401, "unauthorized")

    fun signIn(account: Account): LoginResponse {
        val token = Token("access-" + UUID.randomUUID(), "refresh-" + UUID.randomUUID())
        tokens[token.access] = account.id
        refreshTokens[token.refresh] = account.id
        return LoginResponse(true, token, "", account.id)
    }

    fun isFollowing(follower: String, user: String) = follows.any { it.follower == follower && it.user == user }

    fun isBlocked(blocker: String, user: String) = blocks.any { it.blocker == blocker && it.user == user }

    fun hashtag(slug: String) = hashtags.first { it.slug == slug }

    fun userView(account: Account) = UserView(account.id, account.name, account.pictureUrl)

    fun profile(account: Account, viewer: Account?): UserProfile {
        val shakes = videos.filter { it.user == account.id }.sumOf { it.shakes }
        return UserProfile(account.id, account.name, account.pictureUrl, account.description, account.urlLink,
                follows.count { it.user == account.id }, shakes, shakes - account.redeemedShakes, account.coins,
                viewer != null && isFollowing(viewer.id, account.id), date(account.created), "ACTIVE")
    }

    fun contest(slug: String): Contest = contests.firstOrNull { it.slug == slug } ?: throw Fail(404, "no contest $slug")

    fun contestView(contest: Contest): ContestView {
        val now = System.currentTimeMillis()
        return ContestView(contest.slug, contest.title, contest.expire < now, contest.coverImage,
                date(contest.expire), date(contest.release), videos.count { it.contest == contest.slug }.toString(),
                contest.description, contest.rewards)
    }

    fun videoView(video: Video): VideoView {
        val owner = account(video.user)
        val contest = video.contest?.let { contest(it) }
        return VideoView(contest?.let { contestView(it) }, userView(owner),
                Counter(video.shakes, video.shares, video.comments), video.fullVideo, video.teaserPath,
                video.coverImage, video.teaserPathSmil ?: "", video.fullVideoSmil ?: "", video.status ?: "PUBLISH",
                contest?.let { rewardOf(video, it) }, video.slug,
                video.hashtags.map { hashtag(it) }, video.caption)
    }

    /** An ended contest's reward of a video: the top three by shakes, then honorable mentions. */
    private fun rewardOf(video: Video, contest: Contest): Reward? {
        if (contest.expire >= System.currentTimeMillis() || video.shakes == 0) return null
        val rank = videos.filter { it.contest == contest.slug && it.shakes > 0 }
                .sortedByDescending { it.shakes }.indexOf(video)
        return contest.rewards.getOrNull(minOf(rank, contest.rewards.size - 1))
    }

    /** Videos newest first. */
    fun videosOf(userId: String) = videos.filter { it.user == userId }.sortedByDescending { it.date }

    companion object {
        private const val DAY = 24 * 60 * 60 * 1000L

        fun date(time: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(time))

        fun load(): Store {
            val store = Backend.gson.fromJson(seedFile("seed.json").readText(), Store::class.java)
            val now = System.currentTimeMillis()
            store.contests.forEach {
                it.release = now + it.releaseDays * DAY
                it.expire = now + it.expireDays * DAY
            }
            store.videos.forEach { it.date = now - it.daysAgo * DAY }
            store.users.forEach { it.created = now }
            seedFile("images").listFiles()?.forEach {
                store.files["images/${it.name}"] = StoredFile("image/png", it.readBytes())
            }
            return store
        }
    }
}

class Account(
        val id: String,
        val facebook: String?,
        var name: String,
        var pictureUrl: String,
        var description: String,
        var urlLink: String,
        var coins: Int,
        var redeemedShakes: Int,
        val temp: Boolean) {
    var created = System.currentTimeMillis()
}

class Follow(val follower: String, val user: String) {
    // when the follow began; the seed's follows, which Gson makes without running this line, hold 0
    var date = System.currentTimeMillis()
}

class Block(val blocker: String, val user: String, val videoSlug: String?)

class Report(val reporter: String, val videoSlug: String, val index: Int)

class Contest(val slug: String, val title: String, val description: String, val coverImage: String,
              val releaseDays: Int, val expireDays: Int, val rewards: List<Reward>) {
    @Transient var release = 0L
    @Transient var expire = 0L
}

class Reward(val type: String, val shakes: Int, val values: Int)

class Hashtag(val id: String, val hashtag: String, val slug: String, val description: String)

class Video(val slug: String, val user: String, val contest: String?, val hashtags: List<String>,
            val caption: String?, val coverImage: String, val fullVideo: String, val teaserPath: String,
            val fullVideoSmil: String?, val teaserPathSmil: String?, val status: String?,
            var shakes: Int, var shares: Int, var comments: Int, val daysAgo: Int) {
    @Transient var date = 0L
}

class Bank(val name: String, val code: String)

data class Verification(val bank: Bank, val bankAccountNumber: String, val bookBankPictureUrl: String,
                        val identificationNumber: String, val nationalIdCardPictureUrl: String, val name: String,
                        val cellphone: String, val email: String, val status: String,
                        val histories: List<Verification>, val message: List<String>) {
    companion object {
        val NONE = Verification(Bank("", ""), "", "", "", "", "", "", "", "NO", emptyList(), emptyList())
    }
}

class Redeem(val slug: String, val user: String, var status: String, val rewards: List<Reward>, var message: String,
             var transferDate: String, val dateCreated: String)

class Notification(val id: String, val type: String, val uniqId: String, val receiver: String,
                   val sender: String, val date: Long)

// answers

class Token(val access: String, val refresh: String)

class LoginResponse(val success: Boolean, val token: Token, val message: String, val user: String)

class UserView(val id: String, val name: String, val pictureUrl: String)

class UserProfile(val id: String, val name: String, val pictureUrl: String, val description: String,
                  val urlLink: String, val followers: Int, val totalShakes: Int, val currentShakes: Int,
                  val coins: Int, val isFollowed: Boolean, val dateCreated: String, val status: String)

class Counter(val shakes: Int, val shares: Int, val comment: Int)

class ContestView(val slug: String, val title: String, val isEnd: Boolean, val coverImage: String,
                  val expireDate: String, val releaseDate: String, val count: String, val description: String,
                  val rewards: List<Reward>)

class VideoView(val contest: ContestView?, val user: UserView, val counter: Counter, val fullVideo: String,
                val teaserPath: String, val coverImage: String, val teaserPathSmil: String,
                val fullVideoSmil: String, val status: String, val reward: Reward?, val slug: String,
                val hashtags: List<Hashtag>, val caption: String?)

class UserVideo(val summary: Int, val videos: List<VideoView>)

class UserBlock(val users: List<UserView>)

class Home(val feature: FeatureDiscover, val contests: List<ContestView>, val hashtags: List<Hashtag>)

class FeatureDiscover(val hashtags: List<Hashtag>)

class NotificationFeed(@SerializedName("_id") val id: String, val lastUpdated: String, val dateCreated: String,
                       val type: String, val uniqId: String, val data: DataNotification, val receiveId: List<String>)

class DataNotification(val pictureUrl: String?, val contestName: String?)

class AchieveResponse(val success: Boolean, val data: AchieveData)

class AchieveData(val dailyAccess: Int)
