/*
 * Keeps conversations in two linked structures: a map from conversation ID to the latest
 * MCConversation, and a list of IDs that fixes their order. addConversation keeps the two in step
 * by appending an ID only the first time it is seen. sortConversationsByLastMessageId reorders the
 * list, and index-based reads go through the list into the map.
 */
package com.synetia.mc.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class MCInbox {
    private static final String TAG = "MCInbox";
    public ArrayList<String> conversationIds;
    public Map<String, MCConversation> conversations;
    public MCInbox(){
        conversationIds = new ArrayList<>();
        conversations = new HashMap<>();

    }

    public void addConversation(MCConversation conv){
        // An empty or null ID is only logged; the conversation is still stored under that key.
        if(conv.conversationId==null || conv.conversationId.length()==0) {
            Log.e(TAG, " BUG BUG BUG !!!! Attempted to add a conversation with no ID !!");
        }

        MCConversation cv = conversations.get(conv.conversationId);
        // A new ID is stored and appended at the end; a repeated ID only replaces the map entry,
        // so its position in the list is unchanged.
        if(cv==null){
            conversations.put(conv.conversationId,conv);
            conversationIds.add(conv.conversationId);
        } else {
            // update old conversation with latest data
            conversations.put(conv.conversationId,conv);
        }
    }

    public void sortConversationsByLastMessageId(){
        Collections.sort(conversationIds, new Comparator<String>() {
            @Override
            public int compare(String  o1, String  o2) {
                MCConversation conv1 = conversations.get(o1);
                MCConversation conv2 = conversations.get(o2);
                // Each lastMessageId must parse as an int. The result orders IDs from highest to
                // lowest: with 42 and 17 the comparator returns 17-42 = -25, so 42 comes first.
                int v1 = Integer.parseInt(conv1.lastMessageId);
                int v2 = Integer.parseInt(conv2.lastMessageId);
                return v2-v1;
            }
        });

    }

    public MCConversation conversationAtIndex(int i) {
        // Only the upper bound is checked, so i must be non-negative.
        if(i>=conversationIds.size()) {
            Log.e(TAG, "BUG BUG BUG - returning NIL because out of index request on MCInbox!!");
            return null;
        }
        String aKey = conversationIds.get(i);
        if(aKey==null) {
            Log.e(TAG, "Strange: returning NIL from conversationAtIndex");
            return null;
        }
        return conversations.get(aKey);
    }

    public int numberOfConversations() {
        return conversationIds.size();
    }

    public void removeConversationLocally(String conversationId) {
        // Removes the ID from both the map and the list so they stay in step; no server call is
        // made here.
        conversations.remove(conversationId);
        conversationIds.remove(conversationId);
    }

}
