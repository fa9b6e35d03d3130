/*
 * Tests StreamsInterface against a loopback echo server started before each test and a temporary
 * file used as a local device path. Network tests write bytes, poll until the echoed bytes are
 * available, and then check that closing the channel ends the server's connection. Local tests
 * read and append through the file, check open and close results, and check that failed opens
 * report res_err_no_connection.
 */
package com.hp.webapp.tablerock.devkit.proxy;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamsInterfaceTest
{
    private static final String IP = "127.0.0.1";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServerSocket printer;
    private Thread peer;
    private int port;

    /** The printer: accepts one connection and echoes it until its stream ends. */
    @Before
    public void startPrinter() throws IOException
    {
        // Port 0 asks the system for a free port and backlog 1 allows one pending connection; the
        // chosen port is read back for the tests.
        printer = new ServerSocket(0, 1, InetAddress.getByName(IP));
        port = printer.getLocalPort();
        // Echoes a single connection until the client ends its stream, which ends the thread.
        // Errors are dropped, including the one raised when the server is closed before any
        // connection.
        peer = new Thread(() -> {
            try (Socket s = printer.accept()) {
                s.getInputStream().transferTo(s.getOutputStream());
            }
            catch (IOException e) {
            }
        });
        peer.start();
    }

    @After
    public void stopPrinter() throws IOException
    {
        // Closing the server also breaks a pending accept, so the peer thread ends in tests that
        // never connect.
        printer.close();
    }

    /**
     * Polls up to 250 times at 20 ms (about 5 s) for count bytes, then reads whatever is available
     * at that moment.
     */
    private static String readBack(StreamsInterface si, int count) throws InterruptedException
    {
        for (int i = 0; i < 250 && si.available() < count; i++)
            Thread.sleep(20);
        byte[] buffer = new byte[si.available()];
        return new String(buffer, 0, si.read(buffer));
    }

    private void assertPeerEnded() throws InterruptedException
    {
        // A peer still alive after 5 s means its connection was not closed.
        peer.join(5000);
        assertFalse(peer.isAlive());
    }

    @Test
    public void netChannelWritesReadsAndCloses() throws Exception
    {
        StreamsInterface si = new StreamsInterface(IP, port, "PRINT");
        si.openADot4ChannelNetName(IP, port, "PRINT");
        si.setTimeout(100);
        // With a 100 ms timeout, a read before any write returns 0.
        assertEquals(0, si.read(new byte[8]));
        assertTrue(si.writeByteArray("ab".getBytes()));
        assertTrue(si.writeOneByte('c'));
        assertEquals("abc", readBack(si, 3));
        si.close(IP);
        assertPeerEnded();
    }

    @Test(timeout = 10000)
    public void secondNetOpenWaitsUntilCloseHandsItTheChannel() throws Exception
    {
        StreamsInterface si = new StreamsInterface(IP, port, "PRINT");
        si.openADot4ChannelNetName(IP, port, "PRINT");
        Thread second = new Thread(() -> {
            try {
                si.openADot4ChannelNetName(IP, port, "PRINT");
            }
            catch (IOException e) {
            }
        });
        second.start();
        // Closes only once the second open is blocked in WAITING, so the test shows that close
        // hands the channel to it; the 10 s timeout catches a hang.
        while (second.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        si.close(IP);
        second.join();
        assertTrue(si.writeOneByte('x'));
        assertEquals("x", readBack(si, 1));
        si.close(IP);
        assertPeerEnded();
    }

    @Test
    public void failedOpensThrowNoConnection() throws Exception
    {
        // With the server closed the network open is refused, and the local path names a file that
        // does not exist.
        printer.close();
        StreamsInterface si = new StreamsInterface(IP, port, "PRINT");
        assertEquals("res_err_no_connection",
                     assertThrows(IOException.class, () -> si.openADot4ChannelNetName(IP, port, "PRINT")).getMessage());
        String missing = new File(folder.getRoot(), "lp0").getPath();
        assertEquals("res_err_no_connection",
                     assertThrows(IOException.class, () -> si.openADot4ChannelName(missing, "PRINT")).getMessage());
    }

    @Test
    public void localChannelReadsWritesAndIsHeldOnce() throws Exception
    {
        File device = folder.newFile("lp0");
        Files.writeString(device.toPath(), "status");
        StreamsInterface si = new StreamsInterface(device.getPath(), "PRINT");
        si.openADot4ChannelName(device.getPath(), "PRINT");
        byte[] buffer = new byte[16];
        assertEquals("status", new String(buffer, 0, si.read(buffer)));
        // After the file's six bytes are read, -1 marks the end.
        assertEquals(-1, si.read(buffer));
        assertTrue(si.writeByteArray("job".getBytes()));
        assertEquals("statusjob", Files.readString(device.toPath()));
        assertFalse(si.openCDot4ChannelName(device.getPath(), "PRINT", true));
        assertTrue(si.openCDot4ChannelName(device.getPath(), "PRINT", false));
        // Nine is the length of "status" plus "job".
        assertEquals(9, si.available());
        assertTrue(si.closeCDot4Channel());
        // A second close and a later write both fail once the channel is closed.
        assertFalse(si.closeCDot4Channel());
        assertFalse(si.writeOneByte('x'));
        si.openADot4ChannelName(device.getPath(), "PRINT");
        si.close(device.getPath());
        assertFalse(si.closeCDot4Channel());
    }

    @Test
    public void channelNumberWithNoDeviceIsNotOpened()
    {
        assertFalse(new StreamsInterface("lp99", "PRINT").openCDot4Channel(99, "PRINT"));
    }
}
