/*
 * Reads a socket byte by byte on its own thread and splits the stream into framed messages, adding
 * each complete one to the queue shared with GraphicsPanel. A frame is a 0xFF marker, four bytes
 * holding the length as nibbles, then that many nibble bytes; any byte above 0xF inside a frame
 * abandons it and resynchronises on the next 0xFF. The loop ends at end of stream or on a read
 * error, and any partial frame is then lost.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

public class NetServer implements Runnable{
    /**
     * States of the frame parser in run, taken in order; any bad byte sends it back to SKIPPING.
     */
    private static final int SKIPPING = 0;
    private static final int GET_LENGTH1 = 1;
    private static final int GET_LENGTH2 = 2;
    private static final int GET_LENGTH3 = 3;
    private static final int GET_LENGTH4 = 4;
    private static final int READ_MESSAGE = 5;
    private static final int QUEUE_MESSAGE = 6;
    private Socket socket;
    private LinkedBlockingQueue<int[]> messageQueue;
    /**
     * The reading thread starts inside the constructor, so frames can be queued before the
     * constructor returns.
     */
    public NetServer(Socket s, LinkedBlockingQueue<int[]> mq) throws IOException {
        socket = s;
        messageQueue = mq;
        (new Thread(this)).start();
    }

    public void run() {
        InputStream input = null;
        try {
            input = socket.getInputStream();
        } catch (IOException e) {
            System.out.println(e.getMessage());
            // Failing to get the stream ends the whole process, not just this thread.
            System.exit(-1);
        }

        int readByte = -1;
        try {
            // The first byte is read before the loop so the loop test can see end of stream (-1)
            // before any byte is parsed.
            readByte = input.read();
            if (GraphicsServer.DisplayBytes)
                System.out.println("rb = " + readByte);

        } catch (IOException ex) {
            System.out.println(ex.getMessage());
            System.exit(-1);
        }

        // Frame: 0xFF marker, four length nibbles, then the message as nibbles
        int state = SKIPPING;
        int message_length = 0;
        int read_index = 0;
        int[] buffer = null;
        boolean readNext = true;
        while (readByte != -1) {

            readNext = true;

            switch (state) {
                case SKIPPING: {
                    if (readByte == 0xFF) {
                        // ff found
                        state = GET_LENGTH1;
                        message_length = 0;
                    }
                    break;
                }

                case GET_LENGTH1: {
                    // The offending byte is kept (readNext false) so that SKIPPING sees it; if it
                    // is 0xFF a new frame starts at once rather than being missed.
                    if (readByte > 0xF) {
                        state = SKIPPING;
                        readNext = false;
                        break;
                    }
                    // Length nibbles arrive most significant first: bytes 0, 0, 1, 4 give 0x0014 =
                    // 20 body nibbles.
                    message_length = message_length | (readByte << 12);
                    state = GET_LENGTH2;
                    break;
                }
                case GET_LENGTH2:{
                    if (readByte > 0xF) {
                        state = SKIPPING;
                        readNext = false;
                        break;
                    }
                    message_length = message_length | (readByte << 8);
                    state = GET_LENGTH3;
                    break;
                }
                case GET_LENGTH3:{
                    if (readByte > 0xF) {
                        state = SKIPPING;
                        readNext = false;
                        break;
                    }
                    message_length = message_length | (readByte << 4);
                    state = GET_LENGTH4;
                    break;
                }
                case GET_LENGTH4: {
                    if (readByte > 0xF) {
                        state = SKIPPING;
                        readNext = false;
                        break;
                    }
                    message_length = message_length | readByte;
                    read_index = 0;
                    state = READ_MESSAGE;
                    // A new array for each frame, so arrays already queued are never overwritten
                    // by later frames.
                    buffer = new int[message_length];
                    if (message_length == 0) {
                        // An empty frame has no body: queue it on the next pass, which then reads
                        // the byte after it as the start of whatever follows.
                        readNext = false;
                        state = QUEUE_MESSAGE;
                    }
                    break;
                }
                case READ_MESSAGE: {
                    if (read_index < message_length) {
                        if (readByte > 0xF) {
                            state = SKIPPING;
                            readNext = false;
                            break;
                        }
                        buffer[read_index] = readByte;
                        if (++read_index == message_length) {
                            // The last nibble is already stored, so the byte is held one pass just
                            // to reach QUEUE_MESSAGE; that state does not look at it, and the next
                            // read follows.
                            readNext = false;
                            state = QUEUE_MESSAGE;
                        }

                    }
                    break;
                }
                case QUEUE_MESSAGE: {
                    // For example, FF 00 00 00 01 0C queues the array [12], which GraphicsPanel
                    // applies as REPAINT.
                    messageQueue.add(buffer);
                    state = SKIPPING;
                    break;
                }

            }

            // When false, the same byte is processed again in the new state instead of a new one
            // being read.
            if (readNext) {
                try {
                    readByte = input.read();
                    if (GraphicsServer.DisplayBytes)
                        System.out.println("rb = " + readByte);
                } catch (IOException ex) {
                    System.out.println(ex.getMessage());
                    // Setting -1 stops the loop, so a mid-stream read error ends reading without
                    // exiting the process.
                    readByte = -1;
                }
            }
        }
    }
}
