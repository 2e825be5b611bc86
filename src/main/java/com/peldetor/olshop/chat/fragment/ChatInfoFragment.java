/*
 * Shows the info chat room "info_" plus the stored otl_uxid as a list of messages. The list is
 * filled first from a JSON page cached in preferences, then replaced by the server's first page,
 * which also refreshes the cache. Scrolling up pages in older messages before the first row, and a
 * REFRESH/CHAT broadcast merges the latest page in. Taps open a message's link or image, and a
 * long press copies its text or image URL. The floating button opens a customer-service chat,
 * asking the user to log in first when no user info is stored.
 */
package com.peldetor.olshop.chat.fragment;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.peldetor.olshop.MainActivity;
import com.peldetor.olshop.R;
import com.peldetor.olshop.chat.activity.ChatCsActivity;
import com.peldetor.olshop.chat.adapter.ChatContentInfoAdapter;
import com.peldetor.olshop.chat.controller.ChatImageShowForm;
import com.peldetor.olshop.controller.LoginApp;
import com.peldetor.olshop.model.ChatContent;
import com.norritec.mybottomsheet.BottomSheet;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageReceiver;
import com.norritec.mybroadcast.OnMessage;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppPreferences;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;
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

public class ChatInfoFragment extends Fragment {

    Context mContext;
    AppPreferences appPreferences;

    ProgressView progressViewBottom;
    ListView listView;

    AppMessageReceiver appMessageReceiver;
    /**
     * Rows are kept oldest first and newest last; every loader below relies on server pages
     * running newest first to keep that order.
     */
    ChatContentInfoAdapter chatContentInfoAdapter;

    /**
     * The generated room id is only a start value: onCreateView replaces it with "info_" +
     * mOtlUxid before any request uses it.
     */
    String mOtlUxid = "", mRoomUxid = TimeFunc.generateUxid("ROOM");
    /**
     * Holds the stored user JSON, or the literal "false" when no user info has been saved.
     */
    String usr_info_str = "false";
    String mUsrUxid = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView sets the context again, so views and requests built there use the current
        // activity.
        this.mContext = getActivity();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is opened in onCreateView and closed here, and the room stops being the
        // active one; both may be unset if no view was ever created.
        if (appMessageReceiver != null) {
            appMessageReceiver.close();
            appPreferences.saveString("chat_room_uxid_active", "");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Every item is reported as handled without any action being taken.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mContext = getActivity();

        appPreferences = new AppPreferences(mContext);
        // For a stored otl_uxid of "A1" the room becomes "info_A1"; with no value stored it is
        // just "info_".
        mOtlUxid = appPreferences.getString("otl_uxid", "");
        mRoomUxid = "info_" + mOtlUxid;
        usr_info_str = appPreferences.getString("usr_info", "false");
        // getUsrInfo yields "" if the stored JSON is malformed or has no usr_uxid, so mUsrUxid may
        // stay empty even when user info exists.
        if (!usr_info_str.equals("false")) {
            mUsrUxid = getUsrInfo(usr_info_str, "usr_uxid");
        }

        ((MainActivity) getActivity()).setActionBarTitle("Informasi");
        View view = inflater.inflate(R.layout.chat_info_fragment, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        // Stays set until onDestroy clears it.
        appPreferences.saveString("chat_room_uxid_active", mRoomUxid);

        progressViewBottom = view.findViewById(R.id.progressViewBottom);
        listView = view.findViewById(R.id.listView);
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onDownScrolling() {

            }

            @Override
            public void onUpScrolling() {

                // Pages backward from the oldest row currently shown; see dataOlder.
                dataOlder();

            }
        });

        chatContentInfoAdapter = new ChatContentInfoAdapter(mContext, new LinkedList<ChatContent>());
        listView.setAdapter(chatContentInfoAdapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Returning true below consumes the long press so it is not also treated as a
                // normal click.
                ChatContent chatContent = chatContentInfoAdapter.getItem(position);
                chatContentOption(chatContent);

                return true;
            }
        });
        chatContentInfoAdapter.setAction(new ChatContentInfoAdapter.OnAction() {
            @Override
            public void onImageClick(ChatContent chatContent) {

                // A link takes precedence over the image; if no activity can open it, the
                // exception is swallowed and the tap does nothing.
                String link = chatContent.getLink();
                if (!TextUtils.isEmpty(link)) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    try {
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                } else {

                    new ChatImageShowForm(mContext).open(chatContent.getImage());

                }

            }

            @Override
            public void onTextClick(ChatContent chatContent) {

                // Text taps only act when the message carries a link.
                String link = chatContent.getLink();
                if (!TextUtils.isEmpty(link)) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    try {
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }

            }
        });

        // A receiver left from an earlier view of this fragment is closed before the new one opens.
        if (appMessageReceiver != null) appMessageReceiver.close();
        appMessageReceiver = new AppMessageReceiver(mContext);
        appMessageReceiver.open(new OnMessage() {
            @Override
            public void OnMessage(AppMessage appMessage) {

                // Any other broadcast is ignored.
                if (appMessage.getType().equals("REFRESH") && appMessage.getName().equals("CHAT")) {

                    dataRefresh();

                }

            }
        });


        FloatingActionButton fab_support = view.findViewById(R.id.fab_support);
        fab_support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // User info is read again on each click, since a login may have happened after the
                // view was built.
                usr_info_str = appPreferences.getString("usr_info", "false");
                if (!usr_info_str.equals("false")) {
                    mUsrUxid = getUsrInfo(usr_info_str, "usr_uxid");

                    Intent intent = new Intent(mContext, ChatCsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("title", "Tanya CS");
                    // The customer-service room joins the two ids, e.g. otl "A1" and user "U9"
                    // give "A1_U9".
                    intent.putExtra("room_uxid", mOtlUxid + "_" + mUsrUxid);
                    mContext.startActivity(intent);

                } else {

                    LoginApp loginApp = new LoginApp(mContext);
                    // The login result string is not used; preferences are checked again, and if
                    // still no user info is saved nothing opens.
                    loginApp.open(new LoginApp.OnLoginComplete() {
                        @Override
                        public void onResult(String result) {

                            usr_info_str = appPreferences.getString("usr_info", "false");
                            if (!usr_info_str.equals("false")) {
                                mUsrUxid = getUsrInfo(usr_info_str, "usr_uxid");

                                Intent intent = new Intent(mContext, ChatCsActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.putExtra("title", "Tanya CS");
                                intent.putExtra("room_uxid", mOtlUxid + "_" + mUsrUxid);
                                mContext.startActivity(intent);
                            }

                        }
                    });

                }


            }
        });


        // Runs after the receiver is open, so a refresh broadcast can arrive while this first load
        // is still in flight.
        dataLoad();


        return view;
    }

    private void chatContentOption(final ChatContent chatContent) {

        new BottomSheet.Builder(getActivity()).sheet(R.menu.chat_activity_sheet).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == R.id.copy) {

                    // Text is checked after the image, so when a message has both, the decoded
                    // text replaces the image URL; with neither, an empty string is copied.
                    String message = "";
                    if (!TextUtils.isEmpty(chatContent.getImage())) {
                        message = chatContent.getImage();
                    }
                    if (!TextUtils.isEmpty(chatContent.getText())) {
                        message = StringFunc.decodeString(chatContent.getText());
                    }

                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Pesan", message);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(mContext, "Dicopy ke Clipboard!", Toast.LENGTH_SHORT).show();

                }
            }
        }).show();

    }

    /**
     * Posts the same first-page request as dataLoad but merges rather than clearing: known uxids
     * are updated in place, new ones appended. It shows no progress, does not update the cache,
     * and ignores failures.
     */
    private void dataRefresh() {

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("content_room_uxid", mRoomUxid);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://")
                + "shop.example/olsapk/chat/chat_content_load_first/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String res = new String(response);

                JSONObject json;
                try {
                    json = new JSONObject(res);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response that is not JSON still scrolls the list to its end.
                    listView.smoothScrollToPosition(chatContentInfoAdapter.getCount());
                    return;
                }

                try {
                    JSONArray jsonArray = new JSONArray(json.getString("contents"));
                    if (jsonArray.length() > 0) {
                        // The page runs newest first, so it is walked from its end: new rows are
                        // appended oldest first.
                        for (int i = jsonArray.length() - 1; i >= 0; i--) {
                            ChatContent chatContent = new ChatContent(jsonArray.getString(i));
                            if (!chatContentInfoAdapter.exists(chatContent.getUxid())) {
                                chatContentInfoAdapter.add(chatContent);
                            } else {
                                chatContentInfoAdapter.update(chatContent);
                            }
                        }
                    }
                } catch (JSONException e) {

                }

                listView.smoothScrollToPosition(chatContentInfoAdapter.getCount());

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            }

            @Override
            public void onRetry(int retryNo) {

            }
        });

    }

    /**
     * Cached rows are shown at once, jumping straight to the newest row; the server request below
     * always runs afterwards and replaces them.
     */
    private void dataLoad() {

        // The cache key joins prefix and room id, e.g. "info_chat_content_json" + "info_A1".
        String data = appPreferences.getString("info_chat_content_json" + mRoomUxid, "");
        if (!TextUtils.isEmpty(data)) {

            JSONObject json = null;
            try {
                json = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A broken cache is skipped, the server load below still runs
            if (json != null) {
                try {
                    JSONArray jsonArray = new JSONArray(json.getString("contents"));
                    if (jsonArray.length() > 0) {
                        // addFirst reverses a newest-first page: [m3, m2, m1] builds [m3], then
                        // [m2, m3], then [m1, m2, m3].
                        for (int i = 0; i < jsonArray.length(); i++) {
                            ChatContent chatContent = new ChatContent(jsonArray.getString(i));
                            if (!chatContentInfoAdapter.exists(chatContent.getUxid())) {
                                chatContentInfoAdapter.addFirst(chatContent);
                            } else {
                                chatContentInfoAdapter.update(chatContent);
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }

            if (chatContentInfoAdapter.getCount() > 0) {
                listView.setSelection(chatContentInfoAdapter.getCount() - 1);
            }

        }



        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("content_room_uxid", mRoomUxid);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://")
                + "shop.example/olsapk/chat/chat_content_load_first/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // Shown here and hidden on both success and failure.
                progressViewBottom.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // The list is cleared before parsing, so the server page replaces the cached rows;
                // a response that is not JSON leaves the list empty.
                chatContentInfoAdapter.clear();

                progressViewBottom.setVisibility(View.GONE);
                String res = new String(response);

                JSONObject json;
                try {
                    json = new JSONObject(res);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listView.smoothScrollToPosition(chatContentInfoAdapter.getCount());
                    return;
                }

                try {
                    JSONArray jsonArray = new JSONArray(json.getString("contents"));
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            ChatContent chatContent = new ChatContent(jsonArray.getString(i));
                            if (!chatContentInfoAdapter.exists(chatContent.getUxid())) {
                                chatContentInfoAdapter.addFirst(chatContent);
                            } else {
                                chatContentInfoAdapter.update(chatContent);
                            }
                        }
                    }

                    // The raw response is cached only after every row parsed, so the next dataLoad
                    // replays exactly this page; a JSONException skips the save.
                    appPreferences.saveString("info_chat_content_json" + mRoomUxid, res);
                } catch (JSONException e) {

                }

                // Scrolls toward the end, where the newest row sits.
                listView.smoothScrollToPosition(chatContentInfoAdapter.getCount());

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressViewBottom.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });

    }

    /**
     * Requests the page before the first row, so the adapter needs at least one item when this
     * runs.
     */
    private void dataOlder() {

        // The row's id, not its uxid, is sent as last_id to mark where the older page starts.
        String lastId = chatContentInfoAdapter.getFirstItem().getId();

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("content_room_uxid", mRoomUxid);
        params.put("last_id", lastId);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://")
                + "shop.example/olsapk/chat/chat_content_load_older/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressViewBottom.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressViewBottom.setVisibility(View.GONE);
                String res = new String(response);

                JSONObject json;
                try {
                    json = new JSONObject(res);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                try {
                    JSONArray jsonArray = new JSONArray(json.getString("contents"));
                    if (jsonArray.length() > 0) {
                        // Each older row is put in front in page order, so an older page [m0, m-1]
                        // ahead of [m1, m2] gives [m-1, m0, m1, m2]. The list is not scrolled
                        // afterwards.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            ChatContent chatContent = new ChatContent(jsonArray.getString(i));
                            if (!chatContentInfoAdapter.exists(chatContent.getUxid())) {
                                chatContentInfoAdapter.addFirst(chatContent);
                            } else {
                                chatContentInfoAdapter.update(chatContent);
                            }
                        }
                    }
                } catch (JSONException e) {

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressViewBottom.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });

    }

    /**
     * Returns one field of a JSON object as a string, e.g. {"usr_uxid":"U9"} with "usr_uxid" gives
     * "U9". If the data is not a JSON object or lacks the key, it returns "".
     */
    private String getUsrInfo(String data, String type) {
        String result = "";

        try {
            result = new JSONObject(data).getString(type);
        } catch (JSONException e) {

        }

        return result;
    }

}
