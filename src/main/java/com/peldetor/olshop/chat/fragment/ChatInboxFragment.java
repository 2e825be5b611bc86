/*
 * Shows the user's chat inbox as a list that is first filled from a copy cached in preferences and
 * then replaced by the server's list, with more rows fetched when the user scrolls down. The
 * search box switches to a second path that sends the typed text to a search endpoint. The load
 * pair shares the onLoad flag and the search pair shares onSearch, and typing and scrolling check
 * these flags before starting a request. Tapping a row opens an order chat or a CS chat and
 * remembers its uxid, so that onResume can refresh or remove that one row. A long press offers
 * deletion after a confirm dialog, and the support button opens a CS room once user info is
 * stored.
 */
package com.peldetor.olshop.chat.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetor.olshop.MainActivity;
import com.peldetor.olshop.R;
import com.peldetor.olshop.chat.activity.ChatCsActivity;
import com.peldetor.olshop.chat.activity.ChatOrderActivity;
import com.peldetor.olshop.chat.adapter.ChatInboxAdapter;
import com.peldetor.olshop.controller.LoginApp;
import com.peldetor.olshop.model.ChatInbox;
import com.norritec.mybottomsheet.BottomSheet;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppPreferences;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatInboxFragment extends Fragment
{
	Context mContext;
	SpinKitView spinKitView;
	ProgressView progressViewTop;
	ProgressView progressView;
	ImageView imageEmpty;
	/**
	 * Counts every dataLoad call for the life of the fragment; nothing in this class resets it, so
	 * failure retries stop once three calls in total have been made.
	 */
	int retryCount = 0;
	
	AppPreferences appPreferences;
	ChatInboxAdapter chatInboxAdapter;
	/**
	 * Uxid of the last tapped row, kept so onResume can re-query it after the chat screen closes;
	 * empty means no row has been tapped yet.
	 */
	String inboxUxidSelected = "";
	/**
	 * Trimmed contents of the search field, kept in step by the TextWatcher; a non-empty value
	 * routes loads and paging to the search endpoints, and it is the term those requests send.
	 */
	String searchText = "";
	/**
	 * True while a dataLoad or dataLoadOlder request is in flight; typing and scrolling skip new
	 * load requests while it is set.
	 */
	boolean onLoad = false;
	/**
	 * Same role as onLoad, but for dataSearch and dataSearchOlder.
	 */
	boolean onSearch = false;
	
	String mOtlUxid = "";
	/**
	 * Raw JSON string from the "usr_info" preference, or the literal "false" when no user is
	 * stored; every check in this class compares against that literal.
	 */
	String usr_info_str = "false";
	/**
	 * Taken from the "usr_uxid" key of usr_info_str, or left empty when no user info is stored.
	 */
	String mUsrUxid = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreateView assigns this again, so views built there always get the current activity.
		mContext = getActivity();
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed for the menu callbacks to run; onCreateOptionsMenu adds no items, and
        // onOptionsItemSelected claims every item.
        setHasOptionsMenu(true);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
			
		appPreferences = new AppPreferences(mContext);
		// Read once per view creation; it becomes the first half of the CS room id built by the
		// support button.
		mOtlUxid = appPreferences.getString("otl_uxid", "");
		usr_info_str = appPreferences.getString("usr_info","false");
		if (!usr_info_str.equals("false")) {
			// Skipped when the preference holds the default "false", leaving mUsrUxid empty.
			mUsrUxid = getUsrInfo(usr_info_str,"usr_uxid");
		}
		
		((MainActivity)getActivity()).setActionBarTitle("Inbox Pesan");
		
		View view = inflater.inflate(R.layout.chat_inbox_fragment, container, false);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		spinKitView = view.findViewById(R.id.spinKitView);
		progressViewTop = view.findViewById(R.id.progressViewTop);
		progressView = view.findViewById(R.id.progressView);
		imageEmpty = view.findViewById(R.id.imageEmpty);
		
		EditText edtSearch = view.findViewById(R.id.edtSearch);
		// The keyboard's search key forces a request even if one is already running, since the
		// onLoad and onSearch flags are not checked here.
		edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (!TextUtils.isEmpty(searchText)) {
						dataSearch();
					} else {
						dataLoad();
					}
					return true;
				}
				return false;
			}
		});
		edtSearch.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Trimming makes whitespace-only input count as empty, so typing spaces reloads
				// the full list instead of searching.
				searchText = s.toString().trim();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// If a search is already running, none is started here; dataSearch's onSuccess
				// notices the changed text and searches again.
				if (!TextUtils.isEmpty(searchText)) {
					if (!onSearch) {
						dataSearch();
					}
				} else {
					if (!onLoad) {
						dataLoad();
					}
				}
			}
		});
		
		ListView listView = view.findViewById(R.id.listView);
		// Paging follows the same split as the search field, using whichever older-page method
		// matches the current text.
		listView.setListViewScrollListener(new ListViewListener() {
			@Override
			public void onDownScrolling() {
				if (!TextUtils.isEmpty(searchText)) {
					if (!onSearch) {
						dataSearchOlder();
					}
				} else {
					if (!onLoad) {
						dataLoadOlder();
					}
				}
			}
			
			@Override
			public void onUpScrolling() {}
		});
		
		// The adapter starts empty and is filled only by the load, search and paging responses.
		chatInboxAdapter = new ChatInboxAdapter(mContext,R.layout.chat_inbox_adapter,new LinkedList<>());
		listView.setAdapter(chatInboxAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				ChatInbox chatInbox = chatInboxAdapter.getItem(position);
				// Stored before the chat opens, so onResume refreshes this row when the user comes
				// back.
				inboxUxidSelected = chatInbox.getUxid();
				// A row whose ref code is "ORDER" opens the order chat keyed by its ref uxid; any
				// other code opens the CS chat keyed by its room uxid.
				if (chatInbox.getRefCode().equals("ORDER")) {
					
					Intent intent = new Intent(mContext,ChatOrderActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("order_uxid",chatInbox.getRefUxid());
					mContext.startActivity(intent);
					
				} else {
					Intent intent = new Intent(mContext,ChatCsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("room_uxid",chatInbox.getRoomUxid());
					mContext.startActivity(intent);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				
				final ChatInbox chatInbox = chatInboxAdapter.getItem(position);
				chatInboxOption(chatInbox);
				
				// Returning true consumes the long press, so a normal item click does not also
				// fire.
				return true;
			}
		});
		
		FloatingActionButton fab_support = view.findViewById(R.id.fab_support);
		fab_support.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// The preference is read again because the user may have logged in since the view
				// was created.
				usr_info_str = appPreferences.getString("usr_info","false");
				if (!usr_info_str.equals("false")) {
					mUsrUxid = getUsrInfo(usr_info_str,"usr_uxid");
					
					Intent intent = new Intent(mContext,ChatCsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("title","Tanya CS");
					// The room id joins the two ids with an underscore; for example, otl_uxid "A1"
					// and usr_uxid "B2" give "A1_B2".
					intent.putExtra("room_uxid",mOtlUxid + "_" + mUsrUxid);
					mContext.startActivity(intent);
					
				} else {
					
					LoginApp loginApp = new LoginApp(mContext);
					loginApp.open(new LoginApp.OnLoginComplete() {
						@Override
						public void onResult(String usr_info) {
							// The callback argument is not used; user info is taken from
							// preferences again, and nothing opens if it is still "false".
							usr_info_str = appPreferences.getString("usr_info","false");
							if (!usr_info_str.equals("false")) {
								mUsrUxid = getUsrInfo(usr_info_str,"usr_uxid");
								
								Intent intent = new Intent(mContext,ChatCsActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								intent.putExtra("title","Tanya CS");
								intent.putExtra("room_uxid",mOtlUxid + "_" + mUsrUxid);
								mContext.startActivity(intent);
							}
						}
					});
				}
			}
		});
		
		// The first load runs on every view creation, so the cached list shows before the server
		// replies.
		dataLoad();
		
		return view;
	}
	
	/**
	 * Shows a bottom sheet built from the menu resource; only the delete item is handled, and it
	 * sends the request only after the user confirms.
	 */
	private void chatInboxOption(final ChatInbox chatInbox) {
		new BottomSheet.Builder(getActivity()).sheet(R.menu.chat_inbox_fragment_sheet).listener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case R.id.delete :
						Confirm confirm = new Confirm(mContext);
						confirm.open("YA","TIDAK","Yakin ingin hapus inbox ?", new Confirm.OnConfirm() {
							@Override
							public void onYes() {
								dataDelete(chatInbox);
							}
							@Override
							public void onNo() {}
						});
						break;
				}
			}
		}).show();
	}
	
	private void dataLoad() {
		
		// This is the cache written by a previous successful load; if it is missing or malformed,
		// this step is skipped and the spinner keeps its layout state until the response arrives.
		String chat_inbox_list_str = appPreferences.getString("chat_inbox_list","");
		if (!TextUtils.isEmpty(chat_inbox_list_str)) {
			try {
				JSONObject json = new JSONObject(chat_inbox_list_str);
				String inboxs_str = json.getString("inboxs");
				
				JSONArray jsonArray = new JSONArray(inboxs_str);
				if (jsonArray.length()>0) {
					for(int i = 0; i < jsonArray.length();i++) {
						String inbox_str = jsonArray.getString(i);
						ChatInbox chatInbox = new ChatInbox(inbox_str);
						// Updating an existing uxid instead of adding it keeps a row from
						// appearing twice when the cache is merged into a list that is already
						// shown.
						if (chatInboxAdapter.exists(chatInbox.getUxid())) {
							chatInboxAdapter.update(chatInbox);
						} else {
							chatInboxAdapter.add(chatInbox);
						}
					}
					
					spinKitView.setVisibility(View.GONE);
				} else {
					// An empty cached list leaves the full-screen spinner visible, because there
					// is nothing to show yet.
					spinKitView.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {}
		}
		
		onLoad = true;
		// Counting here rather than on failure means the first call already counts; three failures
		// in a row give calls 1, 2 and 3, and then 3 < 3 stops the retries.
		retryCount++;
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(new PersistentCookieStore(mContext));
		
		RequestParams params = new RequestParams();
		// A last_count of 0 asks for the first page.
		params.put("last_count",0);
		client.post(new AppPreferences(mContext).getString("protocolHost","https://") + "store.example/olsapk/chat/chat_inbox_list/",params, new AsyncHttpResponseHandler() {
			@Override
			public void onRetry(int retryNo) {}

			@Override
			public void onStart() {
				// The thin top bar appears only when rows are already shown; an empty list relies
				// on the spinner instead.
				if (chatInboxAdapter.getCount()>0) {
					progressViewTop.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				onLoad = false;
				// The list is cleared before repopulating, so cached rows missing from the
				// server's reply disappear.
				chatInboxAdapter.clear();
				spinKitView.setVisibility(View.GONE);
				progressViewTop.setVisibility(View.GONE);
				
				String response = new String(responseBody);
				
				JSONObject json;
				try {
					json = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				
				try {
					String inboxs_str = json.getString("inboxs");
					
					JSONArray jsonArray = new JSONArray(inboxs_str);
					if (jsonArray.length()>0) {
						for(int i = 0; i < jsonArray.length();i++) {
							String inbox_str = jsonArray.getString(i);
							ChatInbox chatInbox = new ChatInbox(inbox_str);
							if (chatInboxAdapter.exists(chatInbox.getUxid())) {
								chatInboxAdapter.update(chatInbox);
							} else {
								chatInboxAdapter.add(chatInbox);
							}
						}
						
						imageEmpty.setVisibility(View.GONE);
					} else {
						imageEmpty.setVisibility(View.VISIBLE);
					}
					
					// The reply is saved as the new cache only after its "inboxs" array parsed,
					// which makes it the source for the next dataLoad.
					appPreferences.saveString("chat_inbox_list",response);
				} catch (JSONException e) {}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				onLoad = false;
				spinKitView.setVisibility(View.GONE);
				progressViewTop.setVisibility(View.GONE);
				if(retryCount < 3) {
					dataLoad();
				}
			}
		});
	}
	
	/**
	 * Fetches the next page by sending the current row count as the offset; for example, 20 rows
	 * shown gives last_count 20. Returned rows are merged without clearing, and an empty page
	 * changes nothing, including the empty image.
	 */
	private void dataLoadOlder() {
		onLoad = true;
		int lastCount = chatInboxAdapter.getCount();
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(new PersistentCookieStore(mContext));
		
		RequestParams params = new RequestParams();
		params.put("last_count",lastCount);
		client.post(new AppPreferences(mContext).getString("protocolHost","https://") + "store.example/olsapk/chat/chat_inbox_list/",params,new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				progressView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				onLoad = false;
				progressView.setVisibility(View.GONE);
				String response = new String(responseBody);
				
				JSONObject json;
				try {
					json = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				
				try {
					String inboxs_str = json.getString("inboxs");
					
					JSONArray jsonArray = new JSONArray(inboxs_str);
					if (jsonArray.length()>0) {
						for(int i = 0; i < jsonArray.length();i++) {
							String inbox_str = jsonArray.getString(i);
							ChatInbox chatInbox = new ChatInbox(inbox_str);
							if (chatInboxAdapter.exists(chatInbox.getUxid())) {
								chatInboxAdapter.update(chatInbox);
							} else {
								chatInboxAdapter.add(chatInbox);
							}
						}
					}
				} catch (JSONException e) {}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				onLoad = false;
				progressView.setVisibility(View.GONE);
			}
			
			@Override
			public void onRetry(int retryNo) {}
		});
	}
	
	private void dataSearch() {
		onSearch = true;
		// This copy of the term is compared with searchText when the reply arrives, to detect text
		// typed while the request was running.
		final String search = searchText;
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(new PersistentCookieStore(mContext));
		
		RequestParams params = new RequestParams();
		params.put("search",searchText);
		params.put("last_count",0);
		client.post(new AppPreferences(mContext).getString("protocolHost","https://") + "store.example/olsapk/chat/chat_inbox_search/",params, new AsyncHttpResponseHandler() {
			@Override
			public void onRetry(int retryNo) {}

			@Override
			public void onStart() {
				progressViewTop.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				onSearch = false;
				// Text typed while this ran was not searched: these results are outdated, so they
				// are dropped and the current text is searched (an emptied text reloaded the list).
				if (!search.equals(searchText)) {
					progressViewTop.setVisibility(View.GONE);
					if (!TextUtils.isEmpty(searchText)) dataSearch();
					return;
				}
				// Results replace the whole list, and the empty image shows when the search
				// matched nothing.
				chatInboxAdapter.clear();
				progressViewTop.setVisibility(View.GONE);
				
				String response = new String(responseBody);
				
				JSONObject json;
				try {
					json = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				
				try {
					String inboxs_str = json.getString("inboxs");
					
					JSONArray jsonArray = new JSONArray(inboxs_str);
					if (jsonArray.length()>0) {
						for(int i = 0; i < jsonArray.length();i++) {
							String inbox_str = jsonArray.getString(i);
							ChatInbox chatInbox = new ChatInbox(inbox_str);
							if (chatInboxAdapter.exists(chatInbox.getUxid())) {
								chatInboxAdapter.update(chatInbox);
							} else {
								chatInboxAdapter.add(chatInbox);
							}
						}
						
						imageEmpty.setVisibility(View.GONE);
					} else {
						imageEmpty.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				onSearch = false;
				progressViewTop.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Fetches the next page of search results, using the current row count as the offset and the
	 * search text as it stands at call time. It merges rows the same way as dataLoadOlder.
	 */
	private void dataSearchOlder() {
		onSearch = true;
		int lastCount = chatInboxAdapter.getCount();
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(new PersistentCookieStore(mContext));
		
		RequestParams params = new RequestParams();
		params.put("search",searchText);
		params.put("last_count",lastCount);
		client.post(new AppPreferences(mContext).getString("protocolHost","https://") + "store.example/olsapk/chat/chat_inbox_search/",params,new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				progressView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				onSearch = false;
				progressView.setVisibility(View.GONE);
				
				String response = new String(responseBody);
				
				JSONObject json;
				try {
					json = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				
				try {
					String inboxs_str = json.getString("inboxs");
					
					JSONArray jsonArray = new JSONArray(inboxs_str);
					if (jsonArray.length()>0) {
						for(int i = 0; i < jsonArray.length();i++) {
							String inbox_str = jsonArray.getString(i);
							ChatInbox chatInbox = new ChatInbox(inbox_str);
							if (chatInboxAdapter.exists(chatInbox.getUxid())) {
								chatInboxAdapter.update(chatInbox);
							} else {
								chatInboxAdapter.add(chatInbox);
							}
						}
					}
				} catch (JSONException e) {}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				onSearch = false;
				progressView.setVisibility(View.GONE);
			}
			
			@Override
			public void onRetry(int retryNo) {}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Skipped on the first resume, because no row has been tapped yet.
		if (!TextUtils.isEmpty(inboxUxidSelected)) {
			chatInboxInfo(inboxUxidSelected);
		}
	}
	
	/**
	 * Re-queries one inbox row by its uxid. A reply whose "inbox_info" is the literal "false"
	 * removes the row from the adapter; any other value replaces the row. Failures are ignored,
	 * and the selected uxid is kept, so every later resume queries the same row again.
	 */
	private void chatInboxInfo(final String chatInboxUxid) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(new PersistentCookieStore(mContext));
		
		RequestParams params = new RequestParams();
		params.put("inbox_uxid",chatInboxUxid);
		client.post(new AppPreferences(mContext).getString("protocolHost","https://") + "store.example/olsapk/chat/chat_inbox_info/",params,new AsyncHttpResponseHandler() {
			@Override
			public void onRetry(int retryNo) {}

			@Override
			public void onStart() {}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);
				
				JSONObject json;
				try {
					json = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				
				try {
					String inbox_info_str = json.getString("inbox_info");
					if (inbox_info_str.equals("false")) {
						chatInboxAdapter.delete(chatInboxUxid);
					} else {
						ChatInbox chatInbox = new ChatInbox(inbox_info_str);
						chatInboxAdapter.update(chatInbox);
					}
				} catch (JSONException e) {}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {}
		});
	}
	
	/**
	 * Asks the server to delete one inbox. Any "message" in the reply is shown as a toast whatever
	 * the status, and the row is removed locally only when "status" equals "success".
	 */
	private void dataDelete(final ChatInbox chatInbox) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(new PersistentCookieStore(mContext));
		
		RequestParams params = new RequestParams();
		params.put("inbox_uxid",chatInbox.getUxid());
		client.post(new AppPreferences(mContext).getString("protocolHost","https://") + "store.example/olsapk/chat/chat_inbox_delete/",params,new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				progressView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				progressView.setVisibility(View.GONE);
				
				String response = new String(responseBody);
				
				JSONObject json;
				try {
					json = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				
				try {
					String message = json.getString("message");
					Toast.makeText(mContext,message,Toast.LENGTH_LONG).show();
				} catch (JSONException e) {}
				
				try {
					String status = json.getString("status");
					if(status.equals("success")) {
						chatInboxAdapter.delete(chatInbox.getUxid());
					}
				} catch (JSONException e) {}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				progressView.setVisibility(View.GONE);
			}
			
			@Override
			public void onRetry(int retryNo) {
			}
		});
	}
	
	/**
	 * Returns the string at key_str in the JSON text, or "" when parsing fails or the key is
	 * missing; for example, {"usr_uxid":"u1"} with key "usr_uxid" gives "u1".
	 */
	private String getUsrInfo(String usr_info_str, String key_str) {
		String value = "";
		try {
			JSONObject json = new JSONObject(usr_info_str);
			value = json.getString(key_str);
		} catch (JSONException e) {
		}
		return value;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns true for every item, so no menu selection reaches the activity or other
		// fragments.
		return true;
	}
}
