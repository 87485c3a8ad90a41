// Stands in for the host engine: drives the daemon task and its vertex manager.
package mr3.tez.shufflehandler;

import static org.apache.hadoop.mapred.ShuffleHandler.deserializeMetaData;
import static org.apache.hadoop.mapred.ShuffleHandler.serializeServiceData;

import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import mr3.api.EventToVertexManager;
import mr3.api.dag.DaemonVertexManagerPluginContext;
import mr3.common.security.JobTokenIdentifier;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.tez.common.TezUtils;
import org.apache.tez.dag.api.UserPayload;
import org.apache.tez.runtime.api.ProcessorContext;
import org.apache.tez.runtime.api.events.TaskAttemptStopRequestEvent;

import scala.Tuple2;

public class ExampleHost implements ProcessorContext {

  private final UserPayload payload = TezUtils.createUserPayloadFromConf(new Configuration());
  private final ApplicationId applicationId;
  private final String jobId;
  private final String workDir;
  private final ByteBuffer jobToken;
  private final int port;
  private final List<Integer> ports;
  final ShuffleHandlerDaemonProcessor processor = new ShuffleHandlerDaemonProcessor(this);
  final FutureTask<Void> run = new FutureTask<>(() -> {
    processor.run(Collections.emptyMap(), Collections.emptyMap());
    return null;
  });

  ExampleHost(long clusterTimestamp, String workDir, String secret, int port, List<Integer> ports) throws Exception {
    applicationId = ApplicationId.newInstance(clusterTimestamp, 1);
    this.workDir = workDir;
    jobId = applicationId.toString().replace("application", "job");
    jobToken = serializeServiceData(new Token<>(new JobTokenIdentifier(new Text(jobId)).getBytes(),
        secret.getBytes(), JobTokenIdentifier.KIND_NAME, new Text()));
    this.port = port;
    this.ports = ports;
    processor.initialize();
  }

  // Returns when run ends or waits for the stop request: its only wait on a plain Object.
  void start() throws InterruptedException {
    Thread thread = new Thread(run);
    thread.start();
    while (!run.isDone() && !String.valueOf(ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId()))
        .contains("WAITING on java.lang.Object@")) {
      Thread.sleep(20);
    }
  }

  void stop() throws Exception {
    processor.handleEvents(Collections.singletonList(new TaskAttemptStopRequestEvent()));
    run.get();
    processor.close();
  }

  public UserPayload getUserPayload() {
    return payload;
  }

  public String[] getWorkDirs() {
    return new String[] {workDir};
  }

  public ApplicationId getApplicationId() {
    return applicationId;
  }

  public String getJobUserName() {
    return System.getProperty("user.name");
  }

  /**
   * The serviceName argument is ignored: every call returns the serialized job token built in the
   * constructor, whereas Tez looks up the metadata for the named service.
   */
  public ByteBuffer getServiceConsumerMetaData(String serviceName) {
    return jobToken;
  }

  public Tuple2<Integer, Integer> getDaemonShuffleHandlerUsePort() {
    return new Tuple2<>(ports.isEmpty() ? 1 : 0, port);
  }

  public int getTaskVertexIndex() {
    return 0;
  }

  /**
   * The serviceName argument is ignored here too: every service name shares the one ports list, so
   * the returned count is the number of ports appended so far.
   */
  public int appendServiceProviderMetaData(String serviceName, ByteBuffer data) throws Exception {
    ports.add(deserializeMetaData(data));
    return ports.size();
  }

  /**
   * Returns the first port in the shared list for any service name.
   */
  public int consumeServiceProviderMetaData(String serviceName) {
    return ports.get(0);
  }

  public static void main(String[] args) throws Exception {
    ShuffleHandlerDaemonVertexManagerPlugin plugin =
        new ShuffleHandlerDaemonVertexManagerPlugin(new DaemonVertexManagerPluginContext() {});
    plugin.initialize();
    plugin.handleEvent(new EventToVertexManager());

    int port = Integer.parseInt(args[2]);
    List<Integer> ports = new CopyOnWriteArrayList<>();
    if (args.length > 3) {
      ports.add(port);
    }
    ExampleHost host = new ExampleHost(System.currentTimeMillis(), args[0], args[1], port, ports);
    host.start();
    if (host.run.isDone()) {
      host.run.get();
    }
    System.out.println(host.applicationId + " " + host.jobId + " port " + ports.get(0) + ", Enter stops");
    System.in.read();
    host.stop();
  }
}
