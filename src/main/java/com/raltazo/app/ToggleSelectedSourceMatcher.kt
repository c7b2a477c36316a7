/*
 * A predicate that is true only for an id exactly equal to the given normalized id, used to remove
 * every copy of that id from the selection.
 */
package com.raltazo.app

internal class ToggleSelectedSourceMatcher(private val normalized: String) : (String) -> Boolean { override fun invoke(id: String): Boolean = id == normalized }
