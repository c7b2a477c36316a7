package com.raltazo.app

import com.google.gson.annotations.SerializedName

/**
 * A notification the backend keeps for the profile (e.g. a met price alert). The app shows it as
 * a system notification and then marks it delivered; deliveredAt and readAt stay null until then.
 */
data class AppNotification(
    @SerializedName("notification_id") val notificationId: String,
    @SerializedName("title") val title: String,
    @SerializedName("body") val body: String,
    @SerializedName("link") val link: String? = null,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("delivered_at") val deliveredAt: String? = null,
    @SerializedName("read_at") val readAt: String? = null,
)
