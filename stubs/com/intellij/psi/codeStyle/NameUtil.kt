// Stand-in for the platform's NameUtil: name-finder matching of a pattern against names by their word starts.
package com.intellij.psi.codeStyle

object NameUtil {
  enum class MatchingCaseSensitivity { NONE, FIRST_LETTER, ALL }

  fun buildMatcher(pattern: String, options: MatchingCaseSensitivity): Matcher = Matcher(pattern, options)

  /**
   * A name matches when the pattern's letters fall, in order, on starts of the name's words (camel humps, digits,
   * after `_`, `-`, `.`, space) or right after the previous matched letter; `*` lets the next letter fall anywhere.
   */
  class Matcher internal constructor(private val pattern: String, private val sensitivity: MatchingCaseSensitivity) {
    private val firstLetter = pattern.indexOfFirst { it.isLetter() }

    fun matches(name: String): Boolean {
      val failed = HashSet<Int>()
      // mode 0: on a word start; 1: also right after the last match; 2: anywhere
      fun from(pi: Int, ni: Int, mode: Int): Boolean {
        if (pi == pattern.length) return true
        val key = (pi * (name.length + 1) + ni) * 3 + mode
        if (key in failed) return false
        val pc = pattern[pi]
        val found = when {
          pc == '*' -> from(pi + 1, ni, 2)
          pc in SEPARATORS -> ni < name.length && name[ni] == pc && from(pi + 1, ni + 1, 0) || from(pi + 1, ni, 0)
          else -> (ni until name.length).any { k ->
            (mode == 2 || mode == 1 && k == ni || wordStart(name, k)) && same(pi, name[k]) && from(pi + 1, k + 1, 1)
          }
        }
        if (!found) failed += key
        return found
      }
      return from(0, 0, 0)
    }

    private fun same(pi: Int, c: Char): Boolean = pattern[pi] == c || pattern[pi].equals(c, ignoreCase = true) && when (sensitivity) {
      MatchingCaseSensitivity.NONE -> true
      MatchingCaseSensitivity.FIRST_LETTER -> pi != firstLetter
      MatchingCaseSensitivity.ALL -> false
    }

    private fun wordStart(s: String, i: Int): Boolean {
      if (i == 0) return true
      val c = s[i]
      val p = s[i - 1]
      return c.isLetterOrDigit() && !p.isLetterOrDigit() || c.isDigit() && !p.isDigit() ||
             c.isUpperCase() && (!p.isUpperCase() || s.getOrNull(i + 1)?.isLowerCase() == true)
    }
  }

  private const val SEPARATORS = " _-."
}
