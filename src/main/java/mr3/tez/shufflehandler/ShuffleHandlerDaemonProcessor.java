/*
 * Hosts a shuffle handler inside a long-running daemon task. initialize builds the configuration,
 * reads the job token from consumer metadata and initializes the handler. run starts the handler
 * on a port, registers the job and blocks on waitLock until handleEvents sees a stop request, then
 * unregisters the job. initialize must come before run, which uses every field it sets, and close
 * stops the handler afterwards.
 */
package mr3.tez.shufflehandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import mr3.common.security.JobTokenIdentifier;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.tez.common.TezUtils;
import org.apache.tez.runtime.api.AbstractLogicalIOProcessor;
import org.apache.tez.runtime.api.Event;
import org.apache.tez.runtime.api.LogicalInput;
import org.apache.tez.runtime.api.LogicalOutput;
import org.apache.tez.runtime.api.ProcessorContext;
import org.apache.tez.runtime.api.events.TaskAttemptDAGJoiningEvent;
import org.apache.tez.runtime.api.events.TaskAttemptDAGLeavingEvent;
import org.apache.tez.runtime.api.events.TaskAttemptStopRequestEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class ShuffleHandlerDaemonProcessor extends AbstractLogicalIOProcessor {

  private static final Logger LOG = LoggerFactory.getLogger(ShuffleHandlerDaemonProcessor.class.getName());

  private String shuffleHandlerServiceId;

  private ApplicationId applicationId;

  private String userName;

  private Token<JobTokenIdentifier> jobToken;

  private ShuffleHandler shuffleHandler;

  public ShuffleHandlerDaemonProcessor(ProcessorContext context) {
    super(context);
  }

  @Override
  public void initialize() throws Exception {
    Configuration conf = TezUtils.createConfFromUserPayload(getContext().getUserPayload());
    // This overrides any local directories from the payload with this task's work directories
    // before the handler is built from conf.
    conf.setStrings("tez.runtime.framework.local.dirs", getContext().getWorkDirs());

    // The same id keys the consumer metadata, the handler instance and the provider metadata
    // below.
    shuffleHandlerServiceId = conf.get("tez.am.shuffle.auxiliary-service.id",
        "mapreduce_shuffle");

    applicationId = getContext().getApplicationId();

    userName = getContext().getJobUserName();

    jobToken = ShuffleHandler.deserializeServiceData(getContext().getServiceConsumerMetaData(shuffleHandlerServiceId));

    shuffleHandler = ShuffleHandler.getInstance(conf, shuffleHandlerServiceId);
    shuffleHandler.serviceInit(conf);
  }

  private final Object waitLock = new Object();
  private boolean stopRequested = false;

  @Override
  public void run(Map<String, LogicalInput> inputs, Map<String, LogicalOutput> outputs) throws Exception {
    Tuple2<Integer, Integer> shuffleUsePort = getContext().getDaemonShuffleHandlerUsePort();
    // A positive first element means this task publishes a port; zero or less means it reuses a
    // port another task already published under the same service id.
    int fixedShuffleHandlerPort = shuffleUsePort._1();

    String prefix = "ShuffleHandler #" + getContext().getTaskVertexIndex();
    if (fixedShuffleHandlerPort > 0) {
      int myShuffleHandlerPort = shuffleUsePort._2();
      LOG.info(prefix + " trying shuffle port: " + myShuffleHandlerPort);
      shuffleHandler.serviceStart(myShuffleHandlerPort);
      // The port is read back from the handler after starting, and that value, not the requested
      // one, is serialized into the provider metadata.
      int port = shuffleHandler.getPort();
      LOG.info(prefix + " running at port: " + port);
      ByteBuffer serviceData = ShuffleHandler.serializeMetaData(port);
      int addedPorts = getContext().appendServiceProviderMetaData(shuffleHandlerServiceId, serviceData);
      LOG.info(prefix + " adds to ServiceProviderMetaData: " + addedPorts);
    } else {
      int port = getContext().consumeServiceProviderMetaData(shuffleHandlerServiceId);
      LOG.info(prefix + " trying shuffle port: " + port);
      shuffleHandler.serviceStart(port);

      // the port taken from the provider metadata must be the one actually bound
      int portToConfirm = shuffleHandler.getPort();
      if (portToConfirm != port) {
        throw new IOException(prefix + " must use shuffle port " + port + ", but creates " + portToConfirm);
      }
      LOG.info(prefix + " running at port: " + port);
    }

    LOG.info(prefix + " registering: " + userName + " " + applicationId);
    // Registration happens only once the port is settled.
    shuffleHandler.registerJob(userName, applicationId, jobToken);

    synchronized (waitLock) {
      // avoid waiting after stopRequested is set
      while (!stopRequested) {
        // wait releases waitLock so handleEvents can set the flag; a spurious wakeup just rechecks
        // the condition.
        waitLock.wait();
      }
    }

    // This is reached only after a stop request; an exception thrown earlier in run skips
    // unregistration.
    shuffleHandler.unregisterJob(applicationId);
  }

  @Override
  public void handleEvents(List<Event> events) {
    for (Event e : events) {
      // Only stop requests have an effect; joining and leaving events are accepted and ignored.
      if (e instanceof TaskAttemptStopRequestEvent) {
        LOG.info("TaskAttemptStopRequestEvent received - shutting down ShuffleHandler");
        synchronized (waitLock) {
          stopRequested = true;
          waitLock.notifyAll();
        }
      } else if (e instanceof TaskAttemptDAGJoiningEvent) {
      } else if (e instanceof TaskAttemptDAGLeavingEvent) {
      }
    }
  }

  @Override
  public void close() throws IOException {
    // This stops the handler whether or not run reached unregisterJob.
    shuffleHandler.serviceStop();
  }
}
