// Stand-in for noria's UI test tree: what tests can see of every window.
package noria.ui.core

import fleet.frontend.ui.root.WindowTestData

data class TestTree(val windowMap: Map<Long, WindowTestData>)
