/*
 * Gson-parsed reply to a feedback report, holding status and submission time as strings.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

data class FeedbackReportResponse(
    @SerializedName("status") val status: String,
    @SerializedName("submitted_at") val submittedAt: String
)
