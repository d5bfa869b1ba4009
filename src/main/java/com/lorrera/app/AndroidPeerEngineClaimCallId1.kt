/*
 * Expiry test for timestamped map entries that uses a strict comparison, so with now=100000 a
 * value of 40000 (exactly 60000 ms old) is kept.
 */
package com.lorrera.app

/** True for entries older than 60 seconds relative to [now]. */
internal class AndroidPeerEngineClaimCallId1(
    private val now: Long,
) : (Map.Entry<String, Long>) -> Boolean {
    override fun invoke(it: Map.Entry<String, Long>): Boolean = now - it.value > 60000L
}
