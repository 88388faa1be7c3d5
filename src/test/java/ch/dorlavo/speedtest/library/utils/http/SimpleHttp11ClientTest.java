/*
 * Tests SimpleHttp11Client against a raw loopback ServerSocket, so the exact request bytes can be
 * compared and hand-written replies parsed. serveOnce answers one connection on a background
 * thread and returns what it read. Each serveOnce must therefore start before the call it serves,
 * and received.get() waits for it to finish. The last case keeps the server side open after
 * replying, to check that the client stops reading at the Content-Length.
 */
package ch.dorlavo.speedtest.library.utils.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Pair;

import org.junit.Test;

public class SimpleHttp11ClientTest {

    /** Accepts one connection, reads the request head and its Content-Length body, answers and closes. */
    private static CompletableFuture<String> serveOnce(ServerSocket server, String reply) {
        return CompletableFuture.supplyAsync(() -> {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                // The head is read one byte at a time until the blank line. ISO-8859-1 maps each
                // byte to one char, so multi-byte text cannot upset the endsWith check.
                while (!request.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                    request.write(in.read());
                }
                Matcher length = Pattern.compile("Content-Length: (\\d+)").matcher(request.toString(StandardCharsets.ISO_8859_1));
                // The body is read by its declared length. Without a Content-Length header,
                // nothing more is read.
                request.write(in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0));
                socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                // The whole request is decoded as UTF-8 here so that the non-ASCII body compares
                // as text.
                return request.toString(StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void sendsTheRequestAndParsesTheReply() throws Exception {
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        try (ServerSocket server = new ServerSocket(0, 5, loopback)) {
            // The reply has a three-word reason phrase, a header value that contains a colon, and
            // a body with an inner CRLF and a trailing one. The assertions expect the header value
            // kept whole after the first colon, the inner break turned into a line feed, and the
            // trailing break dropped.
            CompletableFuture<String> received = serveOnce(server, "HTTP/1.1 201 Created For You\r\nX-Trace: a:b\r\n\r\n{\"ok\":\r\ntrue}\r\n");
            // The path is given without a leading slash and the query as a list of pairs. The
            // expected request line shows the slash added and the pairs joined by & after ?. The
            // body grüezi has six characters but seven UTF-8 bytes, because ü takes two, hence
            // Content-Length: 7.
            SimpleHttp11Client.Response response = new SimpleHttp11Client().call(new SimpleHttp11Client.RequestBuilder()
                    .connectToInetAddressAndPort(loopback, server.getLocalPort())
                    .withPath("speedtest/echo")
                    .usingMethod(SimpleHttp11Client.Method.POST)
                    .addQueryParameters(new Pair<>("a", "1"), new Pair<>("b", "2"))
                    .addHeaders(new Pair<>("Connection", "keep-alive"))
                    .withBody("grüezi")
                    .build());
            // The body follows the blank line directly, and its length counts UTF-8 bytes.
            assertEquals("POST /speedtest/echo?a=1&b=2 HTTP/1.1\r\nHost: 127.0.0.1:" + server.getLocalPort()
                    + "\r\nConnection: keep-alive\r\nContent-Length: 7\r\n\r\ngrüezi", received.get());
            assertEquals("HTTP/1.1", response.getProtocol());
            assertEquals(Integer.valueOf(201), response.getResultCode());
            assertEquals("Created For You", response.getResultMessage());
            assertEquals("a:b", response.getHeaders().get("X-Trace"));
            assertEquals("{\"ok\":\ntrue}", response.getBody());
            assertTrue(response.isSuccessful());

            // The URI's query goes out, and a body has its length without a keep-alive Connection header.
            received = serveOnce(server, "HTTP/1.1 404\r\n\r\n");
            // A URI string supplies host, port, path and the still-encoded query in one go, and
            // the client sends the query unchanged.
            response = new SimpleHttp11Client().call(new SimpleHttp11Client.RequestBuilder()
                    .connectToURIString("http://127.0.0.1:" + server.getLocalPort() + "/missing?UUID=x%20y")
                    .usingMethod(SimpleHttp11Client.Method.PUT).addHeaders(new Pair<>("Connection", "Close")).withBody("z").build());
            assertEquals("PUT /missing?UUID=x%20y HTTP/1.1\r\nHost: 127.0.0.1:" + server.getLocalPort()
                    + "\r\nConnection: Close\r\nContent-Length: 1\r\n\r\nz", received.get());
            assertEquals(Integer.valueOf(404), response.getResultCode());
            // A status line without a reason phrase gives a null message, and 404 counts as
            // unsuccessful.
            assertNull(response.getResultMessage());
            assertFalse(response.isSuccessful());
            // A URI without a port connects to its scheme's default port.
            assertTrue(new SimpleHttp11Client.RequestBuilder().connectToURIString("http://127.0.0.1/x").build().toString().contains("127.0.0.1:80,"));
            // The built request's toString shows host and port followed by a comma, which is what
            // both checks match.
            assertTrue(new SimpleHttp11Client.RequestBuilder().connectToURIString("https://127.0.0.1/x").build().toString().contains("127.0.0.1:443,"));

            // An HTTP/1.1 server keeps the connection open unless the request asks to close it.
            CompletableFuture.runAsync(() -> {
                // If the request lacks Connection: close, this thread blocks on one more read
                // after replying and so keeps the socket open. The call below can then only return
                // by reading the two body bytes its Content-Length announces, not by waiting for
                // the end of the stream.
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    ByteArrayOutputStream request = new ByteArrayOutputStream();
                    while (!request.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                        request.write(in.read());
                    }
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.UTF_8));
                    if (!request.toString(StandardCharsets.ISO_8859_1).contains("Connection: close")) {
                        in.read();
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            response = new SimpleHttp11Client().call(new SimpleHttp11Client.RequestBuilder()
                    .connectToInetAddressAndPort(loopback, server.getLocalPort()).withPath("/kept").build());
            assertEquals(Integer.valueOf(200), response.getResultCode());
            // The body is exactly the two announced bytes.
            assertEquals("ok", response.getBody());
        }
    }
}
