/*
 * Android unparceling hook for SstSecurityLv1Data. createFromParcel uses the package-private
 * Parcel constructor, and newArray sizes typed arrays.
 */
package jp.co.zaltelio.sst.data;

import android.os.Parcel;
import android.os.Parcelable;

final class SstSecurityLv1Creator implements Parcelable.Creator<SstSecurityLv1Data> {
    @Override
    public SstSecurityLv1Data createFromParcel(Parcel argIn) {
        return new SstSecurityLv1Data(argIn);
    }

    @Override
    public SstSecurityLv1Data[] newArray(int argCapacity) {
        return new SstSecurityLv1Data[argCapacity];
    }
}
