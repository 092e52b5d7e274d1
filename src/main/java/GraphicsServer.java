/*
 * Reads a port (default 5555) and the -bytes flag from the arguments, shows the panel in a packed
 * window, then blocks until one client connects and passes that socket to the panel; a failure to
 * bind or accept prints the message and exits with status -1.
 */
import java.awt.Dimension;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JFrame;

/**
 * Starts the program: opens an 800x600 window holding one GraphicsPanel, accepts one client on the
 * port and hands its socket to the panel. Usage: GraphicsServer [port] [-bytes]
 */
public class GraphicsServer {
    /**
     * Set by the option -bytes. NetServer then prints every byte it reads.
     */
    public static boolean DisplayBytes = false;

    public static void main(String[] args) {
        int port = 5555;
        // Every argument other than -bytes is taken as the port, so the last number wins and a
        // non-number throws before any window opens.
        for (String arg : args) {
            if (arg.equals("-bytes"))
                DisplayBytes = true;
            else
                port = Integer.parseInt(arg);
        }

        GraphicsPanel panel = new GraphicsPanel();
        panel.setPreferredSize(new Dimension(800, 600));
        JFrame frame = new JFrame("GraphicsServer");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(panel);
        frame.pack();
        frame.setVisible(true);

        try {
            // One client only: each startNetServer call would start another consumer on the
            // panel's queue, so the listening socket is closed once the client is in.
            ServerSocket server = new ServerSocket(port);
            Socket s = server.accept();
            server.close();
            panel.startNetServer(s);
        } catch (IOException e) {
            System.out.println(e.getMessage());
            System.exit(-1);
        }
    }
}
