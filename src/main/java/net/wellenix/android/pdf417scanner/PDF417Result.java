/*
 * Holds the decoded PDF417 bytes and lets them travel in a Parcel as a single byte array. Equality
 * and hashing go by the array's contents, so two results built from separate arrays with the same
 * bytes count as equal.
 */
package net.wellenix.android.pdf417scanner;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Arrays;

/**
 * PDF417 result
 */
public class PDF417Result implements Parcelable {

    /**
     * Binary data (may contain zero bytes)
     */
    @NonNull
    public final byte[] data;

    /**
     * Keeps the caller's array reference as given.
     */
    PDF417Result(@NonNull byte[] data) {
        this.data = data;
    }

    private PDF417Result(@NonNull Parcel in) {
        // Reads back the one array that writeToParcel writes; the two must stay in step if more
        // fields are added.
        data = in.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(data);
    }

    /**
     * Стандартный класс Creator для Parcelable
     */
    public static final Creator<PDF417Result> CREATOR = new Creator<PDF417Result>() {
        @Override
        public PDF417Result createFromParcel(Parcel in) {
            return new PDF417Result(in);
        }

        @Override
        public PDF417Result[] newArray(int size) {
            return new PDF417Result[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PDF417Result)) return false;
        PDF417Result result = (PDF417Result) o;
        // Compares element by element, so identical bytes match even in different arrays.
        return Arrays.equals(data, result.data);
    }

    @Override
    public int hashCode() {
        // Hashes the array contents to stay consistent with equals.
        return Arrays.hashCode(data);
    }
}
