/*
 * Pairs a push address with the display type that decides portrait layout.
 */
package com.galnetra.magic.live.model

class PushUrl(
    var pushUrl: String,
    var showType: String
)
