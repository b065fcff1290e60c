/*
 * Holds one private message with its sender details and lets Android pass it between components as
 * a Parcelable. writeToParcel and the Parcel constructor must handle the fields in exactly the
 * same order and with matching types; reading in any other order would shift every later value.
 * The no-argument constructor fills every field with an empty or neutral value.
 */
package com.synetia.mc.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MCPrivateMessage implements Parcelable {

    public String content;
    public String messageId;
    public String date;
    public enum MCPrivateMessageStatus {Unread,Read,Unknown};
    public MCPrivateMessageStatus wasRead;
    public String attachmentVisible;
    public ArrayList<String> attachmentImage;
    public ArrayList<String> attachmentButton;
    public String userpic;
    public String username;
    public int usergender;
    public boolean useronline;


    public MCPrivateMessage(){
        this.content ="";
        this.messageId ="";
        this.date ="";
        this.wasRead = MCPrivateMessageStatus.Unknown;
        this.attachmentVisible ="";
        this.attachmentImage =new ArrayList<>(); // the list of images
        this.attachmentButton = new ArrayList<>(); // the list of buttons
        this.usergender = 0;
        this.username="";
        this.userpic="";
        this.useronline=false;

    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.messageId);
        dest.writeString(this.content);
        dest.writeString(this.date);
        // The enum is written as a Serializable and read back with a cast to
        // MCPrivateMessageStatus.
        dest.writeSerializable(this.wasRead);
        dest.writeString(this.attachmentVisible);
        dest.writeList(this.attachmentImage);
        dest.writeList(this.attachmentButton);
        dest.writeString(this.userpic);
        dest.writeString(this.username);
        dest.writeInt(this.usergender);
        // The boolean is stored as one byte, 1 for true and 0 for false, and read back as true
        // only when the byte equals 1.
        dest.writeByte(this.useronline? (byte)1:(byte)0);
    }

    /**
     * Android uses this static CREATOR to rebuild instances and arrays when unparceling, so it
     * must stay public, static and named CREATOR.
     */
    public final static Creator<MCPrivateMessage> CREATOR = new Creator<MCPrivateMessage>() {
        @Override
        public MCPrivateMessage createFromParcel(Parcel source) { return new MCPrivateMessage(source); }
        @Override
        public MCPrivateMessage[] newArray(int size) { return new MCPrivateMessage[size]; }
    };

    public MCPrivateMessage(Parcel in){
        this.messageId = in.readString();
        this.content = in.readString();
        this.date = in.readString();
        this.wasRead = (MCPrivateMessageStatus) in.readSerializable();
        this.attachmentVisible = in.readString();
        this.attachmentImage = new ArrayList<>();
        // Each list is created empty first because readList appends into an existing list; the
        // String class loader is passed because only strings are stored in these lists.
        in.readList(this.attachmentImage, String.class.getClassLoader());
        this.attachmentButton = new ArrayList<>();
        in.readList(this.attachmentButton,String.class.getClassLoader());
        this.userpic = in.readString();
        this.username =in.readString();
        this.usergender = in.readInt();
        this.useronline = in.readByte() ==1;
    }
}
