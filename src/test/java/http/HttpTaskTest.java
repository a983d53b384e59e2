/*
 * Tests HttpTask against an HttpServer started on a free local port before each test and stopped
 * after it. The handler records each request's User-Agent, always sends a fixed Last-Modified
 * header, answers 404 for /missing and sends no body for /empty. Each test runs execute(url, file,
 * agent) to completion and checks the returned error text along with the task's result, code and
 * newer fields.
 */
package http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// job 13: HttpTask against a server on this machine
@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  HttpServer server;
  String base;
  String body = "erste Zeile\nzweite Zeile\n";
  /**
   * Filled by the server handler and read by the tests, so the first entry belongs to the first
   * request made in a test.
   */
  List<String> agents = new ArrayList<String>();

  @Before
  public void serve() throws Exception
  {
    // Port 0 lets the system pick any free port, which the setup then reads back to build base.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
      String path = exchange.getRequestURI().getPath();
      byte[] data = path.equals("/empty") ? new byte[0] : body.getBytes("UTF-8");
      exchange.getResponseHeaders().add("Last-Modified", "Sun, 09 Sep 2001 01:46:40 GMT");
      // For /empty the length is -1, which HttpServer treats as no response body; a length of 0
      // would mean a chunked body of unknown length.
      exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, data.length == 0 ? -1 : data.length);
      try (OutputStream os = exchange.getResponseBody()) { os.write(data); }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop() { server.stop(0); }

  static String run(HttpTask task, String url, String file) throws Exception
  {
    return task.execute(url, file, "AcadeTalk").get();
  }

  static String read(String file) throws Exception
  {
    return new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
  }

  @Test
  public void firstLineAndDownloadOnlyIfNewer() throws Exception
  {
    HttpTask task = new HttpTask();
    assertNull(run(task, base + "/text", null));
    assertEquals("erste Zeile", task.result);
    assertEquals(0, task.code);
    assertEquals("AcadeTalk", agents.get(0));

    String file = tmp.getRoot() + "/down.txt";
    task = new HttpTask();
    task.newer = true;
    assertNull(run(task, base + "/file", file));
    assertEquals(body, read(file));
    // The file's modification time is taken from the Last-Modified header.
    assertEquals(1000000000000L, new File(file).lastModified());
    assertTrue(task.newer);

    // The body changes but Last-Modified stays the same, so the server copy is not newer and a
    // download with newer set leaves the old content in place.
    body = "neu";
    task = new HttpTask();
    task.newer = true;
    assertNull(run(task, base + "/file", file));
    assertFalse(task.newer);
    assertEquals("erste Zeile\nzweite Zeile\n", read(file));

    task = new HttpTask();
    assertNull(run(task, base + "/file", file));
    assertEquals("neu", read(file));
  }

  @Test
  public void errorsKeepTheCode() throws Exception
  {
    HttpTask task = new HttpTask();
    assertTrue(run(task, base + "/missing", null).startsWith("java.io.FileNotFoundException"));
    assertEquals(404, task.code);

    File file = new File(tmp.getRoot(), "empty.txt");
    task = new HttpTask();
    // An empty response with a target file returns this message and creates no file.
    assertEquals("download empty / SSL problem", run(task, base + "/empty", file.getPath()));
    assertFalse(file.exists());

    // With the server gone, connecting fails before any status arrives, so code is -1.
    server.stop(0);
    task = new HttpTask();
    assertTrue(run(task, base + "/text", null).startsWith("java.net.ConnectException"));
    assertEquals(-1, task.code);
  }
}
