/*
 * Frames IOCTRL packets. build puts the type and the payload length in little-endian in front of a
 * payload, and parse reads those two fields back into a reusable instance for the getters. The
 * length covers the payload only and never counts the SIZE header bytes.
 */
package core.protocol.ioctrl;

/**
 * The 8-byte header in front of every IOCTRL packet on channel 0: [u32 LE type][u32 LE payload
 * length]. A response has the type of its request + 1.
 */
public class PacketHeader {
    /** Bytes in a header. */
    public static final int SIZE = 8;

    private int type;
    private int length;

    /** An empty header, to be filled by {@link #parse}. */
    public PacketHeader() {
    }

    /** Reads type and length from buf at off (needs SIZE bytes). */
    public void parse(byte[] buf, int off) {
        type = ByteUtil.readInt(buf, off);
        length = ByteUtil.readInt(buf, off + 4);
    }

    public int getType() {
        return type;
    }

    /** The payload length in bytes. */
    public int getLength() {
        return length;
    }

    /** A whole packet: the header of this type and the payload's length, then the payload (null = none). */
    public static byte[] build(int type, byte[] payload) {
        // A null or empty payload gives a header-only packet of SIZE bytes with length 0.
        int n = payload == null ? 0 : payload.length;
        byte[] packet = new byte[SIZE + n];
        ByteUtil.writeInt(packet, 0, type);
        ByteUtil.writeInt(packet, 4, n);
        if (n > 0) {
            System.arraycopy(payload, 0, packet, SIZE, n);
        }
        return packet;
    }
}
