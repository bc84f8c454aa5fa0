/*
 * Parcelable record of one library item: its type, its id and the raw JSON of its listing. Only
 * the JSON has a getter. Type and id can only be set, and they travel through the parcel.
 * writeToParcel and CREATOR must keep the same order of int, string, string.
 */
package com.ralrano.modules;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One item picked from the material library: its type (3 for a web page), its id and its JSON as
 * the library listed it. Parcelable, since the picked items travel between screens in intents.
 */
public class SuperMatrialEntity implements Parcelable {

    private int matrialType;
    private String matrialId;
    /**
     * Kept as unparsed text, exactly as the library listed it.
     */
    private String matrialJson;

    public void setMatrialType(int matrialType) {
        this.matrialType = matrialType;
    }

    public void setMatrialId(String matrialId) {
        this.matrialId = matrialId;
    }

    public String getMatrialJson() {
        return matrialJson;
    }

    public void setMatrialJson(String matrialJson) {
        this.matrialJson = matrialJson;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads these three values back in this same order.
        dest.writeInt(matrialType);
        dest.writeString(matrialId);
        dest.writeString(matrialJson);
    }

    public static final Parcelable.Creator<SuperMatrialEntity> CREATOR = new Parcelable.Creator<SuperMatrialEntity>() {
        @Override
        public SuperMatrialEntity createFromParcel(Parcel source) {
            // Assigns the private fields directly, which works because the creator is nested
            // inside the class.
            SuperMatrialEntity entity = new SuperMatrialEntity();
            entity.matrialType = source.readInt();
            entity.matrialId = source.readString();
            entity.matrialJson = source.readString();
            return entity;
        }

        @Override
        public SuperMatrialEntity[] newArray(int size) {
            // Returns an array of nulls for the framework to fill.
            return new SuperMatrialEntity[size];
        }
    };
}
