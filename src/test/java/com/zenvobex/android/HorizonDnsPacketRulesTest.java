/*
 * Checks the packet helper that picks DNS queries out of raw IPv4 UDP packets and builds the reply
 * packets. packet() wraps the fixed DNS payload in a valid request whose header length the test
 * chooses. sum() recomputes checksums, so the tests can check the ones response() writes.
 */
package com.zenvobex.android;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class HorizonDnsPacketRulesTest {
    private static final byte[] DNS = {0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1};

    /** IPv4 (header of ihl bytes) + UDP 40000 -> 53 carrying DNS. */
    private static byte[] packet(int ihl) {
        byte[] p = new byte[ihl + 8 + DNS.length];
        // The low nibble holds the header length in 32-bit words, so ihl 24 gives 6; both
        // checksums are left at zero.
        p[0] = (byte) (0x40 | ihl / 4);
        p[2] = (byte) (p.length >> 8); p[3] = (byte) p.length;
        p[6] = 0x40; p[9] = 17;
        p[12] = 10; p[15] = 2; p[16] = 10; p[19] = 1;
        p[ihl] = (byte) (40000 >> 8); p[ihl + 1] = (byte) 40000; p[ihl + 3] = 53;
        p[ihl + 5] = (byte) (8 + DNS.length);
        System.arraycopy(DNS, 0, p, ihl + 8, DNS.length);
        return p;
    }

    private static int word(byte[] p, int o) { return (p[o] & 255) << 8 | p[o + 1] & 255; }

    /** Ones' complement sum, not complemented: 0xFFFF over a packet with a correct checksum. */
    private static int sum(byte[] p, int from, int to, long s) {
        // An odd trailing byte is padded with zero, and carries are folded back until the sum fits
        // in 16 bits.
        for (int i = from; i < to; i += 2) s += (p[i] & 255) << 8 | (i + 1 < to ? p[i + 1] & 255 : 0);
        while (s >> 16 != 0) s = (s & 0xffff) + (s >> 16);
        return (int) s;
    }

    @Test public void queryAcceptsOnlyWholeUdp53Ipv4() {
        // A buffer longer than the packet's own total length is accepted, and so is a 24-byte
        // header with options.
        assertArrayEquals(DNS, HorizonDnsPacket.query(Arrays.copyOf(packet(20), 100), 100));
        assertArrayEquals(DNS, HorizonDnsPacket.query(packet(24), packet(24).length));
        // Each pair overwrites one byte of a valid packet, and every such change must make query()
        // return null.
        int[][] breaks = {{0, 0x65}, {9, 6}, {6, 0x60}, {7, 1}, {23, 54}, {25, 24}, {3, 46}, {25, 11}};
        for (int[] b : breaks) {
            byte[] p = packet(20);
            p[b[0]] = (byte) b[1];
            assertNull("byte " + b[0], HorizonDnsPacket.query(p, p.length));
        }
        // A given length one byte short of the packet is refused too.
        assertNull(HorizonDnsPacket.query(packet(20), packet(20).length - 1));
    }

    @Test public void responseSwapsEndsAndChecksumsVerify() {
        byte[] request = packet(24);
        byte[] answer = Arrays.copyOf(DNS, 33);
        answer[2] = (byte) 0x81; answer[7] = 1;
        byte[] r = HorizonDnsPacket.response(request, answer);
        // The reply has a plain 20-byte header although the request's was 24 bytes, so the answer
        // starts at offset 28.
        assertEquals(0x45, r[0]);
        assertEquals(r.length, word(r, 2));
        assertEquals(17, r[9]);
        assertArrayEquals(Arrays.copyOfRange(request, 16, 20), Arrays.copyOfRange(r, 12, 16));
        assertArrayEquals(Arrays.copyOfRange(request, 12, 16), Arrays.copyOfRange(r, 16, 20));
        assertEquals(53, word(r, 20));
        assertEquals(40000, word(r, 22));
        assertEquals(8 + answer.length, word(r, 24));
        assertArrayEquals(answer, Arrays.copyOfRange(r, 28, r.length));
        assertEquals(0xffff, sum(r, 0, 20, 0));
        // The UDP check also covers the pseudo-header: protocol 17, the UDP length and both
        // addresses.
        assertEquals(0xffff, sum(r, 20, r.length, 17 + word(r, 24) + sum(r, 12, 20, 0)));
        // An 11-byte answer, shorter than a 12-byte DNS header, is rejected.
        try { HorizonDnsPacket.response(request, new byte[11]); fail(); } catch (IllegalArgumentException expected) {}
    }

    @Test public void failureIsServfailWithCountsZeroed() {
        byte[] q = Arrays.copyOf(DNS, DNS.length);
        q[2] = 0x7b; q[3] = 0x3f; q[7] = 2; q[9] = 3; q[11] = 4;
        // The reply keeps the query's length, id and question, takes the asserted flag bytes, and
        // has its question count forced to 1 with the other counts zeroed.
        byte[] r = HorizonDnsPacket.failure(q);
        assertEquals(q.length, r.length);
        assertEquals(0x12, r[0]); assertEquals(0x34, r[1]);
        assertEquals((byte) 0x81, r[2]);
        assertEquals(0x92, r[3] & 0xff);
        assertEquals(1, word(r, 4));
        for (int i = 6; i < 12; i++) assertEquals(0, r[i]);
        assertArrayEquals(Arrays.copyOfRange(q, 12, q.length), Arrays.copyOfRange(r, 12, r.length));
    }
}
