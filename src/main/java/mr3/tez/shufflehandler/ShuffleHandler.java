/*
 * Runs Hadoop's MapReduce shuffle handler outside a NodeManager so it can serve map outputs over
 * HTTP. Call serviceInit, then serviceStart with the port to bind, registerJob for each job whose
 * outputs it serves, unregisterJob when that job ends, and serviceStop last. Every call acts on
 * the one wrapped handler, whose copy of the configuration holds the shuffle port. The static
 * helpers convert tokens and ports to and from the byte forms the handler exchanges.
 */
package mr3.tez.shufflehandler;

import static org.apache.hadoop.mapred.ShuffleHandler.SHUFFLE_PORT_CONFIG_KEY;
import static org.apache.hadoop.mapred.ShuffleHandler.serializeServiceData;

import java.io.IOException;
import java.nio.ByteBuffer;

import mr3.common.security.JobTokenIdentifier;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.LocalDirAllocator;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.server.api.ApplicationInitializationContext;
import org.apache.hadoop.yarn.server.api.ApplicationTerminationContext;
import org.apache.hadoop.yarn.server.api.AuxiliaryLocalPathHandler;

public class ShuffleHandler {

  private final org.apache.hadoop.mapred.ShuffleHandler handler = new org.apache.hadoop.mapred.ShuffleHandler();

  public static ShuffleHandler getInstance(Configuration conf, String serviceId) {
    // Each call returns a new wrapper with its own Hadoop handler, and serviceInit has not yet run
    // on it.
    return new ShuffleHandler();
  }

  public static Token<JobTokenIdentifier> deserializeServiceData(ByteBuffer secret) throws IOException {
    // The raw cast changes only the generic type of the token Hadoop decoded.
    return (Token) org.apache.hadoop.mapred.ShuffleHandler.deserializeServiceData(secret);
  }

  public static ByteBuffer serializeMetaData(int port) throws IOException {
    return org.apache.hadoop.mapred.ShuffleHandler.serializeMetaData(port);
  }

  public void serviceInit(Configuration conf) {
    // Map output paths resolve against the directories listed under this key in conf.
    LocalDirAllocator dirs = new LocalDirAllocator("tez.runtime.framework.local.dirs");
    // This handler is installed before init because Hadoop's handler finds map output and index
    // files through it.
    handler.setAuxiliaryLocalPathHandler(new AuxiliaryLocalPathHandler() {
      public Path getLocalPathForRead(String path) throws IOException {
        return dirs.getLocalPathToRead(path, conf);
      }

      public Path getLocalPathForWrite(String path) throws IOException {
        return dirs.getLocalPathForWrite(path, conf);
      }

      public Path getLocalPathForWrite(String path, long size) throws IOException {
        return dirs.getLocalPathForWrite(path, size, conf);
      }

      public Iterable<Path> getAllLocalPathsForRead(String path) throws IOException {
        return dirs.getAllLocalPathsToRead(path, conf);
      }
    });
    handler.init(conf);
  }

  // init copied the conf; start binds the port set there and writes back the one bound
  public void serviceStart(int port) {
    handler.getConfig().setInt(SHUFFLE_PORT_CONFIG_KEY, port);
    handler.start();
  }

  public int getPort() {
    // Gives 0 if the key was never set.
    return handler.getConfig().getInt(SHUFFLE_PORT_CONFIG_KEY, 0);
  }

  public void registerJob(String user, ApplicationId appId, Token<JobTokenIdentifier> token) throws IOException {
    // Hadoop's handler stores the token's secret from this service data and uses it to verify each
    // fetch for the job.
    handler.initializeApplication(new ApplicationInitializationContext(user, appId, serializeServiceData((Token) token)));
  }

  public void unregisterJob(ApplicationId appId) {
    handler.stopApplication(new ApplicationTerminationContext(appId));
  }

  public void serviceStop() {
    handler.stop();
  }
}
