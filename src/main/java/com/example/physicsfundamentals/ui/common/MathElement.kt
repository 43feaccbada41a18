/*
 * A sealed set of math pieces: boxed, plain text, fraction and binomial, each holding its parts as
 * strings.
 */
package com.example.physicsfundamentals.ui.common

public sealed class MathElement {
    public data class Boxed(val inner: String) : MathElement()
    public data class Text(val text: String) : MathElement()
    public data class Fraction(val numerator: String, val denominator: String) : MathElement()
    public data class Binom(val top: String, val bottom: String) : MathElement()
}
