/*
 * Sign-in providers, each pairing the value sent to the server with a display label.
 */
package com.raltazo.app

enum class AuthProvider(
    val apiValue: String,
    val label: String,
) {
    GOOGLE("google", "Google"),
    FACEBOOK("facebook", "Facebook"),
    APPLE("apple", "Apple"),
}
