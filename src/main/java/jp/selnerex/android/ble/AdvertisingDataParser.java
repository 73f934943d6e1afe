/*
 * Walks a Bluetooth LE advertising payload as a chain of length-prefixed structures, each being a
 * length byte, a type byte and data, and passes 128-bit service UUIDs, TX power and manufacturer
 * data to an optional listener. parse reads one structure per loop pass and lets the switch
 * consume the data of handled types. Whatever the case leaves unread is then skipped, so the next
 * read starts on the next length byte. The helper readers throw IOException or EOFException when
 * the buffer ends inside a structure.
 */
package jp.selnerex.android.ble;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class AdvertisingDataParser {

    private static final String LOG_NAME = AdvertisingDataParser.class.getSimpleName();

    private static final int AD_TYPE_FLAGS = 0x01;
    private static final int AD_TYPE_SERVICE_CLASS_UUID_INCOMPLETE16 = 0x02;
    private static final int AD_TYPE_SERVICE_CLASS_UUID_COMPLETE16 = 0x03;
    private static final int AD_TYPE_SERVICE_CLASS_UUID_COMPLETE32 = 0x05;
    private static final int AD_TYPE_SERVICE_CLASS_UUID_COMPLETE128 = 0x07;
    private static final int AD_TYPE_LOCAL_NAME_SHORTENED = 0x08;
    private static final int AD_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int AD_TYPE_TX_POWER_LEVEL = 0x0a;
    private static final int AD_TYPE_MANIFACTURE_SPECIFIC_DATA = 0xff;

    public interface ParserListener {
        void setServiceUUID(byte[] uuid);

        void setTxPowerLevel(byte b);

        void setManufacturerSpecificData(int companyId, byte[] data);
    }

    /**
     * パケットを解析する
     * listenerがnullの場合、解析のみ行う
     */
    public void parse(final byte[] packet, ParserListener listener) throws IOException {
        final DataInputStream din = new DataInputStream(new ByteArrayInputStream(packet));

        for (;;) {
            // The length byte counts the type byte plus the data. A zero length ends the loop. If
            // the buffer runs out before a zero length, readUnsignedByte throws EOFException out
            // of parse.
            int length = din.readUnsignedByte();
            if (length < 1) {
                break;
            }
            // Masking keeps 0xFF as 255 so it matches the manufacturer case instead of becoming
            // -1.
            int adType = din.readByte() & 0xFF;
            // From here length is the number of data bytes still unread. For bytes 02 0A C5,
            // length 2 becomes 1 and the TX power case reads C5 as -59.
            length--;
            switch (adType) {
                case AD_TYPE_FLAGS:
                    // do ignore
                    break;

                case AD_TYPE_SERVICE_CLASS_UUID_INCOMPLETE16:
                case AD_TYPE_SERVICE_CLASS_UUID_COMPLETE16:
                case AD_TYPE_SERVICE_CLASS_UUID_COMPLETE32:
                    // do ignore
                    break;

                case AD_TYPE_SERVICE_CLASS_UUID_COMPLETE128:
                    // With a null listener, length stays unchanged and the bytes are skipped
                    // below, so the stream stays aligned.
                    if (length > 1 && listener != null) {
                        listener.setServiceUUID(readBytes(din, length));
                        // Zero marks the data as consumed so the skip step below does nothing.
                        length = 0;
                    }
                    break;

                case AD_TYPE_LOCAL_NAME_SHORTENED:
                case AD_TYPE_LOCAL_NAME_COMPLETE:
                    break;

                case AD_TYPE_TX_POWER_LEVEL:
                    if (length == 1 && listener != null) {
                        listener.setTxPowerLevel(din.readByte());
                        length = 0;
                    }
                    break;

                case AD_TYPE_MANIFACTURE_SPECIFIC_DATA:
                    // The first two data bytes hold the company id, low byte first; for example 34
                    // 12 gives 0x1234. The remaining length - 2 bytes go to the listener.
                    if (length > 2 && listener != null) {
                        int campanyId = readUnsignedShortLE(din);
                        listener.setManufacturerSpecificData(campanyId, readBytes(din, length - 2));
                        length = 0;
                    }
                    break;

                default:
                    // do ignore.
            }
            // Skipping the unread data keeps the next readUnsignedByte on the following
            // structure's length.
            if (length > 0) {
                ensureSkip(din, length);
            }
        }

    }

    /**
     * Reads exactly length bytes one at a time and throws instead of returning a short array.
     */
    private byte[] readBytes(InputStream in, int length) throws IOException {
        byte[] result = new byte[length];
        for (int i = 0;i < length;i++) {
            int data = in.read();
            if (data == -1) {
                throw new IOException("Unexpected EOF.");
            }
            result[i] = (byte) (data & 0xff);
        }
        return result;
    }

    /**
     * Reads two bytes, low first, and joins them as an unsigned value from 0 to 65535.
     */
    private int readUnsignedShortLE(DataInputStream din) throws IOException {
        byte low = din.readByte();
        byte high = din.readByte();
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    /**
     * skipBytes may skip fewer bytes than asked, and here that can only mean the buffer ended. It
     * is therefore reported as EOFException.
     */
    private void ensureSkip(DataInputStream din, int count) throws IOException {
        final int skipped = din.skipBytes(count);
        if (skipped != count) {
            throw new EOFException("Unexpected EOF.");
        }
    }

}
