/*
 * Rebuilds a zai from a Parcel in the field-header format read by ParcelReader. Field 1 is an int
 * and field 2 a nested zat parcelable. Unknown field ids are skipped, and fields absent from the
 * parcel keep 0 or null. newArray supplies typed arrays for the Parcelable machinery.
 */
package signin.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.zat;
import com.google.android.gms.signin.internal.zai;

import safeparcel.ParcelReader;

public final class AccountInfoCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        zat zat = null;
        int readHeaderEnd = ParcelReader.readHeaderEnd(parcel);
        int i = 0;
        while (parcel.dataPosition() < readHeaderEnd) {
            int readFieldHeader = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(readFieldHeader)) {
                case 1:
                    i = ParcelReader.readInt(parcel, readFieldHeader);
                    break;
                case 2:
                    // The local variable shadows the type name, but CREATOR is static, so reading
                    // it through the still-null variable does not throw.
                    zat = ParcelReader.readParcelable(parcel, readFieldHeader, zat.CREATOR);
                    break;
                default:
                    ParcelReader.skipField(parcel, readFieldHeader);
                    break;
            }
        }
        ParcelReader.skipToEnd(parcel, readHeaderEnd);
        return new zai(i, zat);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zai[size];
    }
}
