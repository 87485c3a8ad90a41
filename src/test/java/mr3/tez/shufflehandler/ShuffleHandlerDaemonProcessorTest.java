/*
 * Runs the daemon shuffle processor through ExampleHost to check three things: it serves a
 * hand-written map output only to requests signed with the job secret, it publishes its bound
 * port, and hosts given an already published port end their run. A second test checks that
 * JobTokenSelector matches on both token kind and service.
 */
package mr3.tez.shufflehandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import mr3.common.security.JobTokenIdentifier;
import mr3.common.security.JobTokenSelector;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.security.SecureShuffleUtils;
import org.apache.hadoop.mapreduce.security.token.JobTokenSecretManager;
import org.apache.hadoop.security.token.Token;
import org.apache.tez.runtime.api.events.TaskAttemptStopRequestEvent;
import org.junit.Test;

public class ShuffleHandlerDaemonProcessorTest {

  private static final String MAP = "attempt_1_0001_m_000000_0";

  @Test
  public void providerServesSignedFetchesAndConsumersReuseItsPort() throws Exception {
    File output = new File("target/work/usercache/" + System.getProperty("user.name")
        + "/appcache/application_1_0001/output/" + MAP);
    output.mkdirs();
    Files.write(new File(output, "file.out").toPath(), "hello".getBytes());
    // The index holds one record of start offset 0, raw length 5 and part length 5 for the five
    // bytes of hello, then a CRC32 over those 24 bytes, 32 bytes in total.
    ByteBuffer index = ByteBuffer.allocate(32).putLong(0).putLong(5).putLong(5);
    CRC32 crc = new CRC32();
    crc.update(index.array(), 0, 24);
    Files.write(new File(output, "file.out.index").toPath(), index.putLong(crc.getValue()).array());

    // The provider's thread appends the port here while this thread reads it.
    List<Integer> ports = new CopyOnWriteArrayList<>();
    ExampleHost provider = host(ports);
    provider.start();
    int port = ports.get(0);
    // A binary shuffle header comes first, so only the end is checked. ISO-8859-1 keeps one
    // character per byte.
    assertTrue(IOUtils.toString(fetch(port, "secret").getInputStream(), "ISO-8859-1").endsWith("hello"));
    // A hash keyed with another secret fails verification.
    assertEquals(401, fetch(port, "wrong").getResponseCode());
    provider.stop();

    // It shares the provider's non-empty list, so its use-port flag is 0.
    ExampleHost consumer = host(ports);
    // Stop is requested before run starts, and run must be done by the time start returns.
    consumer.processor.handleEvents(Collections.singletonList(new TaskAttemptStopRequestEvent()));
    consumer.start();
    assertTrue(consumer.run.isDone());
    consumer.stop();

    // An immutable list holding 0 gives flag 0 and consumed port 0, and run must end with no stop
    // request.
    ExampleHost mismatched = host(Collections.singletonList(0));
    mismatched.start();
    assertTrue(mismatched.run.isDone());
    mismatched.processor.close();
  }

  @Test
  public void selectorPicksTheJobTokenOfTheService() {
    Text service = new Text("a");
    Token<JobTokenIdentifier> wanted = new Token<>(new byte[0], new byte[0], JobTokenIdentifier.KIND_NAME, service);
    Token<?> otherKind = new Token<>(new byte[0], new byte[0], new Text("other"), service);
    JobTokenSelector selector = new JobTokenSelector();
    assertSame(wanted, selector.selectToken(service, Arrays.asList(otherKind, wanted)));
    // No token matches a null service or a different service name.
    assertNull(selector.selectToken(null, Arrays.asList(wanted)));
    assertNull(selector.selectToken(new Text("b"), Arrays.asList(wanted)));
  }

  private static ExampleHost host(List<Integer> ports) throws Exception {
    // Cluster timestamp 1 yields application_1_0001 and job_1_0001, matching the files and the
    // URL.
    return new ExampleHost(1, "target/work", "secret", 0, ports);
  }

  private static HttpURLConnection fetch(int port, String secret) throws Exception {
    URL url = new URL("http://localhost:" + port + "/mapOutput?job=job_1_0001&reduce=0&map=" + MAP);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestProperty("name", "mapreduce");
    connection.setRequestProperty("version", "1.0.0");
    // The hash is computed over the URL's message with a key made from the secret, and the handler
    // recomputes it from the registered token.
    connection.setRequestProperty("UrlHash", SecureShuffleUtils.hashFromString(SecureShuffleUtils.buildMsgFrom(url),
        JobTokenSecretManager.createSecretKey(secret.getBytes())));
    return connection;
  }
}
