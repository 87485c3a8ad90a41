/*
 * Extends Hadoop's MapReduce job token identifier and passes the job id straight to it.
 */
package mr3.common.security;

import org.apache.hadoop.io.Text;

public class JobTokenIdentifier extends org.apache.hadoop.mapreduce.security.token.JobTokenIdentifier {

  public JobTokenIdentifier() {
  }

  public JobTokenIdentifier(Text jobid) {
    super(jobid);
  }
}
