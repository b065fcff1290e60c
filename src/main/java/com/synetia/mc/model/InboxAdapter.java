/*
 * Lists the parent ConversationListFragment's inbox as one row per conversation followed by a
 * single info row, reading the fragment's inbox and loading flags on every call. getItemViewType,
 * getCount and getItem all treat positions at or past numberOfConversations as the info row.
 * getView binds either a conversation summary or a status message there.
 */
package com.synetia.mc.model;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.synetia.mc.MP.ConversationListFragment;
import com.synetia.mc.R;
import com.synetia.mc.core.ProfileImageView;

public class InboxAdapter extends BaseAdapter implements ListAdapter {
	
	private final static String TAG  ="InboxAdapter";
	private ConversationListFragment mParent;
	/**
	 * Type ids stay within 0 to ROW_TYPE_COUNT-1, as BaseAdapter view recycling expects.
	 */
	public static final int ROW_TYPE_INFO = 0;
	public static final int ROW_TYPE_CONVERSATION = 1;
	public static final int ROW_TYPE_COUNT = 2;
	
	public InboxAdapter(ConversationListFragment parent) {
		mParent = parent;
	}

	@Override
	public int getItemViewType(int position) {
		if (position >=mParent.inbox.numberOfConversations()) {
			// This is the info row, the row after the last conversation row
			return ROW_TYPE_INFO;
		} else {
			return ROW_TYPE_CONVERSATION;
		}
	}

	public int getCount() {
		// Always one more than the conversation count, so an empty inbox still shows the info row.
		return (mParent.inbox.numberOfConversations() + 1);
	}

	public Object getItem(int position) {
		if (position >= mParent.inbox.numberOfConversations())
			return null;//We're on info row

		return mParent.inbox.conversationAtIndex(position);
	}

	public long getItemId(int position) {
		return position;
	}


	public View getView(int position, View convertView, ViewGroup parent) {
		if (mParent == null)
			return null;
		
		// Uses the fragment's Activity, so the fragment must be attached while rows are built.
		LayoutInflater vi = (LayoutInflater)mParent.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
		View v = convertView;
		switch (getItemViewType(position)){
		case ROW_TYPE_INFO :
			if (v == null) {
				v = vi.inflate(R.layout.inbox_info, parent, false);
			}
			TextView text = (TextView) v.findViewById(R.id.inboxInfoText);
			
			// The first matching state wins: loading, then end of list, then a stored error, else
			// empty text so a recycled row does not keep its old text.
			if (mParent.isLoadingMoreMessages) {
				text.setText(R.string.LoadingEL);
			} else if (mParent.hasReachedEnd) {
				text.setText(R.string.End_of_messages);
			} else if (mParent.failedLastLoad == true && mParent.lastLoadErrorMessage != null){
				text.setText(mParent.lastLoadErrorMessage);
			} else {
				// Nothing...
				text.setText("");
			}
			break;
		
		case ROW_TYPE_CONVERSATION :
			if (v == null) {
				v = vi.inflate(R.layout.inbox_conversation, parent, false);
			}
			MCConversation conversation = (MCConversation) getItem(position);
			
			MCPrivateMessage message = conversation.lastMessage();
			
			ProfileImageView profileImage = (ProfileImageView)v.findViewById(R.id.interlocutorPhotoView);
			profileImage.loadFromUrl(conversation.interlocutorPic, conversation.interlocutorGender, false);
			
			String title = conversation.interlocutorName;
			// The count is appended only when above one, giving for example "name (3)".
			if (conversation.numberOfMessages > 1) {
				title += " ("+conversation.numberOfMessages+")";
			}
			TextView titleView = (TextView)v.findViewById(R.id.titleView);
			titleView.setText(title);
			
			String content ="";
			// An empty title shows only the last message's text; otherwise the title and text are
			// joined with " - ".
			if (conversation.conversationTitle.length() == 0) {
				content = message.content;
			} else {
				content = conversation.conversationTitle+" - "+message.content;
			}
			
			TextView contentView = (TextView)v.findViewById(R.id.contentView);
			contentView.setText(content);
			
			TextView dateView = (TextView)v.findViewById(R.id.dateView);
			dateView.setText(message.date);
			
			ImageView onlineStatus = (ImageView)v.findViewById(R.id.onlineStatus);
			if (conversation.interlocutorOnline) {
				onlineStatus.setVisibility(View.VISIBLE);
			} else {
				onlineStatus.setVisibility(View.GONE);
			}
			// An unread last message gives the highlighted background; both branches set a
			// background so recycled rows are reset.
			if (conversation.lastMessage().wasRead == MCPrivateMessage.MCPrivateMessageStatus.Unread) {
				v.setBackgroundDrawable(mParent.getResources().getDrawable(R.drawable.mc_conversation_new_bg));
			} else {
				v.setBackgroundDrawable(mParent.getResources().getDrawable(R.drawable.mc_conversation_bg));
			}
			break;
		default :
			Log.wtf(TAG, "Unknown getItemViewType ! ="+getItemViewType(position)); 
			return null;
		}
		return v;
	}

	public int getViewTypeCount() {
		return ROW_TYPE_COUNT;
	}

}
