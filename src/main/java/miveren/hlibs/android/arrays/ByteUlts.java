/*
 * Frames payloads as packets laid out as follows: marker 121, the two PROTOCOL_VERSION bytes
 * little-endian, a two-byte little-endian payload length, the payload, and one pad zero.
 * packagesByte builds a packet, detectProtocol, getLenght and unpackageByte read one back,
 * getLostbyte returns what follows the payload, and trimEnd strips trailing zeros.
 * PROTOCOL_VERSION is a mutable static, so sender and receiver must hold the same value.
 */
package miveren.hlibs.android.arrays;

public class ByteUlts {
    public static int PROTOCOL_VERSION = 1;

    public static boolean detectProtocol(byte[] data) {
        byte[] header = new byte[]{121, (byte) PROTOCOL_VERSION, (byte) (PROTOCOL_VERSION >>> 8)};

        // Reads indexes 0 to 2, so data must hold at least three bytes.
        if (data[0] == header[0] && data[1] == header[1] && data[2] == header[2])
            return true;
        else
            return false;
    }

    public static int getLenght(byte[] data) {
        int size = 0;
        if (data.length < 5)
            return 0;
        if (data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 0 && data[4] == 0)
            return 0;

        if (detectProtocol(data)) {
            // Little-endian, so bytes 0x2C and 0x01 at indexes 3 and 4 give 0x012C = 300.
            size = ((data[4] & 0xff) << 8) + (data[3] & 0xff);
        }
        return size;
    }

    public static byte[] getLostbyte(byte[] data) {
        // Math.min keeps offset inside the array; an 11-byte packet with a 5-byte payload gives
        // offset 10, and its lone pad zero trims to an empty array.
        int offset = Math.min(getLenght(data) + 5, data.length);
        byte[] resData = new byte[data.length - offset];
        System.arraycopy(data, offset, resData, 0, resData.length);
        return trimEnd(resData);
    }

    public static String getString(byte[] inputs) {
        try {
            return new String(inputs, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static byte[] packagesByte(byte[] data) {
        byte[] signBytes = {121, (byte) PROTOCOL_VERSION, (byte) (PROTOCOL_VERSION >>> 8)};
        int dataLenght = data.length;
        // Only the low 16 bits are stored, so payloads must be at most 65535 bytes for the length
        // to read back correctly.
        byte[] dataLenghtByte = new byte[]{(byte) dataLenght, (byte) (dataLenght >>> 8)};
        // the packet ends with one extra zero byte after the payload
        byte[] newData = new byte[signBytes.length + dataLenghtByte.length + data.length + 1];
        System.arraycopy(signBytes, 0, newData, 0, signBytes.length);
        System.arraycopy(dataLenghtByte, 0, newData, signBytes.length, dataLenghtByte.length);
        System.arraycopy(data, 0, newData, signBytes.length + dataLenghtByte.length, data.length);
        return newData;
    }

    public static byte[] trimEnd(byte[] data) {
        int lenght;
        byte[] datas;
        // Stops at the last non-zero byte and sets lenght to its index plus one, so {7,0,0} gives
        // {7}; with no non-zero byte the result is empty.
        for (lenght = data.length - 1; lenght >= 0; lenght--) {
            if (data[lenght] != 0) {
                lenght++;
                break;
            }
        }

        if (lenght == 0 || lenght == -1) return new byte[0];

        datas = new byte[lenght];

        System.arraycopy(data, 0, datas, 0, datas.length);

        return datas;
    }

    public static byte[] unpackageByte(byte[] data) {
        if (data.length >= 5 && detectProtocol(data)) {
            int length = getLenght(data);
            // Returns null when the declared length exceeds the bytes after the header, e.g.
            // length 300 in a 12-byte buffer; bytes past the length, such as the pad zero, are
            // ignored.
            if (length > data.length - 5)
                return null;
            byte[] newdata = new byte[length];
            System.arraycopy(data, 5, newdata, 0, newdata.length);
            return newdata;
        } else
            return null;
    }
}
