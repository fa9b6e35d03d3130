import com.hp.webapp.tablerock.devkit.proxy.StreamsInterface;
import java.io.IOException;

/**
 * Opens a Dot4 channel, writes TEXT, prints what comes back and closes the channel:
 * java -cp target/classes -Djava.library.path=target example/StreamsExample.java ADDRESS [PORT] SERVICE TEXT
 * With a port the channel is a network one, without one a local one.
 */
public class StreamsExample
{
    public static void main(String[] args) throws IOException
    {
        // Service and text are taken from the end, so the optional port at index 1 does not shift
        // them. Three arguments give a local channel and four a network one.
        String address = args[0], service = args[args.length - 2], text = args[args.length - 1];
        boolean net = args.length == 4;
        StreamsInterface si;
        try {
            if (net) {
                int port = Integer.parseInt(args[1]);
                si = new StreamsInterface(address, port, service);
                si.openADot4ChannelNetName(address, port, service);
            }
            else {
                si = new StreamsInterface(address, service);
                si.openADot4ChannelName(address, service);
            }
        }
        catch (IOException e) {
            System.out.println("open failed: " + e.getMessage());
            System.exit(1);
            // System.exit never returns, but the compiler cannot know that. The return lets si
            // count as assigned below.
            return;
        }
        si.writeByteArray(text.getBytes());
        si.setTimeout(2000);
        byte[] buffer = new byte[4096];
        int count = si.read(buffer);
        // A count of 0 means nothing came back in time, and -1 means the stream ended. Only a
        // positive count builds a string.
        System.out.println("read " + count + ": " + (count > 0 ? new String(buffer, 0, count) : ""));
        si.close(address);
    }
}
