// Stand-in for fleet.util.modules: the description of a module that a layer loader takes.
package fleet.util.modules

data class ModuleInfo(val name: String)
