package com.example.physicsfundamentals.ui.common

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.em
import com.example.physicsfundamentals.theme.DarkSecondary
import com.example.physicsfundamentals.theme.LightSecondary

// Inline and display delimiters: \( \), \[ \], $$ $$ and $ $
private val mathSegment = Regex("""\\\((.+?)\\\)|\\\[(.+?)\\]|\$\$(.+?)\$\$|\$([^$]+?)\$""", RegexOption.DOT_MATCHES_ALL)

private val latexSymbols = mapOf(
    "alpha" to "α", "beta" to "β", "gamma" to "γ", "delta" to "δ", "epsilon" to "ε", "varepsilon" to "ε",
    "zeta" to "ζ", "eta" to "η", "theta" to "θ", "lambda" to "λ", "mu" to "μ", "nu" to "ν", "xi" to "ξ",
    "pi" to "π", "rho" to "ρ", "sigma" to "σ", "tau" to "τ", "phi" to "φ", "varphi" to "φ", "chi" to "χ",
    "psi" to "ψ", "omega" to "ω", "Gamma" to "Γ", "Delta" to "Δ", "Theta" to "Θ", "Lambda" to "Λ",
    "Sigma" to "Σ", "Phi" to "Φ", "Psi" to "Ψ", "Omega" to "Ω", "times" to "×", "cdot" to "·", "div" to "÷",
    "pm" to "±", "mp" to "∓", "le" to "≤", "leq" to "≤", "ge" to "≥", "geq" to "≥", "neq" to "≠", "ne" to "≠",
    "approx" to "≈", "sim" to "∼", "propto" to "∝", "equiv" to "≡", "infty" to "∞", "partial" to "∂",
    "nabla" to "∇", "sum" to "∑", "int" to "∫", "oint" to "∮", "prod" to "∏", "to" to "→", "rightarrow" to "→",
    "leftarrow" to "←", "Rightarrow" to "⇒", "leftrightarrow" to "↔", "degree" to "°", "circ" to "°",
    "hbar" to "ħ", "ell" to "ℓ", "angle" to "∠", "perp" to "⊥", "parallel" to "∥", "cdots" to "⋯",
    "ldots" to "…", "dots" to "…", "quad" to "  ", "qquad" to "    ", "sin" to "sin", "cos" to "cos",
    "tan" to "tan", "log" to "log", "ln" to "ln", "exp" to "exp", "lim" to "lim", "max" to "max", "min" to "min"
)

/**
 * Shows the LaTeX inside a text as readable styled text: delimited math turns into symbols with
 * raised and lowered scripts, drawn italic in the math colour; the text around it stays plain
 * apart from symbol commands.
 */
fun formatLatexMathSpan(text: String, isDark: Boolean): AnnotatedString = buildAnnotatedString {
    val mathStyle = SpanStyle(fontStyle = FontStyle.Italic, color = if (isDark) DarkSecondary else LightSecondary)
    var last = 0
    mathSegment.findAll(text).forEach { m ->
        appendLatex(text.substring(last, m.range.first), scriptsToo = false)
        withStyle(mathStyle) { appendLatex(m.groupValues.drop(1).first { it.isNotEmpty() }.trim()) }
        last = m.range.last + 1
    }
    appendLatex(text.substring(last), scriptsToo = false)
}

/** A bare LaTeX expression (no delimiters) as readable text. */
internal fun latexToAnnotated(latex: String): AnnotatedString = buildAnnotatedString { appendLatex(latex.trim()) }

/**
 * Splits an equation into its top-level \boxed, \frac and \binom parts and the text between
 * them; the parts keep their inner LaTeX as strings.
 */
internal fun parseMathElements(latex: String): List<MathElement> {
    val out = mutableListOf<MathElement>()
    val text = StringBuilder()
    var i = 0
    while (i < latex.length) {
        val cmd = Regex("""^\\(boxed|d?frac|tfrac|binom)(?![a-zA-Z])""").find(latex.substring(i))
        if (cmd == null) { text.append(latex[i]); i++; continue }
        var j = i + cmd.value.length
        val (a, afterA) = readGroup(latex, j)
        j = afterA
        if (text.isNotBlank()) out += MathElement.Text(text.toString().trim())
        text.clear()
        when (cmd.groupValues[1]) {
            "boxed" -> out += MathElement.Boxed(a)
            else -> {
                val (b, afterB) = readGroup(latex, j)
                j = afterB
                out += if (cmd.groupValues[1] == "binom") MathElement.Binom(a, b) else MathElement.Fraction(a, b)
            }
        }
        i = j
    }
    if (text.isNotBlank()) out += MathElement.Text(text.toString().trim())
    return out
}

// Reads a {group} or a single character after optional spaces; returns its content and the next index.
private fun readGroup(s: String, start: Int): Pair<String, Int> {
    var i = start
    while (i < s.length && s[i] == ' ') i++
    if (i >= s.length) return "" to i
    if (s[i] != '{') {
        if (s[i] == '\\') {
            val end = (i + 1 until s.length).firstOrNull { !s[it].isLetter() } ?: s.length
            return s.substring(i, maxOf(end, i + 2)) to maxOf(end, i + 2)
        }
        return s[i].toString() to i + 1
    }
    var depth = 0
    for (k in i until s.length) {
        if (s[k] == '{') depth++
        if (s[k] == '}' && --depth == 0) return s.substring(i + 1, k) to k + 1
    }
    return s.substring(i + 1) to s.length
}

private fun AnnotatedString.Builder.appendLatex(s: String, scriptsToo: Boolean = true) {
    var i = 0
    while (i < s.length) {
        val c = s[i]
        when {
            c == '\\' && i + 1 < s.length && s[i + 1].isLetter() -> {
                var end = i + 1
                while (end < s.length && s[end].isLetter()) end++
                val name = s.substring(i + 1, end)
                if (!scriptsToo && name !in latexSymbols) { append(s.substring(i, end)); i = end; continue }
                i = end
                when (name) {
                    "frac", "dfrac", "tfrac" -> {
                        val (a, j) = readGroup(s, i); val (b, k) = readGroup(s, j)
                        appendWrapped(a); append("/"); appendWrapped(b); i = k
                    }
                    "binom" -> {
                        val (a, j) = readGroup(s, i); val (b, k) = readGroup(s, j)
                        append("C("); appendLatex(a); append(", "); appendLatex(b); append(")"); i = k
                    }
                    "sqrt" -> {
                        var j = i
                        if (j < s.length && s[j] == '[') {
                            val close = s.indexOf(']', j).let { if (it < 0) s.length - 1 else it }
                            withStyle(SpanStyle(baselineShift = BaselineShift.Superscript, fontSize = 0.7.em)) { appendLatex(s.substring(j + 1, close)) }
                            j = close + 1
                        }
                        val (a, k) = readGroup(s, j)
                        append("√"); appendWrapped(a); i = k
                    }
                    "vec", "hat", "bar", "overline", "dot" -> {
                        val (a, j) = readGroup(s, i)
                        appendLatex(a); append(mapOf("vec" to "\u20D7", "hat" to "\u0302", "dot" to "\u0307")[name] ?: "\u0305"); i = j
                    }
                    "text", "mathrm", "mathbf", "mathit", "textbf", "operatorname", "boxed", "mathbb", "mbox" -> {
                        val (a, j) = readGroup(s, i); appendLatex(a); i = j
                    }
                    "left", "right", "displaystyle", "limits" -> Unit
                    else -> append(latexSymbols[name] ?: name)
                }
            }
            c == '\\' && i + 1 < s.length -> {
                append(when (s[i + 1]) { ',', ';', ':', ' ' -> " "; '!' -> ""; '\\' -> "\n"; else -> s[i + 1].toString() })
                i += 2
            }
            scriptsToo && (c == '^' || c == '_') -> {
                val (a, j) = readGroup(s, i + 1)
                val shift = if (c == '^') BaselineShift.Superscript else BaselineShift.Subscript
                withStyle(SpanStyle(baselineShift = shift, fontSize = 0.75.em)) { appendLatex(a) }
                i = j
            }
            scriptsToo && (c == '{' || c == '}') -> i++
            scriptsToo && c == '&' -> { append(" "); i++ }
            else -> { append(c); i++ }
        }
    }
}

// A single token is written bare, anything longer in parentheses: \frac{a+b}{2} reads (a+b)/2.
private fun AnnotatedString.Builder.appendWrapped(group: String) {
    val bare = group.trim().length == 1 || group.trim().matches(Regex("""\d+(\.\d+)?|\\[a-zA-Z]+"""))
    if (!bare) append("(")
    appendLatex(group)
    if (!bare) append(")")
}
