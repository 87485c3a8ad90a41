// Stands in for the host engine's API.
package mr3.api.dag;

public interface DaemonVertexManagerPluginContext {
}
