/*
 * Builds the Noria content for the frontend: it puts the given MDC values and kernel transactor in
 * place, then renders a root with the theme and default theme, and draws the window that the root
 * passes in.
 */
package fleet.ship.desktop

import fleet.frontend.ui.components.withMdc
import fleet.frontend.ui.db.withKernel
import fleet.frontend.ui.layout.window.window
import fleet.frontend.ui.root.root
import fleet.kernel.Transactor
import fleet.themes.DefaultTheme
import noria.NoriaContext
import noria.model.Theme

fun withMdcContent(mdc: Map<String, String>, kernel: Transactor, theme: Theme, defaultTheme: DefaultTheme): NoriaContext.() -> Unit =
  {
    withMdc(mdc, {
      // The kernel is set inside the MDC scope, so the root and window render with both available.
      withKernel(kernel) {
          root(theme = theme, defaultTheme = defaultTheme) { window ->
            window(window)
          }
      }
    })
  }
