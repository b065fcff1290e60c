/*
 * Holds one conversation: details of the other person plus its messages, kept both in the ordered
 * messageIds list and in a map from id to message. addPrivateMessage fills both and tracks the
 * highest numeric id, sortMessagesById reorders the list, and index-based reads go through the
 * list to the map. Message ids are parsed as ints, so each must be a decimal integer string. It is
 * Parcelable, writing and reading its fields in one fixed order.
 */
package com.synetia.mc.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.synetia.mc.core.UserStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/*
 * A conversation has an interlocutor and a list of messages.
 */
public class MCConversation implements Parcelable {
	private static final String TAG  ="MCConversation";
	/**
	 * The order of this list is the display order used by messageAtIndex; each id appears in it
	 * once.
	 */
	public ArrayList<String> messageIds;
	public Map<String, MCPrivateMessage> messages;
	public int numberOfMessages;/* when above one, the adapter shows a "loading" row while the conversation is loading */
	public String conversationTitle;
	public String conversationId;
	public String lastMessageId;/* highest message id added locally */
	public int deletestatus;
	
	public String interlocutorName;
	public String interlocutorPic;
	public int interlocutorGender;
	public boolean interlocutorOnline;
	public boolean interlocutorDeleted;
	public boolean interlocutorSuspended;
	public MCConversation() {
		this.messageIds = new ArrayList<String>();
		this.messages = new HashMap<String, MCPrivateMessage>();
		this.numberOfMessages = 0;
		this.conversationTitle = "";
		this.conversationId = "";
		// Starts at "0", so an added id replaces it only when it parses above zero.
		this.lastMessageId = "0";
		this.deletestatus=0;
		
		this.interlocutorName = "";
		this.interlocutorPic = "";
		this.interlocutorGender = 0;
		this.interlocutorOnline = false;
		this.interlocutorDeleted = false;
		this.interlocutorSuspended = false;
	}

	public void addPrivateMessage(MCPrivateMessage msg){
		if (msg.messageId == null || msg.messageId.length() == 0) {
			Log.e(TAG," BUG BUG BUG !!!! Attempted to add a message with no ID !!");
			return;
		}
		// Compared as numbers, not strings: with lastMessageId "42", adding "9" leaves it at 42,
		// while a string comparison would pick "9".
		if (Integer.parseInt(msg.messageId) > Integer.parseInt(lastMessageId)) {
			lastMessageId = msg.messageId;
		}
		// A repeated id replaces the stored message but is not listed again, so the count and
		// positions stay the same.
		if (messages.get(msg.messageId)==null) {
			messages.put(msg.messageId,msg);
			messageIds.add(msg.messageId);
		} else {
			// Already known: replace it with the new copy
			messages.put(msg.messageId,msg);
		}
	}

	//Sort keys, id will be ascending.
	public void sortMessagesById(){
		
		// Needed after out-of-order adds, since messageIds otherwise keeps insertion order;
		// sorting by parsed id gives 3, 10, 25 rather than the text order 10, 25, 3.
		Collections.sort(messageIds, new Comparator<String>() {

			public int compare(String id1, String id2) {
				MCPrivateMessage msg1 = messages.get(id1);
				MCPrivateMessage msg2 = messages.get(id2);
				return Integer.parseInt(msg1.messageId) - Integer.parseInt(msg2.messageId);
			}
		});


	}


	/**
	 * index must be non-negative; a value at or past the size gives null instead of an exception.
	 */
	public MCPrivateMessage messageAtIndex(int index){
		if (index >= messageIds.size()) {
			Log.e(TAG, "BUG BUG BUG - returning NIL because out of index request on Conversation!!");
			return null;
		}
		String key = messageIds.get(index);
		if (key == null || key.length() == 0) {
			Log.e(TAG, "Strange, returning NIL from messageAtIndex");
			return null;
		}
		return messages.get(key);
	}

	/**
	 * Returns the last entry of messageIds, which is the newest id only after sortMessagesById;
	 * null on an empty conversation.
	 */
	public MCPrivateMessage lastMessage(){
		if (messageIds.size()<1){
			Log.e(TAG, "BUG BUG _ requesting last message on empty conversation");
			return null;
		}
		return messageAtIndex(messageIds.size()-1);
	}

	public int numberOfMessagesLocally(){
		return messageIds.size();
	}

	/**
	 * True only when there is at least one message and every message with a known sender belongs
	 * to the current user; messages with a null username are skipped.
	 */
	public boolean isConversationStartedByMeWithNoReply(){
		if (messageIds.size()==0) {
			return false;
		}
		// We're going to walk down our messages, and if item isn't us, then we've seen enough to say we did receive a reply.
		for (String key : messageIds) {
			MCPrivateMessage m = messages.get(key);
			if (m != null && m.username != null) {
				if (UserStatus.is(m.username) == false) {
					return false;
				}
			}
		}
		return true;
	}

	// Marks every received message as read
	public void setAsReadLocally(){
		// Only messages from someone other than the current user are changed, and only in the
		// copies held here.
		for (String key : messageIds) {
			MCPrivateMessage m= messages.get(key);
			if (UserStatus.is(m.username) == false) {
				m.wasRead = MCPrivateMessage.MCPrivateMessageStatus.Read;
			}
		}
	}
	

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of writes must match the reads in MCConversation(Parcel) field by field; a new
		// field has to go in the same place in both.
		dest.writeString(conversationId);
		dest.writeString(conversationTitle);
		dest.writeInt(numberOfMessages);
		dest.writeString(interlocutorName);
		dest.writeString(interlocutorPic);
		dest.writeInt(interlocutorGender);
		dest.writeByte((byte) (interlocutorOnline ? 1 : 0));
		dest.writeByte((byte) (interlocutorDeleted ? 1 : 0));
		dest.writeByte((byte) (interlocutorSuspended ? 1 : 0));
		dest.writeStringList(messageIds);
		// The messages are written as map values, so MCPrivateMessage must be writable to a
		// Parcel.
		dest.writeMap(messages);
		dest.writeInt(deletestatus);
		dest.writeString(lastMessageId);
	}
	
	public static final Parcelable.Creator<MCConversation> CREATOR = new Parcelable.Creator<MCConversation>(){

		@Override
		public MCConversation createFromParcel(Parcel source) {
			return new MCConversation(source);
		}

		@Override
		public MCConversation[] newArray(int size) {
			return new MCConversation[size];
		}
	};
	
	public MCConversation(Parcel in) {
		conversationId = in.readString();
		conversationTitle = in.readString();
		numberOfMessages = in.readInt();
		interlocutorName = in.readString();
		interlocutorPic = in.readString();
		interlocutorGender = in.readInt();
		interlocutorOnline = (in.readByte() == 1);
		interlocutorDeleted = (in.readByte() == 1);
		interlocutorSuspended = (in.readByte() == 1);
		messageIds = new ArrayList<String>();
		in.readStringList(messageIds);
		messages = new HashMap<String, MCPrivateMessage>();
		// MCPrivateMessage's class loader lets readMap recreate the message objects.
		in.readMap(messages, MCPrivateMessage.class.getClassLoader());
		deletestatus = in.readInt();
		lastMessageId = in.readString();
	}
}
