/*
 * Rebuilds a zaa from a Parcel in the ParcelReader field-header format. Fields 1 and 2 are ints
 * passed as the first and second constructor arguments, and field 3 is an Intent read with
 * Intent.CREATOR. Fields are matched by id, not by position, so they may appear in any order.
 * Unknown ids are skipped, missing ones default to 0 or null, and the parcel ends positioned after
 * this object.
 */
package signin.parcel;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.signin.internal.zaa;

import safeparcel.ParcelReader;

public final class IntentResultCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        Intent intent = null;
        int signInDeviceId = 0;
        int resultCode = 0;
        int readHeaderEnd = ParcelReader.readHeaderEnd(parcel);
        while (parcel.dataPosition() < readHeaderEnd) {
            int readFieldHeader = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(readFieldHeader)) {
                case 1:
                    signInDeviceId = ParcelReader.readInt(parcel, readFieldHeader);
                    break;
                case 2:
                    resultCode = ParcelReader.readInt(parcel, readFieldHeader);
                    break;
                case 3:
                    intent = ParcelReader.readParcelable(parcel, readFieldHeader, Intent.CREATOR);
                    break;
                default:
                    ParcelReader.skipField(parcel, readFieldHeader);
                    break;
            }
        }
        ParcelReader.skipToEnd(parcel, readHeaderEnd);
        return new zaa(signInDeviceId, resultCode, intent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zaa[size];
    }
}
