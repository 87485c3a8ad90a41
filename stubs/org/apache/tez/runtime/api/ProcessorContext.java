// Stands in for the host engine's API.
package org.apache.tez.runtime.api;

import java.nio.ByteBuffer;

import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.tez.dag.api.UserPayload;

import scala.Tuple2;

public interface ProcessorContext {

  UserPayload getUserPayload();

  String[] getWorkDirs();

  ApplicationId getApplicationId();

  String getJobUserName();

  ByteBuffer getServiceConsumerMetaData(String serviceName);

  Tuple2<Integer, Integer> getDaemonShuffleHandlerUsePort();

  int getTaskVertexIndex();

  int appendServiceProviderMetaData(String serviceName, ByteBuffer data) throws Exception;

  int consumeServiceProviderMetaData(String serviceName);
}
