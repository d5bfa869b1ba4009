/*
 * Expiry test with a strict 120000 ms limit: with now=200000, a value of 80000 is kept and a value
 * of 79999 is expired.
 */
package com.lorrera.app

/** True for entries older than 120 seconds relative to [now]. */
internal class EntryOlderThanTwoMinutes(
    private val now: Long,
) : (Map.Entry<String, Long>) -> Boolean {
    override fun invoke(it: Map.Entry<String, Long>): Boolean = now - it.value > 120000L
}
