/*
 * Rebuilds a zag from a Parcel in the ParcelReader field-header format. Field 1 is a list of
 * strings and field 2 a single string, and either stays null when absent. Other field ids are
 * skipped, and skipToEnd moves the parcel past the object's end offset so whatever follows can be
 * read. newArray returns a zag array of the requested size.
 */
package signin.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.signin.internal.zag;

import java.util.ArrayList;

import safeparcel.ParcelReader;

public final class StringListCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        String str = null;
        int readHeaderEnd = ParcelReader.readHeaderEnd(parcel);
        ArrayList<String> arrayList = null;
        while (parcel.dataPosition() < readHeaderEnd) {
            int readFieldHeader = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(readFieldHeader)) {
                case 1:
                    arrayList = ParcelReader.readStringList(parcel, readFieldHeader);
                    break;
                case 2:
                    str = ParcelReader.readString(parcel, readFieldHeader);
                    break;
                default:
                    ParcelReader.skipField(parcel, readFieldHeader);
                    break;
            }
        }
        ParcelReader.skipToEnd(parcel, readHeaderEnd);
        return new zag(arrayList, str);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zag[size];
    }
}
