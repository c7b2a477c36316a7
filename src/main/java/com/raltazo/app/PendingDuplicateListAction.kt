/*
 * Records a quantity and unit to add to an existing item in a list.
 */
package com.raltazo.app

data class PendingDuplicateListAction(
    val listId: String,
    val existingItemId: String,
    val existingItemName: String,
    val quantityToAdd: Double,
    val unit: String
)
