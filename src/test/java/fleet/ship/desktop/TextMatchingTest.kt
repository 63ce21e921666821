/*
 * Checks the MinusculeTextMatching matcher on five names under each case sensitivity, keeping the
 * matched names in list order.
 */
package fleet.ship.desktop

import fleet.compose.theme.text.CaseSensitivity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TextMatchingTest {
  private val names = listOf("FooBar", "foo_bar", "fooBarBaz", "Bar", "FOOBAR")

  private fun matching(pattern: String, sensitivity: CaseSensitivity) =
    MinusculeTextMatching.matcher(pattern, sensitivity).let { matcher -> names.filter { matcher.matches(it) } }

  @Test
  fun `each case sensitivity matches as named`() {
    assertEquals(listOf("FooBar", "foo_bar", "fooBarBaz", "FOOBAR"), matching("foo", CaseSensitivity.None))
    assertEquals(listOf("FooBar", "foo_bar", "fooBarBaz"), matching("fb", CaseSensitivity.None))
    assertEquals(listOf("FooBar"), matching("Fb", CaseSensitivity.FirstLetter))
    assertEquals(listOf("fooBarBaz"), matching("foBa", CaseSensitivity.All))
    // "fbb" matches only fooBarBaz, and "bf" matches no name, not even the ones that contain both
    // letters.
    assertEquals(listOf("fooBarBaz"), matching("fbb", CaseSensitivity.None))
    assertEquals(emptyList<String>(), matching("bf", CaseSensitivity.None))
  }
}
