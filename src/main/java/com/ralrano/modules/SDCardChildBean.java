/*
 * Holds one picked media file and carries it between components through a Parcel. writeToParcel
 * and CREATOR must write and read the six fields in the same order with matching types. A new
 * field must be added at the same position in both, or every later field is read into the wrong
 * slot.
 */
package com.ralrano.modules;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One media file picked from the device storage: its type (0 image, 1 video), the folder it is
 * in, its path, the thumbnail of a video, a recorded voice note and the user's description of it.
 * Parcelable, since the picked files travel between screens in intents.
 */
public class SDCardChildBean implements Parcelable {

    private int type;
    private String folder;
    private String realPath;
    /**
     * thumbPath, audioPath and description have getters but no setters, so among the shown methods
     * only createFromParcel assigns them.
     */
    private String thumbPath;
    private String audioPath;
    private String description;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getRealPath() {
        return realPath;
    }

    public void setRealPath(String realPath) {
        this.realPath = realPath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is type, folder, realPath, thumbPath, audioPath and description, and
        // createFromParcel reads in exactly that order.
        dest.writeInt(type);
        // writeString accepts null and readString returns null again, so unset paths survive the
        // trip as null.
        dest.writeString(folder);
        dest.writeString(realPath);
        dest.writeString(thumbPath);
        dest.writeString(audioPath);
        dest.writeString(description);
    }

    public static final Parcelable.Creator<SDCardChildBean> CREATOR = new Parcelable.Creator<SDCardChildBean>() {
        @Override
        public SDCardChildBean createFromParcel(Parcel source) {
            // Assigns the private fields directly, which works because the anonymous creator is
            // nested inside the class.
            SDCardChildBean bean = new SDCardChildBean();
            bean.type = source.readInt();
            bean.folder = source.readString();
            bean.realPath = source.readString();
            bean.thumbPath = source.readString();
            bean.audioPath = source.readString();
            bean.description = source.readString();
            return bean;
        }

        @Override
        public SDCardChildBean[] newArray(int size) {
            // Returns an array of nulls for the framework to fill.
            return new SDCardChildBean[size];
        }
    };
}
