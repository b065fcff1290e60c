/*
 * Robolectric tests of private messages cover the inbox list opened from MainActivity's drawer, a
 * conversation swapped into the same content frame, replies, photo attachments, deleting,
 * reporting and blocking. openInbox builds ConversationListActivity from the intent the drawer
 * started and keeps it in the activity field, which open, pull and most assertions then use, so
 * every test calls openInbox before anything else on screen. Server state comes from send and act
 * calls made before the screens load, and afterwards act reads the server back to confirm what was
 * sent. The Gallery provider answers the media queries for the picked images in the attachment
 * test.
 */
package com.synetia.mc.MP;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.synetia.mc.API.MCImager;
import com.synetia.mc.AppTestBase;
import com.synetia.mc.MainActivity;
import com.synetia.mc.Profile.ProfileActivity;
import com.synetia.mc.R;
import com.synetia.mc.vip.VIPActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Private messages, from the drawer's inbox to a conversation and what can be done there. */
public class MessagesTest extends AppTestBase {

    /**
     * Set by each call to openInbox and read by the helpers and tests that follow it.
     */
    private ConversationListActivity activity;

    @Test
    public void inboxFromTheDrawerHighlightsUnreadPagesAndRefreshes() {
        String me = member("Ann", 2, 1);
        // Each Bob is a new member, so 51 messages make 51 conversations; with Carl's that is 52,
        // and Dan's below makes 53.
        for (int i = 0; i < 51; i++) send(member("Bob", 1, 2), me, "Hello " + i);
        String carl = member("Carl", 1, 2);
        send(me, carl, "Hi Carl");
        ConversationListFragment inbox = openInbox(me);
        ListView list = inbox.getListView();

        // One page is the 50 the client asks for; my own last message is read, a received one is not.
        assertEquals(50, inbox.inbox.numberOfConversations());
        assertEquals(carl, text(row(list, 0), R.id.titleView));
        assertEquals(R.drawable.mc_conversation_bg, shadowOf(row(list, 0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.mc_conversation_new_bg, shadowOf(row(list, 1).getBackground()).getCreatedFromResId());

        String dan = member("Dan", 1, 2);
        send(dan, me, "Pulled in");
        // Pull-to-refresh reloads the first page, where Dan's new conversation comes first.
        pull(list);
        waitFor(() -> dan.equals(inbox.inbox.conversationAtIndex(0).interlocutorName));

        // Selecting past the last row makes the inbox ask for the next page, which holds the
        // remaining 3 of the 53.
        list.setSelection(inbox.inbox.numberOfConversations());
        waitFor(() -> inbox.hasReachedEnd && !inbox.isLoadingMoreMessages);
        // The 51 Bobs, plus Carl, plus Dan.
        assertEquals(53, inbox.inbox.numberOfConversations());

        // A push merges into the inbox: the conversation with a new message moves up, once.
        send(carl, me, "Pushed");
        activity.sendBroadcast(new Intent(ConversationListFragment.NEW_MESSAGE_BROADCAST_FILTER));
        waitFor(() -> carl.equals(inbox.inbox.conversationAtIndex(0).interlocutorName));
        assertEquals(53, inbox.inbox.numberOfConversations());
        // The conversation now counts "Hi Carl" and "Pushed".
        assertEquals(2, inbox.inbox.conversationAtIndex(0).numberOfMessages);
    }

    @Test
    public void conversationShowsItsMessagesAndTheSendersPhotoOpensTheProfile() {
        String me = member("Ann", 2, 1), bob = member("Bob", 1, 2);
        send(bob, me, "Hello Ann");
        send(me, bob, "Hi Bob");
        send(bob, me, "How are you?");
        // Row 0 of a conversation is its title row, so the messages start at row 1, oldest first.
        ListView list = messages(open(openInbox(me), bob));

        assertEquals("Hello Ann", text(row(list, 1), R.id.messageContent));
        assertEquals("Hi Bob", text(row(list, 2), R.id.messageContent));
        assertEquals("How are you?", text(row(list, 3), R.id.messageContent));
        // Row 3 is Bob's message; its sender photo opens Bob's profile.
        row(list, 3).findViewById(R.id.messageSenderPhoto).performClick();
        assertEquals(bob, nextStarted(activity, ProfileActivity.class).getStringExtra("name"));
    }

    @Test
    public void replyIsSentAndShownButNotWhenEmptyOrRefused() {
        String me = member("Ann", 2, 1), bob = member("Bob", 1, 2);
        send(bob, me, "Hello Ann");
        ConversationListFragment inbox = openInbox(me);
        ConversationDetailFragment detail = open(inbox, bob);
        EditText reply = detail.getView().findViewById(R.id.replyText);
        View send = detail.getView().findViewById(R.id.replyButton);

        reply.setText("Hi Bob");
        send.performClick();
        // A local count of 2 is Bob's greeting plus the reply.
        waitFor(() -> detail.conversation.numberOfMessagesLocally() == 2);
        assertEquals("Hi Bob", text(row(messages(detail), 2), R.id.messageContent));
        // Reading the conversation as Bob shows that the reply reached the server.
        assertTrue(act(bob, "conversation.php", "n", detail.conversation.conversationId).contains("Hi Bob"));

        // The successful send emptied the field, so this second press is refused on the device.
        send.performClick();
        assertEquals(activity.getString(R.string.You_cant_send_an_empty_message), ShadowToast.getTextOfLatestToast());

        // Back to the inbox before the server answers: the answer finds the conversation closed.
        reply.setText("Bye for now");
        send.performClick();
        // Leaves before the answer arrives; executePendingTransactions makes the inbox replace the
        // conversation at once.
        activity.onBackPressed();
        activity.getFragmentManager().executePendingTransactions();
        // The waiting dialog closes when the late answer comes in.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(act(bob, "conversation.php", "n", detail.conversation.conversationId).contains("Bye for now"));

        act(bob, "block.php", "block", me);
        ConversationDetailFragment again = open(inbox, bob);
        ((EditText) again.getView().findViewById(R.id.replyText)).setText("Still there?");
        again.getView().findViewById(R.id.replyButton).performClick();
        String refused = activity.getString(R.string.You_cannot_contact_this_member);
        waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // Three messages: Hello Ann, Hi Bob and Bye for now; the refused message is not added.
        assertEquals(3, again.conversation.numberOfMessagesLocally());
    }

    @Test
    public void paperclipAsksForVipAndAJoinedPhotoIsSentPrivately() throws IOException {
        String me = member("Ann", 2, 1), bob = member("Bob", 1, 2);
        send(bob, me, "Hello Ann");
        ConversationDetailFragment detail = open(openInbox(me), bob);

        // For a non-VIP, the paperclip shows the VIP-only dialog.
        detail.getView().findViewById(R.id.joinPhotoMessage).performClick();
        assertEquals(activity.getString(R.string.This_feature_is_only_available_to_VIP_members), dialogText());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        nextStarted(activity, VIPActivity.class);

        // A gallery pick after the storage permission, passed on to the conversation by the host.
        Gallery.path = new File(activity.getFilesDir(), "joined.jpg").getPath();
        Files.write(Paths.get(Gallery.path), photo());
        Robolectric.setupContentProvider(Gallery.class, "media");
        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
        installPhotoApp(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        // Granting storage makes the app start the gallery pick, which is the next started
        // activity below.
        allowStorage(activity);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, picked);
        ((EditText) detail.getView().findViewById(R.id.replyText)).setText("My photo");
        detail.getView().findViewById(R.id.replyButton).performClick();
        // Two local messages: the greeting and the reply that carries the photo.
        waitFor(() -> detail.conversation.numberOfMessagesLocally() == 2);

        String answer = act(bob, "conversation.php", "n", detail.conversation.conversationId);
        assertTrue(answer.contains("\"content\":\"My photo\""));
        // (?s) lets the dot cross line ends; the capture is the first attached file's URL.
        String url = answer.replaceAll("(?s).*\"attach\":\\[\"([^\"]+)\".*", "$1");
        // The URL is the failure message.
        assertTrue(url, url.contains("/private_pic/"));

        // "Add my picture" goes through MCImager's gallery (6299), whose result the host hands to
        // MCImager; this picture's provider gives its content but no file path.
        Uri noPath = Uri.parse("content://media/external/images/media/2");
        // The content resolver gives this Uri's bytes directly, while Gallery answers a query for
        // it with a name and no path.
        shadowOf(activity.getContentResolver()).registerInputStream(noPath, new ByteArrayInputStream(photo()));
        MCImager.sharedClient().openGallery(activity);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(noPath));
        String sent = activity.getString(R.string.Picture_sent);
        waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        // The second picture became my main photo.
        assertTrue(act(me, "myphotos.php").contains("\"t\":\"main\""));
    }

    @Test
    public void deletingFromTheTitleRowAfterConfirmingRemovesTheConversation() {
        String me = member("Ann", 2, 1), bob = member("Bob", 1, 2);
        send(bob, me, "Hello Ann");
        ConversationListFragment inbox = openInbox(me);
        ConversationDetailFragment detail = open(inbox, bob);
        String cv = detail.conversation.conversationId;

        // The delete button sits in the title row; confirming the dialog deletes the conversation.
        row(messages(detail), 0).findViewById(R.id.convDetailDeleteButton).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Deleting returns to the inbox fragment, which must have rebuilt its view before it is
        // read.
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.content_frame) == inbox && inbox.getView() != null);
        assertEquals(0, inbox.inbox.numberOfConversations());
        // The conversation id is also gone from my conversation list on the server.
        assertFalse(act(me, "conversations.php").contains("\"cv\":\"" + cv + "\""));
    }

    @Test
    public void reportingOrBlockingTheSenderFromAReceivedMessage() {
        String me = member("Ann", 2, 1), bob = member("Bob", 1, 2);
        send(bob, me, "Hello Ann");
        View received = row(messages(open(openInbox(me), bob)), 1);
        String ok = activity.getString(R.string.OK);

        received.findViewById(R.id.messageReport).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Both toasts say OK, so the count of shown toasts tells the report's toast apart from the
        // block's.
        waitFor(() -> ShadowToast.shownToastCount() == 1 && ok.equals(ShadowToast.getTextOfLatestToast()));

        received.findViewById(R.id.senderBlock).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.shownToastCount() == 2 && ok.equals(ShadowToast.getTextOfLatestToast()));
        // The server answers Bob's next message as blocked.
        assertTrue(send(bob, me, "Hello?").contains("\"blocked\""));
    }

    /**
     * Stand-in for the device's media store: what the gallery's picked image resolves to (its file,
     * or for image 2 only its name); it hands out no file descriptors, which this host cannot decode
     * into a view.
     */
    public static class Gallery extends ContentProvider {
        /**
         * Read by query for image 1, so it must be set before the provider is queried.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only image 1 has a file: its cursor has the DATA column holding path, and any other
            // id gets only DISPLAY_NAME "picked.jpg".
            boolean hasPath = uri.getLastPathSegment().equals("1");
            MatrixCursor cursor = new MatrixCursor(new String[]{hasPath ? MediaStore.Images.Media.DATA : MediaStore.Images.Media.DISPLAY_NAME});
            cursor.addRow(new Object[]{hasPath ? path : "picked.jpg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Logs in, opens the inbox from the matches screen's drawer and waits for its first page. */
    private ConversationListFragment openInbox(String me) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login(me)).setup().get();
        ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.nav_messages, 0);
        // Builds the inbox activity from the recorded intent and keeps it for the other helpers.
        activity = Robolectric.buildActivity(ConversationListActivity.class, nextStarted(main, ConversationListActivity.class)).setup().get();
        ConversationListFragment inbox = (ConversationListFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        // hasCompletedInitialLoad alone is not enough: no page load may still be running.
        waitFor(() -> inbox.hasCompletedInitialLoad && !inbox.isLoadingMoreMessages);
        return inbox;
    }

    /** Taps the conversation with the member in the inbox and waits for its messages. */
    private ConversationDetailFragment open(ConversationListFragment inbox, String other) {
        ListView list = inbox.getListView();
        int position = 0;
        while (!other.equals(inbox.inbox.conversationAtIndex(position).interlocutorName)) position++;
        list.performItemClick(row(list, position), position, position);
        // A one-element array lets the lambda hand the found fragment back.
        ConversationDetailFragment[] detail = new ConversationDetailFragment[1];
        // The cast only runs once the frame holds a detail fragment; the wait ends when that
        // fragment's first load is done.
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ConversationDetailFragment
                && (detail[0] = (ConversationDetailFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame)).initialConversationLoadDone);
        return detail[0];
    }

    private static ListView messages(ConversationDetailFragment detail) {
        return detail.getView().findViewById(R.id.conversationListView);
    }

    /** A finger pulling the list down from its top. */
    private void pull(ListView list) {
        int[] at = new int[2];
        list.getLocationInWindow(at);
        // The touch starts in the middle of the list, 5px below its top, and then moves 200px
        // down.
        float x = at[0] + list.getWidth() / 2f, y = at[1] + 5;
        // The events go through the decor view, so the list's parents see them as they would a
        // real touch.
        View window = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + 200, 0));
        // Down at t, move at 50ms, up at 100ms.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + 200, 0));
    }
}
