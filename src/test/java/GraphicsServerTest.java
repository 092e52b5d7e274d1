/*
 * Runs main on its own thread against a free port with -bytes, capturing standard output. It
 * connects as a client and sends a red fill and a repaint, then finds the panel among the open
 * frames and checks both the drawing and the printed bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JFrame;

import org.junit.Test;

/**
 * Starts the program as a user does and draws into its window from a client. Needs a display.
 */
public class GraphicsServerTest {

    @Test
    public void startOpensWindowAndDrawsWhatTheClientSends() throws Exception {
        // Port 0 lets the system pick a free port, released again so main can bind it.
        ServerSocket probe = new ServerSocket(0);
        final String port = String.valueOf(probe.getLocalPort());
        probe.close();
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new Thread(() -> GraphicsServer.main(new String[] {port, "-bytes"})).start();
            Socket client = null;
            // main may not be listening yet: refused connections are retried every 50 ms, and the
            // 101st failure is rethrown.
            for (int i = 0; client == null; i++) {
                try {
                    client = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port));
                } catch (ConnectException e) {
                    if (i == 100)
                        throw e;
                    Thread.sleep(50);
                }
            }
            // SET_DRAWING_COLOR red, FILL_REACTANGLE, REPAINT
            String fill = "8" + GraphicsPanelTest.ints(100, 100, 50, 50);
            client.getOutputStream().write(GraphicsPanelTest.frames("6FF0000", fill, "C"));

            GraphicsPanel panel = null;
            for (Frame f : Frame.getFrames())
                if (f instanceof JFrame)
                    for (Component c : ((JFrame) f).getContentPane().getComponents())
                        if (c instanceof GraphicsPanel)
                            panel = (GraphicsPanel) c;
            assertNotNull(panel);
            // Connecting succeeds only after main has created its ServerSocket, which follows pack
            // and setVisible, so the panel is already sized.
            assertEquals(new Dimension(800, 600), panel.getSize());
            BufferedImage image = GraphicsPanelTest.painted(panel, 120, 120, 0xFF0000);
            assertEquals(0xFF0000, GraphicsPanelTest.at(image, 120, 120));
            // With the frames split into nibbles, only the 0xFF markers reach 255, so this shows
            // the -bytes output was produced.
            assertTrue(printed.toString().contains("rb = 255"));
        } finally {
            System.setOut(stdout);
            GraphicsServer.DisplayBytes = false;
        }
    }
}
