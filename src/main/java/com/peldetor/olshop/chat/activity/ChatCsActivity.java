/*
 * Shows one customer-service chat room: a message list filled from a local cache and then from the
 * server, with text and image sending, deletion of your own messages, and paging back to older
 * ones. onCreate reads the stored username, takes the room uxid from the intent extras (closing at
 * once without one), wires the list, adapter callbacks and buttons, opens a broadcast listener and
 * then calls dataLoad. Each network method builds its own AsyncHttpClient with a persistent cookie
 * store, posts to an endpoint under the stored protocolHost prefix, and on success applies the
 * JSON reply to the shared chatContentAdapter. Incoming messages are matched by uxid, so each one
 * either updates its row or is inserted, and it is flagged as mine when its sender equals
 * myUsername. Images go through onActivityResult, decodeFile and sendChatContentImage in that
 * order. The preference chat_room_uxid_active holds this room's uxid while the screen is resumed
 * and is emptied on pause and destroy.
 */
package com.peldetor.olshop.chat.activity;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.peldetor.olshop.PermissionUtils;
import com.peldetor.olshop.R;
import com.peldetor.olshop.chat.adapter.ChatContentAdapter;
import com.peldetor.olshop.chat.controller.ChatImageShowForm;
import com.peldetor.olshop.model.ChatContent;
import com.peldetor.olshop.utils.ScalingUtilities;
import com.norritec.mybottomsheet.BottomSheet;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageReceiver;
import com.norritec.mybroadcast.OnMessage;
import com.norritec.myexplorer.FileUtils;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppPreferences;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatCsActivity extends AppCompatActivity {
    Context mContext;
    /**
     * Shared store for the user info, the active-room key and each room's cached reply; the
     * network methods each open their own local AppPreferences, which shadows this field inside
     * them.
     */
    AppPreferences appPreferences;
    ChatContentAdapter chatContentAdapter;
    ListView listView;
    /**
     * Set only when the intent carries room_uxid; if it stays false, onCreate finishes the
     * activity instead of loading.
     */
    boolean existsForOpen = false;
    /**
     * The string "false" is the default read back when no user info is stored; any other value is
     * parsed as JSON to find the username.
     */
    String usr_info_str = "false";
    /**
     * Stays empty when no user info is stored or it lacks usr_username; each message's sender is
     * compared with it to set the isMe flag.
     */
    String myUsername = "";
    /**
     * Starts as a freshly generated id and is replaced by the intent's room_uxid; every request
     * and the cache key use it.
     */
    String mRoomUxid = TimeFunc.generateUxid("ROOM");
    /**
     * Shown in onStart of most requests and hidden again on success or failure; dataRefresh leaves
     * it untouched.
     */
    ProgressView progressViewBottom;
    /**
     * Tags the image picker request so onActivityResult can recognise its result.
     */
    private static final int REQUEST_CODE = 46460;
    /**
     * Kept so onDestroy can close the listener that onCreate opens.
     */
    AppMessageReceiver appMessageReceiver;
    
    /**
     * Closes the broadcast listener and empties the active-room key; the null checks let this run
     * even if onCreate stopped before setting those fields.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        
        if(appMessageReceiver != null){
            appMessageReceiver.close();
        }
        
        if(appPreferences != null){
            appPreferences.saveString("chat_room_uxid_active", "");
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_cs_activity);
        
        mContext = this; 
        
        appPreferences = new AppPreferences(mContext);
        usr_info_str = appPreferences.getString("usr_info", "false");
        
        // The username lookup is skipped when the "false" default came back, leaving myUsername
        // empty.
        if(!usr_info_str.equals("false")){
            this.myUsername = getMyUsername(usr_info_str);
        }
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar); 
        // setSupportActionBar has just run, so the action bar exists; the back arrow it shows is
        // handled by the listener below, which only finishes.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // Resizes the window when the keyboard opens, so the input row and the bottom of the list
        // stay visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            if(!extras.isEmpty()){ 
                // room_uxid is the only extra that lets the screen stay open; title only sets the
                // toolbar text. Extras without room_uxid still end in finish below.
                if(extras.containsKey("room_uxid")){
                    mRoomUxid = extras.getString("room_uxid");
                    existsForOpen = true;
                }
                
                if(extras.containsKey("title")){
                     setTitle(extras.getString("title"));
                }
            }
        } 
        
        // Set here as well as in onResume, and before the room check, so a screen that finishes at
        // once still sets the key and then has it cleared by onPause and onDestroy.
        appPreferences.saveString("chat_room_uxid_active", mRoomUxid);
       
        progressViewBottom = findViewById(R.id.progressViewBottom);
        
        listView = findViewById(R.id.listView); 
        // Scrolling up toward the top asks the server for older messages through dataOlder;
        // scrolling down does nothing.
        listView.setListViewScrollListener(new ListViewListener(){
            public void onDownScrolling(){ 
                
            }
                        
            public void onUpScrolling(){ 
                dataOlder();
            }
        });
        
        // Starts empty; dataLoad fills it first from the cache and then from the server.
        chatContentAdapter = new ChatContentAdapter(mContext, new LinkedList<ChatContent>());  
        listView.setAdapter(chatContentAdapter);
        // A long press opens the copy/delete sheet for that row; returning true marks the long
        // click as consumed.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { 
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                chatContentOption(chatContentAdapter.getItem(position));
                return true;
            }
        });
        
        chatContentAdapter.setAction(new ChatContentAdapter.OnAction(){
            @Override
            public void onImageClick(ChatContent chatContent){
                String url = chatContent.getLink();
                if(!TextUtils.isEmpty(url)){
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    // A link that no installed app opens is left alone instead of crashing.
                    try{ ChatCsActivity.this.startActivity(i); }catch(ActivityNotFoundException e){}
                }else{
                    new ChatImageShowForm(mContext).open(chatContent.getImage());
                }
            }
            
            @Override
            public void onTextClick(ChatContent chatContent){
                String url = chatContent.getLink();
                if(!TextUtils.isEmpty(url)){
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    try{ ChatCsActivity.this.startActivity(i); }catch(ActivityNotFoundException e){}
                }
            }
        });
        
        ImageButton buttonAttach = findViewById(R.id.buttonAttach);
        buttonAttach.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Without write permission the tap only asks for it and returns, so the user has
                // to tap again after granting it; decodeFile writes its temp file to external
                // storage.
                if(!PermissionUtils.isPermissionWriteExternal(mContext)){
                   PermissionUtils.openPermissionWriteExternal(mContext);
                   return;
                }
                // Any app that returns an image can answer; its result comes back in
                // onActivityResult under REQUEST_CODE, and on a device with no such app the tap
                // does nothing.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                try {
                    startActivityForResult(intent, REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                }
            }
        });
        
        EditText edtText = findViewById(R.id.edtText);
        
        ImageButton buttonSend = findViewById(R.id.buttonSend);
        buttonSend.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){ 
                // Trimmed, so a message of only spaces counts as empty and sendChatContentText
                // sends nothing.
                String content_temp = edtText.getText().toString().trim();
                 
                sendChatContentText(content_temp, new OnChatContent(){
                    // Runs only once the server returns content_info; the box is cleared here, so
                    // a send that fails keeps the typed text.
                    @Override
                    public void onFinish(ChatContent chatContent){
                        chatContentAdapter.add(chatContent);
                        edtText.setText("");
                        
                        // Scrolling to getCount, one past the last index, brings the new bottom
                        // row into view.
                        listView.smoothScrollToPosition(chatContentAdapter.getCount());
                    }
                });
            }
        });
        
        // Only a broadcast with type REFRESH and name CHAT reloads, through dataRefresh; all other
        // messages are ignored.
        appMessageReceiver = new AppMessageReceiver(mContext);
        appMessageReceiver.open(new OnMessage (){
            public void OnMessage(AppMessage message){ 
                if(message.getType().equals("REFRESH")){
                    if(message.getName().equals("CHAT")){
                        dataRefresh();
                    }
                }
            }
        });
        
        //loadData
        if(existsForOpen){ 
            dataLoad();
        }else{
           // Without a room uxid there is nothing to load, so the screen closes.
           finish(); 
        } 
    }
    
    /**
     * Fetches the first page again and merges it into the list without clearing it, so the rows
     * already shown stay in place. Unlike dataLoad, it shows no progress view, does nothing on
     * failure and does not write the cache.
     */
    private void dataRefresh(){
        AsyncHttpClient client;
        client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        params.put("content_room_uxid", mRoomUxid);
        
        AppPreferences appPreferences = new AppPreferences(mContext);
        // The base URL is the stored protocolHost, defaulting to the https scheme, followed by a
        // fixed host path; every request method builds it the same way.
        String protocolHost = appPreferences.getString("protocolHost", "https://")+"store.example/olsapk/";

        client.post(protocolHost+"chat/chat_content_load_first/", params ,new AsyncHttpResponseHandler(){
            public void onStart(){}

            public void onRetry(int retry_no){}

            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                // The body is decoded with the platform default charset.
                String responseStr = new String(responseBody);
                
                String contents_temp;
                JSONArray myContentsJSONArray;
                
                JSONObject myJSONObject;
                // A reply that is not JSON still scrolls to the bottom and then stops.
                try{ myJSONObject = new JSONObject(responseStr); }
                catch (JSONException e) { 
                    e.printStackTrace();
                    listView.smoothScrollToPosition(chatContentAdapter.getCount());
                    return;
                }
                
                try{
                    contents_temp = myJSONObject.getString("contents");
                    myContentsJSONArray = new JSONArray(contents_temp);
                    if(myContentsJSONArray.length() > 0){ 
                        // The page runs newest first, so it is walked from its end: new items are
                        // appended oldest first and the newest ends up as the bottom row.
                        for(int i=myContentsJSONArray.length()-1; i>=0; i--){
                            String chat_content_temp_str = myContentsJSONArray.getString(i);
                             
                            ChatContent chatContent = new ChatContent(chat_content_temp_str);
                            // Tags my own messages, and this flag also decides whether the
                            // long-press sheet offers delete.
                            if(chatContent.getFrom().equals(myUsername)){
                                chatContent.setIsMe(true);
                            }
                            if(chatContentAdapter.exists(chatContent.getUxid())){
                                chatContentAdapter.update(chatContent);
                            }else{
                                // Unlike dataLoad, new items here are appended at the bottom.
                                // Existing uxids are updated in place, so a refresh that repeats a
                                // page adds no duplicates.
                                chatContentAdapter.add(chatContent);
                            }
                        }
                    }
                }
                catch (JSONException e) { } 
               
                // Scrolls to the end even when the page added nothing, so the newest row is in
                // view after each refresh.
                listView.smoothScrollToPosition(chatContentAdapter.getCount());
                
                return;
            }
             
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                
            } 
        });
    }
    
    /**
     * Shows the room in two passes: first the reply last cached for this room, so the list fills
     * at once, then a fresh request whose successful reply replaces the whole list and becomes the
     * new cache.
     */
    private void dataLoad(){   
        
        //local
        String chat_content_json = appPreferences.getString(mRoomUxid+"_chat_content_json", "");
        // The cache key is the room uxid plus a fixed suffix, so each room keeps its own last
        // reply; an empty value means nothing is cached yet.
        if(!TextUtils.isEmpty(chat_content_json)){
            String contents_temp;
            JSONArray myContentsJSONArray;

            JSONObject myJSONObject;
            try{ myJSONObject = new JSONObject(chat_content_json); }
            catch (JSONException e) {
                e.printStackTrace();
                 
                // an empty object has no "contents", so parsing below is skipped
                myJSONObject = new JSONObject();
            }

            try{
                contents_temp = myJSONObject.getString("contents");
                myContentsJSONArray = new JSONArray(contents_temp);
                if(myContentsJSONArray.length() > 0){ 
                    // The cache holds the same newest-first page the server sends, so each item is
                    // put at the top: for a page [C, B, A] with C newest, addFirst builds [C],
                    // then [B, C], then [A, B, C], leaving the newest at the bottom.
                    for(int i=0; i<myContentsJSONArray.length(); i++){
                        String chat_content_temp_str = myContentsJSONArray.getString(i);

                        ChatContent chatContent = new ChatContent(chat_content_temp_str); 
                        if(chatContent.getFrom().equals(myUsername)){
                            chatContent.setIsMe(true);
                        }
                        if(chatContentAdapter.exists(chatContent.getUxid())){
                            chatContentAdapter.update(chatContent);
                        }else{
                            chatContentAdapter.addFirst(chatContent);
                        }
                    }
                }
            }catch (JSONException e) {} 
            
            // Jumps without animation to the last row, the newest message, when the cache gave any
            // rows.
            if(chatContentAdapter.getCount() > 0){ 
                listView.setSelection(chatContentAdapter.getCount() - 1);
            }                    
        }
        
        //server
        
        AsyncHttpClient client;
        client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        params.put("content_room_uxid", mRoomUxid);
        
        AppPreferences appPreferences = new AppPreferences(mContext);
        String protocolHost = appPreferences.getString("protocolHost", "https://")+"store.example/olsapk/";

        client.post(protocolHost+"chat/chat_content_load_first/", params ,new AsyncHttpResponseHandler(){
            public void onStart(){   
                progressViewBottom.setVisibility(View.VISIBLE);
            }

            public void onRetry(int retry_no){}

            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                // Clearing first makes this reply the whole list; after the clear, exists can only
                // match a uxid repeated within this same reply.
                chatContentAdapter.clear();
                progressViewBottom.setVisibility(View.GONE); 
                
                String responseStr = new String(responseBody);
                
                String contents_temp;
                JSONArray myContentsJSONArray;
                
                JSONObject myJSONObject;
                try{ myJSONObject = new JSONObject(responseStr); }
                catch (JSONException e) { 
                    e.printStackTrace();
                    listView.smoothScrollToPosition(chatContentAdapter.getCount());
                    return;
                }
                
                try{
                    contents_temp = myJSONObject.getString("contents");
                    myContentsJSONArray = new JSONArray(contents_temp);
                    if(myContentsJSONArray.length() > 0){ 
                        for(int i=0; i<myContentsJSONArray.length(); i++){
                            String chat_content_temp_str = myContentsJSONArray.getString(i);
                             
                            ChatContent chatContent = new ChatContent(chat_content_temp_str);
                            if(chatContent.getFrom().equals(myUsername)){
                                chatContent.setIsMe(true);
                            }
                            if(chatContentAdapter.exists(chatContent.getUxid())){
                                chatContentAdapter.update(chatContent);
                            }else{
                                chatContentAdapter.addFirst(chatContent);
                            }
                        }
                    }
                    
                    // The raw reply is cached only after contents parsed into an array, so a reply
                    // without a valid contents array never replaces the previous cache.
                    ChatCsActivity.this.appPreferences.saveString(mRoomUxid+"_chat_content_json", responseStr);
                }
                catch (JSONException e) { } 
               
                listView.smoothScrollToPosition(chatContentAdapter.getCount());
                
                return;
            }
             
            // On failure the rows from the cached pass stay on screen.
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                progressViewBottom.setVisibility(View.GONE);
            } 
        }); 
    }
    
    /**
     * Asks for the page before the top row and prepends it. The id (not the uxid) of the first
     * adapter item, the oldest message shown, is sent as last_id; each returned item is put at the
     * top in turn, and a uxid already in the list is updated in place instead of shown twice.
     */
    private void dataOlder(){ 
        String last_id = chatContentAdapter.getFirstItem().getId();
        
        AsyncHttpClient client;
        client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        params.put("content_room_uxid", mRoomUxid);
        params.put("last_id", last_id);
        
        AppPreferences appPreferences = new AppPreferences(mContext);
        String protocolHost = appPreferences.getString("protocolHost", "https://")+"store.example/olsapk/";

        client.post(protocolHost+"chat/chat_content_load_older/", params ,new AsyncHttpResponseHandler(){
            public void onStart(){   
                progressViewBottom.setVisibility(View.VISIBLE);
            }

            public void onRetry(int retry_no){}

            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){ 
                progressViewBottom.setVisibility(View.GONE); 
                
                String responseStr = new String(responseBody);
                
                String contents_temp;
                JSONArray myContentsJSONArray;
                
                JSONObject myJSONObject;
                try{ myJSONObject = new JSONObject(responseStr); }
                catch (JSONException e) { 
                    e.printStackTrace();
                    return;
                }
                
                try{
                    contents_temp = myJSONObject.getString("contents");
                    myContentsJSONArray = new JSONArray(contents_temp);
                    if(myContentsJSONArray.length() > 0){ 
                        for(int i=0; i<myContentsJSONArray.length(); i++){
                            String chat_content_temp_str = myContentsJSONArray.getString(i);
                             
                            ChatContent chatContent = new ChatContent(chat_content_temp_str);
                            if(chatContent.getFrom().equals(myUsername)){
                                chatContent.setIsMe(true);
                            }
                            if(chatContentAdapter.exists(chatContent.getUxid())){
                                chatContentAdapter.update(chatContent);
                            }else{
                                chatContentAdapter.addFirst(chatContent);
                            }
                        }
                    }
                }
                catch (JSONException e) { } 
                
                // No scroll follows, unlike the other loaders, so the list stays where the user is
                // reading.
                return;
            }
             
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                progressViewBottom.setVisibility(View.GONE);
            } 
        });
    }
    
    /**
     * Asks the server to delete one message by its uxid. The server's message, when present, is
     * shown as a toast; the row leaves the list only when status is exactly success, so a refused
     * delete leaves it in place.
     */
    private void dataDelete(ChatContent chatContent){  
        AsyncHttpClient client;
        client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        params.put("content_uxid", chatContent.getUxid());
        
        AppPreferences appPreferences = new AppPreferences(mContext);
        String protocolHost = appPreferences.getString("protocolHost", "https://")+"store.example/olsapk/";

        client.post(protocolHost+"chat/chat_content_delete/", params ,new AsyncHttpResponseHandler(){
            public void onStart(){   
                progressViewBottom.setVisibility(View.VISIBLE);
            }

            public void onRetry(int retry_no){}

            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                progressViewBottom.setVisibility(View.GONE); 
                
                String responseStr = new String(responseBody);
                
                String message_temp, status_temp;
                
                JSONObject myJSONObject;
                try{ myJSONObject = new JSONObject(responseStr); }
                catch (JSONException e) { 
                    e.printStackTrace();
                    return;
                }
                
                try{
                    message_temp = myJSONObject.getString("message");
                    Toast.makeText(mContext, message_temp, Toast.LENGTH_LONG).show();
                }
                catch (JSONException e) { } 
                 
                try{
                    status_temp = myJSONObject.getString("status");
                    if(status_temp.equals("success")){
                        chatContentAdapter.delete(chatContent.getUxid());
                    }
                }catch(JSONException e){}
                
                return;
            }
             
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                progressViewBottom.setVisibility(View.GONE);
            } 
        });
    }
    
    /**
     * Opens a bottom sheet of actions for a long-pressed message; only rows flagged isMe get the
     * menu that includes delete.
     */
    private void chatContentOption(ChatContent chatContent){
        int menu_id = R.menu.chat_activity_sheet;
        if(chatContent.getIsMe()){
            menu_id = R.menu.chat_activity_sheet_with_delete;
        }
        
        new BottomSheet.Builder(this).sheet(menu_id).listener(new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case R.id.copy:
                    // When a message has both an image and text, the text check runs second and
                    // wins; with neither, an empty string is copied.
                    String data_copy_temp = "";
                    if (!TextUtils.isEmpty(chatContent.getImage())) {
                        data_copy_temp = chatContent.getImage();
                    }

                    if (!TextUtils.isEmpty(chatContent.getText())) {
                        // sendChatContentText posts text through StringFunc.encodeString, so it is
                        // decoded here before copying.
                        data_copy_temp = StringFunc.decodeString(chatContent.getText());
                    }

                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("Pesan", data_copy_temp));
                    Toast.makeText(mContext, "Dicopy ke Clipboard!", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.delete:
                    // Deleting needs confirmation first; onNo does nothing and keeps the message.
                    new Confirm(mContext).open("YA", "TIDAK", "Yakin ingin hapus pesan ?", new Confirm.OnConfirm() {
                        @Override
                        public void onYes() {
                            
                            //Proses Delete
                            dataDelete(chatContent);
                        }

                        @Override
                        public void onNo() {

                        }
                    });
                    break;

            }
        }
        }).show();
    }
    
    /**
     * Posts one text message to the room. The callback runs only when the reply holds
     * content_info, which is built into a ChatContent with its isMe flag; a server message, if
     * present, is shown as a toast either way.
     */
    private void sendChatContentText(String textContent, OnChatContent onChatContent){
        if(!TextUtils.isEmpty(textContent)){  
            AsyncHttpClient client;
            client = new AsyncHttpClient();
            client.setCookieStore(new PersistentCookieStore(mContext));

            RequestParams params = new RequestParams();
            params.put("room_uxid", mRoomUxid); 
            params.put("text", StringFunc.encodeString(textContent)); 
            
            AppPreferences appPreferences = new AppPreferences(mContext);
            String protocolHost = appPreferences.getString("protocolHost", "https://")+"store.example/olsapk/";

            client.post(protocolHost+"chat/chat_cs_add_text/", params ,new AsyncHttpResponseHandler(){
                public void onStart(){   
                    progressViewBottom.setVisibility(View.VISIBLE);
                }

                public void onRetry(int retry_no){}

                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                    progressViewBottom.setVisibility(View.GONE); 

                    String responseStr = new String(responseBody);

                    String content_info_temp, message_temp;

                    JSONObject myJSONObject;
                    try{ myJSONObject = new JSONObject(responseStr); }
                    catch (JSONException e) { 
                        e.printStackTrace();
                        return;
                    }

                    try{
                        content_info_temp = myJSONObject.getString("content_info");
                        
                        ChatContent chatContent = new ChatContent(content_info_temp);
                        if(chatContent.getFrom().equals(myUsername)){
                            chatContent.setIsMe(true);
                        }
                        
                        onChatContent.onFinish(chatContent);
                    }
                    catch (JSONException e) { } 

                    try{
                        message_temp = myJSONObject.getString("message");
                        Toast.makeText(mContext, message_temp, Toast.LENGTH_LONG).show();
                    }
                    catch (JSONException e) { } 

                    return;
                }

                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                    progressViewBottom.setVisibility(View.GONE);
                } 
            }); 
        }
    }
    
    /**
     * Uploads the compressed image file as the multipart field image, with connect and response
     * timeouts both at 120000 ms, two minutes each. A path that does not exist makes no request.
     */
    private void sendChatContentImage(String imagePath, OnChatContent onChatContent){
        File imageLocal = new File(imagePath);
        if(imageLocal.exists()){ 
            AsyncHttpClient client;
            client = new AsyncHttpClient();
            client.setCookieStore(new PersistentCookieStore(mContext));
            client.setTimeout(120000);
            client.setResponseTimeout(120000);

            RequestParams params = new RequestParams();
            params.put("room_uxid", mRoomUxid); 
            try{
                params.put("image", imageLocal); 
            }catch(FileNotFoundException e){}
            
            AppPreferences appPreferences = new AppPreferences(mContext);
            String protocolHost = appPreferences.getString("protocolHost", "https://")+"store.example/olsapk/";

            client.post(protocolHost+"chat/chat_cs_add_image/", params ,new AsyncHttpResponseHandler(){
                public void onStart(){   
                    progressViewBottom.setVisibility(View.VISIBLE);
                }

                public void onRetry(int retry_no){}

                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                    progressViewBottom.setVisibility(View.GONE); 

                    String responseStr = new String(responseBody);

                    String content_info_temp, message_temp;

                    JSONObject myJSONObject;
                    try{ myJSONObject = new JSONObject(responseStr); }
                    catch (JSONException e) { 
                        e.printStackTrace();
                        return;
                    }

                    try{
                        content_info_temp = myJSONObject.getString("content_info");
                        
                        // The reply is handled as in sendChatContentText: content_info becomes the
                        // appended message and message becomes a toast.
                        ChatContent chatContent = new ChatContent(content_info_temp);
                        if(chatContent.getFrom().equals(myUsername)){
                            chatContent.setIsMe(true);
                        }
                        
                        onChatContent.onFinish(chatContent);
                    }
                    catch (JSONException e) { } 

                    try{
                        message_temp = myJSONObject.getString("message");
                        Toast.makeText(mContext, message_temp, Toast.LENGTH_LONG).show();
                    }
                    catch (JSONException e) { } 

                    return;
                }

                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                    progressViewBottom.setVisibility(View.GONE);
                } 

                // The library calls onFinish after success and after failure, so the temp copy is
                // removed either way.
                public void onFinish(){
                    // The compressed temp copy is only kept for the upload.
                    imageLocal.delete();
                }
            });
        }
    }
    
    /**
     * Receives a message the server accepted so the caller can append it and scroll; it is not
     * called when the reply lacks content_info.
     */
    public interface OnChatContent{
        void onFinish(ChatContent chatContent);
    }
    
    /**
     * overridePendingTransition(0, 0) turns off the transition animation; emptying the key means
     * it names this room only while the screen is in front.
     */
    @Override
    protected void onPause(){
        super.onPause();
        overridePendingTransition(0, 0);
        
        appPreferences.saveString("chat_room_uxid_active", "");
    }
    
    /**
     * Restores the key that onPause emptied.
     */
    @Override
    protected void onResume(){
        super.onResume();
        
        appPreferences.saveString("chat_room_uxid_active", mRoomUxid);
    }
    
    /**
     * Handles the image picker. The returned Uri is resolved to a file path, decodeFile shrinks
     * the image to fit 400 by 400 in a temp file, and that file is uploaded; the accepted message
     * is then appended and scrolled to. A cancelled pick, an empty path or any exception on the
     * way ends without a message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (resultCode== RESULT_OK && data != null) {
                Uri uri = data.getData();
                try {
                    String filePath = FileUtils.getPath(mContext, uri);
                    if(!TextUtils.isEmpty(filePath)){
                        decodeFile(filePath, 400, 400, new OnCompress(){
                            @Override
                            public void onFinish(File file){
                                sendChatContentImage(file.getAbsolutePath(), new OnChatContent(){
                                    @Override
                                    public void onFinish(ChatContent chatContent){
                                        chatContentAdapter.add(chatContent);

                                        listView.smoothScrollToPosition(chatContentAdapter.getCount());
                                    }
                                });
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        }
    }
    
    /**
     * Writes a downsized JPEG copy of the image into a TEMP folder on external storage and passes
     * it to onCompress. A failure while decoding or scaling, caught as any Throwable including
     * out-of-memory errors, also shows the toast and skips the callback.
     */
    private void decodeFile(String path, int DESIREDWIDTH, int DESIREDHEIGHT, OnCompress onCompress) {
        String strMyImagePath = null;
        Bitmap scaledBitmap = null;

        try {
            // Part 1: Decode image
            Bitmap unscaledBitmap = ScalingUtilities.decodeFile(path, DESIREDWIDTH,
                    DESIREDHEIGHT, ScalingUtilities.ScalingLogic.FIT);

            // An image larger than the target in either dimension is scaled down to fit; for
            // example, a 1600 by 900 image is fitted into 400 by 400.
            if (!(unscaledBitmap.getWidth() <= DESIREDWIDTH && unscaledBitmap
                    .getHeight() <= DESIREDHEIGHT)) {
                // Part 2: Scale image
                scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap,
                        DESIREDWIDTH, DESIREDHEIGHT, ScalingUtilities.ScalingLogic.FIT);
            } else {
                // Scale the smaller image by its own ratio to the desired size
                float ratioWidth = (float) unscaledBitmap.getWidth() / DESIREDWIDTH;
                // Each ratio divides back out, so the targets equal the desired size: 200 by 100
                // gives ratios 0.5 and 0.25 and targets 200/0.5 = 400 and 100/0.25 = 400, floored
                // to whole pixels.
                float ratioHeight = (float) unscaledBitmap.getHeight() / DESIREDHEIGHT;
                float scaledWidth = unscaledBitmap.getWidth() / ratioWidth;
                float scaledHeight = unscaledBitmap.getHeight() / ratioHeight;
                scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap,
                        (int) Math.floor(scaledWidth), (int) Math.floor(scaledHeight),
                        ScalingUtilities.ScalingLogic.FIT);
            }

            // Store to tmp file

            String extr = Environment.getExternalStorageDirectory().toString();
            // mkdir creates only this one folder, directly under the external storage root.
            File mFolder = new File(extr + "/TEMP");
            if (!mFolder.exists()) {
                mFolder.mkdir();
            }

            // Five random digits plus a fixed suffix name the temp file, for example 04719atc.png.
            String s = getRandomString(5)+"atc.png";

            File f = new File(mFolder.getAbsolutePath(), s);

            strMyImagePath = f.getAbsolutePath();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(f);
                // Written as JPEG at quality 75 out of 100.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                fos.flush();
                fos.close();
                // The callback fires only after the stream is flushed and closed, so the upload
                // reads a complete file. On any write error it never fires, nothing is sent and a
                // toast says so.
                onCompress.onFinish(new File(strMyImagePath));
            } catch (FileNotFoundException e) {

                e.printStackTrace();
                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            }

            // The scaled bitmap is recycled after the write, whether the write succeeded or not,
            // to free its pixel memory.
            scaledBitmap.recycle();
        } catch (Throwable e) {
            Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
        }

    }
    
    /**
     * Builds a string of the given length from decimal digits only, drawing each digit with
     * java.util.Random; a length of 5 gives 100000 possible values.
     */
    private String getRandomString(int sizeOfRandomString) {
        String ALLOWED_CHARACTERS ="0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for (int i = 0; i < sizeOfRandomString; ++i) {
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        }
        return sb.toString();
    }
    
    /**
     * Returns usr_username from the stored user-info JSON, or an empty string when the text is not
     * JSON or the key is missing; text that is not JSON falls back to an empty object, so the
     * lookup then fails quietly.
     */
    private String getMyUsername(String chat_usr_info_temp) {
        String usr_username_temp = "";

        JSONObject myJSONObject;
        try {
            myJSONObject = new JSONObject(chat_usr_info_temp);
        }
        catch (JSONException e) {
            myJSONObject = new JSONObject();
        }
        try {
            usr_username_temp = myJSONObject.getString("usr_username");
        }
        catch (JSONException e) {
        }

        return usr_username_temp;
    }
    
    /**
     * Receives the temp file from decodeFile; onActivityResult uses it to start the upload.
     */
    public interface OnCompress{
        void onFinish(File file);
    }
}
