/*
 * Backs a chat list in which each row shows one ChatContent, either as the user's own message on
 * the right or as someone else's message on the left. The caller owns the LinkedList, and this
 * adapter both reads it and changes it in place. Each mutator except the lookups calls
 * notifyDataSetChanged, so the list view redraws from the current list. getView fills a recycled
 * row with text rendered as HTML and an optional image loaded by Picasso. Taps are passed to an
 * OnAction listener, which may be set at any time through setAction.
 */
package com.peldetor.olshop.chat.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetor.olshop.R;
import com.peldetor.olshop.model.ChatContent;

import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.LinkedList;
import java.util.List;

public class ChatContentInfoAdapter extends BaseAdapter {
    private Context context;
    private final LinkedList<ChatContent> chatContents;
    /**
     * Listener for image and text taps; it may be null, and each click handler checks for that
     * before calling it.
     */
    OnAction mOnAction;

    public ChatContentInfoAdapter(Context context, LinkedList<ChatContent> chatContents) {
        this.context = context;
        this.chatContents = chatContents;
    }

    /**
     * Scans by index and removes entries whose uxid equals the given one, then notifies the view
     * even when nothing matched.
     */
    public void delete(String uxid){
        for(int i = 0; i < chatContents.size(); i++){
            ChatContent data = chatContents.get(i);
            if(data.getUxid().equals(uxid)) chatContents.remove(data);
        }
        notifyDataSetChanged();
    }

    public void clear(){
        chatContents.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces only the first entry with the same uxid, keeping its position; if none matches the
     * list is unchanged but the view is still notified.
     */
    public void update(ChatContent data){
        for(int i = 0; i < chatContents.size(); i++){
            if(chatContents.get(i).getUxid().equals(data.getUxid())) {
                chatContents.set(i, data);break;
            }
        }
        notifyDataSetChanged();
    }

    public boolean exists(String uxid){
        boolean ada = false;
        for(int i = 0; i < chatContents.size(); i++){
            if(chatContents.get(i).getUxid().equals(uxid)) {ada = true;break;}
        }
        return ada;
    }

    /**
     * Never returns null: when no uxid matches, a new empty ChatContent is returned, so callers
     * should use exists to tell a real hit from a miss.
     */
    public ChatContent info(String uxid){
        ChatContent chatContentItem = new ChatContent();
        for(int i = 0; i < chatContents.size(); i++){
            ChatContent data = chatContents.get(i);
            if(data.getUxid().equals(uxid)) { chatContentItem = data;break;}
        }
        return chatContentItem;
    }

    /**
     * Returns null on an empty list instead of throwing.
     */
    public ChatContent getFirstItem(){
        return getCount() >0 ? chatContents.get(0) : null;
    }

    public ChatContent getLastItem(){
        return getCount() >0 ? chatContents.get(getCount() -1) : null;
    }

    /**
     * Puts the item at index 0, so it becomes the top row once the view is notified.
     */
    public void addFirst(ChatContent data){
        chatContents.addFirst(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return chatContents != null ? chatContents.size() : 0;
    }

    @Override
    public ChatContent getItem(int position) {
        return chatContents != null ? chatContents.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id changes when items are inserted or removed before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatContent chatContent = getItem(position);

        ViewHolder viewHolder;
        // One row layout holds both the left and the right bubble, so every call sets the
        // visibility of both sides; a recycled row would otherwise keep the layout of its previous
        // message.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null){
            convertView = inflater.inflate(R.layout.chat_content_adapter, null);
            viewHolder = createViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (chatContent.getIsMe()) {
            // Auto-linking is only enabled when the message carries no explicit link
            boolean noLink = TextUtils.isEmpty(chatContent.getLink());
            setTextViewHTML(viewHolder.txtMessageRight, chatContent.getText(), noLink);
            // The info line is filled with the nickname and time, but the next line hides it.
            viewHolder.txtInfoRight.setText(chatContent.getNickname() + " " + TimeFunc.getDateTime(chatContent.getTimestamp()));

            viewHolder.txtInfoRight.setVisibility(View.GONE);

            // While the image loads, the ImageView stays hidden and the progress view shows. Both
            // callbacks swap them back, so on error the no_image drawable is shown.
            if(!TextUtils.isEmpty(chatContent.getImage())){
                viewHolder.imgMessageRight.setVisibility(View.GONE);
                viewHolder.progressViewRight.setVisibility(View.VISIBLE);
                final ViewHolder holder = viewHolder;
                Picasso.with(context).load(chatContent.getImage()).error(R.drawable.no_image).placeholder(R.drawable.no_image).into(viewHolder.imgMessageRight, new Callback() {
                    @Override public void onSuccess() { holder.imgMessageRight.setVisibility(View.VISIBLE);holder.progressViewRight.setVisibility(View.GONE); }
                    @Override public void onError() { holder.imgMessageRight.setVisibility(View.VISIBLE);holder.progressViewRight.setVisibility(View.GONE); }
                });
            }else{
                // Cancels any load still pending on this recycled ImageView, so an image from the
                // row's previous message cannot arrive after it has been reused for a message
                // without one.
                Picasso.with(context).cancelRequest(viewHolder.imgMessageRight);
                viewHolder.imgMessageRight.setVisibility(View.GONE);
                viewHolder.progressViewRight.setVisibility(View.GONE);
            }

            if(!TextUtils.isEmpty(chatContent.getText())){
                viewHolder.txtMessageRight.setVisibility(View.VISIBLE);
            }else{
                viewHolder.txtMessageRight.setVisibility(View.GONE);
            }

            // Listeners are rebound on every call so they capture this row's current chatContent
            // rather than that of the message the view last showed.
            viewHolder.imgMessageRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mOnAction != null) mOnAction.onImageClick(chatContent);
                }
            });

            if(!TextUtils.isEmpty(chatContent.getLink())) {
                viewHolder.txtMessageRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnAction != null) mOnAction.onTextClick(chatContent);
                    }
                });
            }else{
                // Clearing the listener keeps a recycled row from reporting taps for a message it
                // no longer shows.
                viewHolder.txtMessageRight.setOnClickListener(null);
            }

            viewHolder.chatContentRight.setVisibility(View.VISIBLE);
            viewHolder.chatContentLeft.setVisibility(View.GONE);
        }else {
            // Mirror of the right-hand branch for messages from others, using the left-side views.
            boolean noLink = TextUtils.isEmpty(chatContent.getLink());
            setTextViewHTML(viewHolder.txtMessageLeft, chatContent.getText(), noLink);
            viewHolder.txtInfoLeft.setText(chatContent.getNickname() + " " + TimeFunc.getDateTime(chatContent.getTimestamp()));

            viewHolder.txtInfoLeft.setVisibility(View.GONE);

            if(!TextUtils.isEmpty(chatContent.getImage())){
                viewHolder.imgMessageLeft.setVisibility(View.GONE);
                viewHolder.progressViewLeft.setVisibility(View.VISIBLE);
                final ViewHolder holder = viewHolder;
                Picasso.with(context).load(chatContent.getImage()).error(R.drawable.no_image).placeholder(R.drawable.no_image).into(viewHolder.imgMessageLeft, new Callback() {
                    @Override public void onSuccess() { holder.imgMessageLeft.setVisibility(View.VISIBLE);holder.progressViewLeft.setVisibility(View.GONE); }
                    @Override public void onError() { holder.imgMessageLeft.setVisibility(View.VISIBLE);holder.progressViewLeft.setVisibility(View.GONE); }
                });
            }else{
                // Cancelling here has the same purpose as on the right side: a reused row must not
                // receive a late image.
                Picasso.with(context).cancelRequest(viewHolder.imgMessageLeft);
                viewHolder.imgMessageLeft.setVisibility(View.GONE);
                viewHolder.progressViewLeft.setVisibility(View.GONE);
            }

            if(!TextUtils.isEmpty(chatContent.getText())){
                viewHolder.txtMessageLeft.setVisibility(View.VISIBLE);
            }else{
                viewHolder.txtMessageLeft.setVisibility(View.GONE);
            }

            viewHolder.imgMessageLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mOnAction != null) mOnAction.onImageClick(chatContent);
                }
            });

            if(!TextUtils.isEmpty(chatContent.getLink())) {
                viewHolder.txtMessageLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnAction != null) mOnAction.onTextClick(chatContent);
                    }
                });
            }else{
                // Without this, a recycled left row would keep the text-click handler of an
                // earlier linked message.
                viewHolder.txtMessageLeft.setOnClickListener(null);
            }
            viewHolder.chatContentLeft.setVisibility(View.VISIBLE);
            viewHolder.chatContentRight.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Appends to the end, which is the bottom of the list.
     */
    public void add(ChatContent data){
        chatContents.add(data);
        notifyDataSetChanged();
    }

    public void add(List<ChatContent> data){
        chatContents.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Caches the view lookups for both bubbles so that a recycled row skips findViewById.
     */
    private static class ViewHolder {
        public ProgressView progressViewLeft;
        public ImageView imgMessageLeft;
        public TextView txtMessageLeft;
        public TextView txtInfoLeft;
        public LinearLayout chatContentLeft;

        public ProgressView progressViewRight;
        public ImageView imgMessageRight;
        public TextView txtMessageRight;
        public TextView txtInfoRight;
        public LinearLayout chatContentRight;
    }

    private ViewHolder createViewHolder(View v){
        ViewHolder holder = new ViewHolder();
        holder.progressViewLeft = v.findViewById(R.id.progressViewLeft);
        holder.imgMessageLeft = v.findViewById(R.id.imgMessageLeft);
        holder.txtMessageLeft = v.findViewById(R.id.txtMessageLeft);
        holder.txtInfoLeft = v.findViewById(R.id.txtInfoLeft);
        holder.chatContentLeft = v.findViewById(R.id.chatContentLeft);

        holder.progressViewRight = v.findViewById(R.id.progressViewRight);
        holder.imgMessageRight = v.findViewById(R.id.imgMessageRight);
        holder.txtMessageRight = v.findViewById(R.id.txtMessageRight);
        holder.txtInfoRight = v.findViewById(R.id.txtInfoRight);
        holder.chatContentRight = v.findViewById(R.id.chatContentRight);
        return holder;
    }

    /**
     * Callers pass true when the message has no explicit link, so plain text gets auto-linking
     * while linked messages are handled by the row's click listener instead.
     */
    protected void setTextViewHTML(TextView text, String html, boolean isLink) {
        html = StringFunc.decodeString(html);
        // When true, web, email, phone and map text is auto-detected. The mask is set before the
        // text it applies to, and cleared otherwise, so a recycled row keeps none of it.
        text.setAutoLinkMask(isLink ? Linkify.ALL : 0);
        // The flag overload of fromHtml only exists from API 24; older devices use the deprecated
        // single-argument form. Newlines become <br /> because HTML rendering would otherwise
        // merge them into spaces.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text.setText(Html.fromHtml(html.replace("\n", "<br />"), Html.FROM_HTML_MODE_LEGACY));
        }else{
            text.setText(Html.fromHtml(html.replace("\n", "<br />")));
        }
        // When true, the view also handles taps on links.
        if(isLink) {
            text.setMovementMethod(LinkMovementMethod.getInstance());
            text.setLinksClickable(true);
        }
    }

    public void setAction(OnAction onAction){
        this.mOnAction = onAction;
    }

    public interface OnAction {
        void onImageClick(ChatContent chatContent);
        void onTextClick(ChatContent chatContent);
    }
}
