/*
 * Turns the state of its ConversationDetailFragment into list rows. The list is one title row,
 * then an optional loading row, then one row per locally held message, then an optional row saying
 * the other person has not replied. A failed first load instead gives a single error row.
 * getCount, getItemViewType and getItem each recompute this layout from the same fragment fields
 * (conversation, isLoading, initialConversationLoadDone, loadingFailed), so their conditions must
 * be changed together. getView inflates a layout per row type and binds it, attaching click
 * handlers that open the VIP screen, a profile, the add-picture menu, block and report prompts, or
 * a delete confirmation.
 */
package com.synetia.mc.model;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetia.mc.API.DownloadImageWithCookieTask;
import com.synetia.mc.API.MCImager;
import com.synetia.mc.MP.ConversationDetailFragment;
import com.synetia.mc.Profile.ProfileActivity;
import com.synetia.mc.R;
import com.synetia.mc.core.ProfileImageView;
import com.synetia.mc.core.UserStatus;
import com.synetia.mc.ui.MCDialog;
import com.synetia.mc.vip.VIPActivity;

/**
 * Holds no row data of its own; every call reads the parent fragment, so rows only change when the
 * list asks the adapter again.
 */
public class ConversationAdapter extends BaseAdapter {
	private final static String TAG  = "ConversationAdapter";
	private ConversationDetailFragment mParent;
	/**
	 * Row type ids must stay in the range 0 to ROW_TYPE_COUNT-1, since BaseAdapter uses them with
	 * getViewTypeCount to choose which recycled views to hand back.
	 */
	private final static int ROW_TYPE_RECEIVED = 0;
	private final static int ROW_TYPE_SENT = 1;
	private final static int ROW_TYPE_TITLE = 2;
	private final static int ROW_TYPE_INFO = 3;
	private final static int ROW_TYPE_INTERLOCUTOR_HAS_NOT_REPLIED_YET  = 4;
	private final static int ROW_TYPE_LOADING  = 5;
	private final static int ROW_TYPE_COUNT = 6;

	/**
	 * Button type strings, matched against each entry of a message's attachmentButton list in
	 * getView.
	 */
	private final static String MCButton_becomevip = "becomevip";
	private final static String MCButton_addPhoto = "addphoto";
	private final static String MCButton_renewVIP = "renewvip";
	private final static String MCButton_bvipor3m = "bvipor3m";
	private final static String MCButton_answerMQ = "answermq";
	
	/**
	 * The fragment supplies both the data and the Activity used for inflating rows and launching
	 * screens.
	 */
	public ConversationAdapter(ConversationDetailFragment parent) {
		mParent = parent;
	}

	@Override
	public int getItemViewType(int position) {
		// A failed first load replaces everything with one info row at position 0, matching
		// getCount returning 1; this check must come before the title case.
		if ((position==0) && mParent.initialConversationLoadDone == false && mParent.loadingFailed) {
			return ROW_TYPE_INFO;		
		}
		if (position==0) {
			return ROW_TYPE_TITLE;
		}
		// The not-replied row sits just after the last message: with 3 local messages the title is
		// 0, messages are 1 to 3, and this row is 4. It needs initialConversationLoadDone, so it
		// never coincides with the loading row, which needs it false.
		if (position == (mParent.conversation.numberOfMessagesLocally()+1) && mParent.conversation.isConversationStartedByMeWithNoReply() && mParent.initialConversationLoadDone) {
			// We're at the last row
			return ROW_TYPE_INTERLOCUTOR_HAS_NOT_REPLIED_YET;
		}
		// During the first load of a conversation whose numberOfMessages is above one, position 1
		// becomes a loading row and messages move down by one.
		if (mParent.isLoading && mParent.initialConversationLoadDone == false && position==1 && mParent.conversation.numberOfMessages > 1 ) {
			return ROW_TYPE_LOADING;
		}
		// Remaining rows are messages; the sender name decides the layout, so the current user's
		// own messages use the sent layout.
		if (UserStatus.is(((MCPrivateMessage)getItem(position)).username)) {
			return ROW_TYPE_SENT;		
		} else {
			return ROW_TYPE_RECEIVED;	
		}
	}

	public int getCount() {
		// Must agree with getItemViewType: the failed-first-load state shows only its info row,
		// and this holds even when conversation is null.
		if (mParent.initialConversationLoadDone == false && mParent.loadingFailed) {
			return 1;
		}
		if (mParent.conversation == null) {
			return 0;	
		}		
		// One title row plus one row per message held locally, not the numberOfMessages total.
		int rows = mParent.conversation.numberOfMessagesLocally() + 1;
		if (mParent.conversation.isConversationStartedByMeWithNoReply()  && mParent.initialConversationLoadDone) {
			rows++;
		}
		// Example: 3 local messages, still loading, numberOfMessages 5, gives 3 + 1 + 1 = 5 rows.
		if (mParent.isLoading && mParent.initialConversationLoadDone == false && mParent.conversation.numberOfMessages > 1) {
			// We have "loading..."
			rows++;
		}
		return rows;
	}

	public Object getItem(int position) {
		if (position==0) {
			// The title row's item is the title string, which getView casts back to String.
			return mParent.conversation.conversationTitle; 
		}
		if (position == (mParent.conversation.numberOfMessagesLocally()+1) && mParent.conversation.isConversationStartedByMeWithNoReply() && mParent.initialConversationLoadDone) {
			// We're at the last row
			return null;
		}
		if (position == 1 && mParent.isLoading && mParent.initialConversationLoadDone == false  && mParent.conversation.numberOfMessages> 1) {
			// We're not sure a message exists at this position because we're loading
			return null;
		}
		// With the loading row at position 1, message rows are shifted by two, so position 2 maps
		// to message index 0. Positions 0 and 1 return above, so this branch only sees 2 or more.
		if ((mParent.isLoading && mParent.initialConversationLoadDone == false  && mParent.conversation.numberOfMessages > 1) && position >= 1) {
			return mParent.conversation.messageAtIndex(position-2);
		}
		// Normal case: position 1 is message index 0; an index past the end gives null from
		// messageAtIndex.
		return mParent.conversation.messageAtIndex(position-1);
	}


	/**
	 * Ids are plain positions, so they shift when rows shift, for example when the loading row
	 * goes away.
	 */
	public long getItemId(int position) {
		return position;
	}


	public View getView(int position, View convertView, ViewGroup parent) {
		View currentView = convertView;
		
		// A convertView is only handed back for the same row type, because getViewTypeCount
		// reports all six types, so an existing view already has the right layout and only needs
		// rebinding.
		if (currentView == null) {
			LayoutInflater vi = (LayoutInflater)mParent.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			switch(getItemViewType(position)) {
			case ROW_TYPE_RECEIVED :
				currentView = vi.inflate(R.layout.conversation_received, parent, false);
				break;
			case ROW_TYPE_SENT :
				currentView = vi.inflate(R.layout.conversation_sent, parent, false);
				break;
			case ROW_TYPE_INFO :
				currentView = vi.inflate(R.layout.inbox_info, parent, false);
				break;
			case ROW_TYPE_TITLE :
				currentView = vi.inflate(R.layout.conversation_title, parent, false);
				break;
			case ROW_TYPE_INTERLOCUTOR_HAS_NOT_REPLIED_YET :
				currentView = vi.inflate(R.layout.conversation_interlocutor_not_replied, parent, false);
				break;
			case ROW_TYPE_LOADING :
				currentView = vi.inflate(R.layout.conversation_loading, parent, false);
				break;
			default :
				// Not reached with the current getItemViewType, which only returns the six known
				// types.
				Log.wtf(TAG, "Unknown getItemViewType ! ="+getItemViewType(position)); 
				return null;
			}
		}
		
		// Binding runs on every call, for new and recycled views alike, so every part that differs
		// between rows has to be set or reset here.
		switch (getItemViewType(position)) {
		case ROW_TYPE_RECEIVED :
		case ROW_TYPE_SENT:
			
			// This is the private message row, we will display it
			MCPrivateMessage msg =(MCPrivateMessage) getItem(position);
			TextView messageDate = (TextView)currentView.findViewById(R.id.messageDate);
			messageDate.setText(msg.date);
			TextView content = (TextView)currentView.findViewById(R.id.messageContent);
			content.setText(msg.content);
			TextView messageSenderName = (TextView)currentView.findViewById(R.id.messageSenderName);
			messageSenderName.setText(msg.username);
			
			// Picture
			final ProfileImageView profileImage = (ProfileImageView)currentView.findViewById(R.id.messageSenderPhoto);
			profileImage.loadFromUrl(msg.userpic, msg.usergender, false);
			
			ImageView onlineStatus = (ImageView)currentView.findViewById(R.id.onlineStatus);
			if (msg.useronline) {
				onlineStatus.setVisibility(View.VISIBLE);
			} else {
				onlineStatus.setVisibility(View.GONE);
			}
			
			// Tapping the sender photo opens that sender's profile by name through
			// imageViewClickListener.
			profileImage.setOnClickListener(new imageViewClickListener(msg.username));
			
			// The attachment button and image start hidden because a recycled row may still show
			// them from the message it displayed before.
			Button button = (Button)currentView.findViewById(R.id.attach_button);	
			button.setVisibility(View.GONE);
			
			ImageView buttonImage = (ImageView)currentView.findViewById(R.id.attach_image);	
			buttonImage.setVisibility(View.GONE);
			// A hidden attachment turns the button into a See the picture link that opens the VIP
			// screen; a visible one with at least one URL loads its first image into attach_image
			// instead.
			if (msg.attachmentVisible != null && msg.attachmentVisible.equals("hidden")) {
				button.setText(R.string.See_the_picture);
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mParent == null || mParent.getActivity() == null)
							return;
						Intent intent = new Intent(mParent.getActivity(), VIPActivity.class);
						// The result returns to the hosting Activity's onActivityResult under this
						// request code, not to the fragment.
						int requestCode = 60078;
						mParent.getActivity().startActivityForResult(intent, requestCode);
					}
				});
			} else {
				if (msg.attachmentVisible != null && msg.attachmentVisible.equals("visible") && msg.attachmentImage != null && msg.attachmentImage.size() > 0 && mParent.getActivity() != null) {
					String sAttUrl = msg.attachmentImage.get(0);
					Log.i(TAG, "Loading attached image "+sAttUrl);
					buttonImage.setVisibility(View.VISIBLE);
	
					new DownloadImageWithCookieTask(buttonImage, mParent.getActivity()).execute(sAttUrl);
				}
				
			}
			// Every button type shares the one attach_button, so when several entries match, the
			// last one sets the text and listener, overwriting any See the picture setup above.
			if (msg.attachmentButton != null && msg.attachmentButton.size() > 0) {
				// Show button(s) and set the right text
				for (String buttonType : msg.attachmentButton) {
					// Check for type
					if (buttonType.equals(MCButton_becomevip)) {
						button.setText(R.string.Become_a_VIP);
						button.setVisibility(View.VISIBLE);
						button.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (mParent == null || mParent.getActivity() == null)
									return;
								Intent intent = new Intent(mParent.getActivity(), VIPActivity.class);
								int requestCode = 60078;
								mParent.getActivity().startActivityForResult(intent, requestCode);
							}
						});
					}
					// Unlike the VIP buttons, this one opens the add-picture popup menu anchored
					// on the tapped button.
					if (buttonType.equals(MCButton_addPhoto)) {
						button.setText(R.string.Add_my_picture);
						button.setVisibility(View.VISIBLE);
						button.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								ConversationDetailFragment frag = mParent; 
								if (frag == null || frag.getActivity() == null) {
									return;
								}
								MCImager.sharedClient().showAddPicturePopupMenu(v, frag.getActivity());
							}
						});
					}
					if (buttonType.equals(MCButton_renewVIP)) {
						button.setText(R.string.Renew_my_VIP_status);
						button.setVisibility(View.VISIBLE);
						button.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (mParent == null || mParent.getActivity() == null)
									return;
								Intent intent = new Intent(mParent.getActivity(), VIPActivity.class);
								int requestCode = 60078;
								mParent.getActivity().startActivityForResult(intent, requestCode);
							}
						});
					}
					if (buttonType.equals(MCButton_bvipor3m)) {
						button.setText(R.string.Become_a_VIP);
						button.setVisibility(View.VISIBLE);
						button.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (mParent == null || mParent.getActivity() == null)
									return;
								Intent intent = new Intent(mParent.getActivity(), VIPActivity.class);
								int requestCode = 60078;
								mParent.getActivity().startActivityForResult(intent, requestCode);
							}
						});
					}
					// Shown with its text, but its listener does nothing.
					if (buttonType.equals(MCButton_answerMQ)) {
						button.setText(R.string.Go_to_the_mini_questions);
						button.setVisibility(View.VISIBLE);
						button.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// No action for this button
							}
						});
					}
				}
			}
			// Sent rows show a read status line; non-VIP users see an invitation that opens the
			// VIP screen instead of the status itself.
			if (getItemViewType(position) == ROW_TYPE_SENT) {
				// if message Sent (not received):
				// We need to display read status
				TextView readStatusText = (TextView)currentView.findViewById(R.id.messageReadStatus);
				readStatusText.setVisibility(View.VISIBLE);
				// If we're not VIP, we propose to see it
				if (UserStatus.sharedUser().isVIP == false) {
					readStatusText.setText(R.string.See_if_message_was_read);

					readStatusText.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Fragment frag = mParent; 
							if (frag == null || frag.getActivity() == null)
								return;
							Intent intent = new Intent(frag.getActivity(), VIPActivity.class);
							int requestCode = 60078;
							frag.getActivity().startActivityForResult(intent, requestCode);
						}
					});
				} else {
					//I'm VIP, is the message read ?
					if (msg.wasRead.equals(MCPrivateMessage.MCPrivateMessageStatus.Read)) {
						// For VIP users the text follows wasRead; any status other than Read or
						// Unread hides the line.
						readStatusText.setText(R.string.Read);
					} else if (msg.wasRead.equals(MCPrivateMessage.MCPrivateMessageStatus.Unread)) {
						readStatusText.setText(R.string.Unread);
					} else {
						// Unknown ...
						readStatusText.setVisibility(View.GONE);
					}
				}
			}
			// Received rows offer block and report actions aimed at the conversation's
			// interlocutor rather than at the message's username.
			if (getItemViewType(position) == ROW_TYPE_RECEIVED) {
				
				TextView senderBlockText = (TextView)currentView.findViewById(R.id.senderBlock);
				senderBlockText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ConversationDetailFragment frag = mParent; 
						if (frag == null || frag.getActivity() == null) {
							return;
						}
						MCProfile.promptUserToBlockProfile(frag.conversation.interlocutorName,frag.getActivity());
					}
				});
				
				TextView reportText = (TextView)currentView.findViewById(R.id.messageReport);
				reportText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ConversationDetailFragment frag = mParent; 
						if (frag == null || frag.getActivity() == null) {
							return;
						}
						MCProfile.promptUserToReportProfile(frag.conversation.interlocutorName, "MP android", frag.getActivity());
					}
				});
				
			}

			
			break;
		case ROW_TYPE_INFO :
			TextView text = (TextView) currentView.findViewById(R.id.inboxInfoText);
			// Shows the fragment's last load error text.
			text.setText(mParent.lastLoadErrorMessage);
			break;
		case ROW_TYPE_TITLE :

			TextView title = (TextView) currentView.findViewById(R.id.convTitle);
			// getItem(0) returns conversationTitle, so this cast holds.
			title.setText((String) getItem(position));
			
			ImageView deleteButton = (ImageView)currentView.findViewById(R.id.convDetailDeleteButton);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ConversationAdapter.this == null 
							|| ConversationAdapter.this.mParent == null
							|| ConversationAdapter.this.mParent.getActivity() == null) {
						return;
					}
					// The trash confirmation has an empty title; only Yes calls deleteConversation
					// on the fragment, and Cancel just closes the dialog.
					MCDialog.create(ConversationAdapter.this.mParent.getActivity(), 
							ConversationAdapter.this.mParent.getActivity().getLayoutInflater(), "", 
							ConversationAdapter.this.mParent.getResources().getString(R.string.Do_you_really_want_to_put_this_conversation_in_trash))
					.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
						@Override 
						public void onClick(DialogInterface dialog, int which) {
							ConversationAdapter.this.mParent.deleteConversation();
						}
					})
					.setNegativeButton(R.string.Cancel, null)
					.show();
				}
			});
			
			
			break;
		case ROW_TYPE_INTERLOCUTOR_HAS_NOT_REPLIED_YET:
			// Interlocutor hasn't replied : "username hasn't replied yet" row
			
			// Picture
			final ProfileImageView pictureImageView = (ProfileImageView)currentView.findViewById(R.id.messageSenderPhoto);
			pictureImageView.loadFromUrl(mParent.conversation.interlocutorPic, mParent.conversation.interlocutorGender,false);
			pictureImageView.setOnClickListener(new imageViewClickListener(mParent.conversation.interlocutorName));
			
			TextView noReplyYet = (TextView)currentView.findViewById(R.id.messageContent);
			// The string resource carries a %@ marker that is replaced with the interlocutor name
			// by a literal replace, not String.format.
			String message = mParent.getResources().getString(R.string._has_not_replied_yet);
			message = message.replace("%@", mParent.conversation.interlocutorName);
			noReplyYet.setText(message);
			
			break;
		
		// The loading layout is static, so nothing is bound.
		case ROW_TYPE_LOADING : 
			// We don't need any content here
			break;
		default :
			break;
		}
		return currentView;
	}
	/**
	 * Only the info row is enabled as a list item; title and message rows stay disabled while
	 * their inner views still take their own clicks.
	 */
	public boolean isEnabled(int position) {
		return getItemViewType(position) == ROW_TYPE_INFO;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every ROW_TYPE value, because view recycling relies on it, and it must not
		// change while the adapter is attached.
		return ROW_TYPE_COUNT;
	}
	
	// ++++++++  Listeners ++++++++++++++
	
	class imageViewClickListener implements View.OnClickListener{
		/**
		 * The name is captured when the row is bound, so a reused row gets a new listener with the
		 * current name.
		 */
		String username;

		public imageViewClickListener(String usr){
			username =usr;
		}

		@Override
		public void onClick(View v) {

			// Opens the profile screen with the name under the "name" extra; mParent is read when
			// tapped, not when the listener is built.
			Intent intent = new Intent(mParent.getActivity(), ProfileActivity.class);

			Bundle b = new Bundle();
			b.putString("name", username);
			intent.putExtras(b);
			mParent.startActivity(intent);
		}

	}
}
