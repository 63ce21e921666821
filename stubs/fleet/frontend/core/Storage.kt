// Stand-in for fleet.frontend.core: the key the frontend DB is stored under.
package fleet.frontend.core

const val frontendDbStorageKey: String = "frontend"
