/*
 * Response body with a single slug field.
 */
package com.galsalor.model

data class CommentResponse(
        val slug: String
)
