/*
 * Backs the chat inbox list, where each row shows one conversation's title, decoded last text and
 * time. Unread conversations are shown in bold, read ones in italics. It extends ArrayAdapter but
 * overrides the count and item lookup to use its own LinkedList reference, which is the same list
 * handed to the super constructor. The uxid helpers and addList let callers merge new pages of
 * conversations without adding duplicates.
 */
package com.peldetor.olshop.chat.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldetor.olshop.R;
import com.peldetor.olshop.model.ChatInbox;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

public class ChatInboxAdapter extends ArrayAdapter<ChatInbox> {
    private Context mContext;
    int layoutListViewItem;
    public LinkedList<ChatInbox> chatInboxList;

    public ChatInboxAdapter(Context context, int layoutListViewItem, LinkedList<ChatInbox> list) {
        super(context, layoutListViewItem, list);
        this.mContext = context;
        this.layoutListViewItem = layoutListViewItem;
        this.chatInboxList = list;
    }

    /**
     * Scans by index and removes entries whose uxid equals the given one, then notifies the view.
     */
    public void delete(String uxid){
        for(int i = 0; i < chatInboxList.size(); i++){
            ChatInbox data = chatInboxList.get(i);
            if(data.getUxid().equals(uxid)) chatInboxList.remove(data);
        }
        notifyDataSetChanged();
    }

    public void update(ChatInbox data){
        for(int i = 0; i < chatInboxList.size(); i++){
            if(chatInboxList.get(i).getUxid().equals(data.getUxid())) {
                chatInboxList.set(i, data);break;
            }
        }
        notifyDataSetChanged();
    }

    public boolean exists(String uxid){
        boolean ada = false;
        for(int i = 0; i < chatInboxList.size(); i++){
            if(chatInboxList.get(i).getUxid().equals(uxid)) {ada = true;break;}
        }
        return ada;
    }

    /**
     * Returns a new empty ChatInbox rather than null when no uxid matches.
     */
    public ChatInbox info(String uxid){
        ChatInbox chatInboxItem = new ChatInbox();
        for(int i = 0; i < chatInboxList.size(); i++){
            ChatInbox data = chatInboxList.get(i);
            if(data.getUxid().equals(uxid)) { chatInboxItem = data;break;}
        }
        return chatInboxItem;
    }

    /**
     * Skips items whose uxid is already listed, including repeats inside the same batch, because
     * exists checks the growing list. The view is notified whenever the batch is non-empty, even
     * if every item was a duplicate.
     */
    public void addList(LinkedList<ChatInbox> list){
        for(int i = 0; i < list.size(); i++){
            ChatInbox data = list.get(i);
            if(!exists(data.getUxid())) chatInboxList.add(data);
        }
        if(list.size() >0) notifyDataSetChanged();
    }

    public ChatInbox getFirstItem(){
        return getCount() >0 ? chatInboxList.get(0) : null;
    }

    public ChatInbox getLastItem(){
        return getCount() >0 ? chatInboxList.get(getCount() -1) : null;
    }

    /**
     * Does not notify the view; the new first item only appears after a later notifyDataSetChanged
     * call.
     */
    public void addFirst(ChatInbox data){
        chatInboxList.addFirst(data);
    }

    @Override
    public int getCount() {
        return chatInboxList.size();
    }

    @Override
    public ChatInbox getItem(int position) {
        return chatInboxList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatInbox chatInbox = chatInboxList.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is not reused, so no state from
        // another conversation carries over.
        View rowView = inflater.inflate(layoutListViewItem, parent, false);
        TextView txtTitle = rowView.findViewById(R.id.txtTitle);
        TextView txtText = rowView.findViewById(R.id.txtText);
        TextView txtDate = rowView.findViewById(R.id.txtDate);

        // A read value of "0" marks the conversation unread. getRead must not return null here, or
        // the call throws.
        if(chatInbox.getRead().equals("0")) {
            txtTitle.setTypeface(null, Typeface.BOLD);
            txtDate.setTypeface(null, Typeface.BOLD);
        }else{
            txtTitle.setTypeface(null, Typeface.ITALIC);
            txtDate.setTypeface(null, Typeface.ITALIC);
        }
        txtTitle.setText(chatInbox.getTitle());

        String text = chatInbox.getText();
        text = StringFunc.decodeString(text);
        txtText.setText(text);

        txtDate.setText(TimeFunc.getDateTime(chatInbox.getTimestamp()));
        return rowView;
    }
}
