/*
 * Reads and writes conversation messages in the "conversationMessages" table of the user database.
 * Reading keeps only the rows whose conversationId matches and builds one message object per row.
 * Saving first collects the serverId of every stored row, then updates each incoming message whose
 * serverId is already present and inserts the rest. Read errors are reported silently and never
 * thrown to the caller.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.DataTypes.ConversationMessage;

import java.util.ArrayList;
import java.util.List;

public class ConversationManager {

    /**
     * If the query throws, the exception is reported silently and the caller gets whatever
     * messages were read before the failure. That can be an empty list, but it is never null.
     */
    public static List<ConversationMessage> getConversationMessages(Context context, String gaId){
        List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
        Cursor cursor = null;
        try {
            cursor = UserDatabase.getDatabase(context).query("conversationMessages",null, "conversationId=?", new String[] {gaId}, null, null, null);
            while(cursor.moveToNext()){
                ConversationMessage msg = new ConversationMessage(cursor);
                messages.add(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return messages;
    }

    public static void saveConversationMessages(Context context, List<ConversationMessage> messages) {
        List<String> ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The query has no selection, so it collects serverIds from every conversation, not
            // only the one being saved. If it fails, the list stays empty and every message below
            // is treated as new.
            cursor = UserDatabase.getDatabase(context).query("conversationMessages",new String[]{"serverId"}, null, null, null, null, null);
            while(cursor.moveToNext()){
                ids.add(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        for(ConversationMessage msg : messages){
            // List.contains is a linear scan, so saving n messages against m stored ids costs up
            // to n times m comparisons.
            if(ids.contains(msg.serverId)) {
                updateConversationMessage(context, msg);
            }
            else {
                insertConversationMessage(context, msg);
            }
        }
    }

    protected static void insertConversationMessage(Context context, ConversationMessage newMessage) {
        if(newMessage == null) return;
        // A message that already carries a rowid is skipped. Otherwise the id returned by insert
        // is written back onto the object.
        if(newMessage.rowid == null) {
            newMessage.rowid = UserDatabase.getDatabase(context).insert("conversationMessages", null, newMessage.getContentValues(false));
        }
    }

    protected static void updateConversationMessage(Context context, ConversationMessage updatedMessage) {
        if(updatedMessage == null) return;
        // The row is matched by serverId alone, so every stored row with that serverId gets the
        // new values.
        UserDatabase.getDatabase(context).update("conversationMessages",updatedMessage.getContentValues(true),"serverId=?", new String[]{updatedMessage.serverId});
    }

}
