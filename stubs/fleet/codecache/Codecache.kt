// Stand-in for the code cache's module layer loader: the dock hands it to launchers, which pass it on to plugin installation.
package fleet.codecache

class ModuleLayerLoader
