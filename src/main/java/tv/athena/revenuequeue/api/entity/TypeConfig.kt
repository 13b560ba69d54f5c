/*
 * Per-type queue settings: slot count, capacity, expansion flag, timer interval in milliseconds,
 * and a consume timeout that defaults to Int.MAX_VALUE.
 */
package tv.athena.revenuequeue.api.entity

import tv.athena.revenuequeue.api.constant.DEFAULT_UPDATE_INTERVAL

data class TypeConfig(
    val type: Int,
    val typeName: String,
    val typeSlotCount: Int,
    val typeQueueCapacity: Int,
    val autoExpansion: Boolean,
    val updateIntervalMillis: Long = DEFAULT_UPDATE_INTERVAL,
    val consumeTimeOut: Int = Int.MAX_VALUE
)
