package com.ralrano.modules;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One receiver picked for a task being pushed: its type, its id and the JSON of its info as the
 * server sent it. Parcelable, since the picked receivers travel between screens in intents.
 */
public class SuperMemberEntity implements Parcelable {

    private int memberType;
    private String memberId;
    private String memberJson;

    public int getMemberType() {
        return memberType;
    }

    public void setMemberType(int memberType) {
        this.memberType = memberType;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberJson() {
        return memberJson;
    }

    public void setMemberJson(String memberJson) {
        this.memberJson = memberJson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(memberType);
        dest.writeString(memberId);
        dest.writeString(memberJson);
    }

    public static final Parcelable.Creator<SuperMemberEntity> CREATOR = new Parcelable.Creator<SuperMemberEntity>() {
        @Override
        public SuperMemberEntity createFromParcel(Parcel source) {
            SuperMemberEntity entity = new SuperMemberEntity();
            entity.memberType = source.readInt();
            entity.memberId = source.readString();
            entity.memberJson = source.readString();
            return entity;
        }

        @Override
        public SuperMemberEntity[] newArray(int size) {
            return new SuperMemberEntity[size];
        }
    };
}
