/*
 * Conversation sync type used by SyncManager: the request carries the stored sequence for
 * "conversation", and the response's data array of conversations with nested messages becomes
 * ConversationMessage objects, tagged with their conversation id and saved through
 * ConversationManager. The stored sequence moves up to the newest lastUpdated time seen, in epoch
 * seconds, and the next generateRequestObject call sends that value.
 */
package com.talnora.android.followme.Sync;

import android.content.Context;

import com.talnora.android.followme.ConversationManager;
import com.talnora.android.followme.DataTypes.ConversationMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationSync implements SyncType {

    public static final String TYPE = "conversation";

    @Override
    public JSONObject generateRequestObject(Context ctx) throws JSONException{
        JSONObject rObj = new JSONObject();
        int seq = SyncManager.getTypeSequence(ctx, getType());
        rObj.put("seq", seq);
        return rObj;
    }

    @Override
    public void parseResponseObject(Context ctx, JSONObject response) {
        if( response == null ) {
            return;
        }

        JSONArray data = response.optJSONArray("data");
        if (data != null && data.length() > 0) {
            List<ConversationMessage> conversationMessages = new ArrayList<ConversationMessage>();
            // Example: a stored seq of 100 and messages updated at 90 and 150 seconds leave seq at
            // 150; older messages never lower it.
            long seq = SyncManager.getTypeSequence(ctx, getType());
            for(int i = 0 ; i < data.length(); i++){
                JSONObject cObj = data.optJSONObject(i);
                String conversationId = cObj.optString("conversation_id");
                JSONArray messages = cObj.optJSONArray("messages");
                if(messages != null && messages.length() > 0){
                    for(int j = 0; j < messages.length() ; j++){

                        JSONObject mObj = messages.optJSONObject(j);
                        ConversationMessage conversationMessage = new ConversationMessage(mObj);
                        // The conversation id comes from the enclosing conversation object, so it
                        // is copied onto each message.
                        conversationMessage.conversationId = conversationId;
                        conversationMessages.add(conversationMessage);

                        if(conversationMessage.lastUpdated.getTime()/1000 > seq)
                            seq = conversationMessage.lastUpdated.getTime()/1000;
                    }
                }
            }

            // The sequence is written only when at least one message was parsed, so an empty or
            // missing data array leaves it unchanged.
            if(!conversationMessages.isEmpty()) {
                ConversationManager.saveConversationMessages(ctx, conversationMessages);

                //Save the sequence
                SyncManager.setTypeSequence(ctx, getType(), (int)seq);
            }
        }
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
