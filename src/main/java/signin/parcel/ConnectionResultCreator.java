/*
 * Rebuilds a zak from a Parcel in the ParcelReader field-header format. Field 1 is an int, field 2
 * a ConnectionResult and field 3 a zav, each read with its own CREATOR. The loop stops at the end
 * offset taken from the header, and fields with other ids are skipped, so extra fields are
 * tolerated. skipToEnd leaves the parcel positioned after this object, and missing fields stay 0
 * or null.
 */
package signin.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.zav;
import com.google.android.gms.signin.internal.zak;

import safeparcel.ParcelReader;

public final class ConnectionResultCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int readHeaderEnd = ParcelReader.readHeaderEnd(parcel);
        int i = 0;
        ConnectionResult connectionResult = null;
        zav zav = null;
        while (parcel.dataPosition() < readHeaderEnd) {
            int readFieldHeader = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(readFieldHeader)) {
                case 1:
                    i = ParcelReader.readInt(parcel, readFieldHeader);
                    break;
                case 2:
                    connectionResult = ParcelReader.readParcelable(parcel, readFieldHeader, ConnectionResult.CREATOR);
                    break;
                case 3:
                    zav = ParcelReader.readParcelable(parcel, readFieldHeader, zav.CREATOR);
                    break;
                default:
                    ParcelReader.skipField(parcel, readFieldHeader);
                    break;
            }
        }
        ParcelReader.skipToEnd(parcel, readHeaderEnd);
        return new zak(i, connectionResult, zav);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zak[size];
    }
}
