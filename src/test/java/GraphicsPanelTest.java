/*
 * Builds protocol bytes by hand and checks the panel's drawing pixel by pixel. msg, ints and rgb
 * spell a message as hex digits, and frames turns each digit into one byte behind a 0xFF marker
 * and a length. draw sends these over one loopback connection per test, followed by a sentinel
 * pixel, and painted repaints until that pixel shows, so assertions see the state after every
 * message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * Sends frames over loopback into the real NetServer and GraphicsPanel, and paints the panel into
 * an image to read what was drawn.
 */
public class GraphicsPanelTest {
    /**
     * 24-bit RGB values without alpha, to match at(); BLACK is what the tests expect wherever
     * nothing was drawn.
     */
    static final int BLACK = 0x000000, RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;

    private GraphicsPanel panel = new GraphicsPanel();
    private OutputStream client;
    /**
     * Raised before each draw so the corner pixel waits for a colour it has not had yet; reusing a
     * value could match an earlier frame's sentinel.
     */
    private int sentinel = 0x123456;

    /** A message as hex digits, one a nibble: the type, then its fields. */
    static String msg(int type, String fields) {
        return Character.forDigit(type, 16) + fields;
    }

    /**
     * Each value becomes four uppercase hex digits, so it must lie in 0 to 65535; 799 becomes
     * 031F.
     */
    static String ints(int... values) {
        StringBuilder sb = new StringBuilder();
        for (int v : values)
            sb.append(String.format("%04X", v));
        return sb.toString();
    }

    static String rgb(int color) {
        return String.format("%06X", color);
    }

    /** Each message framed as NetServer reads it: 0xFF, four length nibbles, then the nibbles. */
    static byte[] frames(String... messages) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String m : messages) {
            out.write(0xFF);
            // The length counts nibbles, not bytes: a one-digit message such as "C" gives 0xFF, 0,
            // 0, 0, 1, 12, each hex character written as a whole byte of value 0 to 15.
            for (char c : (String.format("%04X", m.length()) + m).toCharArray())
                out.write(Character.digit(c, 16));
        }
        return out.toByteArray();
    }

    /** Paints the panel into an image until (x, y) has the colour, for at most five seconds. */
    static BufferedImage painted(GraphicsPanel panel, int x, int y, int color)
            throws InterruptedException {
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        // The check runs before painting, and a new image is all black, so any non-black colour
        // gets at least one paint; after 100 tries the last image is returned and the caller's
        // assertion reports the miss.
        for (int i = 0; i < 100 && at(image, x, y) != color; i++) {
            Thread.sleep(50);
            Graphics g = image.getGraphics();
            panel.paint(g);
            g.dispose();
        }
        return image;
    }

    static int at(BufferedImage image, int x, int y) {
        return image.getRGB(x, y) & 0xFFFFFF;
    }

    static int count(BufferedImage image, int x, int y, int w, int h, int color) {
        int n = 0;
        for (int i = x; i < x + w; i++)
            for (int j = y; j < y + h; j++)
                if (at(image, i, j) == color)
                    n++;
        return n;
    }

    /**
     * Joins a client to the panel as GraphicsServer does, sends the messages, then a last pixel,
     * and returns the panel as painted once that pixel is drawn.
     */
    private BufferedImage draw(String... messages) throws Exception {
        // JUnit makes a new instance per test, so each test gets its own panel and connection. The
        // client connects before accept, which the backlog of 1 allows.
        if (client == null) {
            ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            client = socket.getOutputStream();
            panel.startNetServer(server.accept());
            server.close();
        }
        sentinel++;
        client.write(frames(messages));
        // The sentinel goes last on the same stream, so seeing it painted means everything before
        // it was read, provided the panel handles messages in order.
        client.write(frames(msg(GraphicsPanel.SET_PIXEL, ints(799, 599) + rgb(sentinel))));
        BufferedImage image = painted(panel, 799, 599, sentinel);
        assertEquals("all messages taken", sentinel, at(image, 799, 599));
        return image;
    }

    @Test
    public void clearAndPixels() throws Exception {
        BufferedImage image = draw(msg(GraphicsPanel.SET_BACKGROUND_COLOR, rgb(BLUE)),
                msg(GraphicsPanel.CLEAR, ""),
                msg(GraphicsPanel.SET_PIXEL, ints(10, 20) + rgb(RED)),
                msg(GraphicsPanel.SET_PIXEL, ints(800, 20) + rgb(RED)));
        assertEquals(BLUE, at(image, 0, 0));
        assertEquals(RED, at(image, 10, 20));
        assertEquals(BLUE, at(image, 11, 20));
        // x = 800 is one past the right edge of the 800-wide image, so the row's last pixel must
        // stay background.
        assertEquals(BLUE, at(image, 799, 20));
    }

    @Test
    public void drawString() throws Exception {
        BufferedImage image = draw(msg(GraphicsPanel.SET_DRAWING_COLOR, rgb(GREEN)),
                msg(GraphicsPanel.DRAW_STRING, ints(100, 100) + "4849"));
        // "HI" stands on the baseline y = 100, starting at x = 100.
        assertTrue(count(image, 100, 85, 30, 16, GREEN) > 10);
        assertEquals(0, count(image, 0, 0, 100, 600, GREEN));
    }

    @Test
    public void rectangles() throws Exception {
        // The fill spans 10..109 by 10..59 and the clear spans 20..29 inside it. The outline spans
        // 200..250 on both axes, since a drawn rectangle covers one pixel more than its width and
        // height.
        BufferedImage image = draw(msg(GraphicsPanel.SET_DRAWING_COLOR, rgb(RED)),
                msg(GraphicsPanel.FILL_REACTANGLE, ints(10, 10, 100, 50)),
                msg(GraphicsPanel.SET_BACKGROUND_COLOR, rgb(BLUE)),
                msg(GraphicsPanel.CLEAR_REACTANGLE, ints(20, 20, 10, 10)),
                msg(GraphicsPanel.SET_DRAWING_COLOR, rgb(GREEN)),
                msg(GraphicsPanel.DRAW_RECTANGLE, ints(200, 10, 50, 50)));
        assertEquals(RED, at(image, 10, 10));
        assertEquals(RED, at(image, 109, 59));
        assertEquals(BLACK, at(image, 110, 60));
        assertEquals(BLUE, at(image, 25, 25));
        assertEquals(RED, at(image, 30, 30));
        assertEquals(GREEN, at(image, 200, 10));
        assertEquals(GREEN, at(image, 250, 60));
        assertEquals(BLACK, at(image, 225, 35));
    }

    @Test
    public void ovalsAndLine() throws Exception {
        BufferedImage image = draw(msg(GraphicsPanel.SET_DRAWING_COLOR, rgb(RED)),
                msg(GraphicsPanel.FILL_OVAL, ints(10, 10, 100, 100)),
                msg(GraphicsPanel.SET_DRAWING_COLOR, rgb(GREEN)),
                msg(GraphicsPanel.DRAW_OVAL, ints(200, 10, 100, 100)),
                msg(GraphicsPanel.SET_DRAWING_COLOR, rgb(BLUE)),
                msg(GraphicsPanel.DRAW_LINE, ints(400, 10, 500, 110)));
        assertEquals(RED, at(image, 60, 60));
        assertEquals(BLACK, at(image, 12, 12));
        // The outlined circle's bounds are 200..300 by 10..110, so these windows straddle its top
        // and left edges; 250,60 is its empty centre.
        assertTrue(count(image, 245, 8, 10, 5, GREEN) > 0);
        assertTrue(count(image, 198, 55, 5, 10, GREEN) > 0);
        assertEquals(BLACK, at(image, 250, 60));
        assertEquals(BLUE, at(image, 450, 60));
        assertEquals(BLACK, at(image, 450, 10));
    }

    @Test
    public void shortMessageIsDroppedAndNextDraws() throws Exception {
        // The second rectangle has 15 field nibbles instead of 16; the test expects it dropped and
        // the next frame still drawn, since each frame carries its own length.
        BufferedImage image = draw(msg(GraphicsPanel.SET_DRAWING_COLOR, rgb(RED)),
                msg(GraphicsPanel.FILL_REACTANGLE, ints(10, 10, 100) + "006"),
                msg(GraphicsPanel.FILL_REACTANGLE, ints(300, 300, 10, 10)));
        assertEquals(BLACK, at(image, 12, 12));
        assertEquals(RED, at(image, 305, 305));
    }
}
