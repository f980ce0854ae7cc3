/*
 * Runs HorizonDnsTransport.resolve against small resolver threads on the loopback address to check
 * which replies it accepts and when it falls back to TCP. Each test starts a daemon server thread
 * with serve(), points a transport at the server's port and compares the bytes resolve() returns.
 * The protector decides whether sockets may be used. Refusing it, or passing no servers, must
 * raise IOException with a fixed message.
 */
package com.zenvobex.android;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

/** Resolver stand-in on 127.0.0.1 only: UDP answers, and TCP on the same port number after a TC answer. */
public class HorizonDnsTransportTest {
    private static final byte[] QUERY = {0x5a, 0x17, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1};
    private static final String[] LOCAL = {"127.0.0.1"};

    /**
     * Answers every protection request with the same value, so false refuses both UDP and TCP
     * sockets.
     */
    private static HorizonDnsTransport.Protector allow(boolean ok) {
        return new HorizonDnsTransport.Protector() {
            public boolean udp(DatagramSocket socket) { return ok; }
            public boolean tcp(Socket socket) { return ok; }
        };
    }

    /**
     * Copies the query, ORs the flags into its third byte and sets the low byte of the answer
     * count, which gives a reply with the query's id.
     */
    private static byte[] reply(byte[] q, int flags, int answers) {
        byte[] r = Arrays.copyOf(q, q.length);
        r[2] |= flags;
        r[7] = (byte) answers;
        return r;
    }

    private static void send(DatagramSocket s, DatagramPacket to, byte[] data) throws IOException {
        s.send(new DatagramPacket(data, data.length, to.getSocketAddress()));
    }

    /**
     * Daemon threads cannot keep the JVM alive if a test leaves a server blocked.
     */
    private static Thread serve(Runnable body) {
        Thread t = new Thread(body);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static byte[] receive(DatagramSocket s, DatagramPacket in) throws IOException {
        s.receive(in);
        return Arrays.copyOf(in.getData(), in.getLength());
    }

    @Test public void udpAnswerWinsOverForeignDatagrams() throws Exception {
        try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            udp.setSoTimeout(3000);
            Thread t = serve(() -> { try {
                DatagramPacket in = new DatagramPacket(new byte[512], 512);
                byte[] q = receive(udp, in);
                // The server first sends a reply with a different id, then the query echoed back
                // without the response bit, and only then the real reply; resolve() must skip the
                // first two.
                byte[] otherId = reply(q, 0x80, 0);
                otherId[1]++;
                send(udp, in, otherId);
                send(udp, in, q);
                send(udp, in, reply(q, 0x80, 1));
            } catch (IOException ignored) {} });
            byte[] answer = new HorizonDnsTransport(allow(true), udp.getLocalPort(), 2000).resolve(QUERY, LOCAL);
            assertArrayEquals(reply(QUERY, 0x80, 1), answer);
            t.join(3000);
        }
    }

    @Test public void truncatedUdpAnswerIsRepeatedOverTcp() throws Exception {
        ServerSocket tcp = null;
        DatagramSocket udp = null;
        // Looks for a port number free for both TCP and UDP, trying up to five times and closing
        // the TCP socket whenever the UDP bind fails.
        for (int i = 0; udp == null && i < 5; i++) {
            tcp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            try { udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", tcp.getLocalPort())); }
            catch (IOException busy) { tcp.close(); }
        }
        final ServerSocket tcpServer = tcp;
        final DatagramSocket udpServer = udp;
        try {
            udp.setSoTimeout(3000);
            tcp.setSoTimeout(3000);
            Thread t = serve(() -> { try {
                DatagramPacket in = new DatagramPacket(new byte[512], 512);
                // The UDP reply sets the truncation bit and carries no answers, so the client
                // should repeat the query over TCP on the same port.
                send(udpServer, in, reply(receive(udpServer, in), 0x82, 0));
                try (Socket c = tcpServer.accept()) {
                    DataInputStream r = new DataInputStream(c.getInputStream());
                    // Over TCP each message is framed by a two-byte length, which is read here and
                    // written back the same way.
                    byte[] q = new byte[r.readUnsignedShort()];
                    r.readFully(q);
                    byte[] a = reply(q, 0x80, 2);
                    DataOutputStream w = new DataOutputStream(c.getOutputStream());
                    w.writeShort(a.length);
                    w.write(a);
                    w.flush();
                }
            } catch (IOException ignored) {} });
            byte[] answer = new HorizonDnsTransport(allow(true), tcp.getLocalPort(), 2000).resolve(QUERY, LOCAL);
            assertArrayEquals(reply(QUERY, 0x80, 2), answer);
            t.join(3000);
        } finally {
            udp.close();
            tcp.close();
        }
    }

    @Test public void refusedProtectionAndNoServersFail() {
        // A protector that refuses sockets fails with one message, and an empty server list fails
        // with another.
        try { new HorizonDnsTransport(allow(false), 1, 500).resolve(QUERY, LOCAL); fail(); }
        catch (IOException e) { assertEquals("Proteção de socket recusada", e.getMessage()); }
        try { new HorizonDnsTransport(allow(true)).resolve(QUERY, new String[0]); fail(); }
        catch (IOException e) { assertEquals("DNS indisponível", e.getMessage()); }
    }
}
