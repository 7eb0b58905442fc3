/*
 * Converts security records to and from a little-endian byte layout. serializeLv1 and serializeLv2
 * write the two known record kinds. parse reads one record back through readField and decodeIntAt
 * and chooses the result class from the leading type byte: 6, 7, or UnknownSstData for anything
 * else. Any read that comes up short raises the checked SstDataLengthException.
 */
package jp.co.zaltelio.sst.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class SstSecurityCodec {

    /**
     * Writes a type byte, a 3-byte id low byte first, one length byte, then the payload.
     * write(int) keeps only the low 8 bits, so id bits above 24 and lengths above 255 are cut.
     * Example: id 70000 becomes the bytes 112, 17, 1.
     */
    public static byte[] serializeLv1(SstSecurityLv1Data argData) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(argData.getType());
        int id = argData.getId();
        baos.write(id & 255);
        baos.write(id >> 8 & 255);
        baos.write(id >> 16 & 255);
        baos.write(argData.getLength());
        // With length 0, one byte of value 1 follows the length byte. parse can then read the
        // empty payload even when this record ends the array.
        if (argData.getLength() == 0) {
            baos.write(1);
        } else {
            baos.write(argData.getData(), 0, argData.getLength());
        }
        return baos.toByteArray();
    }

    public static byte[] serializeLv2(SstSecurityLv2Data argData) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(argData.getType());
        int id = argData.getId();
        baos.write(id & 255);
        baos.write(id >> 8 & 255);
        baos.write(id >> 16 & 255);
        baos.write(argData.getNonce(), 0, 4);
        // flag in the top bit, length in the low 7 bits
        baos.write(argData.getFlag() << 7 | argData.getLength());
        baos.write(argData.getData(), 0, argData.getLength());
        return baos.toByteArray();
    }

    // Little-endian decode of length bytes starting at offset.
    private static int decodeIntAt(byte[] data, int offset, int length) {
        int result = 0;
        for (int i = 0; i < length; i++) {
            // Example: bytes 112, 17, 1 with length 3 give 112 + 17*256 + 65536 = 70000. Callers
            // pass only 1 or 3.
            result |= (data[offset + i] & 255) << (i * 8);
        }
        return result;
    }

    private static int decodeInt(byte[] data, int length) {
        return decodeIntAt(data, 0, length);
    }

    private static int readField(ByteArrayInputStream bais, int length) throws SstDataLengthException {
        byte[] buf = new byte[length];
        // read returns -1 at end of stream and fewer bytes near it, so any shortfall becomes the
        // exception rather than a partial value.
        if (bais.read(buf, 0, length) != length) {
            throw new SstDataLengthException("data length error");
        }
        return decodeInt(buf, length);
    }

    // Layout: 1-byte type, 3-byte id, then a type-specific payload.
    public static SstSecurityData parse(byte[] data) throws SstDataLengthException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        int type = readField(bais, 1);

        switch (type) {
            case 6: {
                int id = readField(bais, 3);
                int dataLength = readField(bais, 1);
                byte[] lv1Data = new byte[dataLength];
                // At end of stream read returns -1 even when dataLength is 0. An empty payload
                // therefore parses only if at least one byte follows the length byte.
                if (bais.read(lv1Data, 0, dataLength) != dataLength) {
                    throw new SstDataLengthException("data length error");
                }
                return new SstSecurityLv1Data(id, dataLength, lv1Data);
            }
            case 7: {
                int id = readField(bais, 3);
                byte[] nonce = new byte[4];
                if (bais.read(nonce, 0, 4) != 4) {
                    throw new SstDataLengthException("data length error");
                }
                int flagAndLength = readField(bais, 1);
                int flag = (flagAndLength >>> 7) & 1;
                int lv2Length = flagAndLength & 127;
                byte[] lv2Data = new byte[lv2Length];
                if (bais.read(lv2Data, 0, lv2Length) != lv2Length) {
                    throw new SstDataLengthException("data length error");
                }
                return new SstSecurityLv2Data(id, nonce, flag, lv2Length, lv2Data);
            }
            default: {
                int id = readField(bais, 3);
                return new UnknownSstData(type, id);
            }
        }
    }

    public static class SstDataLengthException extends Exception {
        public SstDataLengthException() {
        }

        public SstDataLengthException(String msg) {
            super(msg);
        }
    }
}
