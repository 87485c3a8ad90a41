// Stands in for the host engine's API.
package mr3.api.dag;

import mr3.api.EventToVertexManager;

public interface DaemonVertexManagerPlugin {

  void initialize() throws Exception;

  void handleEvent(EventToVertexManager e) throws Exception;
}
