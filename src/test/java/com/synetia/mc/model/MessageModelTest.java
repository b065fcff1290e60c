/*
 * Tests of the conversation model. One reads the inbox and a conversation from the test server's
 * JSON through the list and detail fragments. One exercises MCInbox and MCConversation directly
 * for one entry per id and numeric order. One checks that a conversation in a Bundle survives
 * marshalling to bytes and back. conversation and message build fixtures with a fixed date and
 * derived content and picture, and dump flattens a conversation and its messages into one
 * comparable string.
 */
package com.synetia.mc.model;

import android.os.Bundle;
import android.os.Parcel;
import android.view.View;

import com.synetia.mc.AppTestBase;
import com.synetia.mc.MP.ConversationDetailFragment;
import com.synetia.mc.MP.ConversationListActivity;
import com.synetia.mc.MP.ConversationListFragment;
import com.synetia.mc.R;
import com.synetia.mc.core.UserStatus;
import com.synetia.mc.model.MCPrivateMessage.MCPrivateMessageStatus;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Conversations and messages as read from the server's JSON, kept, ordered and parcelled. */
public class MessageModelTest extends AppTestBase {

    @Test
    public void inboxAndConversationAreReadFromTheServersJson() {
        // Three members write to me, so the inbox ends with three conversations: Dan's, Bob's and
        // Cid's.
        String me = member("Ann", 2, 1), bob = member("Bob", 1, 2), cid = member("Cid", 1, 2), dan = member("Dan", 1, 2);
        send(dan, me, "First");
        send(bob, me, "Hello");
        send(me, bob, "Hi");
        // The regex keeps the digits of the first "cv" value, so {"cv":"42",...} gives "42"; Bob
        // fetching that conversation reads my "Hi" before "Nice" is sent.
        act(bob, "conversation.php", "n", act(bob, "conversations.php").replaceAll("(?s).*?\"cv\":\"(\\d+)\".*", "$1"));
        // The email with a three-byte attachment becomes the third message of Bob's conversation,
        // checked below for its visible private picture.
        server.act(bob, "emails_send.php", new byte[]{1, 2, 3}, "to", me, "title", "Hello", "message", "Look");
        send(me, bob, "Nice");
        send(cid, me, "Hey");
        // Bob is suspended only after the exchange, so his conversation turns into a former
        // member's conversation.
        server.suspend(bob);
        login(me);
        ConversationListActivity activity = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
        ConversationListFragment list = (ConversationListFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        // The wait ends once all three conversations are loaded from the server.
        waitFor(() -> list.inbox.numberOfConversations() == 3);

        // Newest last message first; a suspended member is a former member, offline, with the count of messages.
        MCConversation suspended = list.inbox.conversationAtIndex(1);
        // Cid's "Hey" is the newest last message, so it is first; Bob's conversation, ending with
        // "Nice", is second and Dan's "First" is last.
        assertEquals(cid, list.inbox.conversationAtIndex(0).lastMessage().username);
        // Bob's conversation holds Hello, Hi, the email and Nice, hence the count (4) after the
        // former-member title.
        assertEquals(activity.getString(R.string.Former_member) + " (4)", text(row(list.getListView(), 1), R.id.titleView));
        assertTrue(suspended.interlocutorSuspended && !suspended.interlocutorOnline);
        assertEquals(me, suspended.lastMessage().username);
        assertEquals(MCPrivateMessageStatus.Unread, suspended.lastMessage().wasRead);

        // Reading the conversation marks its two received messages read; its sender is suspended, so no reply.
        int unread = UserStatus.sharedUser().newMessages;
        // The unread count is taken before the click, so the drop of exactly two below is measured
        // from the server's own value.
        list.getListView().performItemClick(row(list.getListView(), 1), 1, 1);
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ConversationDetailFragment
                && ((ConversationDetailFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame)).initialConversationLoadDone);
        ConversationDetailFragment detail = (ConversationDetailFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        MCConversation read = detail.conversation;
        // Messages follow send order: Bob's Hello, my Hi, Bob's email, my Nice.
        assertEquals(Arrays.asList(bob, me, bob, me), Arrays.asList(read.messageAtIndex(0).username, read.messageAtIndex(1).username,
                read.messageAtIndex(2).username, read.messageAtIndex(3).username));
        // Hi is read because Bob fetched the conversation before Nice was sent; Nice stays unread.
        assertEquals(MCPrivateMessageStatus.Read, read.messageAtIndex(1).wasRead);
        assertEquals(MCPrivateMessageStatus.Unread, read.messageAtIndex(3).wasRead);
        assertEquals("visible", read.messageAtIndex(2).attachmentVisible);
        assertTrue(read.messageAtIndex(2).attachmentImage.get(0).contains("/private_pic/"));
        assertEquals(View.GONE, detail.getView().findViewById(R.id.footerView).getVisibility());
        // The two received messages, Hello and the email, are the ones marked read on opening, so
        // the count falls by two.
        assertEquals(unread - 2, UserStatus.sharedUser().newMessages);
    }

    @Test
    public void inboxAndConversationKeepOneEntryPerIdInNumericOrder() {
        MCInbox inbox = new MCInbox();
        // The sort is numeric on the last message id: "10" beats "9", so conversation "2" comes
        // first, where string order would put "9" first.
        inbox.addConversation(conversation("1", "9"));
        inbox.addConversation(conversation("2", "10"));
        inbox.sortConversationsByLastMessageId();
        assertEquals("2", inbox.conversationAtIndex(0).conversationId);
        // Adding id "1" again replaces its entry instead of adding one; with last id "11" it moves
        // to the top and the count stays 2.
        inbox.addConversation(conversation("1", "11"));
        inbox.sortConversationsByLastMessageId();
        assertEquals(2, inbox.numberOfConversations());
        assertEquals("1", inbox.conversationAtIndex(0).conversationId);
        // Local removal drops the entry by conversation id, leaving only "2".
        inbox.removeConversationLocally("1");
        assertEquals("2", inbox.conversationAtIndex(0).conversationId);
        assertEquals(1, inbox.numberOfConversations());

        // isConversationStartedByMeWithNoReply compares message senders with this shared username,
        // so it must be set first.
        UserStatus.sharedUser().username = "ann";
        MCConversation c = new MCConversation();
        c.addPrivateMessage(message("9", "ann", MCPrivateMessageStatus.Unread));
        assertTrue(c.isConversationStartedByMeWithNoReply());
        c.addPrivateMessage(message("10", "bob", MCPrivateMessageStatus.Unread));
        c.addPrivateMessage(message("8", "bob", MCPrivateMessageStatus.Unread));
        // A message with an empty id and a second "10" are not kept, so only 10, 8 and 9 remain:
        // three messages.
        c.addPrivateMessage(message("", "bob", MCPrivateMessageStatus.Unread));
        c.addPrivateMessage(message("10", "bob", MCPrivateMessageStatus.Unread));
        assertEquals(3, c.numberOfMessagesLocally());
        // lastMessageId stays "10" although "8" and the empty id were added after it.
        assertEquals("10", c.lastMessageId);
        assertFalse(c.isConversationStartedByMeWithNoReply());
        c.sortMessagesById();
        // sortMessagesById orders numerically: 8, 9, 10.
        assertEquals(Arrays.asList("8", "9", "10"), c.messageIds);
        // setAsReadLocally marks Bob's messages read but not mine: "10" at index 2 is read, my "9"
        // at index 1 stays unread.
        c.setAsReadLocally();
        assertEquals(MCPrivateMessageStatus.Read, c.messageAtIndex(2).wasRead);
        assertEquals(MCPrivateMessageStatus.Unread, c.messageAtIndex(1).wasRead);
        // An empty conversation does not count as started by me.
        assertFalse(new MCConversation().isConversationStartedByMeWithNoReply());
    }

    @Test
    public void conversationWithItsMessagesSurvivesParcelling() {
        MCConversation c = conversation("987", "12");
        c.conversationTitle = "Hello";
        c.numberOfMessages = 2;
        c.interlocutorName = "bob";
        c.interlocutorPic = "http://pics/bob.jpg";
        c.interlocutorGender = 1;
        c.interlocutorOnline = true;
        c.interlocutorSuspended = true;
        c.deletestatus = 1;
        MCPrivateMessage m = message("12", "bob", MCPrivateMessageStatus.Read);
        m.attachmentVisible = "visible";
        m.attachmentImage.add("http://pics/private_pic/5_big.jpg");
        m.attachmentButton.add("addphoto");
        m.useronline = true;
        c.addPrivateMessage(m);

        // The conversation goes in a Bundle under the fragment's key and through bytes into a
        // fresh Parcel, forcing a full write and read as between processes.
        Bundle arguments = new Bundle();
        arguments.putParcelable(ConversationDetailFragment.CONVERSATION_PARCEL, c);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(arguments);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // After unmarshall the position is at the end, so it is reset to 0 before reading.
        parcel.setDataPosition(0);
        // The class loader of MCConversation lets the Bundle rebuild the parcelled conversation
        // and its messages.
        Bundle read = parcel.readBundle(MCConversation.class.getClassLoader());
        // dump includes interlocutorDeleted, which is left unset, so its default must survive too.
        assertEquals(dump(c), dump((MCConversation) read.getParcelable(ConversationDetailFragment.CONVERSATION_PARCEL)));
    }

    private static MCConversation conversation(String id, String lastMessageId) {
        MCConversation c = new MCConversation();
        c.conversationId = id;
        c.addPrivateMessage(message(lastMessageId, "bob", MCPrivateMessageStatus.Unread));
        return c;
    }

    /**
     * Content and picture are derived from id and username, so every message differs and dump
     * compares real values for each field.
     */
    private static MCPrivateMessage message(String id, String username, MCPrivateMessageStatus status) {
        MCPrivateMessage m = new MCPrivateMessage();
        m.messageId = id;
        m.username = username;
        m.content = "Message " + id;
        m.date = "12/03 14:05";
        m.userpic = "http://pics/" + username + ".jpg";
        m.usergender = 1;
        m.wasRead = status;
        return m;
    }

    /**
     * Conversation fields are joined with "|", then each message is appended with a leading "|" in
     * messageIds order, e.g. "987|Hello|2|bob|…|12|12|Message 12|…".
     */
    private static String dump(MCConversation c) {
        StringBuilder s = new StringBuilder(String.join("|", c.conversationId, c.conversationTitle, "" + c.numberOfMessages,
                c.interlocutorName, c.interlocutorPic, "" + c.interlocutorGender, "" + c.interlocutorOnline,
                "" + c.interlocutorDeleted, "" + c.interlocutorSuspended, "" + c.deletestatus, c.lastMessageId));
        // Messages are looked up through messageIds, so the comparison also checks that ids and
        // the message map agree.
        for (String id : c.messageIds) {
            MCPrivateMessage m = c.messages.get(id);
            s.append(String.join("|", "", m.messageId, m.content, m.date, "" + m.wasRead, m.attachmentVisible,
                    "" + m.attachmentImage, "" + m.attachmentButton, m.userpic, m.username, "" + m.usergender, "" + m.useronline));
        }
        return s.toString();
    }
}
