// Stand-in for the runtime host: its JavaScript-style number helpers. Numbers are values: integral
// operands stay integral while the result is exact, anything with a fraction gives a Double.
package io.dcloud.uts

import java.math.BigDecimal

private fun Number.isIntegral(): Boolean = this is Int || this is Long || this is Short || this is Byte

// Int when it fits, otherwise Long.
private fun integral(v: Long): Number = if (v >= Int.MIN_VALUE && v <= Int.MAX_VALUE) v.toInt() else v

private inline fun arith(a: Number, b: Number, l: (Long, Long) -> Long, d: (Double, Double) -> Double): Number {
  if (a.isIntegral() && b.isIntegral()) {
    try {
      return integral(l(a.toLong(), b.toLong()))
    } catch (_: ArithmeticException) {
      // overflow: falls through to Double, as JavaScript numbers do
    }
  }
  return d(a.toDouble(), b.toDouble())
}

operator fun Number.plus(other: Number): Number = arith(this, other, java.lang.Math::addExact) { x, y -> x + y }

operator fun Number.minus(other: Number): Number = arith(this, other, java.lang.Math::subtractExact) { x, y -> x - y }

operator fun Number.times(other: Number): Number = arith(this, other, java.lang.Math::multiplyExact) { x, y -> x * y }

operator fun Number.div(other: Number): Number {
  if (isIntegral() && other.isIntegral()) {
    val a = toLong()
    val b = other.toLong()
    if (b != 0L && a % b == 0L && !(a == Long.MIN_VALUE && b == -1L)) return integral(a / b)
  }
  return toDouble() / other.toDouble()
}

operator fun Number.unaryMinus(): Number =
  if (isIntegral() && toLong() != 0L && toLong() != Long.MIN_VALUE) integral(-toLong()) else -toDouble()

operator fun Number.compareTo(other: Number): Int {
  if (isIntegral() && other.isIntegral()) return toLong().compareTo(other.toLong())
  val a = toDouble()
  val b = other.toDouble()
  // -0.0 equals 0.0 as in JavaScript; NaN sorts above everything (Kotlin has no unordered result).
  return if (a < b) -1 else if (a > b) 1 else if (a == b) 0 else a.compareTo(b)
}

fun numberEquals(a: Number, b: Number): Boolean {
  if (a.isIntegral() && b.isIntegral()) return a.toLong() == b.toLong()
  return a.toDouble() == b.toDouble()
}

fun isNaN(v: Number): Boolean = !v.isIntegral() && v.toDouble().isNaN()

private val FLOAT_PREFIX = Regex("^[+-]?(Infinity|(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)")

// Parses the longest leading number, like JavaScript: "12px" gives 12, "px" gives NaN.
fun parseFloat(s: String): Number {
  val m = FLOAT_PREFIX.find(s.trimStart()) ?: return Double.NaN
  return m.value.toDouble()
}

// JavaScript formatting in radix 10, the one the project passes: 2048.0 prints "2048", 0.5 prints
// "0.5", 1e21 prints "1e+21".
fun Number.toString(radix: Number): String {
  if (isIntegral()) return toLong().toString()
  val d = toDouble()
  if (d.isNaN()) return "NaN"
  if (d.isInfinite()) return if (d > 0) "Infinity" else "-Infinity"
  if (d == 0.0) return "0"
  val abs = java.lang.Math.abs(d)
  if (abs >= 1e-6 && abs < 1e21) return BigDecimal(d.toString()).stripTrailingZeros().toPlainString()
  val e = d.toString().replace(".0E", "E").lowercase()
  return if (e.contains("e-")) e else e.replace("e", "e+")
}

object UTSNumber {
  fun from(value: Int): Number = value
}

object Math {
  fun floor(x: Number): Number = java.lang.Math.floor(x.toDouble())

  // JavaScript rounding: halves go up (-2.5 gives -2).
  fun round(x: Number): Number = java.lang.Math.floor(x.toDouble() + 0.5)

  fun max(vararg values: Number): Number {
    var best: Number = Double.NEGATIVE_INFINITY
    for (v in values) {
      if (isNaN(v)) return Double.NaN
      if (v > best) best = v
    }
    return best
  }

  fun min(vararg values: Number): Number {
    var best: Number = Double.POSITIVE_INFINITY
    for (v in values) {
      if (isNaN(v)) return Double.NaN
      if (v < best) best = v
    }
    return best
  }
}

// JavaScript substring: bounds clamped to the string, swapped when start > end.
fun String.substring(start: Number, end: Number): String {
  val a = java.lang.Math.min(java.lang.Math.max(0.0, if (isNaN(start)) 0.0 else start.toDouble()), length.toDouble()).toInt()
  val b = java.lang.Math.min(java.lang.Math.max(0.0, if (isNaN(end)) 0.0 else end.toDouble()), length.toDouble()).toInt()
  // subSequence: a plain substring(Int, Int) here would resolve to this function again.
  return if (a <= b) subSequence(a, b).toString() else subSequence(b, a).toString()
}

fun String.toUpperCase(): String = uppercase()
