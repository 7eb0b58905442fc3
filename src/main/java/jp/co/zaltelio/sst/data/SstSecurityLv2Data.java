/*
 * Record of type 7 carrying an id, a 4-byte nonce, a one-bit flag, a declared length and a
 * payload. parse fills it from bytes, the three-argument constructor creates a new one with a
 * random nonce, and withData derives a flagged copy. serializeLv2 and writeToParcel each write the
 * fields back in their own order.
 */
package jp.co.zaltelio.sst.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.security.SecureRandom;

import jp.co.zaltelio.security.SecurityInit;

public class SstSecurityLv2Data implements Parcelable, SstSecurityData {
    public static final Creator<SstSecurityLv2Data> CREATOR = new SstSecurityLv2Creator();
    private final int type;
    private final int id;
    private final byte[] nonce;
    private final int flag;
    private final int length;
    private final byte[] data;

    /**
     * Nonce and data arrays are stored as given and not checked. serializeLv2 later needs a nonce
     * of at least 4 bytes, plus a flag and a length that fit in one byte.
     */
    public SstSecurityLv2Data(int argId, byte[] argNonce, int argFlag, int argLength, byte[] argData) {
        this.type = 7;
        this.id = argId;
        this.nonce = argNonce;
        this.flag = argFlag;
        this.length = argLength;
        this.data = argData;
    }

    public SstSecurityLv2Data(int argId, int argFlag, byte[] argData) {
        this.type = 7;
        this.id = argId;
        this.flag = argFlag;
        this.length = argData.length;
        this.data = argData;
        // Each record built this way gets its own 4 random bytes, drawn from a new SecureRandom
        // after SecurityInit.init() runs.
        SecurityInit.init();
        SecureRandom random = new SecureRandom();
        this.nonce = new byte[4];
        random.nextBytes(this.nonce);
    }

    /**
     * Field order mirrors writeToParcel. The nonce is always 4 bytes and the data array is read
     * whole, as it was written, whatever length says.
     */
    SstSecurityLv2Data(Parcel argIn) {
        this.type = argIn.readInt();
        this.id = argIn.readInt();
        this.nonce = new byte[4];
        // readByteArray needs the stored array to be exactly 4 bytes long and throws otherwise.
        argIn.readByteArray(this.nonce);
        // flag and length are written as separate ints by writeToParcel
        this.flag = argIn.readInt();
        this.length = argIn.readInt();
        this.data = argIn.createByteArray();
    }

    @Override
    public int getType() {
        return this.type;
    }

    @Override
    public int getId() {
        return this.id;
    }

    public byte[] getNonce() {
        return this.nonce.clone();
    }

    public int getFlag() {
        return this.flag;
    }

    /**
     * Keeps the id and the same nonce array, forces the flag to 1, and takes the length from the
     * new data. For example, 3 replacement bytes give a flag/length byte of 131 when serialized.
     */
    public SstSecurityLv2Data withData(byte[] replacementData) {
        return new SstSecurityLv2Data(this.id, this.nonce, 1, replacementData.length, replacementData);
    }

    public int getLength() {
        return this.length;
    }

    public byte[] getData() {
        return this.data.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.id);
        dest.writeByteArray(this.nonce);
        dest.writeInt(this.flag);
        dest.writeInt(this.length);
        dest.writeByteArray(this.data);
    }
}
