package com.synetia.mc.MP;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synetia.mc.API.MCImager;
import com.synetia.mc.AppTestBase;
import com.synetia.mc.MainActivity;
import com.synetia.mc.Profile.ProfileActivity;
import com.synetia.mc.R;
import com.synetia.mc.vip.VIPActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The messages jobs, from the drawer's inbox to a conversation and what can be done there. */
public class MessagesTest extends AppTestBase {

    private ConversationListActivity activity;

    @Test
    public void inboxFromTheDrawerHighlightsUnreadPagesAndRefreshes() {
        String me = member("Ann", 2, 1);
        for (int i = 0; i < 51; i++) say(member("Bob", 1, 2), me, "Hello " + i);
        String carl = member("Carl", 1, 2);
        server.act(me, "emails_send.php", null, "num", "", "to", carl, "title", "", "message", "Hi Carl");
        ConversationListFragment inbox = openInbox(me);
        ListView list = inbox.getListView();

        // One page is the 50 the client asks for; my own last message is read, a received one is not.
        assertEquals(50, inbox.inbox.numberOfConversations());
        assertEquals(carl, text(row(list, 0), R.id.titleView));
        assertEquals(R.drawable.mc_conversation_bg, shadowOf(row(list, 0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.mc_conversation_new_bg, shadowOf(row(list, 1).getBackground()).getCreatedFromResId());

        String dan = member("Dan", 1, 2);
        say(dan, me, "Pulled in");
        pull(list);
        waitFor(() -> dan.equals(inbox.inbox.conversationAtIndex(0).interlocutorName));

        list.setSelection(inbox.inbox.numberOfConversations());
        waitFor(() -> inbox.hasReachedEnd && !inbox.isLoadingMoreMessages);
        assertEquals(53, inbox.inbox.numberOfConversations());

        String ed = member("Ed", 1, 2);
        say(ed, me, "Pushed");
        activity.sendBroadcast(new Intent(ConversationListFragment.NEW_MESSAGE_BROADCAST_FILTER));
        waitFor(() -> ed.equals(inbox.inbox.conversationAtIndex(0).interlocutorName));
    }

    @Test
    public void conversationShowsItsMessagesAndTheSendersPhotoOpensTheProfile() {
        String me = member("Ann", 2, 1), bob = member("Bob", 1, 2);
        say(bob, me, "Hello Ann");
        server.act(me, "emails_send.php", null, "num", "", "to", bob, "title", "", "message", "Hi Bob");
        say(bob, me, "How are you?");
        ListView list = messages(open(openInbox(me), bob));

        assertEquals("Hello Ann", text(row(list, 1), R.id.messageContent));
        assertEquals("Hi Bob", text(row(list, 2), R.id.messageContent));
        assertEquals("How are you?", text(row(list, 3), R.id.messageContent));
        row(list, 3).findViewById(R.id.messageSenderPhoto).performClick();
        assertEquals(bob, nextStarted(activity, ProfileActivity.class).getStringExtra("name"));
    }

    @Test
    public void replyIsSentAndShownButNotWhenEmptyOrRefused() {
        String me = member("Ann", 2, 1), bob = member("Bob", 1, 2);
        say(bob, me, "Hello Ann");
        ConversationDetailFragment detail = open(openInbox(me), bob);
        EditText reply = detail.getView().findViewById(R.id.replyText);
        View send = detail.getView().findViewById(R.id.replyButton);

        reply.setText("Hi Bob");
        send.performClick();
        waitFor(() -> detail.conversation.numberOfMessagesLocally() == 2);
        assertEquals("Hi Bob", text(row(messages(detail), 2), R.id.messageContent));
        assertTrue(server.act(bob, "conversation.php", null, "n", detail.conversation.conversationId).contains("Hi Bob"));

        send.performClick();
        assertEquals(activity.getString(R.string.You_cant_send_an_empty_message), ShadowToast.getTextOfLatestToast());

        server.act(bob, "block.php", null, "block", me);
        reply.setText("Still there?");
        send.performClick();
        String refused = activity.getString(R.string.You_cannot_contact_this_member);
        waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, detail.conversation.numberOfMessagesLocally());
    }

    @Test
    public void paperclipAsksForVipAndAJoinedPhotoIsPrivateToTheTwoMembers() throws IOException {
        String me = member("Ann", 2, 1), bob = member("Bob", 1, 2), eve = member("Eve", 1, 2);
        say(bob, me, "Hello Ann");
        ConversationDetailFragment detail = open(openInbox(me), bob);

        detail.getView().findViewById(R.id.joinPhotoMessage).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.This_feature_is_only_available_to_VIP_members), text(prompt.getWindow().getDecorView(), R.id.textViewContentDialog));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        nextStarted(activity, VIPActivity.class);

        // A gallery pick after the storage permission, passed on to the conversation by the host.
        Gallery.path = new File(activity.getFilesDir(), "joined.jpg").getPath();
        try (OutputStream out = new FileOutputStream(Gallery.path)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Robolectric.setupContentProvider(Gallery.class, "media");
        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Pick";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        activity.onRequestPermissionsResult(MCImager.PERMISSION_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, picked);
        ((EditText) detail.getView().findViewById(R.id.replyText)).setText("My photo");
        detail.getView().findViewById(R.id.replyButton).performClick();
        waitFor(() -> detail.conversation.numberOfMessagesLocally() == 2);

        String answer = server.act(bob, "conversation.php", null, "n", detail.conversation.conversationId);
        assertTrue(answer.contains("\"content\":\"My photo\""));
        String url = answer.replaceAll("(?s).*\"attach\":\\[\"([^\"]+)\".*", "$1");
        assertTrue(url, url.contains("/private_pic/"));
        assertEquals(200, status(url, me));
        assertEquals(200, status(url, bob));
        assertEquals(403, status(url, eve));

        // "Add my picture" goes through MCImager's gallery (6299), whose result the host hands to MCImager.
        MCImager.sharedClient().openGallery(activity);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, picked);
        String sent = activity.getString(R.string.Picture_sent);
        waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.act(me, "myphotos.php", null).contains("\"t\":\"main\""));
    }

    @Test
    public void deletingFromTheTitleRowAfterConfirmingRemovesTheConversation() {
        String me = member("Ann", 2, 1), bob = member("Bob", 1, 2);
        say(bob, me, "Hello Ann");
        ConversationListFragment inbox = openInbox(me);
        ConversationDetailFragment detail = open(inbox, bob);
        String cv = detail.conversation.conversationId;

        row(messages(detail), 0).findViewById(R.id.convDetailDeleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.content_frame) == inbox && inbox.getView() != null);
        assertEquals(0, inbox.inbox.numberOfConversations());
        assertFalse(server.act(me, "conversations.php", null).contains("\"cv\":\"" + cv + "\""));
    }

    @Test
    public void reportingOrBlockingTheSenderFromAReceivedMessage() {
        String me = member("Ann", 2, 1), bob = member("Bob", 1, 2);
        say(bob, me, "Hello Ann");
        View received = row(messages(open(openInbox(me), bob)), 1);
        String ok = activity.getString(R.string.OK);

        received.findViewById(R.id.messageReport).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 1 && ok.equals(ShadowToast.getTextOfLatestToast()));

        received.findViewById(R.id.senderBlock).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2 && ok.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(say(bob, me, "Hello?").contains("\"blocked\""));
    }

    /**
     * Stand-in for the device's media store: what the gallery's picked image resolves to (its file);
     * it hands out no file descriptors, which this host cannot decode into a view.
     */
    public static class Gallery extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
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

    private static String say(String from, String to, String message) {
        return server.act(from, "emails_send.php", null, "num", "", "to", to, "title", "Hello", "message", message);
    }

    /** Logs in, opens the inbox from the matches screen's drawer and waits for its first page. */
    private ConversationListFragment openInbox(String me) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login(me)).setup().get();
        ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.nav_messages, 0);
        activity = Robolectric.buildActivity(ConversationListActivity.class, nextStarted(main, ConversationListActivity.class)).setup().get();
        ConversationListFragment inbox = (ConversationListFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        waitFor(() -> inbox.hasCompletedInitialLoad && !inbox.isLoadingMoreMessages);
        return inbox;
    }

    /** Taps the conversation with the member in the inbox and waits for its messages. */
    private ConversationDetailFragment open(ConversationListFragment inbox, String other) {
        ListView list = inbox.getListView();
        int position = 0;
        while (!other.equals(inbox.inbox.conversationAtIndex(position).interlocutorName)) position++;
        list.performItemClick(row(list, position), position, position);
        ConversationDetailFragment[] detail = new ConversationDetailFragment[1];
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ConversationDetailFragment
                && (detail[0] = (ConversationDetailFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame)).initialConversationLoadDone);
        return detail[0];
    }

    private static ListView messages(ConversationDetailFragment detail) {
        return detail.getView().findViewById(R.id.conversationListView);
    }

    /** The row the list shows at the position. */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A finger pulling the list down from its top. */
    private void pull(ListView list) {
        int[] at = new int[2];
        list.getLocationInWindow(at);
        float x = at[0] + list.getWidth() / 2f, y = at[1] + 5;
        View window = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + 200, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + 200, 0));
    }

    /** The HTTP status of the address for the member, logged in on its own (not the app's cookies). */
    private static int status(String url, String username) throws IOException {
        CookieHandler appCookies = CookieHandler.getDefault();
        CookieHandler.setDefault(null);
        try {
            HttpURLConnection login = (HttpURLConnection) new URL(server.baseUrl() + "/0.6/login.php").openConnection();
            login.setDoOutput(true);
            login.getOutputStream().write(("username=" + username + "&pwd=" + PASSWORD).getBytes("UTF-8"));
            String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
            HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
            get.setRequestProperty("Cookie", cookie);
            return get.getResponseCode();
        } finally {
            CookieHandler.setDefault(appCookies);
        }
    }
}
