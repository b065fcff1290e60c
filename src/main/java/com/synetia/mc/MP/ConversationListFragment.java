/*
 * Shows a paged list of private-message conversations, fetching batches of MESSAGE_BATCH_SIZE from
 * MCAPIService and turning each JSON entry into an MCConversation that holds its latest
 * MCPrivateMessage. The first load starts in onCreate, and further pages load when scrolling nears
 * the end or the info row is tapped. Pull-to-refresh and a NEW_MESSAGE_BROADCAST_FILTER broadcast
 * re-request the newest batch. The public flags isLoadingMoreMessages, hasReachedEnd,
 * failedLastLoad and lastLoadErrorMessage are set by the request callbacks, read by onScroll and
 * onListItemClick, and reachable by InboxAdapter, which is built with this fragment. Row selection
 * reaches the hosting activity through Callbacks.
 */
package com.synetia.mc.MP;

import android.app.Activity;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.synetia.mc.API.MCAPICallback;
import com.synetia.mc.API.MCAPIService;
import com.synetia.mc.R;
import com.synetia.mc.core.UserStatus;
import com.synetia.mc.model.InboxAdapter;
import com.synetia.mc.model.MCConversation;
import com.synetia.mc.model.MCInbox;
import com.synetia.mc.model.MCPrivateMessage;
import com.synetia.mc.model.MCPrivateMessage.MCPrivateMessageStatus;

import java.util.ArrayList;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ConversationListFragment extends ListFragment implements AbsListView.OnScrollListener{

    private static final String TAG = "ConversationListFragment";
    // variables for transactions
    public MCInbox inbox;
    /**
     * Set true before each request and false in its callbacks; blocks onScroll and info-row taps
     * from starting a second page load while one is pending.
     */
    public boolean isLoadingMoreMessages;
    /**
     * Set by processData when a batch holds fewer entries than MESSAGE_BATCH_SIZE; only
     * reinitialize clears it.
     */
    public boolean hasReachedEnd;
    /**
     * Set by the failure and not-allowed callbacks and cleared when a load starts; while true,
     * onScroll stops loading on its own.
     */
    public boolean failedLastLoad;
    /**
     * Written only while the fragment is added, so a callback after detach leaves the previous
     * message in place.
     */
    public String lastLoadErrorMessage;
    public boolean hasCompletedInitialLoad;
    private InboxAdapter mInboxAdapter;
    /**
     * True between onResume and onPause.
     */
    public boolean isVisible;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private NotifyReceiver notifyReceiver = new NotifyReceiver();
    /**
     * Created in onViewCreated and nulled in onDestroy; the reloadMessages callbacks return early
     * while it is null.
     */
    private PullToRefreshLayout mPullToRefreshLayout;

    public static final String NEW_MESSAGE_BROADCAST_FILTER = "com.synetia.mc.filter.newmess";

    private class NotifyReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast re-requests the newest batch with cursor 0 rather than the next older
            // page.
            Log.i(TAG, "Inbox notified of new message");
            reloadMessages();
        }
    }

    /**
     * Both the request size and the threshold processData uses to detect the last page.
     */
    private static final int MESSAGE_BATCH_SIZE = 50;

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";


    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(MCConversation conv);
    }

    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        getActivity().registerReceiver(notifyReceiver, new IntentFilter(NEW_MESSAGE_BROADCAST_FILTER));
        // Built before the first load because loadMoreMessages calls reloadAdapter straight away.
        mInboxAdapter = new InboxAdapter(this);

        this.isVisible = false;

        setListAdapter(mInboxAdapter);

        // Resets the inbox and the cursor so the first request passes 0.
        reinitialize();
        loadMoreMessages();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here rather than in onCreate because the list view exists only once the view has
        // been created.
        this.getListView().setOnScrollListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.isVisible = true;
        // Redraws rows on return, so changes made while paused, such as a conversation marked read
        // on click, are shown.
        mInboxAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.isVisible = false;
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(notifyReceiver);
        // With these nulled, late callbacks find no refresh layout or adapter: reloadMessages
        // callbacks exit and reloadAdapter does nothing.
        mPullToRefreshLayout = null;
        mInboxAdapter = null;
        super.onDestroy();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads when the last visible row is within 15 of the inbox size. Example: 50
        // conversations, first visible 28 and 8 visible gives 36 >= 35, so a page is requested.
        if(firstVisibleItem+visibleItemCount >= inbox.numberOfConversations()-15
                && !isLoadingMoreMessages
                && !hasReachedEnd
                && !failedLastLoad
                ) {
            this.loadMoreMessages();
        }
    }

    ///////////// Transaction specific methods /////////////////////


    protected void reinitialize() {
        // failedLastLoad is left as it is here; each load clears it when it starts.
        this.hasCompletedInitialLoad = false;
        this.inbox = new MCInbox();
        // 0 means no cursor yet; processData treats 0 as unset when it tracks the smallest id.
        this.oldestLastMessageId = 0;
        this.isLoadingMoreMessages = false;
        this.hasReachedEnd = false;
    }

    protected void loadMoreMessages() {
        // Sets the loading flags and redraws, then requests MESSAGE_BATCH_SIZE conversations with
        // oldestLastMessageId as the cursor; the callback merges the result into inbox through
        // processData.
        Log.i(TAG, "loadMoreMessages()");

        // we update the fragment appearance
        this.isLoadingMoreMessages = true;
        this.failedLastLoad = false;
        this.reloadAdapter();

        // we prepare the result callback
        MCAPICallback resultCallback = new MCAPICallback(this.getActivity()) {
            // Flags are cleared before parsing, so a response without a "conversations" list still
            // ends the loading state but adds nothing.
            public void MCsuccess(Map<String, Object> JSON) {
                isLoadingMoreMessages = false;
                hasCompletedInitialLoad = true;
                failedLastLoad = false;
                Object possibleConversations = JSON.get("conversations"); //we try to get the conversations
                if (possibleConversations instanceof ArrayList<?>) {
                    processData((ArrayList<Object>) possibleConversations);
                    reloadAdapter();
                } else {
                    Log.wtf(TAG, "Conversations are not an arraylist!");
                }
            }
            @Override
            public  void MCnotallowed() {
                isLoadingMoreMessages = false;
                // getResources throws when the fragment is not attached, so the message is only
                // looked up while added.
                if (isAdded()) {
                    lastLoadErrorMessage = getResources().getString(R.string.Not_authorized);
                }
                failedLastLoad = true;
                reloadAdapter();
            }
            public void MCfailure(RuntimeException error) {
                isLoadingMoreMessages = false;
                if (isAdded()) {
                    lastLoadErrorMessage = MCAPIService.userReadableError(error, getActivity());
                }
                failedLastLoad = true;
                reloadAdapter();
            }
            public void MCalertNumberUpdated() {
                // Redraws the options menu when the alert count changes; the null check covers
                // callbacks arriving after detach.
                if (getActivity() != null) getActivity(). invalidateOptionsMenu();
            }
        };

        //we start the service
        MCAPIService.sharedInterface().getConversations(MESSAGE_BATCH_SIZE, oldestLastMessageId, resultCallback);

    }

    /**
     * Same flow as loadMoreMessages but always passes cursor 0 and also ends the pull-to-refresh
     * indicator; results go into the existing inbox, and the cursor can only move to a smaller id.
     */
    protected void reloadMessages() {
        Log.i(TAG, "reloadMessages()");
        // we update the fragment appearance
        this.isLoadingMoreMessages = true;
        this.failedLastLoad = false;
        this.reloadAdapter();

        // we prepare the result callback
        MCAPICallback resultCallback = new MCAPICallback(this.getActivity()) {
            public void MCsuccess(Map<String, Object> JSON) {
                // Without a refresh layout the callback ends here and leaves every flag and the
                // inbox as they were.
                if (mPullToRefreshLayout == null) return;
                mPullToRefreshLayout.setRefreshComplete();
                isLoadingMoreMessages = false;
                hasCompletedInitialLoad = true;
                failedLastLoad = false;
                Object possibleConversations = JSON.get("conversations"); //we try to get the conversations
                if (possibleConversations instanceof ArrayList<?>) {
                    processData((ArrayList<Object>) possibleConversations);
                    reloadAdapter();
                } else {
                    Log.wtf(TAG, "Conversations are not an arraylist!");
                }
            }
            @Override
            public void MCnotallowed() {
                if (mPullToRefreshLayout == null) return;
                mPullToRefreshLayout.setRefreshComplete();
                isLoadingMoreMessages = false;
                if (isAdded()) {
                    lastLoadErrorMessage = getResources().getString(R.string.Not_authorized);
                }
                failedLastLoad = true;
                reloadAdapter();
            }
            public void MCfailure(RuntimeException error) {
                if (mPullToRefreshLayout == null) return;
                mPullToRefreshLayout.setRefreshComplete();
                isLoadingMoreMessages = false;
                if (isAdded()) {
                    lastLoadErrorMessage = MCAPIService.userReadableError(error, getActivity());
                }
                failedLastLoad = true;
                reloadAdapter();
            }
            public void MCalertNumberUpdated() {
                if (getActivity() != null) getActivity(). invalidateOptionsMenu();
            }
        };

        //we start the service
        MCAPIService.sharedInterface().getConversations(MESSAGE_BATCH_SIZE, 0, resultCallback);
    }

    /**
     * The adapter is nulled in onDestroy while request callbacks may still arrive, hence the
     * check.
     */
    protected void reloadAdapter() {
        if (mInboxAdapter != null) {
            mInboxAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Entries that are not maps are skipped and not counted, so end detection counts only usable
     * entries: 50 entries with 2 non-maps gives 48 < 50 and sets hasReachedEnd.
     */
    protected void processData(ArrayList<Object> pJSONArray) {
        Log.i("", "processData starting");
        int numberOfEntries=0;
        for (Object rawEntry:pJSONArray) {
            if (!(rawEntry instanceof Map)) {
                Log.e(TAG, "Entry is not an instance of map!!");
                continue;
            }
            numberOfEntries++;
            Map<Object, Object> entry = (Map<Object, Object>) rawEntry;
            MCConversation conv = new MCConversation();
            if (entry.get("title")!=null)   conv.conversationTitle =  (entry.get("title")).toString();
            if (entry.get("cv")!=null)      conv.conversationId =  (entry.get("cv")).toString();
            if (entry.get("nb")!=null)      conv.numberOfMessages = Integer.parseInt((entry.get("nb")).toString());
            if (entry.get("from")!=null)    conv.interlocutorName =  (entry.get("from")).toString();
            if (entry.get("frompic")!=null) conv.interlocutorPic =  (entry.get("frompic")).toString();
            // Online only when the value's string form is exactly "online".
            if (entry.get("online")!=null)  conv.interlocutorOnline =  (entry.get("online")).toString().equals("online");
            Object possibleInterlocuteurGender = entry.get("gndr");
            // A missing gender defaults to 1.
            if (possibleInterlocuteurGender == null) {
                conv.interlocutorGender = 1;
            } else {
                 conv.interlocutorGender = Integer.parseInt((possibleInterlocuteurGender).toString());
            }
            // Only the key's presence counts; the name, gender and online state read above are
            // replaced.
            if (entry.get("deleted") != null)    {
                conv.interlocutorDeleted = true;
                if (isAdded()) {
                    // getString needs an attached fragment, so an empty name is used otherwise.
                    conv.interlocutorName = getString(R.string.Former_member);
                } else {
                    conv.interlocutorName = "";
                }
                conv.interlocutorGender = 1;
                conv.interlocutorOnline = false;
            }
            if (entry.get("suspended") != null)    {
                conv.interlocutorSuspended = true;
                if (isAdded()) {
                    conv.interlocutorName = getString(R.string.Former_member);
                } else {
                    conv.interlocutorName = "";
                }
                conv.interlocutorGender = 1;
                conv.interlocutorOnline = false;
            }
            // here we also create a pm
            MCPrivateMessage pm = new MCPrivateMessage();
            if (entry.get("num")!=null)     pm.messageId  = (entry.get("num")) .toString();
            if (entry.get("content")!=null) pm.content  = (entry.get("content")) .toString();
            if (entry.get("date")!=null)    pm.date = (entry.get("date")) .toString();
            // A parsed JSON number may come as Integer or Double; zero means unread, any other
            // value read. Other types leave wasRead unset and are logged.
            Object possibleLu = entry.get("lu");
            if (possibleLu instanceof Integer) {
                pm.wasRead = ((Integer) possibleLu).intValue() == 0 ? MCPrivateMessageStatus.Unread : MCPrivateMessageStatus.Read;
            } else if (possibleLu instanceof Double) {
                pm.wasRead = ((Double) possibleLu).doubleValue() == 0 ? MCPrivateMessageStatus.Unread : MCPrivateMessageStatus.Read;
            } else {
                Log.wtf(TAG, "lu has unknown type! ="+possibleLu.getClass().getName());
            }
            // True means the interlocutor wrote the last message, so it takes the conversation's
            // details, including any deleted or suspended override; otherwise it takes the current
            // user from UserStatus with an empty picture and online set.
            if ((Boolean) entry.get("fromissender")) {
                // from interlocutor
                pm.username = conv.interlocutorName;
                pm.userpic = conv.interlocutorPic;
                pm.useronline = conv.interlocutorOnline;
                pm.usergender = conv.interlocutorGender;
            } else {
                pm.username = UserStatus.sharedUser().username;
                pm.userpic = "";
                pm.useronline = true;
                pm.usergender = UserStatus.sharedUser().gender;
            }
            conv.addPrivateMessage(pm);

            this.inbox.addConversation(conv);
            // Keeps the smallest message id as the next cursor. Example: starting at 0 with ids
            // 900, 850, 870 gives 900, then 850, then stays 850.
            if (oldestLastMessageId==0 || Integer.parseInt(pm.messageId)<oldestLastMessageId) {
                 oldestLastMessageId = Integer.parseInt(pm.messageId);
            }
        }
        // Sorted once after the whole batch is added, not per entry.
        this.inbox.sortConversationsByLastMessageId();
        if (numberOfEntries<MESSAGE_BATCH_SIZE) {
            // means that we are at the end
            hasReachedEnd = true;
        }
    }



    //////////////// BASIC ACTIVITY METHODS ////////////////////////


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            // Restores the row highlighted before the state was saved.
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }

        // This is the ViewGroup which will be used to hold our views and a
        // PullToRefreshLayout
        ViewGroup viewGroup = (ViewGroup) view;

        // We create the PullToRefreshLayout
        mPullToRefreshLayout = new PullToRefreshLayout(viewGroup.getContext());

        // We use the helper class to setup the PullToRefreshLayout
        ActionBarPullToRefresh.from(getActivity())
                // Here we mark just the ListView and it's Empty View as pullable
                .insertLayoutInto(viewGroup)
                .theseChildrenArePullable(getListView(), getListView().getEmptyView())
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        reloadMessages();
                    }
                })
                .setup(mPullToRefreshLayout);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // Fails at attach time so onListItemClick can later call the activity without checking
            // its type.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position,
            long id) {
        super.onListItemClick(listView, view, position, id);
        // The info row is the footer that asks for another page, and a conversation row
        // whose position indexes the inbox directly.
        switch(mInboxAdapter.getItemViewType(position)) {
            // Unlike onScroll this ignores failedLastLoad, so tapping the info row retries after a
            // failed load.
            case InboxAdapter.ROW_TYPE_INFO:
                // here we want more messages
                if (!isLoadingMoreMessages && !hasReachedEnd) {
                    this.loadMoreMessages();
                }
                break;
            case InboxAdapter.ROW_TYPE_CONVERSATION:
                //mp clicked
                inbox.conversationAtIndex(position).setAsReadLocally();
                mCallbacks.onItemSelected(inbox.conversationAtIndex(position));
                break;
            default:
                break;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only a real position; onViewCreated restores it when the key is present.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position) {
        // An invalid position unchecks the previously activated row instead of checking a new one.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(MCConversation conv) {
        }
    };

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * Paging cursor holding the smallest message id seen since the last reinitialize; 0 means none
     * yet.
     */
    private int oldestLastMessageId;
}
