/*
 * Accepts raw advertisement bytes only after a basic shape check, then reads a little-endian
 * sequence number and a connectable flag from fixed byte positions.
 */
package app.devicecache;

public class AdvertisementPacket {
    private byte[] data;

    /// Returns null if data is no valid advertisement packet
    public static AdvertisementPacket parse(byte[] data) {
        // Rejects input shorter than 12 bytes, so the reads of bytes 4 to 8 below cannot go out of
        // range.
        if (data == null || data.length < 12 || data[0] != 0x03) return null;
        AdvertisementPacket packet = new AdvertisementPacket();
        packet.data = data;
        return packet;
    }

    byte[] getData() {
        return data;
    }

    public int getSequence() {
        // Bytes 5 to 8 are read lowest first, so bytes 01 00 00 00 give 1.
        return ((data[5] & 0xFF) | ((data[6] & 0xFF) << 8) | ((data[7] & 0xFF) << 16) | ((data[8] & 0xFF) << 24));
    }
    public boolean isConnectable() {
        return (data[4] & 0x08) != 0;
    }
}
