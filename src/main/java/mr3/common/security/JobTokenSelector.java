/*
 * Returns the first token whose kind is the job token kind and whose service equals the requested
 * one; a null service or no match yields null.
 */
package mr3.common.security;

import java.util.Collection;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.security.token.TokenIdentifier;
import org.apache.hadoop.security.token.TokenSelector;

@InterfaceAudience.Private
@InterfaceStability.Unstable
public class JobTokenSelector implements TokenSelector<JobTokenIdentifier> {

  @SuppressWarnings("unchecked")
  public Token<JobTokenIdentifier> selectToken(Text service,
                                               Collection<Token<? extends TokenIdentifier>> tokens) {

    if (service == null) {
      return null;
    }

    for (Token<? extends TokenIdentifier> token : tokens) {
      if (JobTokenIdentifier.KIND_NAME.equals(token.getKind()) &&
          service.equals(token.getService())) {
        // The unchecked cast rests only on the kind check above; tokens of other kinds with the
        // same service are skipped.
        return (Token<JobTokenIdentifier>) token;
      }
    }
    return null;
  }
}
