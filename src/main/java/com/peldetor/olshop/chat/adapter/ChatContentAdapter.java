package com.peldetor.olshop.chat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.peldetor.olshop.R;
import com.peldetor.olshop.model.ChatContent;

import java.util.LinkedList;

/**
 * Message list of the CS and order chats. Rows, edit methods and OnAction are those of
 * ChatContentInfoAdapter; unlike the info chat, where the store is the only writer, each bubble
 * here also shows its info line (nickname and date-time), since both sides write.
 */
public class ChatContentAdapter extends ChatContentInfoAdapter {

    public ChatContentAdapter(Context context, LinkedList<ChatContent> chatContents) {
        super(context, chatContents);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = super.getView(position, convertView, parent);
        int txtInfoId = getItem(position).getIsMe() ? R.id.txtInfoRight : R.id.txtInfoLeft;
        rowView.findViewById(txtInfoId).setVisibility(View.VISIBLE);
        return rowView;
    }
}
