/*
 * Turns an index into a key by passing it and items[index] to key.
 */
package com.raltazo.app

class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
