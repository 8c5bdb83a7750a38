/*
 * Immutable summary of per-account counts and minutes, holding the player's id, display name,
 * avatar and checked value as a nested data class.
 */
package com.evberel.royalestats.models

data class AccountMiniature(
    val id: String,
    val games: Int,
    val kills: Int,
    val placeA: Int,
    val placeB: Int,
    val placeC: Int,
    val minutes: Int,
    val modified: Int,
    val player: Player
) {

    data class Player(val id: String, val displayName: String, val avatar: Int, val checked: String)
}
