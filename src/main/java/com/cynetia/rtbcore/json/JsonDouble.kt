/*
 * Formats a double as a plain decimal string with no exponent. It splits the platform toString
 * output into a mantissa and a power of ten, joins all mantissa digits into one deque and tracks
 * where the decimal point falls. It then trims surplus zeros and places the point, padding with
 * zeros as needed.
 */
package com.cynetia.rtbcore.json

import kotlin.math.abs

/** Locale-independent double formatting without exponent notation. */
object JsonDouble {

    fun format(value: Double): String {
        if (value == 0.0) {
            // Only -0.0 gives negative infinity here, which the equality test above cannot tell
            // apart from 0.0.
            return if (1.0 / value < 0.0) "-0.0" else "0.0"
        }
        val sign = if (value < 0) "-" else ""
        val magnitude = abs(value)

        var mant = magnitude.toString()
        var e10 = 0
        val expIdx = mant.indexOfFirst { it == 'e' || it == 'E' }
        if (expIdx >= 0) {
            val expPart = mant.substring(expIdx + 1)
            mant = mant.substring(0, expIdx)
            e10 = expPart.toIntOrNull() ?: 0
        }
        var intPart = mant
        var fracPart = ""
        val dot = mant.indexOf('.')
        if (dot >= 0) {
            intPart = mant.substring(0, dot)
            fracPart = mant.substring(dot + 1)
        }

        val digits = ArrayDeque<Char>()
        for (c in intPart) digits.addLast(c)
        for (c in fracPart) digits.addLast(c)
        // decPos counts the digits before the point; for 1.0E-5 the digits are 1,0 and decPos is 1
        // + -5 = -4.
        var decPos = intPart.length + e10

        // Each dropped leading zero moves the point one place left, so 0.25 becomes digits 25 with
        // decPos 0.
        while (digits.size > 1 && digits.first() == '0') {
            digits.removeFirst()
            decPos -= 1
        }
        while (digits.size > 1 && digits.last() == '0') {
            digits.removeLast()
        }

        if (digits.isEmpty() || digits.all { it == '0' }) {
            return if (sign.isEmpty()) "0.0" else "-0.0"
        }

        val digitStr = digits.joinToString("")
        val out = StringBuilder()
        // With decPos -4 and digits 1, this branch writes 0.00001; for 1.5E10 the next branch pads
        // 15 to 15000000000.0.
        if (decPos <= 0) {
            out.append("0.")
            out.append("0".repeat(-decPos))
            out.append(digitStr)
        } else if (decPos >= digitStr.length) {
            out.append(digitStr)
            out.append("0".repeat(decPos - digitStr.length))
            out.append(".0")
        } else {
            out.append(digitStr.substring(0, decPos))
            out.append(".")
            out.append(digitStr.substring(decPos))
        }
        return if (sign.isEmpty()) out.toString() else "$sign$out"
    }
}
