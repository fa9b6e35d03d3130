// Stand-in for a network printer: listens on the loopback address at PORT and sends back
// every byte it receives, one connection after another, until it is stopped.
// java stubs/EchoPrinter.java PORT
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EchoPrinter
{
    public static void main(String[] args) throws IOException
    {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            while (true) {
                Socket s = server.accept();
                try (s) {
                    s.getInputStream().transferTo(s.getOutputStream());
                }
                catch (IOException e) {
                }
            }
        }
    }
}
