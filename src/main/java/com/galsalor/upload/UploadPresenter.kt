/*
 * Sends multipart POST uploads of a full video, a teaser clip and a cover image, together with
 * hashtag and caption form fields. registerContest posts to a contest path ending in the contest
 * slug; registerCover posts to a fixed cover path. Both send a bearer token and API key header,
 * deserialize the reply as a Contest and report it through the ContestListener given to the
 * constructor. Requests run through Fuel's asynchronous callback, so the methods return before the
 * upload finishes. Each request produces exactly one listener call.
 */
package com.galsalor.upload

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.DataPart
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.result.Result
import com.galsalor.contest.interfaces.ContestListener
import com.galsalor.model.Contest
import java.io.File

class UploadPresenter(listener: ContestListener) {
    private val PARAM_AUTH = "Authorization"
    private val PARAM_APIKEY = "X-APIKEY"
    /**
     * The slug is appended straight after the trailing slash, so a slug "abc" yields a path ending
     * in register/abc.
     */
    private val REGISTER_PATH = "https://api.example/core/v1/users/contests/register/"
    /**
     * Multipart part names for the three files; the server matches parts by these names.
     */
    private val FILE_VIDEO_NAME = "full_video"
    private val FILE_TEASER_NAME = "teaser_path"
    private val FILE_COVER_IMAGE_NAME = "cover_image"

    private val HASHTAG_PATH = "https://api.example/core/v1/users/cover/register"
    /**
     * Form field names sent next to the file parts.
     */
    private val VIDEO_HASHTAG = "hashtags"
    private val VIDEO_CAPTION = "caption"

    private val VIDEO_HASHTAG_NEW = "hashtags_new"


    private var mContestListener: ContestListener = listener

    /**
     * hashtagSlug, caption and hashtagNew travel as plain form fields; the three files travel as
     * typed data parts.
     */
    fun registerContest(
        slug: String,
        videoFile: File,
        teaserFile: File,
        coverImage: File,
        accessToken: String,
        hashtagSlug: String,
        caption: String,
        hashtagNew: String
    ) {

        val parameters = listOf(
            VIDEO_HASHTAG to hashtagSlug,
            VIDEO_CAPTION to caption,
            VIDEO_HASHTAG_NEW to hashtagNew
        )

        // Both timeouts are 600000 ms, ten minutes, to allow large videos to upload. Fuel reports
        // network errors, non-2xx statuses and deserialization errors as Result.Failure, which all
        // reach onContestLoadFailure.
        Fuel.upload(REGISTER_PATH + slug, Method.POST, parameters)
            .header(
                mapOf(
                    PARAM_AUTH to "bearer " + accessToken,
                    PARAM_APIKEY to "YOUR_API_KEY"
                )
            )
            .dataParts { _, _ ->
                listOf(
                    DataPart(videoFile, name = FILE_VIDEO_NAME, type = "video/mp4"),
                    DataPart(teaserFile, name = FILE_TEASER_NAME, type = "video/mp4"),
                    DataPart(coverImage, name = FILE_COVER_IMAGE_NAME, type = "image/jpeg")
                )
            }
            .timeoutRead(600000)
            .timeout(600000)
            .responseObject(Contest.Deserializer()) { _, _, result ->
                when (result) {
                    is Result.Success -> mContestListener.onContestLoadSuccess(result.value)
                    is Result.Failure -> mContestListener.onContestLoadFailure(result.error)
                }
            }
    }

    /**
     * Same request as registerContest but without a slug. It reports through the same listener
     * methods, so a listener cannot tell which of the two calls completed.
     */
    fun registerCover(
        videoFile: File,
        teaserFile: File,
        coverImage: File,
        accessToken: String,
        hashtagSlug: String,
        caption: String,
        hashtagNew: String
    ) {

        val parameters = listOf(
            VIDEO_HASHTAG to hashtagSlug,
            VIDEO_CAPTION to caption,
            VIDEO_HASHTAG_NEW to hashtagNew
        )

        // Posted to the fixed cover path, with headers, parts and timeouts identical to
        // registerContest.
        Fuel.upload(HASHTAG_PATH, Method.POST, parameters)
            .header(
                mapOf(
                    PARAM_AUTH to "bearer " + accessToken,
                    PARAM_APIKEY to "YOUR_API_KEY"
                )
            )
            .dataParts { _, _ ->
                listOf(
                    DataPart(videoFile, name = FILE_VIDEO_NAME, type = "video/mp4"),
                    DataPart(teaserFile, name = FILE_TEASER_NAME, type = "video/mp4"),
                    DataPart(coverImage, name = FILE_COVER_IMAGE_NAME, type = "image/jpeg")
                )
            }
            .timeoutRead(600000)
            .timeout(600000)
            .responseObject(Contest.Deserializer()) { _, _, result ->
                when (result) {
                    is Result.Success -> mContestListener.onContestLoadSuccess(result.value)
                    is Result.Failure -> mContestListener.onContestLoadFailure(result.error)
                }
            }
    }

}
