/*
 * Shows a modal form for one order item's quantity and note, and saves it to the shop server
 * either as a new item (add) or as an update to an existing item (edit). Both methods build the
 * same dialog layout. Minus and plus buttons step the quantity by one. The save action copies the
 * field values into the passed Item and posts them. On a "success" status the returned order, item
 * list and bank list are parsed and handed to the caller's OnItemEdit, the raw response is cached
 * in preferences under a per-user key, and the dialog closes.
 */
package com.peldetor.olshop.controller;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldetor.olshop.R;
import com.peldetor.olshop.component.LoadingView;
import com.peldetor.olshop.model.Bank;
import com.peldetor.olshop.model.Item;
import com.peldetor.olshop.model.Order;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.util.NumberUSDTextWatcher;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.myutils.AppPreferences;
import com.norritec.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemForm {
    /**
     * Receives the result of a successful save: the order rebuilt from the server response, every
     * item of that order, and the bank list. It is not called when the request fails, the status
     * is not "success", or the response cannot be parsed.
     */
    public interface OnItemEdit
    {
        void onSave(Order order, LinkedList<Item> itemLinkedList, LinkedList<Bank> bankLinkedList);
    }
    
    /**
     * Used for the dialog theme, loading views, font assets, cookie store and preferences, so it
     * must stay valid while a dialog or request is alive.
     */
    Context mContext;
    /**
     * Shared by every dialog this instance opens, not kept per dialog. It starts true, the plus
     * and minus buttons set it to false, and focusing the amount field sets it back to true.
     */
    boolean isAmountEdit = true;
    /**
     * Field-level preferences used to store the raw save response; the request code reads the host
     * from a separate local instance.
     */
    AppPreferences appPreferences;
    
    /**
     * Only stores the context and creates the preferences wrapper; nothing is shown until add or
     * edit is called.
     */
    public ItemForm(Context mContext)
    {
        this.mContext = mContext;
        appPreferences = new AppPreferences(this.mContext);
    }

    /**
     * Opens the item form for an item that is not yet in the order. On save it posts the order id,
     * product id, amount and note, so the item must already carry its order and product ids.
     */
    public void add(final Item item, final OnItemEdit onItemEdit)
    {
        // onBuildDone runs with the built dialog and wires every view of the frm_item_edit_form
        // layout set below; the views are looked up there, not in add itself.
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // The font is loaded from the app assets again each time a form is built and is
                // applied only to the product name.
                Typeface typefaceBebasNeue = Typeface.createFromAsset(mContext.getAssets(), "BEBAS.ttf");
                 // bebasneue

                TextView txtProductName = dialog.findViewById(R.id.txtProductName);
                txtProductName.setTypeface(typefaceBebasNeue);
                txtProductName.setText(item.getProductName());

                final EditText edtOrderItemAmount = dialog.findViewById(R.id.edtOrderItemAmount);
                // The formatting watcher is attached before the first setText, so the initial
                // value also passes through it. The watcher added below is attached after it and
                // misses that initial text.
                edtOrderItemAmount.addTextChangedListener(new NumberUSDTextWatcher(edtOrderItemAmount));
                String sAmount = StringFunc.toDollar(item.getAmount());
                edtOrderItemAmount.setText(sAmount);

                // Gaining focus marks any following change in the field as typed by the user.
                edtOrderItemAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus){
                            isAmountEdit = true;
                        }
                    }
                });

                edtOrderItemAmount.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if(isAmountEdit) {

                        }
                    }
                });

                // The note starts with the item's current note and is trimmed when saved.
                final EditText edtOrderItemNote = dialog.findViewById(R.id.edtOrderItemNote);
                edtOrderItemNote.setText(item.getNote());

                // Lowers the amount by one only while it is above 1. For example 3 becomes 2 and 1
                // stays 1, but 1.5 becomes 0.5, because the field holds a decimal value, not a
                // whole count.
                final ImageButton buttonMinus = dialog.findViewById(R.id.buttonMinus);
                buttonMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Marks the change that follows as coming from a button, not from typing.
                        isAmountEdit = false;
                        String amountText = edtOrderItemAmount.getText().toString().trim();
                        // The text is in dollar format, so it is converted to a number before
                        // stepping and converted back to dollar text afterwards.
                        Double amount = StringFunc.dollarToDouble(amountText);
                        if (amount > 1){
                            amount--;
                            edtOrderItemAmount.setText(StringFunc.toDollar(amount));
                        }
                    }
                });

                // Raises the amount by one with no upper limit, for example 2 becomes 3 and 2.5
                // becomes 3.5.
                final ImageButton buttonPlus = dialog.findViewById(R.id.buttonPlus);
                buttonPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        isAmountEdit = false;
                        String amountText = edtOrderItemAmount.getText().toString().trim();
                        Double amount = StringFunc.dollarToDouble(amountText);
                        amount++;
                        edtOrderItemAmount.setText(StringFunc.toDollar(amount));
                    }
                });

                // Save reads both fields back into the passed Item before any check. The caller's
                // Item therefore holds the edited amount and note even when no request is sent or
                // the request fails.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Double dAmount = StringFunc.dollarToDouble(edtOrderItemAmount.getText().toString().trim());
                        item.setAmount(dAmount);
                        item.setNote(edtOrderItemNote.getText().toString().trim());
                        // Nothing is sent, and no message is shown, when the amount is zero or
                        // less or the product price is not positive; the dialog just stays open.
                        if(item.getAmount() > 0 && item.getProductPrice() > 0) {
                            // A new loading view is created for each save press and is shown when
                            // the request starts and hidden on failure or success.
                            final LoadingView loadingView = new LoadingView(mContext);
                            // get data
                            AsyncHttpClient myClient = new AsyncHttpClient();
                            // persistent session cookie
                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                            // The persistent cookie store sends the session cookies that are kept
                            // on the device with the request.
                            myClient.setCookieStore(myCookieStore);
                            // params
                            RequestParams params = new RequestParams();
                            params.put("item_order_uxid", item.getOrderUxid());
                            params.put("item_product_uxid", item.getProductUxid());
                            params.put("item_amount", item.getAmount());
                            params.put("item_note", item.getNote());
                            // url
                            AppPreferences appPreferences = new AppPreferences(mContext);
                            String ENDPOINT_ITEM_ADD = appPreferences.getString("protocolHost", "https://") + "market.example/olsapk/olshop/item_add/";
                            myClient.post(ENDPOINT_ITEM_ADD, params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    loadingView.show();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                                      Throwable error) {
                                    // On an HTTP failure only the loading view is hidden; the
                                    // dialog stays open and the callback is not called.
                                    loadingView.hide();
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    loadingView.hide();
                                    // The body is decoded with the platform default charset before
                                    // being parsed as JSON.
                                    String sJson = new String(responseBody);
                                    try {
                                        // convert to json
                                        JSONObject json = new JSONObject(sJson);
                                        String status = json.getString("status");
                                        // Any status other than "success" leaves the dialog open
                                        // with no callback and nothing cached.
                                        if (status.equals("success")){
                                            String sOrderInfo = json.getString("order_info");
                                            Order order = new Order(sOrderInfo);
                                            // The item list is read as text and parsed again as an
                                            // array. Each element is read as a string and handed
                                            // to the Item constructor, keeping the server's order.
                                            // An empty array gives an empty list.
                                            String sItemList = json.getString("item_list");
                                            LinkedList<Item> itemLinkedList = new LinkedList<Item>();
                                            JSONArray JSONItemList = new JSONArray(sItemList);
                                            int aryCount = JSONItemList.length();
                                            if (aryCount > 0){
                                                for (int ii = 0; ii < JSONItemList.length(); ii++){
                                                    String sItemListJSON = JSONItemList.getString(ii);
                                                    Item itemNew = new Item(sItemListJSON);
                                                    itemLinkedList.add(itemNew);
                                                }
                                            }
                                            // bank list
                                            String sBankList = json.getString("bank_list");
                                            LinkedList<Bank> bankLinkedList = new LinkedList<Bank>();
                                            JSONArray JSONBankList = new JSONArray(sBankList);
                                            int bankCount = JSONBankList.length();
                                            if (bankCount > 0){
                                                for (int ii = 0; ii < bankCount; ii++){
                                                    String sBankListJSON = JSONBankList.getString(ii);
                                                    Bank bankNew = new Bank(sBankListJSON);
                                                    bankLinkedList.add(bankNew);
                                                }
                                            }
                                            // The callback runs before the response is cached and
                                            // before the dialog closes. The cache key is the
                                            // stored otl_uxid value plus "_order_data", so with
                                            // otl_uxid "u1" the whole response is saved under
                                            // "u1_order_data". The edit save writes to the same
                                            // key.
                                            onItemEdit.onSave(order,itemLinkedList, bankLinkedList);
                                            // save data to sharedpreferences
                                            ItemForm.this.appPreferences.saveString(ItemForm.this.appPreferences.getString("otl_uxid", "") + "_order_data", sJson);
                                            dialog.dismiss();
                                        }
                                    } catch (JSONException e) {
                                        //
                                    }
                                }

                                @Override
                                public void onRetry(int retryNo) {
                                    //
                                }
                            });
                        }
                    }
                });

                // The neutral action only closes the dialog; item changes are written only when
                // save is pressed.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // The note field takes the first focus with its text selected, so the amount
                // field's focus listener does not run when the form opens.
                edtOrderItemNote.setSelectAllOnFocus(true);
                edtOrderItemNote.requestFocus();
            }
        };

        // Sets the positive (save) and neutral (close) button labels, the form layout, then builds
        // the dialog and shows it.
        builder.positiveAction("SIMPAN").neutralAction("TUTUP");
        builder.contentView(R.layout.frm_item_edit_form);
        builder.build(mContext).show();
    }

    /**
     * Same form as add, but the request goes to the update endpoint and identifies the row only by
     * the item's own uxid, so the item must already exist on the server. The response is handled
     * exactly as in add: callback, cache under the same key, then dismiss.
     */
    public void edit(final Item item, final OnItemEdit onItemEdit)
    {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                Typeface typefaceBebasNeue = Typeface.createFromAsset(mContext.getAssets(), "BEBAS.ttf");
                // bebasneue

                TextView txtProductName = dialog.findViewById(R.id.txtProductName);
                txtProductName.setTypeface(typefaceBebasNeue);
                txtProductName.setText(item.getProductName());

                final EditText edtOrderItemAmount = dialog.findViewById(R.id.edtOrderItemAmount);
                edtOrderItemAmount.addTextChangedListener(new NumberUSDTextWatcher(edtOrderItemAmount));
                String sAmount = StringFunc.toDollar(item.getAmount());
                edtOrderItemAmount.setText(sAmount);

                edtOrderItemAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus){
                            isAmountEdit = true;
                        }
                    }
                });

                edtOrderItemAmount.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if(isAmountEdit) {

                        }
                    }
                });

                final EditText edtOrderItemNote = dialog.findViewById(R.id.edtOrderItemNote);
                edtOrderItemNote.setText(item.getNote());

                // Same step rule as in add: the amount is lowered by one only while it is above 1.
                final ImageButton buttonMinus = dialog.findViewById(R.id.buttonMinus);
                buttonMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        isAmountEdit = false;
                        String amountText = edtOrderItemAmount.getText().toString().trim();
                        Double amount = StringFunc.dollarToDouble(amountText);
                        if (amount > 1){
                            amount--;
                            edtOrderItemAmount.setText(StringFunc.toDollar(amount));
                        }
                    }
                });

                final ImageButton buttonPlus = dialog.findViewById(R.id.buttonPlus);
                buttonPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        isAmountEdit = false;
                        String amountText = edtOrderItemAmount.getText().toString().trim();
                        Double amount = StringFunc.dollarToDouble(amountText);
                        amount++;
                        edtOrderItemAmount.setText(StringFunc.toDollar(amount));
                    }
                });

                // As in add, the amount and note are copied into the item before checking that the
                // amount and price are positive.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Double dAmount = StringFunc.dollarToDouble(edtOrderItemAmount.getText().toString().trim());
                        item.setAmount(dAmount);
                        item.setNote(edtOrderItemNote.getText().toString().trim());
                        if(item.getAmount() > 0 && item.getProductPrice() > 0) {
                            final LoadingView loadingView = new LoadingView(mContext);
                            // get data
                            AsyncHttpClient myClient = new AsyncHttpClient();
                            // persistent session cookie
                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                            myClient.setCookieStore(myCookieStore);
                            // params
                            RequestParams params = new RequestParams();
                            // Unlike add, no order or product id is sent; the server finds the row
                            // by item_uxid alone.
                            params.put("item_uxid", item.getUxid());
                            params.put("item_amount", item.getAmount());
                            params.put("item_note", item.getNote());
                            // url
                            AppPreferences appPreferences = new AppPreferences(mContext);
                            // The host comes from the protocolHost preference as in add, but the
                            // path points to the update endpoint.
                            String ENDPOINT_ITEM_UPDATE = appPreferences.getString("protocolHost", "https://") + "market.example/olsapk/olshop/item_update/";
                            myClient.post(ENDPOINT_ITEM_UPDATE, params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    loadingView.show();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                                      Throwable error) {
                                    loadingView.hide();
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    loadingView.hide();
                                    String sJson = new String(responseBody);
                                    try {
                                        // convert to json
                                        JSONObject json = new JSONObject(sJson);
                                        String status = json.getString("status");
                                        if (status.equals("success")){
                                            String sOrderInfo = json.getString("order_info");
                                            Order order = new Order(sOrderInfo);
                                            String sItemList = json.getString("item_list");
                                            LinkedList<Item> itemLinkedList = new LinkedList<Item>();
                                            JSONArray JSONItemList = new JSONArray(sItemList);
                                            int aryCount = JSONItemList.length();
                                            if (aryCount > 0){
                                                for (int ii = 0; ii < JSONItemList.length(); ii++){
                                                    String sItemListJSON = JSONItemList.getString(ii);
                                                    Item itemNew = new Item(sItemListJSON);
                                                    itemLinkedList.add(itemNew);
                                                }
                                            }
                                            // bank list
                                            String sBankList = json.getString("bank_list");
                                            LinkedList<Bank> bankLinkedList = new LinkedList<Bank>();
                                            JSONArray JSONBankList = new JSONArray(sBankList);
                                            int bankCount = JSONBankList.length();
                                            if (bankCount > 0){
                                                for (int ii = 0; ii < bankCount; ii++){
                                                    String sBankListJSON = JSONBankList.getString(ii);
                                                    Bank bankNew = new Bank(sBankListJSON);
                                                    bankLinkedList.add(bankNew);
                                                }
                                            }
                                            // The order, items and banks handed to the callback
                                            // come from the server response, not from the edited
                                            // item.
                                            onItemEdit.onSave(order,itemLinkedList, bankLinkedList);
                                            // save data to sharedpreferences
                                            ItemForm.this.appPreferences.saveString(ItemForm.this.appPreferences.getString("otl_uxid", "") + "_order_data", sJson);
                                            dialog.dismiss();
                                        }
                                    } catch (JSONException e) {
                                        //
                                    }
                                }

                                @Override
                                public void onRetry(int retryNo) {
                                    //
                                }
                            });
                        }
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                edtOrderItemNote.setSelectAllOnFocus(true);
                edtOrderItemNote.requestFocus();
            }
        };

        builder.positiveAction("SIMPAN").neutralAction("TUTUP");
        builder.contentView(R.layout.frm_item_edit_form);
        builder.build(mContext).show();
    }

}
