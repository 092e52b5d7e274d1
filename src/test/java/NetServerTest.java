/*
 * Each send accepts a loopback connection, hands it to a new NetServer that shares the one queue,
 * writes the bytes and closes the client. next waits up to five seconds for a queued message and
 * prints it with Arrays.toString, or returns null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Sends bytes through a loopback socket into the real NetServer and reads its queue.
 */
public class NetServerTest {
    private LinkedBlockingQueue<int[]> queue = new LinkedBlockingQueue<int[]>();

    /** Sends the bytes to a new NetServer, then ends the stream. */
    private void send(int... bytes) throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        // Nothing else is called on the NetServer, so the test expects construction alone to start
        // reading into the queue.
        new NetServer(server.accept(), queue);
        server.close();
        OutputStream out = client.getOutputStream();
        for (int b : bytes)
            out.write(b);
        // Closing the client ends the stream, the only way this test marks where input stops.
        client.close();
    }

    private String next() throws InterruptedException {
        int[] message = queue.poll(5, TimeUnit.SECONDS);
        return message == null ? null : Arrays.toString(message);
    }

    @Test
    public void framing() throws Exception {
        send(0x01, 0x0F,                                    // before any marker: skipped
                0xFF, 0, 0, 0, 2, 1, 2,                     // [1, 2]
                0xFF, 0, 0, 0, 0x10,                        // above 0xF in the length: aborted,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // so these are skipped
                0xFF, 0, 0, 0xFF, 0, 0, 0, 1, 3,            // 0xFF in the length starts [3]
                0xFF, 0, 0, 0, 3, 1, 0x20, 4,               // above 0xF in the body: aborted
                0xFF, 0, 0, 0, 2, 1, 0xFF, 0, 0, 0, 1, 5,   // 0xFF in the body starts [5]
                0xFF, 0, 0, 0, 0, 0xFF, 0, 0, 0, 1, 0xC,    // empty frame, then [12]
                0xFF, 0, 0, 0, 1, 9);                       // its last nibble ends the stream
        assertEquals("[1, 2]", next());
        assertEquals("[3]", next());
        assertEquals("[5]", next());
        assertEquals("[]", next());
        assertEquals("[12]", next());
        assertEquals("[9]", next());

        // The queue is empty here, since all six messages from the first send were taken above; a
        // frame announcing three nibbles but given two is expected never to reach it.
        send(0xFF, 0, 0, 0, 3, 1, 2);                       // cut short by the end of the stream
        assertNull(queue.poll(500, TimeUnit.MILLISECONDS));
    }
}
