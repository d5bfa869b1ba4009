/*
 * Maps one byte to hex text; negative bytes print as their unsigned value, so -1 gives ff.
 */
package com.lorrera.app

/** Formats a byte as two lowercase hex digits. */
internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(it: Byte): CharSequence = String.format("%02x", it)
}
