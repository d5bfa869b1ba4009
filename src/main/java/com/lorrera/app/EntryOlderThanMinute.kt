/*
 * Expiry test with a strict 60000 ms limit: with now=100000, a value of 40000 is kept and a value
 * of 39999 is expired.
 */
package com.lorrera.app

/** True for entries older than 60 seconds relative to [now]. */
internal class EntryOlderThanMinute(
    private val now: Long,
) : (Map.Entry<String, Long>) -> Boolean {
    override fun invoke(it: Map.Entry<String, Long>): Boolean = now - it.value > 60000L
}
