/*
 * Maintains an 800×600 off-screen image that is drawn to by commands received over a socket and
 * copied to the panel on repaint. startNetServer starts this panel's own consumer thread and a
 * NetServer, which share one queue: NetServer adds decoded frames as int arrays of nibbles, and
 * run takes them off one at a time and hands them to processMessage. Each message starts with a
 * type code followed by arguments packed as nibbles, and drawing only becomes visible when a
 * REPAINT message arrives.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

public class GraphicsPanel extends JPanel implements Runnable, MouseListener {
    
    /**
     * Type codes sent as the first element of a message; NetServer only passes values up to 0xF,
     * so every code must fit in one nibble.
     */
    public static final int CLEAR = 1;
    public static final int SET_BACKGROUND_COLOR = 2;
    public static final int SET_PIXEL = 3;
    public static final int DRAW_SPRITE = 4;
    public static final int DRAW_STRING = 5;
    public static final int SET_DRAWING_COLOR = 6;
    public static final int DRAW_RECTANGLE = 7;
    public static final int FILL_REACTANGLE = 8;
    public static final int CLEAR_REACTANGLE = 9;
    public static final int DRAW_OVAL = 10;
    public static final int FILL_OVAL = 11;
    public static final int REPAINT = 12;
    public static final int DRAW_LINE = 13;

    /**
     * Every drawing command goes to this image through im1_graphics; paint only copies it, so the
     * screen shows whatever was drawn up to the last repaint.
     */
    private BufferedImage im1;
    private Graphics2D im1_graphics;
    private NetServer ns = null;
    /**
     * Shared with NetServer, which is the only producer; run is the only consumer.
     */
    private LinkedBlockingQueue<int[]> mqueue;
    
    public GraphicsPanel() {
        im1 = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        im1_graphics = im1.createGraphics();
        mqueue = new LinkedBlockingQueue<int[]>();
    }

    /**
     * The consumer thread is started before the NetServer exists, so it simply blocks on the empty
     * queue until frames arrive; an IOException is printed and no reader is created.
     */
    public void startNetServer(Socket s) {
        (new Thread(this)).start();
        try {
            ns = new NetServer(s, mqueue);
        }
        catch (IOException e ) {
            System.out.println(e);
        }
    }

    @Override
    public void paint(Graphics g) {
        g.drawImage(im1, 0, 0, this);
    }

    /**
     * Runs forever on its own thread, applying messages strictly in the order NetServer queued
     * them.
     */
    public void run() {
        addMouseListener(this);
        while(true) {
            int message[] = null;
            try {
                // The one-day timeout returns null when it expires, and an interrupt also leaves
                // message null; both cases just go round the loop again.
                message = mqueue.poll(1, TimeUnit.DAYS);
            } catch (InterruptedException ex) {
                Logger.getLogger(GraphicsPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (message != null)
                processMessage(message);
        }
    }

    /**
     * Drops empty messages, which NetServer queues for zero-length frames, and messages shorter
     * than their type needs, so the decoders never index past the end.
     */
    private void processMessage(int[] message) {
        if (message.length == 0)
            return;
        int messageType = message[0];
        if (message.length < requiredLength(messageType))
            return;
        switch (messageType) {
            case CLEAR:
                // clearRect fills with the colour last set by SET_BACKGROUND_COLOR, not the
                // drawing colour.
                im1_graphics.clearRect(0, 0, 800, 600);
                break;
            case SET_BACKGROUND_COLOR:{
                int rgb = decodeRGB(message, 1);
                im1_graphics.setBackground(new Color(rgb));
                break;
            }
            case SET_PIXEL:{
                int x = decodeInt(message, 1);
                int y = decodeInt(message, 5);
                int rgb = decodeRGB(message, 9);
                // setRGB throws for coordinates outside the image, so out-of-range pixels are
                // silently skipped.
                if (x >= 0 && y >= 0 && x < im1.getWidth() && y < im1.getHeight())
                    im1.setRGB(x,y,rgb);
                break;}
            case DRAW_STRING:{
                int x = decodeInt(message, 1);
                int y = decodeInt(message, 5);
                // Everything after the two coordinates is text, so a message of exactly 9 elements
                // draws an empty string.
                String s = decodeString(message, 9);
                im1_graphics.drawString(s, x, y);
                break;}
            case SET_DRAWING_COLOR: {
                int rgb = decodeRGB(message, 1);
                im1_graphics.setColor(new Color(rgb));
                break;}
            case DRAW_RECTANGLE: {
                int x = decodeInt(message, 1);
                int y = decodeInt(message, 5);
                int w = decodeInt(message, 9);
                int h = decodeInt(message, 13);
                im1_graphics.drawRect(x, y, w, h);
                break; }
            case FILL_REACTANGLE: {
                int x = decodeInt(message, 1);
                int y = decodeInt(message, 5);
                int w = decodeInt(message, 9);
                int h = decodeInt(message, 13);
                im1_graphics.fillRect(x, y, w, h);
                break; }
            case CLEAR_REACTANGLE: {
                int x = decodeInt(message, 1);
                int y = decodeInt(message, 5);
                int w = decodeInt(message, 9);
                int h = decodeInt(message, 13);
                im1_graphics.clearRect(x, y, w, h);
                break; }
            case DRAW_OVAL: {
                int x = decodeInt(message, 1);
                int y = decodeInt(message, 5);
                int w = decodeInt(message, 9);
                int h = decodeInt(message, 13);
                im1_graphics.drawOval(x, y, w, h);
                break; }
            case FILL_OVAL: {
                int x = decodeInt(message, 1);
                int y = decodeInt(message, 5);
                int w = decodeInt(message, 9);
                int h = decodeInt(message, 13);
                im1_graphics.fillOval(x, y, w, h);
                break; }
            // Only this message makes earlier drawing visible; paint then copies the whole image.
            case REPAINT:
                repaint();
                break;
            case DRAW_LINE: {
                int x = decodeInt(message, 1);
                int y = decodeInt(message, 5);
                int x1 = decodeInt(message, 9);
                int y1 = decodeInt(message, 13);
                im1_graphics.drawLine(x, y, x1, y1);
                break;
            }
        }
    }

    /**
     * Counts the type element plus 4 nibbles per coordinate or size and 6 per colour; for example
     * SET_PIXEL is 1 + 4 + 4 + 6 = 15.
     */
    private int requiredLength(int messageType) {
        switch (messageType) {
            case SET_BACKGROUND_COLOR:
            case SET_DRAWING_COLOR:
                return 7;
            case SET_PIXEL:
                return 15;
            case DRAW_STRING:
                return 9;
            case DRAW_RECTANGLE:
            case FILL_REACTANGLE:
            case CLEAR_REACTANGLE:
            case DRAW_OVAL:
            case FILL_OVAL:
            case DRAW_LINE:
                return 17;
            default:
                // CLEAR and REPAINT need only the type; any type without a case in the switch also
                // passes this check and then does nothing.
                return 1;
        }
    }

    // Values arrive as 4-bit nibbles, most significant first
    private int decodeInt(int[] m, int start) {
        // Nibbles 0, 1, 2, C give 0x012C = 300; with nibble inputs the result is always 0 to
        // 65535, so negative coordinates cannot be sent.
        return (m[start] << 12) | (m[start+1] << 8) | (m[start+2] << 4) | m[start+3];
    }

    /**
     * Each pair of nibbles forms one char in 0–255, so 4, 8, 6, 9 gives "Hi"; an odd trailing
     * nibble is dropped.
     */
    private String decodeString(int[] m, int start) {
        StringBuilder sb = new StringBuilder();
        for (int c = start; c < m.length && (c+1) < m.length; c += 2)
            sb.append((char)((m[c] << 4) | m[c + 1]));
        return sb.toString();
    }

    private int decodeRGB(int[] m, int start) {
        // Six nibbles make a 24-bit 0xRRGGBB value, so F, F, 0, 0, 0, 0 decodes to 0xFF0000, pure
        // red.
        return (m[start] << 20) | (m[start + 1] << 16) | (m[start + 2] << 12) | (m[start + 3] << 8) | (m[start + 4] << 4) | m[start + 5];
    }

    /**
     * run registers the panel as its own mouse listener, but all five handlers are empty, so
     * clicks have no effect.
     */
    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

}
