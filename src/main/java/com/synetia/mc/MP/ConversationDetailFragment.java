package com.synetia.mc.MP;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v13.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.synetia.mc.API.MCAPICallback;
import com.synetia.mc.API.MCAPIService;
import com.synetia.mc.API.MCImager;
import com.synetia.mc.MCApplication;
import com.synetia.mc.MyProfile.MyPhotosActivity;
import com.synetia.mc.R;
import com.synetia.mc.core.MCProgressHUD;
import com.synetia.mc.core.UserStatus;
import com.synetia.mc.model.ConversationAdapter;
import com.synetia.mc.model.MCConversation;
import com.synetia.mc.model.MCPrivateMessage;
import com.synetia.mc.model.MCPrivateMessage.MCPrivateMessageStatus;
import com.synetia.mc.ui.MCDialog;
import com.synetia.mc.vip.VIPActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ConversationDetailFragment extends Fragment implements OnClickListener {

    /**
     * Arguments key under which the MCConversation parcelable must be supplied. onCreate reads it
     * unconditionally.
     */
    public static final String CONVERSATION_PARCEL = "conversationparcel";

    private static final String TAG = "ConversationDetailFragment";

    //interface
    OnConversationActionListener			mConversationActionListener;

    //main records
    public MCConversation					conversation;                        //model of the current displayed conversation

    public String							lastLoadErrorMessage;
    public boolean							initialConversationLoadDone;        //initial load of the conversation has been done // useful to scroll at the bottom of converstaion after the first load
    public boolean							loadingFailed;                        //failed to load the conversation, display a button to retry
    public boolean							askForVIP;							//we need vip to chat with this interlocutor -> do not allow to write anything, only to click the button "become vip
    public boolean							isLoading;

    protected boolean						hasAnImageAttached;
    protected Uri							attachedImageUri;

    //views
    private EditText mReplyEditText;                    //to write/edit the reply into
    private ImageButton						mJoinPhotoButton;
    private ListView mConversationListView;                        //the main list-view displaying conversations
    private ConversationAdapter				mConversationAdapter;
    private ViewGroup						mFooterView;
    private PullToRefreshLayout mPullToRefreshLayout;

    private NotifyReceiver notifyReceiver = new NotifyReceiver();

    public interface OnConversationActionListener {
        public void onConversationDeleted(String conversationId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement OnConversationActionListener. Attaching to any other
        // activity fails immediately, with the activity named in the message.
        try {
            mConversationActionListener = (OnConversationActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnConversationActionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this fragment instance. Any broadcast on this action triggers a full reload of the
        // conversation.
        getActivity().registerReceiver(notifyReceiver, new IntentFilter("com.synetia.mc.filter.newmess"));

        lastLoadErrorMessage = "";

        initialConversationLoadDone = false;
        loadingFailed = false;
        askForVIP = false;
        isLoading = false;
        hasAnImageAttached = false;

        //conversation object
        conversation = (MCConversation) getArguments().getParcelable(CONVERSATION_PARCEL);

        //adapter
        mConversationAdapter = new ConversationAdapter(this);
        reloadAdapter();

        //load the full conversation now
        loadFullConversation();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_conversation_detail, container, false);


        mReplyEditText = (EditText) v.findViewById(R.id.replyText);

        mConversationListView = (ListView) v.findViewById(R.id.conversationListView);
        mConversationListView.setAdapter(mConversationAdapter);
        mConversationListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the info row reloads when tapped. Taps on message rows do nothing here.
                if (view.getId() == R.id.infoRow){
                    loadFullConversation();
                }
            }
        });

        mFooterView = (ViewGroup) v.findViewById(R.id.footerView);

        //send reply button
        Button replyButton = (Button) v.findViewById(R.id.replyButton);
        replyButton.setOnClickListener(this);




        Button becomeVip = (Button) v.findViewById(R.id.becomeVIP);
        becomeVip.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {

                Fragment mFragment = ConversationDetailFragment.this;
                if (	(mFragment != null) &&
                        (mFragment.getActivity() != null)){
                    Intent mIntent = new Intent(mFragment.getActivity(), VIPActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("vip.title", mFragment.getActivity().getResources().getString(R.string.Become_a_VIP_to_continue_the_conversation));
                    mIntent.putExtras(mBundle);

                    // This request is started from the activity with code 60078, while the dialog
                    // path below starts it from the fragment with the same code.
                    mFragment.getActivity().startActivityForResult(mIntent, 60078);
                }
            }
        });



        mJoinPhotoButton = (ImageButton) v.findViewById(R.id.joinPhotoMessage);
        mJoinPhotoButton.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {

                if (	(ConversationDetailFragment.this != null) &&
                        (ConversationDetailFragment.this.getActivity() != null)	){

                    // When an image is already attached, tapping the button offers to remove it
                    // instead of picking another. Confirming clears only the flag and the icon.
                    if (hasAnImageAttached){

                        String mTitle = ConversationDetailFragment.this.getResources().getString(R.string.Delete_picture);
                        String mBody = ConversationDetailFragment.this.getResources().getString(R.string.Delete_picture);
                        AlertDialog.Builder mBuilder = MCDialog.create(ConversationDetailFragment.this.getActivity(), ConversationDetailFragment.this.getActivity().getLayoutInflater(), mTitle, mBody);
                        mBuilder.setPositiveButton(R.string.Yes,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                hasAnImageAttached = false;
                                mJoinPhotoButton.setImageResource(R.drawable.paperclip);
                            }
                        });
                        mBuilder.setNegativeButton(R.string.Cancel, null);
                        mBuilder.show();
                    } else {

                        // Only users allowed to attach images get the source menu. Others are sent
                        // toward the VIP screen.
                        if (UserStatus.sharedUser().canAddAttachmentToPrivateMessages){
                            //let him select a picture
                            showJoinPicturePopupMenu(v);
                        } else {

                            //only VIPs can join pictures
                            String mTitle = ConversationDetailFragment.this.getResources().getString(R.string.Add_a_picture);
                            String mBody = ConversationDetailFragment.this.getResources().getString(R.string.This_feature_is_only_available_to_VIP_members);
                            AlertDialog.Builder mBuilder = MCDialog.create(ConversationDetailFragment.this.getActivity(), ConversationDetailFragment.this.getActivity().getLayoutInflater(), mTitle, mBody);
                            mBuilder.setPositiveButton(R.string.Become_a_VIP,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent mIntent = new Intent(ConversationDetailFragment.this.getActivity(), VIPActivity.class);
                                    ConversationDetailFragment.this.startActivityForResult(mIntent, 60078);
                                }
                            });
                            mBuilder.setNegativeButton(R.string.Cancel, null);
                            mBuilder.show();
                        }
                    }
                }
            }
        });


        //pull to refresh
        mPullToRefreshLayout = (PullToRefreshLayout) v.findViewById(R.id.ptr_layout);

        // Pulling any child of the layout triggers a full reload, the same path the broadcast and
        // the info row use.
        ActionBarPullToRefresh.from(getActivity()).theseChildrenArePullable(getView()).allChildrenArePullable().listener(new OnRefreshListener() {

            @Override
            public void onRefreshStarted(View view) {
                loadFullConversation();
            }
        }).setup(mPullToRefreshLayout);



        return v;
    }

    //show pop-up menu for join a picture to a message
    public void showJoinPicturePopupMenu(View mView){
        final Activity mActivity = getActivity();
        if (mActivity == null){
            return;
        }

        PopupMenu mPopupMenu = new PopupMenu(mActivity, mView);
        MenuInflater inflater = mPopupMenu.getMenuInflater();
        inflater.inflate(R.menu.picture_source, mPopupMenu.getMenu());
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                File photoFile = null;
                switch (item.getItemId()) {
                    case R.id.take_picture:
                        //take a photo
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (takePictureIntent.resolveActivity(mActivity.getPackageManager()) != null) {

                            try {
                                // Creating the file also stores its path in mCurrentPhotoPath,
                                // which joiningPhoto reads for request 6300.
                                photoFile = MCImager.sharedClient().createImageFile(mActivity);
                            } catch (IOException mIOException) {
                                //print the error
                                Log.e(TAG, mIOException.getMessage());
                                String errorMessage = mActivity.getResources().getString(R.string.Error_i);
                                // The "%i" placeholder in the string is replaced with the code
                                // 8011 before the toast is shown.
                                errorMessage = errorMessage.replace("%i", "8011");
                                Toast.makeText(
                                        mActivity.getApplicationContext(),
                                        errorMessage,
                                        Toast.LENGTH_LONG).show();
                            }

                            if (photoFile != null) {
                                Log.w(TAG, Uri.fromFile(photoFile).toString());
                                // The authority must be the package name plus ".fileprovider",
                                // matching the FileProvider declared for this app. The camera
                                // writes into photoFile through this content URI.
                                takePictureIntent.putExtra(
                                        MediaStore.EXTRA_OUTPUT,
                                        FileProvider.getUriForFile(mActivity.getApplicationContext(), mActivity.getPackageName() + ".fileprovider", photoFile));
                                // The capture is started from the activity, so its result
                                // (TAKE_PHOTO_AND_JOIN) reaches the activity and then joiningPhoto, not
                                // this fragment's onActivityResult.
                                mActivity.startActivityForResult(takePictureIntent, MCImager.TAKE_PHOTO_AND_JOIN);
                            }
                        }
                        break;
                    case R.id.choose_picture:
                        //select a photo from the gallery
                        if (	Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                (	(ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                                        (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)	)){
                            //ask for permission
                            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, MCImager.PERMISSION_EXTERNAL_STORAGE);
                        } else {
                            openGallery(mActivity);
                        }
                        break;
                    default:
                        Log.wtf(TAG, "Unknown menu item id =" + item.getItemId());
                }
                return true;
            }
        });

        mPopupMenu.show();
    }

    //open a gallery to select a photo
    public void openGallery(Activity mActivity) {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // If no app can handle the pick intent, nothing happens.
        if (pickPhoto.resolveActivity(mActivity.getPackageManager()) != null) {
            // The pick result (PICK_PHOTO_AND_JOIN) goes to the activity, which hands it to
            // joiningPhoto.
            mActivity.startActivityForResult(pickPhoto , MCImager.PICK_PHOTO_AND_JOIN);
        }
    }

    //we joined a picture
    public void joiningPhoto(int requestCode, Intent data){

        Log.i(TAG, "joining photo");

        attachedImageUri = null;

        switch(requestCode) {
            case MCImager.TAKE_PHOTO_AND_JOIN:
                // The camera returns no URI, so the file path saved when the capture started is
                // used instead.
                attachedImageUri = Uri.fromFile(new File(MCImager.sharedClient().currentPhotoPath(getActivity())));
                break;
            case MCImager.PICK_PHOTO_AND_JOIN:
                // A cancelled gallery pick has no data, and the method stops before the attachment
                // flag is set.
                if (data == null){
                    return; //do nothing
                }
                attachedImageUri = data.getData();
        }

        hasAnImageAttached = true;

        mJoinPhotoButton.setImageURI(attachedImageUri);
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(notifyReceiver);
        // Nulling the views lets late API callbacks detect the destroyed fragment through the null
        // layout check.
        mConversationActionListener = null;
        mConversationListView = null;
        mReplyEditText = null;
        mJoinPhotoButton = null;
        mFooterView =  null;
        mPullToRefreshLayout = null;
        mConversationAdapter = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.replyButton:

                String reply = mReplyEditText.getText().toString();
                // Only a zero length is rejected, so a reply of just spaces is still sent.
                if (reply.length() == 0) {
                    String mRep = getString(R.string.You_cant_send_an_empty_message);
                    Toast.makeText(getActivity(), mRep, Toast.LENGTH_SHORT).show();
                } else {
                    sendReply(reply);
                }

                break;
        }
    }


    protected void loadFullConversation() {

        //api callback
        MCAPICallback callback = new MCAPICallback(getActivity()) {

            @Override
            public void MCsuccess(Map<String, Object> data) {

                //pull to refresh layout
                if (mPullToRefreshLayout == null) return;
                mPullToRefreshLayout.setRefreshComplete();

                //was he at the bottom of the conversation ? -> then we should scroll at the bottom after loading is complete

                boolean wasAtTheBottomOfTheConversation;
                boolean wasOnTheLastMessage;

                // On the first load the list always jumps to the last message. On later loads it
                // only follows along if the user was already looking at the last row.
                if (initialConversationLoadDone == false) {
                    //initial conversation load -> scroll to the bottom
                    wasAtTheBottomOfTheConversation = true;
                    wasOnTheLastMessage = false;
                } else {
                    wasAtTheBottomOfTheConversation = false;

                    // With 20 rows the last index is 19. The user counts as being on the last
                    // message only when row 19 is the last visible one.
                    if (mConversationListView.getLastVisiblePosition() == mConversationAdapter.getCount() - 1 ) {
                        wasOnTheLastMessage = true;
                    } else {
                        wasOnTheLastMessage = false;
                    }

                }

                // The flags are cleared before processData so that reloadAdapter renders the
                // loaded state rather than the spinner or the retry row.
                isLoading = false;
                loadingFailed = false;

                processData(data);
                reloadAdapter();

                //initial load has been done
                initialConversationLoadDone = true;

                //scroll to the bottom
                if (wasAtTheBottomOfTheConversation == true) {
                    //scroll at the end
                    mConversationListView.setSelection(mConversationAdapter.getCount() - 1);
                } else if (wasOnTheLastMessage == true) {
                    //it's just a refresh when he was on the last message, keep that position, but smoothly scroll to it
                    mConversationListView.smoothScrollToPosition(mConversationAdapter.getCount() - 1);
                }
            }

            @Override
            public void MCnotallowed() {

                if (mPullToRefreshLayout == null) {
                    return;
                }

                isLoading = false;
                loadingFailed = true;
                mPullToRefreshLayout.setRefreshComplete();
                reloadAdapter();
            }

            @Override
            public void MCfailure(RuntimeException exception) {

                if (mPullToRefreshLayout == null) {
                    return;
                }

                mPullToRefreshLayout.setRefreshComplete();

                isLoading = false;
                loadingFailed = true;
                // getActivity is used for the error text only while attached. The retry row is
                // still refreshed either way.
                if (isAdded()) {
                    lastLoadErrorMessage = MCAPIService.userReadableError(exception, getActivity());
                }
                reloadAdapter();
            }
        };


        if (getActivity() == null) {
            Log.w("", "Activity is null");
        }
        if (getActivity().getApplication() == null) {
            Log.w("", "Application is null");
        }
        if ((MCApplication) getActivity().getApplication() == null) {
            Log.w("", "MCApplication is null");
        }
        // isLoading is set and the adapter refreshed before the request, so the list shows its
        // loading state while waiting.
        isLoading = true;
        reloadAdapter();

        //call the api
        MCAPIService.sharedInterface().getConversation(conversation.conversationId, callback);
    }


    //private methods

    protected void reloadAdapter() {

        mConversationAdapter.notifyDataSetChanged();
    }


    protected void processData(Map<String, Object> data) {
        // Without a "messages" entry nothing is parsed, the reply footer is left as it was, and
        // the list is not scrolled.
        if (data.get("messages") == null) {
            //error !
            return;
        }

        //conversation info

        Object cinfo = data.get("cinfo");
        if ((cinfo != null) &&
                (cinfo instanceof Map)){
            Map cinfoMap =  (Map<String, Object>) cinfo;

            //you must be vip
            askForVIP= (Boolean) cinfoMap.get("viprep");
            if (askForVIP == true){
                disableReply();
            } else {
                enableReply();
            }
            conversation.interlocutorPic = (String) cinfoMap.get("intpic");

            //gender
            Double temp = (Double) cinfoMap.get("intgen");
            if (temp != null) {
                conversation.interlocutorGender = temp.intValue();
            }

            Object statusObject =  cinfoMap.get("online");
            if (statusObject != null){
                if (statusObject instanceof String) {
                    boolean online = ((String) statusObject).equals("online");
                }
            }

        } else {
            enableReply();
        }

        if (data.get("messages") instanceof ArrayList) {
            ArrayList<Map> tempArray;
            tempArray = (ArrayList<Map>) data.get("messages");
            int counter = 0;

            for (Map<String, Object> currentMessageMap : tempArray) {

                if (counter == 0) {
                    //get the first's message title
                    conversation.conversationTitle = (String) currentMessageMap.get("title");
                }
                counter++;

                MCPrivateMessage currentPrivateMessage = new MCPrivateMessage();
                currentPrivateMessage.messageId = (String) currentMessageMap.get("num");
                currentPrivateMessage.date = (String) currentMessageMap.get("date");
                currentPrivateMessage.content = (String) currentMessageMap.get("content");
                currentPrivateMessage.userpic = (String) currentMessageMap.get("frompic");
                currentPrivateMessage.username = (String) currentMessageMap.get("from");
                // "gndr" may come as a string such as "2" or as a number such as 2.0. Both forms
                // yield the int 2.
                Object gender = currentMessageMap.get("gndr");
                if (gender instanceof String) {
                    currentPrivateMessage.usergender = Integer.parseInt((String) currentMessageMap.get("gndr"));
                } else {
                    currentPrivateMessage.usergender = (int) Math.round((Double) gender);
                }

                //this is for status : online / offline / typing...
                if (UserStatus.is(currentPrivateMessage.username)) {
                    currentPrivateMessage.useronline = true;
                } else {
                    currentPrivateMessage.useronline = ((String) currentMessageMap.get("online")).equals("online");
                }

                //read status
                if (currentMessageMap.get("lu") != null) {
                    int wasread = Integer.parseInt((String) currentMessageMap.get("lu"));
                    if (wasread == 0) {
                        currentPrivateMessage.wasRead = MCPrivateMessageStatus.Unread;
                    } else {
                        currentPrivateMessage.wasRead = MCPrivateMessageStatus.Read;
                    }
                } else {
                    currentPrivateMessage.wasRead = MCPrivateMessageStatus.Unknown;
                }

                if (currentMessageMap.get("attach_visible") != null) {
                    currentPrivateMessage.attachmentVisible = (String) currentMessageMap.get("attach_visible");
                }

                if (currentMessageMap.get("attach") != null) {

                    Object temp = currentMessageMap.get("attach");
                    // A single attachment string is appended to the existing list. An array
                    // replaces the list with the response's own list.
                    if (temp instanceof String) {
                        currentPrivateMessage.attachmentImage.add((String) temp);
                    } else if (temp instanceof ArrayList) {
                        currentPrivateMessage.attachmentImage = (ArrayList<String>) temp;
                    }

                    Log.i(TAG, "Attachmentiamge is = " + currentPrivateMessage.attachmentImage);
                }

                if (currentMessageMap.get("attach_button") != null) {
                    currentPrivateMessage.attachmentButton = (ArrayList<String>)currentMessageMap.get("attach_button");
                }

                //update the online status of interlocutor
                if (!UserStatus.is((String) currentMessageMap.get("from"))) {
                    conversation.interlocutorOnline = currentPrivateMessage.useronline;

                    boolean hasAccountBeenDeleted;

                    if (currentMessageMap.get("suspended") != null) {

                        Object suspended = currentMessageMap.get("suspended");
                        boolean accountBeenSuspended = false;

                        if (suspended instanceof String) {
                            // "suspended" is accepted either as a string like "1" or as the number
                            // 1.0. Any other value leaves the reply footer visible.
                            accountBeenSuspended = (Double.parseDouble((String) suspended) == 1);
                        } else if (suspended instanceof Double) {
                            accountBeenSuspended = ((double) suspended == 1);
                        }

                        if (accountBeenSuspended) {
                            //hide the reply popup
                            mFooterView.setVisibility(View.GONE);
                        }
                    }

                    if (currentMessageMap.get("deleted") != null) {

                        // For a deleted profile the message text is replaced with a notice and the
                        // message is marked Read, so no unread marker or spinner shows for it.
                        hasAccountBeenDeleted = (((Double) currentMessageMap.get("deleted")).intValue() == 1);
                        if (hasAccountBeenDeleted) {
                            //hide the reply popup
                            mFooterView.setVisibility(View.GONE);

                            //show profile deleted message
                            currentPrivateMessage.content = getResources().getString(R.string.This_profile_has_been_deleted_The_message_is_no_longer_av);

                            //mark as read to not display unread points (and spinner when unknown)
                            currentPrivateMessage.wasRead = MCPrivateMessageStatus.Read;
                        }
                    }
                }

                conversation.addPrivateMessage(currentPrivateMessage);
            }
        }

        //sort the messages by id, at the first load
        if (initialConversationLoadDone == false){
            conversation.sortMessagesById();
        }

        //update the list autotmatically
        reloadAdapter();

        // After every successful parse the list jumps to the last row. The success callback may
        // then scroll again depending on where the user was.
        mConversationListView.setSelection(mConversationAdapter.getCount() - 1);
    }



    //enable/disable reply when you must become VIP

    private void enableReply(){
        View mView = getView();
        if (mView != null){
            mView.findViewById(R.id.footerReplyDisabledView).setVisibility(View.GONE);
            mView.findViewById(R.id.footerView).setVisibility(View.VISIBLE);
        }
    }

    private void disableReply(){
        View mView = getView();
        if (mView != null){
            mView.findViewById(R.id.footerReplyDisabledView).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.footerView).setVisibility(View.GONE);
        }
    }


    private void sendReply(final String reply) {

        //show HUD
        MCProgressHUD.show(getActivity());

        //callback
        MCAPICallback callback = new MCAPICallback(getActivity()) {
            @Override
            public void MCsuccess(Map<String, Object> data) {
                MCProgressHUD.dismiss(null);
                // After onDestroy the views are null: the conversation is closed, nothing to show.
                if (mReplyEditText == null) {
                    return;
                }
                CharSequence errorMessage = null;

                Object resultObj = data.get("result");
                if (resultObj instanceof ArrayList) {
                    ArrayList<Object> tempArray = (ArrayList<Object>) resultObj;

                    // "result" is a list. Index 0 holds the success flag, and index 1 holds the
                    // new message id on success or an error code string on failure.
                    boolean result = (boolean) tempArray.get(0);

                    if (result == true) {

                        // A successful send resets the attachment flag and the paperclip icon, so
                        // the next message goes out without an image.
                        hasAnImageAttached = false;
                        mJoinPhotoButton.setImageResource(R.drawable.paperclip);

                        //add local instance
                        MCPrivateMessage message = new MCPrivateMessage();

                        // The id arrives as a Double, so it is rounded and turned into text:
                        // 1234.0 becomes "1234".
                        message.messageId = "" + Math.round((double) tempArray.get(1));
                        // The text is the reply that was sent; the field is cleared only after this
                        // point.
                        message.content = reply;
                        message.date = getString(R.string.A_moment_ago);
                        message.username = UserStatus.sharedUser().username;
                        message.usergender = UserStatus.sharedUser().gender;
                        if (data.get("mypic") != null) {
                            message.userpic = (String) data.get("mypic");
                        }

                        // VIP senders see their new message as Unread. Everyone else gets Unknown.
                        if (UserStatus.sharedUser().isVIP == true) {
                            message.wasRead = MCPrivateMessageStatus.Unread;
                        } else {
                            message.wasRead = MCPrivateMessageStatus.Unknown;
                        }
                        conversation.addPrivateMessage(message);

                        //clear the edit text field
                        mReplyEditText.setText("");

                        //reload and scroll at the bottom
                        reloadAdapter();
                        mConversationListView.setSelection(mConversationAdapter.getCount() - 1);

                    } else {

                        String mError = (String) tempArray.get(1);
                        if (mError.equals("blocked")) {
                            errorMessage = getString(R.string.You_cannot_contact_this_member);
                        } else if (mError.equals("wrong_age")) {
                            errorMessage = getString(R.string.This_member_does_not_accept_messages_from_members_your_ag);
                        } else if (mError.equals("wrong_country")) {
                            errorMessage = getString(R.string.This_member_does_not_accept_messages_from_your_country);
                        } else if (mError.equals("wrong_gender_man")) {
                            errorMessage = getString(R.string.This_member_wants_to_meet_men);
                        } else if (mError.equals("wrong_gender_woman")) {
                            errorMessage = getString(R.string.This_member_wants_to_meet_women);
                        } else if (mError.equals("wrong_country")) {
                            errorMessage = getString(R.string.This_member_does_not_accept_messages_from_your_country);
                        } else if (mError.equals("wrong_photo")) {
                            errorMessage = getString(R.string.This_member_does_not_accept_messages_from_members_without);

                            if (getActivity() != null) {
                                MCDialog.create(getActivity(), getActivity().getLayoutInflater(), getResources().getString(R.string.Impossible), (String) errorMessage)
                                        .setPositiveButton(R.string.Add_a_picture,new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent mIntent = new Intent(getActivity(), MyPhotosActivity.class);
                                                startActivity (mIntent);
                                            }
                                        })
                                        .setNegativeButton(R.string.Cancel, null)
                                        .show();
                            }

                        } else if (mError.equals("spam_upgrade")) {
                            errorMessage = getString(R.string.Become_a_VIP_to_continue_sending_messages);

                            //open the vip screen
                            if (getActivity() != null) {
                                Intent mIntent = new Intent(getActivity(), VIPActivity.class);
                                Bundle mBundle = new Bundle();
                                mBundle.putString("vip.title", errorMessage.toString());
                                mIntent.putExtras(mBundle);
                                startActivityForResult(mIntent, 60078);

                                // Opening the VIP screen returns early and skips the toast.
                                // Without an activity, the toast is skipped anyway by the check
                                // below.
                                return;
                            }
                        } else if (mError.equals("spam_add_photo")) {
                            errorMessage = getString(R.string.Add_your_picture_to_be_able_to_contact_more_people_and_se);

                            if (getActivity() != null) {
                                MCDialog.create(getActivity(), getActivity().getLayoutInflater(), getResources().getString(R.string.Impossible), (String) errorMessage)
                                        .setPositiveButton(R.string.Add_a_picture, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent mIntent = new Intent(getActivity(), MyPhotosActivity.class);
                                                startActivity (mIntent);
                                            }
                                        })
                                        .setNegativeButton(R.string.Cancel, null)
                                        .show();
                            }

                        } else if (mError.equals("spam_premium")) {
                            errorMessage = getString(R.string.You_have_reached_the_maximum_daily_new_contacts_for_VIP_m);
                        } else if (mError.equals("convtoolong")) {
                            errorMessage = getString(R.string.Become_a_VIP_to_continue_the_conversation);

                            //open the vip screen
                            if (getActivity() != null) {
                                Intent mIntent = new Intent(getActivity(), VIPActivity.class);
                                Bundle mBundle = new Bundle();
                                mBundle.putString("vip.title", errorMessage.toString());
                                mIntent.putExtras(mBundle);
                                startActivityForResult(mIntent, 60078);

                                return;
                            }

                        } else {
                            //unknown error
                            Log.e(TAG, "Unknown error=" + mError);
                            errorMessage = getString(R.string.Unknown_error);
                        }
                        // Every handled error code falls through to this toast, except the two
                        // that open the VIP screen.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Log.e(TAG, "Result object is not an array !");
                }
            }

            @Override
            public void MCnotallowed() {
                MCProgressHUD.dismiss(null);
            }

            @Override
            public void MCfailure(RuntimeException exception) {
                MCProgressHUD.dismiss(null);
                if (isAdded()) {
                    final String reason = MCAPIService.userReadableError(exception, getActivity());
                    Toast toast = Toast.makeText(getActivity(), reason, Toast.LENGTH_LONG);
                    toast.getView().setBackgroundColor(getResources().getColor(R.color.red));
                    toast.show();
                }
            }
        };

        Log.i(TAG, "Sending reply for cid=" + conversation.conversationId + " for user=" + conversation.interlocutorName);

        //call api
        if (hasAnImageAttached == false) {
            MCAPIService.sharedInterface().sendReply(conversation.conversationId, conversation.interlocutorName, "Re: ", reply, callback);
        } else {
            //upload the attached image along with the message
            MCImager.sharedClient().uploadAndSendMessage(attachedImageUri, getActivity(), callback, conversation.conversationId, conversation.interlocutorName, "Re: ", reply);
        }
    }

    public void deleteConversation() {

        ArrayList<String> mList = new ArrayList<String>();
        mList.add(conversation.conversationId);

        // Callback
        MCAPICallback callback = new MCAPICallback(getActivity()) {

            @Override
            public void MCsuccess(Map<String, Object> data) {
                Log.i(TAG, "Success");

                //hide progress hud
                MCProgressHUD.dismiss(getActivity());

                // The listener is told only while it is still attached, i.e. before onDestroy.
                if (		(ConversationDetailFragment.this != null) &&
                        (mConversationActionListener != null)){
                    //notify listener to dismiss the current conversation page
                    mConversationActionListener.onConversationDeleted(conversation.conversationId);
                }
            }

            @Override
            public void MCnotallowed() {
                MCProgressHUD.dismiss(getActivity());
            }

            @Override
            public void MCfailure(RuntimeException exception) {
                Activity mActivity = getActivity();
                if (mActivity != null){
                    MCProgressHUD.dismiss(mActivity);
                    final String reason = MCAPIService.userReadableError(exception, getActivity());
                    Toast toast = Toast.makeText(mActivity, reason, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }

        };

        // call api
        if (getActivity() != null){
            MCProgressHUD.show(getActivity());
        }
        MCAPIService.sharedInterface().deleteConversations(mList, callback);
    }

    // notify receiver
    private class NotifyReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            // Any new-message broadcast reloads the whole conversation, not just the new messages.
            loadFullConversation();
        }
    }

}
