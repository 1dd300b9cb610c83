/*
 * Encodes a subset of CBOR into bytes: unsigned and negative integers, byte strings, text strings
 * and maps. Callers build a Value tree, or use encodeStringMap or encodeIntMap for maps with text
 * or integer keys. encode then writes the tree recursively into a fresh stream. Each map key and
 * value is encoded on its own first. The entries are then sorted by encoded key, shorter keys
 * first and then bytewise, so the same entries give the same bytes in any input order.
 */
package com.weltatro.totp.passkey

import java.io.ByteArrayOutputStream

object CborEncoder {
    sealed class Value {
        data class BytesVal(val value: ByteArray) : Value()
        data class IntVal(val value: Long) : Value()
        data class MapVal(val entries: List<Pair<Value, Value>>) : Value()
        data class TextVal(val value: String) : Value()
    }

    fun encodeStringMap(entries: List<Pair<String, Value>>): ByteArray {
        return encode(Value.MapVal(entries.map { (key, value) -> Pair(Value.TextVal(key), value) }))
    }

    /**
     * Keys go through toLong, so a fractional Number is truncated, and negative keys such as -1
     * take the negative-integer encoding.
     */
    fun encodeIntMap(entries: List<Pair<Number, Value>>): ByteArray {
        return encode(Value.MapVal(entries.map { (key, value) -> Pair(Value.IntVal(key.toLong()), value) }))
    }

    fun encode(value: Value): ByteArray {
        val stream = ByteArrayOutputStream()
        writeValue(stream, value)
        return stream.toByteArray()
    }

    private fun writeValue(stream: ByteArrayOutputStream, value: Value) {
        when (value) {
            is Value.IntVal -> {
                // A negative n is written as major type 1 with argument -1-n, e.g. -7 gives
                // argument 6 and the single byte 0x26.
                if (value.value >= 0L) {
                    writeHeader(stream, 0, value.value)
                } else {
                    writeHeader(stream, 1, (-1L) - value.value)
                }
            }

            is Value.BytesVal -> {
                writeHeader(stream, 2, value.value.size.toLong())
                stream.write(value.value)
            }

            is Value.TextVal -> {
                // The length counts UTF-8 bytes, not characters, e.g. "é" is two bytes and gets
                // the header 0x62.
                val encoded = value.value.toByteArray(Charsets.UTF_8)
                writeHeader(stream, 3, encoded.size.toLong())
                stream.write(encoded)
            }

            is Value.MapVal -> {
                // Canonical key order: shorter encoded keys first, then bytewise.
                val encodedEntries = value.entries.map { (key, child) ->
                    Pair(encode(key), encode(child))
                }.sortedWith { left, right ->
                    compareEncodedKeys(left, right)
                }
                // The header counts pairs, not keys plus values; duplicate keys are all written.
                writeHeader(stream, 5, encodedEntries.size.toLong())
                encodedEntries.forEach { (encodedKey, encodedValue) ->
                    stream.write(encodedKey)
                    stream.write(encodedValue)
                }
            }
        }
    }

    /**
     * The top three bits hold the major type. The low five bits hold either the argument itself
     * (below 24) or 24 to 27, meaning 1, 2, 4 or 8 big-endian argument bytes follow. For example,
     * a text length of 300 gives 0x79 0x01 0x2C.
     */
    private fun writeHeader(stream: ByteArrayOutputStream, majorType: Int, argument: Long) {
        val prefix = majorType shl 5
        when {
            // Every caller passes a non-negative argument.
            argument < 24L -> stream.write(prefix or argument.toInt())
            argument <= 0xFFL -> {
                stream.write(prefix or 24)
                stream.write(argument.toInt())
            }
            argument <= 0xFFFFL -> {
                stream.write(prefix or 25)
                stream.write(((argument shr 8) and 0xFF).toInt())
                stream.write((argument and 0xFF).toInt())
            }
            argument <= 0xFFFF_FFFFL -> {
                stream.write(prefix or 26)
                for (shift in intArrayOf(24, 16, 8, 0)) {
                    stream.write(((argument shr shift) and 0xFF).toInt())
                }
            }
            else -> {
                // Only arguments above 0xFFFFFFFF reach here; as a Long the argument is at most
                // 2^63-1.
                stream.write(prefix or 27)
                for (shift in intArrayOf(56, 48, 40, 32, 24, 16, 8, 0)) {
                    stream.write(((argument shr shift) and 0xFF).toInt())
                }
            }
        }
    }

    /**
     * Length decides first regardless of content, e.g. text key "b" (0x61 0x62) sorts before "aa"
     * (0x62 0x61 0x61).
     */
    private fun compareEncodedKeys(
        left: Pair<ByteArray, ByteArray>,
        right: Pair<ByteArray, ByteArray>
    ): Int {
        val leftKey = left.first
        val rightKey = right.first
        return if (leftKey.size != rightKey.size) {
            if (leftKey.size < rightKey.size) -1 else if (leftKey.size == rightKey.size) 0 else 1
        } else {
            compareUnsignedBytes(leftKey, rightKey)
        }
    }

    private fun compareUnsignedBytes(left: ByteArray, right: ByteArray): Int {
        val minLength = minOf(left.size, right.size)
        for (index in 0 until minLength) {
            // Masking compares bytes as unsigned, so 0x80 ranks above 0x7F instead of reading as
            // -128.
            val leftValue = left[index].toInt() and 0xFF
            val rightValue = right[index].toInt() and 0xFF
            if (leftValue != rightValue) {
                return if (leftValue < rightValue) -1 else if (leftValue == rightValue) 0 else 1
            }
        }
        // Keys of equal length reach here only when they are identical, so the result is 0 and the
        // stable sortedWith keeps their input order.
        return if (left.size < right.size) -1 else if (left.size == right.size) 0 else 1
    }
}
