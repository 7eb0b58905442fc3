/*
 * Android unparceling hook for SstSecurityLv2Data. createFromParcel calls the package-private
 * Parcel constructor, and newArray sizes typed arrays.
 */
package jp.co.zaltelio.sst.data;

import android.os.Parcel;
import android.os.Parcelable;

final class SstSecurityLv2Creator implements Parcelable.Creator<SstSecurityLv2Data> {
    @Override
    public SstSecurityLv2Data createFromParcel(Parcel argIn) {
        return new SstSecurityLv2Data(argIn);
    }

    @Override
    public SstSecurityLv2Data[] newArray(int argCapacity) {
        return new SstSecurityLv2Data[argCapacity];
    }
}
