/*
 * Daemon vertex manager plugin for the shuffle handler vertex that does nothing: the constructor
 * ignores its context, and initialization and event handling are empty.
 */
package mr3.tez.shufflehandler;

import mr3.api.EventToVertexManager;
import mr3.api.dag.DaemonVertexManagerPlugin;
import mr3.api.dag.DaemonVertexManagerPluginContext;

public class ShuffleHandlerDaemonVertexManagerPlugin implements DaemonVertexManagerPlugin {

  public ShuffleHandlerDaemonVertexManagerPlugin(DaemonVertexManagerPluginContext context) {
  }

  @Override
  public void initialize() throws Exception {
  }

  @Override
  public void handleEvent(EventToVertexManager e) throws Exception {
  }
}
