/*
 * Shows one order taken from the order_uxid extra: onCreate binds the views and wires the buttons,
 * then openOrder draws any cached copy and posts the uxid to the server. Every draw goes through
 * showOrder, which stores the order in mOrder and rebuilds the item, bank and address views. The
 * shipping, track and chat handlers all read mOrder, so they rely on showOrder having run. Two
 * preference keys carry state out of this screen: the uxid plus "_info" caches the order JSON, and
 * "order_uxid_delete" tells the order list which row to drop.
 */
package com.peldetor.olshop.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.peldetor.olshop.R;
import com.peldetor.olshop.chat.activity.ChatOrderActivity;
import com.peldetor.olshop.controller.ItemForm;
import com.peldetor.olshop.controller.OrderShippingAddressForm;
import com.peldetor.olshop.model.Bank;
import com.peldetor.olshop.model.Item;
import com.peldetor.olshop.model.Order;
import com.norritec.myutils.AppPreferences;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one order: its items, the banks to pay to and the shipping address. Items and the
 * address can be edited, the waybill tracked and the order chat opened.
 */
public class OrderViewActivity extends AppCompatActivity {

    /**
     * Used both as the server request parameter and as the prefix of the cache key.
     */
    String mOrderUxid = "";
    /**
     * Set only when the order_uxid extra is present; without it onCreate finishes the screen.
     */
    boolean existsForOpen = false;
    /** Started from the order chat: the chat action then just goes back to it. */
    boolean runFromChat = false;
    /**
     * Replaced on each showOrder call, whether the data comes from the cache, the server or one of
     * the edit forms.
     */
    Order mOrder;

    Context mContext;
    AppPreferences appPreferences;
    LinearLayout layoutOrder, layoutItems, layoutBanks;
    TextView txtNumber, txtName, txtStatus, txtDate, txtTotal, txtAddress;
    View buttonTrack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_order_view_activity);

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

        // A run_from extra equal to "chat" sets runFromChat; any other value leaves it false.
        Bundle extras = getIntent().getExtras();
        if (extras != null && !extras.isEmpty()) {
            if (extras.containsKey("order_uxid")) {
                mOrderUxid = extras.getString("order_uxid");
                existsForOpen = true;
            }
            if (extras.containsKey("run_from")) {
                runFromChat = extras.getString("run_from").equals("chat");
            }
        }

        // These views are looked up once here and then reused by every showOrder call.
        layoutOrder = findViewById(R.id.layoutOrder);
        layoutItems = findViewById(R.id.layoutItems);
        layoutBanks = findViewById(R.id.layoutBanks);
        txtNumber = findViewById(R.id.txtNumber);
        txtName = findViewById(R.id.txtName);
        txtStatus = findViewById(R.id.txtStatus);
        txtDate = findViewById(R.id.txtDate);
        txtTotal = findViewById(R.id.txtTotal);
        txtAddress = findViewById(R.id.txtAddress);
        buttonTrack = findViewById(R.id.buttonTrack);

        findViewById(R.id.buttonShipping).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The form gets the order on screen; when it reports an update, the returned
                // order, items and banks replace everything drawn.
                new OrderShippingAddressForm(mContext).open(mOrder, new OrderShippingAddressForm.OnUpdate() {
                    @Override
                    public void onResponse(Order order, LinkedList<Item> itemList, LinkedList<Bank> bankList) {
                        showOrder(order, itemList, bankList);
                    }
                });
            }
        });

        buttonTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tracking screen gets this order's waybill and courier. The button only shows
                // when a waybill is set (see showOrder).
                Intent intent = new Intent(mContext, LacakResiActivity.class);
                intent.putExtra("waybill", mOrder.getWaybill());
                intent.putExtra("courier", mOrder.getCourier());
                startActivity(intent);
            }
        });

        findViewById(R.id.buttonChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (runFromChat) {
                    // The order chat is right below this screen.
                    finish();
                } else {
                    // The chat screen is told it was opened from here and gets the order number as
                    // its title. Its own chat action can then come back to this screen.
                    Intent intent = new Intent(mContext, ChatOrderActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("order_uxid", mOrder.getUxid());
                    intent.putExtra("title", mOrder.getNumber());
                    intent.putExtra("run_from", "OrderView");
                    startActivity(intent);
                }
            }
        });

        // Without an order_uxid extra there is no order to show.
        if (existsForOpen) {
            openOrder();
        } else {
            finish();
        }
    }

    /**
     * Shows the cached order (only order_info is cached, as ChatOrderActivity does), then the
     * server's order with its items and banks.
     */
    private void openOrder() {

        // The cached copy is drawn with empty item and bank lists, so those sections stay empty
        // until the server answers.
        String json = appPreferences.getString(mOrderUxid + "_info", "");
        if (!TextUtils.isEmpty(json)) {
            showOrder(new Order(json), new LinkedList<Item>(), new LinkedList<Bank>());
        }

        AsyncHttpClient client = new AsyncHttpClient();
        // The persistent cookie store sends the cookies saved from earlier requests along with
        // this one.
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        params.put("order_uxid", mOrderUxid);

        // Only the scheme prefix comes from the protocolHost preference, and it defaults to a
        // plain scheme; the rest of the address is fixed.
        String url = appPreferences.getString("protocolHost", "https://") + "store.example/olsapk/olshop/order_view/";
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                JSONObject jsonObject;
                // A body that is not a JSON object is dropped, and whatever is already on screen
                // stays.
                try {
                    jsonObject = new JSONObject(new String(responseBody));
                } catch (JSONException e) {
                    return;
                }

                // A message, if present, is shown as a toast whatever the status; if it is
                // missing, nothing is shown.
                try {
                    String message = jsonObject.getString("message");
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {}

                try {
                    String status = jsonObject.getString("status");
                    // On success, item_list and bank_list are read as strings and parsed as JSON
                    // arrays, and each element string builds one Item or Bank. A parse error
                    // anywhere here skips both the draw and the cache save.
                    if (status.equals("success")) {

                        String order_info = jsonObject.getString("order_info");

                        LinkedList<Item> itemList = new LinkedList<Item>();
                        JSONArray itemArr = new JSONArray(jsonObject.getString("item_list"));
                        for (int i = 0; i < itemArr.length(); i++) {
                            itemList.add(new Item(itemArr.getString(i)));
                        }

                        LinkedList<Bank> bankList = new LinkedList<Bank>();
                        JSONArray bankArr = new JSONArray(jsonObject.getString("bank_list"));
                        for (int i = 0; i < bankArr.length(); i++) {
                            bankList.add(new Bank(bankArr.getString(i)));
                        }

                        // The order is drawn before the cache is written, so the next opening
                        // shows this same order_info straight away.
                        showOrder(new Order(order_info), itemList, bankList);

                        // SAVE LOCAL
                        appPreferences.saveString(mOrderUxid + "_info", order_info);
                    } else {
                        // The order is gone (or not the user's): the order list drops its row
                        // on resume.
                        appPreferences.saveString("order_uxid_delete", mOrderUxid);
                        // The order has already been marked for deletion above, so the list can
                        // drop it once this screen closes.
                        finish();
                    }
                } catch (JSONException e) {}
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The cached order, if any, stays on screen.
            }
        });
    }

    /**
     * May run several times on one screen: once from the cache, once from the server and again
     * after each edit. Each call clears the item and bank containers first so rows are not
     * duplicated.
     */
    private void showOrder(Order order, LinkedList<Item> itemList, LinkedList<Bank> bankList) {

        mOrder = order;

        txtNumber.setText(order.getNumber());
        txtName.setText(order.getName());
        txtStatus.setText(order.getStatus());
        // The timestamp is in Unix seconds and TimeFunc formats it in the device's time zone, e.g.
        // "07-03-2024 14:05".
        txtDate.setText(TimeFunc.getDateTime(order.getTimestamp()));
        txtTotal.setText(StringFunc.toRupiah(order.getTotal()));

        LayoutInflater inflater = LayoutInflater.from(mContext);

        layoutItems.removeAllViews();
        for (final Item item : itemList) {
            View row = inflater.inflate(R.layout.act_order_view_item, layoutItems, false);
            ((TextView) row.findViewById(R.id.txtItemProduct)).setText(item.getProductName());
            ((TextView) row.findViewById(R.id.txtItemAmount)).setText(StringFunc.toDollar(item.getAmount()) + " " + item.getProductUnit() + " x " + StringFunc.toRupiah(item.getProductPrice() - item.getDiscountPriceUnit()));
            ((TextView) row.findViewById(R.id.txtItemTotal)).setText(StringFunc.toRupiah(item.getTotal()));
            TextView txtItemNote = row.findViewById(R.id.txtItemNote);
            txtItemNote.setText(item.getNote());
            // An empty note hides its view, so rows without notes have no blank line.
            txtItemNote.setVisibility(TextUtils.isEmpty(item.getNote()) ? View.GONE : View.VISIBLE);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item form returns a fresh order with its item and bank lists, and
                    // showOrder redraws the whole screen from them, rebuilding this row too.
                    new ItemForm(mContext).edit(item, new ItemForm.OnItemEdit() {
                        @Override
                        public void onSave(Order order, LinkedList<Item> itemLinkedList, LinkedList<Bank> bankLinkedList) {
                            showOrder(order, itemLinkedList, bankLinkedList);
                        }
                    });
                }
            });
            layoutItems.addView(row);
        }

        layoutBanks.removeAllViews();
        for (Bank bank : bankList) {
            TextView row = (TextView) inflater.inflate(R.layout.act_order_view_bank, layoutBanks, false);
            // Each bank is one line: name, account number, "a.n." and the owner.
            row.setText(bank.getName() + " " + bank.getNumber() + " a.n. " + bank.getOwner());
            layoutBanks.addView(row);
        }

        // Recipient, phone and the address lines that are filled, one per line.
        StringBuilder address = new StringBuilder();
        String[] lines = {order.getShippingRealname(), order.getShippingPhone(),
                order.getShippingAddress1(), order.getShippingAddress2(), order.getShippingAddress3(),
                order.getShippingAddress4(), order.getShippingAddress5()};
        // Empty fields are skipped, and a newline goes only between kept lines. With just the
        // name, phone and first address line filled, the text is three lines with no blank or
        // trailing line.
        for (String line : lines) {
            if (!TextUtils.isEmpty(line)) {
                if (address.length() > 0) {
                    address.append("\n");
                }
                address.append(line);
            }
        }
        txtAddress.setText(address.toString());

        // Tracking is offered only once the order has a waybill.
        buttonTrack.setVisibility(TextUtils.isEmpty(order.getWaybill()) ? View.GONE : View.VISIBLE);

        // The order layout becomes visible here, so it appears only after a first order has been
        // drawn.
        layoutOrder.setVisibility(View.VISIBLE);
    }
}
