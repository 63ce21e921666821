// Stand-in for fleet.api.topology: the routes that services are reached on.
package fleet.api.topology

const val WORKSPACE_ROUTE = "workspace"
