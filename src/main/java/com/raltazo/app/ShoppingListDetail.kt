/*
 * Maps a shopping list's JSON, with snake_case keys, onto properties through Gson's
 * SerializedName: list metadata, the caller's role, item and unchecked counts, timestamps kept as
 * strings, and nested members, pending invites and items.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

/**
 * Only pendingInvites is nullable, so code reading it must handle null as well as an empty list.
 */
data class ShoppingListDetail(
    @SerializedName("list_id") val listId: String,
    @SerializedName("name") val name: String,
    @SerializedName("color") val color: String? = null,
    @SerializedName("archived") val archived: Boolean,
    @SerializedName("owner_profile_id") val ownerProfileId: String,
    @SerializedName("role") val role: String,
    @SerializedName("item_count") val itemCount: Int,
    @SerializedName("unchecked_count") val uncheckedCount: Int,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String,
    @SerializedName("members") val members: List<ShoppingListMember> = emptyList(),
    @SerializedName("pending_invites") val pendingInvites: List<ShoppingListPendingInvite>? = emptyList(),
    @SerializedName("items") val items: List<ShoppingListItem> = emptyList()
)
