/*
 * Record of type 6 holding an id, a declared length and a payload. serializeLv1 writes it as
 * bytes. For parcelling, writeToParcel writes it field by field and the Parcel constructor reads
 * the fields back in the same order.
 */
package jp.co.zaltelio.sst.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SstSecurityLv1Data implements Parcelable, SstSecurityData {
    public static final Creator<SstSecurityLv1Data> CREATOR = new SstSecurityLv1Creator();
    private final int type;
    private final int id;
    private final int length;
    private final byte[] data;

    /**
     * parse uses this constructor. Length is kept as given and may differ from data.length, while
     * serializeLv1 writes exactly length bytes. The array is stored, not copied.
     */
    public SstSecurityLv1Data(int argId, int argLength, byte[] argData) {
        this.type = 6;
        this.id = argId;
        this.length = argLength;
        this.data = argData;
    }

    /**
     * Length always equals the array's size here.
     */
    public SstSecurityLv1Data(int argId, byte[] argData) {
        this.type = 6;
        this.id = argId;
        this.length = argData.length;
        this.data = argData;
    }

    /**
     * Fields are read in the order writeToParcel writes them. The array is read whole, as it was
     * written, whatever length says.
     */
    SstSecurityLv1Data(Parcel argIn) {
        this.type = argIn.readInt();
        this.id = argIn.readInt();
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

    public int getLength() {
        return this.length;
    }

    /**
     * Returns a copy on every call, so callers cannot change the stored payload through it.
     */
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
        dest.writeInt(this.length);
        dest.writeByteArray(this.data);
    }
}
