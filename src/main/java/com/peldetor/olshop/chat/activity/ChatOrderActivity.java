/*
 * Shows the chat room tied to one order: an order summary card on top, the message list, and text
 * and image sending. onCreate requires an "order_uxid" extra; without it the activity finishes.
 * With it, it loads the order card through openOrder and the messages through dataLoad. dataLoad
 * first shows the cached JSON page from AppPreferences, then replaces it with the server's first
 * page. Scrolling up prepends older pages through dataOlder, and a REFRESH/CHAT broadcast merges
 * the latest page through dataRefresh. Sends post to the server and append the returned content
 * through an OnChatContent callback. The room id is written to the "chat_room_uxid_active"
 * preference while the screen is resumed and is cleared on pause and destroy.
 */
package com.peldetor.olshop.chat.activity;

import android.app.Activity;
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
import androidx.cardview.widget.CardView;

import com.peldetor.olshop.PermissionUtils;
import com.peldetor.olshop.R;
import com.peldetor.olshop.activity.OrderViewActivity;
import com.peldetor.olshop.chat.adapter.ChatContentAdapter;
import com.peldetor.olshop.chat.controller.ChatImageShowForm;
import com.peldetor.olshop.model.ChatContent;
import com.peldetor.olshop.model.Order;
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
import com.pixplicity.fontview.FontAppCompatTextView;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network method follows the same pattern: a new AsyncHttpClient with a persistent cookie
 * store, a POST to a path under the "protocolHost" preference, and JSON parsing in the response
 * handler that quietly ignores most parse errors.
 */
public class ChatOrderActivity extends AppCompatActivity{
	
	/**
	 * Opened in onCreate and closed in onDestroy, so no refresh callbacks reach a destroyed
	 * activity.
	 */
	AppMessageReceiver appMessageReceiver;
	
	/**
	 * Set only when the extras carry "order_uxid"; if it stays false, onCreate calls finish
	 * instead of loading anything.
	 */
	boolean existsForOpen = false;
	/**
	 * Holds the raw stored user-info JSON, or the literal "false" when none is stored, in which
	 * case myUsername stays empty.
	 */
	String usr_info_str = "false";
	/**
	 * Compared with each content's sender to flag own messages, which decides whether the
	 * long-press sheet offers delete.
	 */
	String myUsername = "";
	/**
	 * The generated default is replaced by the "order_uxid" extra. The value serves as the room
	 * key in requests, the prefix of the cache keys and the active-room preference value.
	 */
	String mRoomUxid = TimeFunc.generateUxid("ROOM");
	/**
	 * Becomes false when launched with run_from "OrderView", so tapping the card does not open
	 * another order view on top of the one that started this chat.
	 */
	boolean orderViewOpenClick = true;
	
	ChatContentAdapter chatContentAdapter;
	
	CardView cardInfo;
	FontAppCompatTextView txtName, txtDetail, txtTotal, txtDate;
	
	ListView listView;
	ProgressView progressViewBottom;
	
	AppPreferences appPreferences;
	
	Context mContext;
	
	@Override
	public void onDestroy() {
		// call the superclass method first
		super.onDestroy();
		// Closing the receiver stops REFRESH broadcasts from calling dataRefresh after the views
		// are gone.
		if (appMessageReceiver != null){
			appMessageReceiver.close();
		}
		if (appPreferences != null){
			// Clears the active-room marker, matching what onPause does.
			appPreferences.saveString("chat_room_uxid_active", "");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_order_activity);
		
		mContext = this;
		
		appPreferences = new AppPreferences(mContext);
		
		// The stored value is JSON; getMyUsername pulls "usr_username" out of it, falling back to
		// an empty string on any parse error.
		usr_info_str = appPreferences.getString("usr_info", "false");
		if (!usr_info_str.equals("false")){
			myUsername = getMyUsername(usr_info_str);
		}
		
		Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// Resize mode shrinks the layout when the keyboard opens, so the input row and the list
		// bottom stay visible.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && !bundle.isEmpty()) {
			
			if (bundle.containsKey("order_uxid")){
				mRoomUxid = bundle.getString("order_uxid");
				existsForOpen = true;
			}
			if (bundle.containsKey("title")){
				setTitle(bundle.getString("title"));
			}
			if (bundle.containsKey("run_from")){
				// A run_from value other than "OrderView" (this activity itself passes "chat" to
				// OrderViewActivity) leaves the card clickable.
				if (bundle.getString("run_from").equals("OrderView")){
					orderViewOpenClick = false;
				}
			}
		}
		
		// Written before loading starts; onPause clears it and onResume writes it again.
		appPreferences.saveString("chat_room_uxid_active", mRoomUxid);
		
		cardInfo = findViewById(R.id.cardInfo);
		txtName = findViewById(R.id.txtName);
		txtDetail = findViewById(R.id.txtDetail);
		txtTotal = findViewById(R.id.txtTotal);
		txtDate = findViewById(R.id.txtDate);
		
		
		progressViewBottom = findViewById(R.id.progressViewBottom);
		
		listView = findViewById(R.id.listView);
		// Each up-scroll event requests the page before the topmost item shown; nothing here
		// limits how often that happens.
		listView.setListViewScrollListener(new ListViewListener() {
			@Override
			public void onUpScrolling() {
				// get older data..
				dataOlder();
			}
			@Override
			public void onDownScrolling() {
			}
		});
		
		// The adapter starts empty. dataLoad fills it from the cache, then from the server.
		chatContentAdapter = new ChatContentAdapter(mContext, new LinkedList<ChatContent>());
		listView.setAdapter(chatContentAdapter);
		// Returning true consumes the long press, so no ordinary item click follows the option
		// sheet.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				ChatContent chatContent =  chatContentAdapter.getItem(position);
				chatContentOption(chatContent);
				return true;
			}
		});
		
		chatContentAdapter.setAction(new ChatContentAdapter.OnAction() {
			// A non-empty link takes precedence: the image opens in a browser, and only link-less
			// images open in the in-app viewer.
			public void onImageClick(ChatContent chatContent) {
				String link = chatContent.getLink();
				if (!TextUtils.isEmpty(link)){
					// Open Browser..
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(link));
					// A missing browser is ignored, so the tap simply does nothing.
					try {
						startActivity(browserIntent);
					} catch (ActivityNotFoundException ignored) {}
				}
				else{
					// Show image
					new ChatImageShowForm(mContext).open(chatContent.getImage());	
				}
			}
			public void onTextClick(ChatContent chatContent) {
				String link = chatContent.getLink();
				if (!TextUtils.isEmpty(link)){
					// Open Browser..
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(link));
					try {
						startActivity(browserIntent);
					} catch (ActivityNotFoundException ignored) {}
				}
			}
		});
		
		
		
		
		ImageButton buttonAttach = findViewById(R.id.buttonAttach);
		
		buttonAttach.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		
				// Without the permission, the button only triggers the permission request and
				// returns; the user must tap again once access is granted.
				if (!PermissionUtils.isPermissionWriteExternal(mContext)){
					PermissionUtils.openPermissionWriteExternal(mContext);
					return;
				}
		
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
				try {
					// REQUEST_CODE ties the picked image back to onActivityResult.
					startActivityForResult(intent, REQUEST_CODE);
				} catch (ActivityNotFoundException ignored) {}
		
			}
		});
		
		final EditText edtText = findViewById(R.id.edtText);
		
		ImageButton buttonSend = findViewById(R.id.buttonSend);
		buttonSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				// send to server
				String val = edtText.getText().toString().trim();
				
				// The input is cleared only when the server returns a parsable content_info, so on
				// failure the typed text remains.
				sendChatContentText(val, new OnChatContent(){
					public void onFinish(ChatContent chatContent){
						chatContentAdapter.add(chatContent);
						edtText.setText("");
						listView.smoothScrollToPosition(chatContentAdapter.getCount());
					}
				});
				
				
			}
		});
		
		
		appMessageReceiver = new AppMessageReceiver(mContext);
		appMessageReceiver.open(new OnMessage() {
			@Override
			public void OnMessage(AppMessage appMessage) {
				// Only broadcasts with both type REFRESH and name CHAT trigger a reload; all
				// others are ignored.
				if (appMessage.getType().equals("REFRESH") && appMessage.getName().equals("CHAT")) {
					dataRefresh();
				}
			}
		});
		
		
		// openOrder and dataLoad both run asynchronously, so the card and the messages may arrive
		// in either order.
		if (existsForOpen){
			
			// open order info card
			openOrder(mRoomUxid);
			
			dataLoad();
		}
		else{
			// No Data
			finish();
		}
		
		
	}
	
	/**
	 * Merges the server's first page into the list without clearing it: known uxids are updated in
	 * place and unknown ones are appended at the bottom. It shows no progress view and does not
	 * touch the local cache.
	 */
	private void dataRefresh() {
		
		AsyncHttpClient client = new AsyncHttpClient();
		
		client.setCookieStore(new PersistentCookieStore(mContext));
		
		RequestParams params = new RequestParams();
		
		params.put("content_room_uxid", mRoomUxid);
		
		String url =  new AppPreferences(mContext).getString("protocolHost", "https://") + "store.example/olsapk/chat/chat_content_load_first/";
		
		client.post(url, params, new AsyncHttpResponseHandler() {
			public void onStart() {
			}
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				
				String response = new String(responseBody);
		
				try {
		
					JSONObject jsonObject = new JSONObject(response);
					
					// KONTEN
					try {
						String jsonContents = jsonObject.getString("contents");
						JSONArray jsonArray = new JSONArray(jsonContents);
						// at first, put all data
						if (jsonArray.length() > 0){
							// Newest first in the page: walked from its end, so new items are
							// appended oldest first.
							for (int i=jsonArray.length()-1; i>=0; i--){
								String jsonContentInfo = jsonArray.getString(i);
								ChatContent chatContent = new ChatContent(jsonContentInfo);
								
								// Sets the own-message flag, which chatContentOption reads to
								// choose the menu that includes delete.
								if (chatContent.getFrom().equals(myUsername)){
									chatContent.setIsMe( true );
								}
								
								// Matching by uxid keeps a message that is already shown from
								// appearing twice when a refresh overlaps earlier loads.
								if (chatContentAdapter.exists( chatContent.getUxid() )){
									chatContentAdapter.update(chatContent);
								}
								else{
									chatContentAdapter.add(chatContent);
								}
							}
						}
						
					} catch (JSONException e) {}
		
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Scrolling to the item count, one past the last index, lands at the bottom so the
				// newest message is visible.
				listView.smoothScrollToPosition(chatContentAdapter.getCount());
			}
		
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		
			}
			public void onRetry(int retryNo) {
		
			}
		});
	}
	
	
	
	/**
	 * Runs in two stages. The cached page for this room is shown immediately, then a network
	 * request rebuilds the list and overwrites the cache with the raw response.
	 */
	private void dataLoad() {
		// The cache key is the room id plus a suffix; for room "R1" it is "R1_chat_content_json".
		// dataLoad writes that same key on success.
		String jsonString = appPreferences.getString(mRoomUxid+"_chat_content_json", "");
		if (!TextUtils.isEmpty(jsonString)){
			try {
			
				JSONObject jsonObject = new JSONObject(jsonString);
			
				// KONTEN
				try {
					String jsonContents = jsonObject.getString("contents");
					JSONArray jsonArray = new JSONArray(jsonContents);
					// at first, put all data
					if (jsonArray.length() > 0){
						// The page is ordered newest first, and adding each item to the front
						// reverses it: [c, b, a] becomes a, b, c from top to bottom.
						for (int i=0; i<jsonArray.length(); i++){
							String jsonContentInfo = jsonArray.getString(i);
							ChatContent chatContent = new ChatContent(jsonContentInfo);
							
							if (chatContent.getFrom().equals(myUsername)){
								chatContent.setIsMe( true );
							}
							
							if (chatContentAdapter.exists( chatContent.getUxid() )){
								chatContentAdapter.update(chatContent);
							}
							else{
								chatContentAdapter.addFirst(chatContent);
							}
							
							
						}
					}
					
				} catch (JSONException e) {}
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// go to bottom
			if (chatContentAdapter.getCount() > 0){
				// setSelection jumps to the last item without animation, so the cached
				// conversation opens already at the bottom.
				listView.setSelection(chatContentAdapter.getCount()-1);
			}
		}
		
		
		// GET DATA ONLINE
		AsyncHttpClient client = new AsyncHttpClient();
		
		client.setCookieStore(new PersistentCookieStore(mContext));
		
		RequestParams params = new RequestParams();
		
		params.put("content_room_uxid", mRoomUxid);
		
		String url =  new AppPreferences(mContext).getString("protocolHost", "https://") + "store.example/olsapk/chat/chat_content_load_first/";
		
		client.post(url, params, new AsyncHttpResponseHandler() {
			public void onStart() {
				progressViewBottom.setVisibility(View.VISIBLE);
			}
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		
				// Clearing first drops cached messages that are missing from the fresh page, such
				// as messages deleted elsewhere; the exists check then catches only duplicates
				// within the response.
				chatContentAdapter.clear();
				
				progressViewBottom.setVisibility(View.GONE);
				
				String response = new String(responseBody);
		
				try {
		
					JSONObject jsonObject = new JSONObject(response);
					
					// KONTEN
					try {
						String jsonContents = jsonObject.getString("contents");
						JSONArray jsonArray = new JSONArray(jsonContents);
						// at first, put all data
						if (jsonArray.length() > 0){
							// Same front-insertion order as the cache pass, so the cache and the
							// server page display identically.
							for (int i=0; i<jsonArray.length(); i++){
								String jsonContentInfo = jsonArray.getString(i);
								ChatContent chatContent = new ChatContent(jsonContentInfo);
								
								if (chatContent.getFrom().equals(myUsername)){
									chatContent.setIsMe( true );
								}
								
								if (chatContentAdapter.exists( chatContent.getUxid() )){
									chatContentAdapter.update(chatContent);
								}
								else{
									chatContentAdapter.addFirst(chatContent);
								}
								
								
							}
						}
						
						// SAVE LOCAL 
						appPreferences.saveString(mRoomUxid+"_chat_content_json", response);
						
					} catch (JSONException e) {}
		
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				listView.smoothScrollToPosition(chatContentAdapter.getCount());
			}
		
			// On failure the cached list, if any, stays on screen and only the progress view is
			// hidden.
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				progressViewBottom.setVisibility(View.GONE);
			}
			public void onRetry(int retryNo) {
		
			}
		});
	}
	
	
	/**
	 * Uses the database id (not the uxid) of the current topmost message as the paging cursor, and
	 * prepends the older page without moving the scroll position.
	 */
	private void dataOlder() {
		
		String last_id = chatContentAdapter.getFirstItem().getId();
		
		
		AsyncHttpClient client = new AsyncHttpClient();
		
		client.setCookieStore(new PersistentCookieStore(mContext));
		
		RequestParams params = new RequestParams();
		
		params.put("content_room_uxid", mRoomUxid);
		params.put("last_id", last_id);
		
		String url =  new AppPreferences(mContext).getString("protocolHost", "https://") + "store.example/olsapk/chat/chat_content_load_older/";
		
		client.post(url, params, new AsyncHttpResponseHandler() {
			public void onStart() {
				progressViewBottom.setVisibility(View.VISIBLE);
			}
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		
				progressViewBottom.setVisibility(View.GONE);
				
				String response = new String(responseBody);
		
				try {
		
					JSONObject jsonObject = new JSONObject(response);
					
					// KONTEN
					try {
						String jsonContents = jsonObject.getString("contents");
						JSONArray jsonArray = new JSONArray(jsonContents);
						// at first, put all data
						if (jsonArray.length() > 0){
							// The older page is also newest first, so front insertion leaves its
							// oldest item on top: [y, x] ends as x, y above the previous top
							// message.
							for (int i=0; i<jsonArray.length(); i++){
								String jsonContentInfo = jsonArray.getString(i);
								ChatContent chatContent = new ChatContent(jsonContentInfo);
								
								if (chatContent.getFrom().equals(myUsername)){
									chatContent.setIsMe( true );
								}
								
								if (chatContentAdapter.exists( chatContent.getUxid() )){
									chatContentAdapter.update(chatContent);
								}
								else{
									chatContentAdapter.addFirst(chatContent);
								}
								
							}
						}
						
					} catch (JSONException e) {}
		
		
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				progressViewBottom.setVisibility(View.GONE);
			}
			public void onRetry(int retryNo) {
		
			}
		});
	}
	
	
	/**
	 * Asks the server to delete one message by uxid. The server's message is toasted whatever the
	 * outcome, but the row is removed locally only when status equals "success".
	 */
	private void dataDelete(final ChatContent chatContent) {
		
		AsyncHttpClient client = new AsyncHttpClient();
		
		client.setCookieStore(new PersistentCookieStore(mContext));
		
		RequestParams params = new RequestParams();
		
		params.put("content_uxid", chatContent.getUxid());
		
		String url =  new AppPreferences(mContext).getString("protocolHost", "https://") + "store.example/olsapk/chat/chat_content_delete/";
		
		client.post(url, params, new AsyncHttpResponseHandler() {
			public void onStart() {
				progressViewBottom.setVisibility(View.VISIBLE);
			}
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		
				progressViewBottom.setVisibility(View.GONE);
				
				String response = new String(responseBody);
		
				try {
		
					JSONObject jsonObject = new JSONObject(response);
		
					try {
						String message = jsonObject.getString("message");
						Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
					} catch (JSONException e) {}
					
					
					try {
						String status = jsonObject.getString("status");
						if (status.equals("success")){
							// remove from adapter
							chatContentAdapter.delete(chatContent.getUxid());
						}
					} catch (JSONException e) {}
		
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				progressViewBottom.setVisibility(View.GONE);
			}
			public void onRetry(int retryNo) {
		
			}
		});
	}
	
	
	private void chatContentOption(final ChatContent chatContent){
		
		// Only own messages get the sheet variant that includes delete; everyone else gets copy
		// only.
		int sheetRes = (chatContent.getIsMe() ? R.menu.chat_activity_sheet_with_delete : R.menu.chat_activity_sheet);
		
		new BottomSheet.Builder(this).sheet(sheetRes).listener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case R.id.copy:
						// jika mengandung text
						String clipText = "";
						// When a message has both an image and text, the text check runs second
						// and wins. Text is decoded with StringFunc.decodeString, the counterpart
						// of the encodeString used when sending.
						if (!TextUtils.isEmpty(chatContent.getImage())){
							clipText = chatContent.getImage();
						}
						if (!TextUtils.isEmpty(chatContent.getText())){
							clipText = StringFunc.decodeString( chatContent.getText() );
						}
						
																	
						ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("Pesan", clipText);
						clipboard.setPrimaryClip(clip);
						Toast.makeText(mContext, "Dicopy ke Clipboard!", Toast.LENGTH_SHORT).show();
																	
						break;
					case R.id.delete:
						// yakin ?
						new Confirm(mContext).open("YA", "TIDAK", "Yakin ingin hapus pesan ?", new Confirm.OnConfirm(){
							public void onYes(){
								// delete pesan
								dataDelete(chatContent);
							}
							public void onNo(){}
						});
						break;
				}
			}
		}).show();
	}
	
	
	
	/**
	 * Posts one text message to the room. Empty text returns before any request, so onChatContent
	 * is never called. The text is sent encoded with StringFunc.encodeString.
	 */
	private void sendChatContentText(final String text, final OnChatContent onChatContent){
		
		if (TextUtils.isEmpty(text)){ return; }
		
		AsyncHttpClient client = new AsyncHttpClient();
		
		client.setCookieStore(new PersistentCookieStore(mContext));
		
		RequestParams params = new RequestParams();
		
		params.put("room_uxid", mRoomUxid);
		params.put("text", StringFunc.encodeString(text));
		
		String url =  new AppPreferences(mContext).getString("protocolHost", "https://") + 
						"store.example/olsapk/chat/chat_order_add_text/";
						
		client.post(url, params, new AsyncHttpResponseHandler() {
			public void onStart() {
				progressViewBottom.setVisibility(View.VISIBLE);
			}
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		
				progressViewBottom.setVisibility(View.GONE);
				
				String response = new String(responseBody);
		
				try {
		
					JSONObject jsonObject = new JSONObject(response);
		
					
					try {
						// The callback fires only when "content_info" is present and parses; the
						// toast below is independent and appears whenever the server sends a
						// "message".
						String contentInfo = jsonObject.getString("content_info");
						ChatContent chatContent = new ChatContent(contentInfo);
						if (chatContent.getFrom().equals(myUsername)){
							chatContent.setIsMe( true );
						}
						onChatContent.onFinish(chatContent);
					} catch (JSONException e) {}
					

					try {
						String message = jsonObject.getString("message");
						Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
					} catch (JSONException e) {}


					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		
				progressViewBottom.setVisibility(View.GONE);
			}
			public void onRetry(int retryNo) {
		
			}
		});
	}
	
	
	
	/**
	 * Uploads one image file to the room as multipart data. A path that does not exist returns
	 * without a request or a callback.
	 */
	private void sendChatContentImage(final String imagePath, final OnChatContent onChatContent){
		
		final File attachFile = new File(imagePath);
		if (!attachFile.exists()){ return; }
		
		AsyncHttpClient client = new AsyncHttpClient();
		
		client.setCookieStore(new PersistentCookieStore(mContext));
		
		// Both timeouts are 120000 ms, which is two minutes, leaving room for slow image uploads.
		client.setTimeout(120000);
		client.setResponseTimeout(120000);
		
		RequestParams params = new RequestParams();
		
		params.put("room_uxid", mRoomUxid);
		// If the file cannot be opened here, the error is swallowed and the request is still
		// posted without the image part.
		try {
			params.put("image", attachFile);
		} catch (FileNotFoundException e) {}
		
		String url =  new AppPreferences(mContext).getString("protocolHost", "https://") + 
						"store.example/olsapk/chat/chat_order_add_image/";
						
		client.post(url, params, new AsyncHttpResponseHandler() {
			public void onStart() {
				progressViewBottom.setVisibility(View.VISIBLE);
			}
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		
				progressViewBottom.setVisibility(View.GONE);
				
				String response = new String(responseBody);
		
				try {
		
					JSONObject jsonObject = new JSONObject(response);
		
					
					try {
						String contentInfo = jsonObject.getString("content_info");
						ChatContent chatContent = new ChatContent(contentInfo);
						if (chatContent.getFrom().equals(myUsername)){
							chatContent.setIsMe( true );
						}
						onChatContent.onFinish(chatContent);
					} catch (JSONException e) {}
					

					try {
						String message = jsonObject.getString("message");
						Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
					} catch (JSONException e) {}


					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		
				progressViewBottom.setVisibility(View.GONE);
			}
			public void onRetry(int retryNo) {
		
			}
		});
	}
	
	
	
	
	
	
	
	
	@Override
    protected void onPause() {
        super.onPause();
		
		// Passing 0, 0 disables the transition animation while this screen is leaving.
		overridePendingTransition(0, 0);
		
		// The marker is cleared while the chat is in the background and written again in onResume.
		appPreferences.saveString("chat_room_uxid_active", "");
    }
	
	@Override
    protected void onResume() {
        super.onResume();
		
		
		
		appPreferences.saveString("chat_room_uxid_active", mRoomUxid);
		
    }
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Handles only the picker result started by buttonAttach. A cancelled pick or a missing
		// Intent is ignored.
		if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && result != null) {
			Uri uri = result.getData();
			
			try {
		
				// Resolves the content Uri to a file path. If no path is found, nothing is sent.
				String img_path = FileUtils.getPath(mContext, uri);
		
				if (!TextUtils.isEmpty(img_path)) {
		
					// The image is first shrunk to fit 400 by 400; the compressed copy is what
					// gets uploaded, and the result is appended to the list when the server
					// answers.
					decodeFile(img_path, 400, 400, new OnCompress(){
						public void onFinish(File outputFile){
							
							// send to server
							sendChatContentImage(outputFile.getAbsolutePath(), new OnChatContent(){
								public void onFinish(ChatContent chatContent){
									chatContentAdapter.add(chatContent);
									listView.smoothScrollToPosition(chatContentAdapter.getCount());
								}
							});
							
						}
					});
		
				}
		
			}
			catch (Exception e) {
		
			}
		
		}
	}
	
	
	/**
	 * Decodes the image, rescales it to the requested box, writes it as JPEG at quality 75 into a
	 * TEMP folder in external storage and passes the new file to onCompress. The callback runs
	 * only if the write succeeds, and any Throwable, including running out of memory, ends
	 * silently with no callback.
	 */
	private void decodeFile(String filePath, int DESIREDWIDTH, int DESIREDHEIGHT, OnCompress onCompress) {

		try {

			// Part 1: Decode image
			Bitmap unscaledBitmap = ScalingUtilities.decodeFile(filePath, DESIREDWIDTH, DESIREDHEIGHT,
				ScalingUtilities.ScalingLogic.FIT);
			Bitmap scaledBitmap;

			// Images larger than the box in either dimension are scaled down to fit inside it.
			if (!(unscaledBitmap.getWidth() <= DESIREDWIDTH && unscaledBitmap.getHeight() <= DESIREDHEIGHT)) {

				// Part 2: Scale image
				scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, DESIREDWIDTH, DESIREDHEIGHT,
					ScalingUtilities.ScalingLogic.FIT);

			}
			else {

				// In this branch the target always works out to the box itself: for a 200x100
				// image, multx = 200/400 = 0.5 and scalex = 200/0.5 = 400, and likewise scaley =
				// 400, so FIT scaling targets 400x400.
				float multx = (float) unscaledBitmap.getWidth() / DESIREDWIDTH;
				float multy = (float) unscaledBitmap.getHeight() / DESIREDHEIGHT;

				float scalex = unscaledBitmap.getWidth() / multx;
				float scaley = unscaledBitmap.getHeight() / multy;

				scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, (int) Math.floor(scalex),
					(int) Math.floor(scaley), ScalingUtilities.ScalingLogic.FIT);

			}



			String extr = Environment.getExternalStorageDirectory().toString();
			File mFolder = new File(extr + "/TEMP");
			// Creates the folder with mkdir, which makes only the last path level and relies on
			// external storage being present.
			if (!mFolder.exists()) {
				mFolder.mkdir();
			}

			// randomize
			String s = getRandomString(5) + "atc.png";

			File f = new File(mFolder.getAbsolutePath(), s);

			String strMyImagePath = f.getAbsolutePath();

			try {

				FileOutputStream out = new FileOutputStream(f);
				scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
				out.flush();
				out.close();

				// The callback receives a new File for the written path, not the bitmap, so
				// recycling the bitmap afterwards does not affect the upload.
				onCompress.onFinish(new File(strMyImagePath));

			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			scaledBitmap.recycle();

		}
		catch (Throwable ignored) {
		}
	}

	/**
	 * Builds a string of the given length from the digits 0 to 9 only; a length of 0 returns an
	 * empty string.
	 */
	private String getRandomString(int sizeOfRandomString) {
		Random random = new Random();
		String ALLOWED_CHARACTERS = "0123456789";
		StringBuilder sb = new StringBuilder(sizeOfRandomString);
		for (int i = 0;i < sizeOfRandomString;++i)
			sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
		return sb.toString();
	}

	/**
	 * Fills the order card, first from the cached "<orderUxid>_info" JSON and then from the
	 * server. The server result is shown and cached only when status equals "success". Failures
	 * and parse errors are silent, so without any data the card stays hidden.
	 */
	public void openOrder(final String orderUxid) {
		
		// Checking cardInfo guards against a layout without the card, in which case nothing is
		// loaded at all.
		if (cardInfo != null){
			
			String json = appPreferences.getString(orderUxid+"_info", "");
			if (!TextUtils.isEmpty(json)){
				// update card with data from preferences
				Order order = new Order(json);
				updateOrderView(order);
			}
			
			
			AsyncHttpClient client = new AsyncHttpClient();
			
			client.setCookieStore(new PersistentCookieStore(mContext));
			
			RequestParams params = new RequestParams();
			
			params.put("order_uxid", orderUxid);
			
			String url =  new AppPreferences(mContext).getString("protocolHost", "https://") + "store.example/olsapk/olshop/order_view/";
			
			client.post(url, params, new AsyncHttpResponseHandler() {
				public void onStart() {
					
				}
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					
					String response = new String(responseBody);
					
					try {
						
						JSONObject jsonObject = new JSONObject(response);
						
						String status = jsonObject.getString("status");
						
						if (status.equals("success")){
							
							String order_info = jsonObject.getString("order_info");
							
							Order order = new Order(order_info);
							
							updateOrderView(order);
							
							
							// SAVE LOCAL
							appPreferences.saveString(orderUxid+"_info", order_info);
						}


					} catch (JSONException e) {}
					
				}
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					
				}
				public void onRetry(int retryNo) {
					
				}
			});
			
			
			
		}
		
	}
	
	/**
	 * Writes the order fields into the card, and the card becomes visible only here. For example,
	 * number 12 and real name "Ana" give the detail text "12 Ana". Each call replaces the click
	 * listener, so the listener always refers to the latest order.
	 */
	private void updateOrderView(final Order order){
		
		txtName.setText(order.getName());
		txtDetail.setText(String.valueOf(order.getNumber()) +" "+ order.getOtlRealname());
		txtTotal.setText(StringFunc.toRupiah(order.getTotal()));
		txtDate.setText(TimeFunc.getDateTime(order.getTimestamp()));
		
		cardInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marking run_from as "chat" lets OrderViewActivity know it was opened from this
				// chat.
				if (orderViewOpenClick){
					Intent intent = new Intent(mContext, OrderViewActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("order_uxid", order.getUxid());
					intent.putExtra("run_from", "chat");
					startActivity(intent);
				}
			}
		});
		
		cardInfo.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Called by decodeFile only after the compressed image has been written.
	 */
	static public interface OnCompress{
		public void onFinish(File outputFile);
	}
	
	/**
	 * Receives a message that the server confirmed, so the caller can append it to the list.
	 */
	static public interface OnChatContent{
		public void onFinish(ChatContent chatContent);
	}
	
	/**
	 * Identifies the image-picker request between buttonAttach and onActivityResult.
	 */
	private static final int REQUEST_CODE = 46460;
	
	/**
	 * Returns the "usr_username" field of the user-info JSON, or an empty string when the JSON is
	 * invalid or the key is missing.
	 */
	private String getMyUsername(String json_str){
		
		String username = "";
		
		try {
			JSONObject usr_info = new JSONObject(json_str);	
			username = usr_info.getString("usr_username");
		} catch (JSONException e) {
			username = "";
		}
		
		return username;
	}
	
}
