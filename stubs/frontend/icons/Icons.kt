// Stand-in for the frontend's resource reader (icons and other resources); headless, the UI reads none.
package frontend.icons

class FrontendResourceReader
