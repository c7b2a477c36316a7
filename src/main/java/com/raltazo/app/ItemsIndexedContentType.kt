/*
 * Gives every index a null content type, after reading items[index].
 */
package com.raltazo.app

class ItemsIndexedContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
