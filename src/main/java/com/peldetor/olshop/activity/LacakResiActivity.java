/*
 * Fetches the tracking history of one shipment and shows it as a vertical timeline. onCreate reads
 * the courier and waybill extras and passes them to waybill, which posts them to the server. The
 * response handler turns each element of the "manifests" array into a ResiManifest, converts it
 * with createTimelineRow into a row appended to timelineRowsList, and after the loop waybillShow
 * binds that list to the ListView through a timeline adapter. The manifest_id counter is shared
 * state that gives rows ids in creation order. A network failure shows a message and closes the
 * screen.
 */
package com.peldetor.olshop.activity;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.peldetor.olshop.R;
import com.peldetor.olshop.model.ResiManifest;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppPreferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.qap.ctimelineview.TimelineRow;
import org.qap.ctimelineview.TimelineViewAdapter;

public class LacakResiActivity extends AppCompatActivity {

    /**
     * The empty defaults are what get posted when the launching intent lacks the "waybill" or
     * "courier" extra.
     */
    String waybill_number = "";
    String courier_code = "";
    /**
     * Next row id for createTimelineRow. It grows by one per row and is never reset, so rows get
     * ids 0, 1, 2 and so on for the life of this activity.
     */
    int manifest_id = 0;

    Context mContext;
    AppPreferences appPreferences;
    ProgressView progressViewTop;
    NestedScrollView nestedScrollView;

    /**
     * Filled inside onSuccess before waybillShow runs; the adapter is built over this same list
     * instance.
     */
    private ArrayList<TimelineRow> timelineRowsList = new ArrayList<>(); // holds rows to display
    ArrayAdapter<TimelineRow> timelineAdapter; //adapter class in lib for row population

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_lacak_resi_activity);

        mContext = this;
        appPreferences = new AppPreferences(mContext);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Get extras
        Bundle extras = getIntent().getExtras();
        // Missing extras leave the empty defaults in place, and the request is still sent with
        // them.
        if (extras != null && !extras.isEmpty()) {
            if (extras.containsKey("waybill")) {
                waybill_number = extras.getString("waybill");
            }
            if (extras.containsKey("courier")) {
                courier_code = extras.getString("courier");
            }
        }

        progressViewTop = findViewById(R.id.progressViewTop);
        nestedScrollView = findViewById(R.id.nestedScrollView);

        // The request starts only after progressViewTop is looked up, because the handler's
        // onStart makes that view visible.
        waybill(courier_code, waybill_number);

    }

    /**
     * Turns one manifest entry into a display row and consumes one id from manifest_id. The date
     * and time strings are joined with a single space so they fit the "yyyy-MM-dd HH:mm" pattern.
     * If parsing fails the exception is swallowed and this method sets no date on the row.
     */
    private TimelineRow createTimelineRow(ResiManifest manifest) {
        TimelineRow myRow = new TimelineRow(manifest_id);
        manifest_id++;

        String myDateText = manifest.getManifestDate() + " " + manifest.getManifestTime();
        SimpleDateFormat myDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            myRow.setDate(myDateFormat.parse(myDateText));
        } catch (ParseException e) {
        }
        myRow.setTitle(manifest.getCityName());
        myRow.setDescription(manifest.getManifestDescription());
        // Every row gets the same bundled default picture, decoded afresh on each call.
        myRow.setImage(BitmapFactory.decodeResource(getResources(), R.drawable.product_default));

        // colors and sizes of the row
        myRow.setBellowLineColor(Color.parseColor("#00695C"));
        myRow.setBellowLineSize(10);
        myRow.setImageSize(64);
        myRow.setDateColor(Color.GRAY);
        myRow.setTitleColor(Color.BLACK);
        myRow.setDescriptionColor(Color.parseColor("#004D40"));
        return myRow;
    }

    /**
     * Builds a new adapter over timelineRowsList and attaches it to the list view. It is reached
     * only after at least one row has been added.
     */
    private void waybillShow() {

        timelineAdapter = new TimelineViewAdapter(LacakResiActivity.this, 0, timelineRowsList, true);
        ListView timelineListView = findViewById(R.id.timeline_listView);
        timelineListView.setAdapter(timelineAdapter);
    }

    private void waybill(String courier, String waybill) {

        AsyncHttpClient myClient = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        myClient.setCookieStore(myCookieStore);

        RequestParams myRequestParams = new RequestParams();
        myRequestParams.put("courier", courier);
        myRequestParams.put("waybill", waybill);

        AppPreferences appPreferences = new AppPreferences(mContext);
        String protocolHost = appPreferences.getString("protocolHost", "https://");
        myClient.post(protocolHost + "store.example/location/waybill/", myRequestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressViewTop.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                // The progress bar is hidden before parsing, so it disappears even when the body
                // is not valid JSON.
                progressViewTop.setVisibility(View.GONE);

                String result = new String( responseBody );
                String status = "";
                String message = "";

                JSONObject responseObj = null;
                try {
                    responseObj = new JSONObject(result);

                    // This nested try means a missing or malformed "manifests" entry skips the
                    // timeline but still lets "message" and "status" be read below.
                    String manifests_str="";
                    JSONArray manifests_arr=null;
                    try {
                        manifests_str = responseObj.getString("manifests");
                        manifests_arr = new JSONArray(manifests_str);

                        // With an empty array waybillShow is not called, so the list view never
                        // receives an adapter.
                        if(manifests_arr.length()>0)
                        {
                            for (int i = 0; i < manifests_arr.length(); i++) {

                                String manifest_str = manifests_arr.getString(i);
                                // Each array element is handed to ResiManifest as its JSON text.
                                ResiManifest resiManifest = new ResiManifest(manifest_str);

                                TimelineRow timelineRow = createTimelineRow(resiManifest);
                                timelineRowsList.add(timelineRow);
                            }

                            waybillShow();
                        }

                    } catch (JSONException e) {
                    }

                    // A server "message" is shown as a toast whether or not any manifests were
                    // found.
                    try {
                        message = responseObj.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                    }

                    try {
                        status = responseObj.getString("status");
                        if (status.equals("success"));
                        {
                        }
                    } catch (JSONException e) {
                    }

                } catch (JSONException e) {
                    // Only a body that cannot be parsed as a JSON object reaches this catch and
                    // gets the generic retry message.
                    Toast.makeText(mContext, "Gagal mendapatkan data, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                progressViewTop.setVisibility(View.GONE);
                Toast.makeText(mContext, "Gagal mendapatkan data, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                // After a network or HTTP failure the screen closes, returning the user to the
                // previous activity.
                finish();
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }
}
