/*
 * Shows a dialog where the user edits an order's shipping recipient and address, then posts the
 * result to the shop server and returns the refreshed order, item list and bank list through a
 * callback. open copies the order's province, city and subdistrict into fields and builds the
 * dialog. Tapping the destination row starts a chain of three pickers, province then city then
 * subdistrict, which rewrite those fields and the matching address boxes. Saving writes the fields
 * and box texts into the Order and sends them. A success reply replaces the order and lists.
 */
package com.peldetor.olshop.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.peldetor.olshop.R;
import com.peldetor.olshop.component.LoadingView;
import com.peldetor.olshop.model.Bank;
import com.peldetor.olshop.model.City;
import com.peldetor.olshop.model.Item;
import com.peldetor.olshop.model.Order;
import com.peldetor.olshop.model.Province;
import com.peldetor.olshop.model.Subdistrict;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.AppPreferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.pixplicity.fontview.FontAppCompatTextView;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderShippingAddressForm {
    /**
     * Fields below are shared by every dialog this instance opens; each call to open overwrites
     * the destination fields and rebinds the view fields to the new dialog.
     */
    Context mContext;
    Loading loading;
    LinearLayout layOrderDestination;
    FontAppCompatTextView txtDestinationProvinceName, txtDestinationCityName, txtDestinationSubdistrictName;
    EditText edtOrderShippingAddress1, edtOrderShippingAddress2, edtOrderShippingAddress3, edtOrderShippingAddress4, edtOrderShippingAddress5;
    /**
     * These start empty, and open overwrites them from the order, so they may become null if the
     * order's getters return null. TextUtils.isEmpty treats null and "" alike.
     */
    String mDestinationProvinceInfoId = "", mDestinationProvinceInfoName = "";
    String mDestinationCityInfoId = "", mDestinationCityInfoName = "", mDestinationCityType = "";
    String mDestinationSubdistrictInfoId = "", mDestinationSubdistrictInfoName = "";
    Order mOrder = new Order();
    /**
     * Kept across saves: a successful reply clears and refills this same list instance, so a list
     * handed to an earlier callback is emptied and refilled too.
     */
    LinkedList<Item> mItemList = new LinkedList<Item>();
    /**
     * Unlike mItemList, a successful reply replaces this with a new list, so a list from an
     * earlier callback keeps its old contents.
     */
    LinkedList<Bank> mBankList = new LinkedList<Bank>();

    public OrderShippingAddressForm(Context context) {
        this.mContext = context;
        loading = new Loading(mContext);
    }

    /**
     * The Order passed here is the object the save step writes into, so the caller's instance gets
     * the edited values even if the request later fails. The destination ids and names are copied
     * into fields so picker choices can be discarded by closing the dialog without saving.
     */
    public void open(Order order, final OnUpdate onUpdate) {
        this.mOrder = order;
        this.mDestinationProvinceInfoId = this.mOrder.getShippingProvinceId();
        this.mDestinationProvinceInfoName = this.mOrder.getShippingProvinceName();
        this.mDestinationCityInfoId = this.mOrder.getShippingCityId();
        this.mDestinationCityInfoName = this.mOrder.getShippingCityName();
        this.mDestinationCityType = this.mOrder.getShippingCityType();
        this.mDestinationSubdistrictInfoId = this.mOrder.getShippingSubdistrictId();
        this.mDestinationSubdistrictInfoName = this.mOrder.getShippingSubdistrictName();
        // onBuildDone runs once builder.build has inflated the content view, so every findViewById
        // below can reach the views of the form layout.
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                txtDestinationProvinceName = dialog.findViewById(R.id.txtDestinationProvinceName);
                txtDestinationCityName = dialog.findViewById(R.id.txtDestinationCityName);
                txtDestinationSubdistrictName = dialog.findViewById(R.id.txtDestinationSubdistrictName);

                // Only the province row gets placeholder text when empty; city and subdistrict
                // rows keep whatever the layout supplies.
                if (!TextUtils.isEmpty(mDestinationProvinceInfoName)) {
                    txtDestinationProvinceName.setText(mDestinationProvinceInfoName);
                } else {
                    txtDestinationProvinceName.setText("Pilih Lokasi");
                }
                if (!TextUtils.isEmpty(mDestinationCityInfoName)) {
                    txtDestinationCityName.setText(mDestinationCityInfoName);
                }
                if (!TextUtils.isEmpty(mDestinationSubdistrictInfoName)) {
                    txtDestinationSubdistrictName.setText(mDestinationSubdistrictInfoName);
                }

                layOrderDestination = dialog.findViewById(R.id.layOrderDestination);
                // This listener reads the address boxes only when tapped, by which point the
                // assignments further down in onBuildDone have already run.
                layOrderDestination.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The province box's current text seeds the province search, so whatever
                        // the user typed there narrows the picker list.
                        String provinceSearchTerm = edtOrderShippingAddress4.getText().toString().trim();
                        ProvinceSelectModal provinceSelectModal = new ProvinceSelectModal(mContext);
                        provinceSelectModal.open(provinceSearchTerm, new ProvinceSelectModal.OnSelect() {
                            @Override
                            public void onClick(Province province) {
                                mDestinationProvinceInfoId = province.getInfoId();
                                mDestinationProvinceInfoName = province.getInfoName();
                                txtDestinationProvinceName.setText(mDestinationProvinceInfoName);
                                // REMOVE CHILDREN
                                txtDestinationCityName.setText("");
                                mDestinationCityInfoId = "";
                                mDestinationCityInfoName = "";
                                mDestinationCityType = "";
                                txtDestinationSubdistrictName.setText("");
                                mDestinationSubdistrictInfoId = "";
                                mDestinationSubdistrictInfoName = "";
                                // The city search term is read from box 3 before anything
                                // overwrites it. Box 4 is only replaced with the chosen province
                                // name on the next line.
                                final String citySearchTerm = edtOrderShippingAddress3.getText().toString().trim();
                                edtOrderShippingAddress4.setText(mDestinationProvinceInfoName);
                                CitySelectModal citySelectModal = new CitySelectModal(mContext);
                                // The city picker is scoped to the province just chosen and opens
                                // automatically, so one tap walks the user through all three
                                // levels.
                                citySelectModal.open(mDestinationProvinceInfoId, citySearchTerm, new CitySelectModal.OnSelect() {
                                    @Override
                                    public void onClick(City city) {
                                        mDestinationCityInfoId = city.getInfoId();
                                        mDestinationCityInfoName = city.getInfoName();
                                        mDestinationCityType = city.getType();
                                        txtDestinationCityName.setText(mDestinationCityInfoName);
                                        // Province is taken again from the city record rather than
                                        // kept from the earlier pick. The stored province
                                        // therefore always matches the chosen city.
                                        mDestinationProvinceInfoId = city.getProvinceInfoId();
                                        mDestinationProvinceInfoName = city.getProvinceInfoName();
                                        txtDestinationProvinceName.setText(mDestinationProvinceInfoName);
                                        // REMOVE CHILDREN
                                        txtDestinationSubdistrictName.setText("");
                                        mDestinationSubdistrictInfoId = "";
                                        mDestinationSubdistrictInfoName = "";
                                        // Box 2 is read as the subdistrict search term before
                                        // boxes 3 and 4 are overwritten with the city and province
                                        // names.
                                        final String subdistrictSearchTerm = edtOrderShippingAddress2.getText().toString().trim();
                                        edtOrderShippingAddress3.setText(mDestinationCityInfoName);
                                        edtOrderShippingAddress4.setText(mDestinationProvinceInfoName);
                                        SubdistrictSelectModal subdistrictSelectModal = new SubdistrictSelectModal(mContext);
                                        subdistrictSelectModal.open(mDestinationCityInfoId, subdistrictSearchTerm, new SubdistrictSelectModal.OnSelect() {
                                            @Override
                                            public void onClick(Subdistrict subdistrict) {
                                                // The subdistrict record supplies its own city and
                                                // province, and all three levels are overwritten
                                                // from it. After the last pick, the three fields and
                                                // boxes 2 to 4 agree with a single subdistrict.
                                                mDestinationSubdistrictInfoId = subdistrict.getInfoId();
                                                mDestinationSubdistrictInfoName = subdistrict.getInfoName();
                                                txtDestinationSubdistrictName.setText(mDestinationSubdistrictInfoName);
                                                mDestinationCityInfoId = subdistrict.getCityInfoId();
                                                mDestinationCityInfoName = subdistrict.getCityInfoName();
                                                mDestinationCityType = subdistrict.getCityType();
                                                txtDestinationCityName.setText(mDestinationCityInfoName);
                                                mDestinationProvinceInfoId = subdistrict.getProvinceInfoId();
                                                mDestinationProvinceInfoName = subdistrict.getProvinceInfoName();
                                                txtDestinationProvinceName.setText(mDestinationProvinceInfoName);
                                                edtOrderShippingAddress2.setText(mDestinationSubdistrictInfoName);
                                                edtOrderShippingAddress3.setText(mDestinationCityInfoName);
                                                edtOrderShippingAddress4.setText(mDestinationProvinceInfoName);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });

                // Boxes 2, 3 and 4 serve as search seeds and are filled with the subdistrict, city
                // and province names by the pickers. Boxes 1 and 5 are only edited by hand.
                edtOrderShippingAddress1 = dialog.findViewById(R.id.edtOrderShippingAddress1);
                edtOrderShippingAddress2 = dialog.findViewById(R.id.edtOrderShippingAddress2);
                edtOrderShippingAddress3 = dialog.findViewById(R.id.edtOrderShippingAddress3);
                edtOrderShippingAddress4 = dialog.findViewById(R.id.edtOrderShippingAddress4);
                edtOrderShippingAddress5 = dialog.findViewById(R.id.edtOrderShippingAddress5);
                final EditText edtOrderShippingRealname = dialog.findViewById(R.id.edtOrderShippingRealname);
                // Recipient name and phone are local to this dialog because only the save listener
                // reads them.
                edtOrderShippingRealname.setText(mOrder.getShippingRealname());
                final EditText edtOrderShippingPhone = dialog.findViewById(R.id.edtOrderShippingPhone);
                edtOrderShippingPhone.setText(mOrder.getShippingPhone());
                edtOrderShippingAddress1.setText(mOrder.getShippingAddress1());
                edtOrderShippingAddress2.setText(mOrder.getShippingAddress2());
                edtOrderShippingAddress3.setText(mOrder.getShippingAddress3());
                edtOrderShippingAddress4.setText(mOrder.getShippingAddress4());
                edtOrderShippingAddress5.setText(mOrder.getShippingAddress5());

                // Saving first writes the picker fields and the trimmed box texts into mOrder,
                // then sends mOrder to the server. The request is built from the order's getters,
                // so it carries whatever the Order stores after these setters run.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOrder.setShippingProvinceId(mDestinationProvinceInfoId);
                        mOrder.setShippingProvinceName(mDestinationProvinceInfoName);
                        mOrder.setShippingCityId(mDestinationCityInfoId);
                        mOrder.setShippingCityName(mDestinationCityInfoName);
                        mOrder.setShippingCityType(mDestinationCityType);
                        mOrder.setShippingSubdistrictId(mDestinationSubdistrictInfoId);
                        mOrder.setShippingSubdistrictName(mDestinationSubdistrictInfoName);
                        mOrder.setShippingRealname(edtOrderShippingRealname.getText().toString().trim());
                        mOrder.setShippingPhone(edtOrderShippingPhone.getText().toString().trim());
                        mOrder.setShippingAddress1(edtOrderShippingAddress1.getText().toString().trim());
                        mOrder.setShippingAddress2(edtOrderShippingAddress2.getText().toString().trim());
                        mOrder.setShippingAddress3(edtOrderShippingAddress3.getText().toString().trim());
                        mOrder.setShippingAddress4(edtOrderShippingAddress4.getText().toString().trim());
                        mOrder.setShippingAddress5(edtOrderShippingAddress5.getText().toString().trim());
                        // A fresh client per save, sharing the app's PersistentCookieStore, so the
                        // request carries the session cookies stored for this context.
                        final LoadingView loadingView = new LoadingView(mContext);
                        AsyncHttpClient client = new AsyncHttpClient();
                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                        client.setCookieStore(myCookieStore);
                        RequestParams params = new RequestParams();
                        // The order's uxid identifies which order the server updates. Company and
                        // email are not edited in this form and are sent as the order already
                        // holds them.
                        params.put("order_uxid", mOrder.getUxid());
                        params.put("order_shipping_province_id", mOrder.getShippingProvinceId());
                        params.put("order_shipping_province_name", mOrder.getShippingProvinceName());
                        params.put("order_shipping_city_id", mOrder.getShippingCityId());
                        params.put("order_shipping_city_name", mOrder.getShippingCityName());
                        params.put("order_shipping_city_Type", mOrder.getShippingCityType());
                        params.put("order_shipping_subdistrict_id", mOrder.getShippingSubdistrictId());
                        params.put("order_shipping_subdistrict_name", mOrder.getShippingSubdistrictName());
                        params.put("order_shipping_realname", mOrder.getShippingRealname());
                        params.put("order_shipping_phone", mOrder.getShippingPhone());
                        params.put("order_shipping_company", mOrder.getShippingCompany());
                        params.put("order_shipping_email", mOrder.getShippingEmail());
                        params.put("order_shipping_address1", mOrder.getShippingAddress1());
                        params.put("order_shipping_address2", mOrder.getShippingAddress2());
                        params.put("order_shipping_address3", mOrder.getShippingAddress3());
                        params.put("order_shipping_address4", mOrder.getShippingAddress4());
                        params.put("order_shipping_address5", mOrder.getShippingAddress5());
                        // The host prefix comes from the protocolHost preference, falling back to
                        // the default given here when the preference is unset.
                        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/olsapk/olshop/order_shipping_address_update/", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                loadingView.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                loadingView.hide();
                                // The body is decoded with the platform default charset before
                                // JSON parsing.
                                String str = new String(responseBody);
                                JSONObject jsObj;
                                try {
                                    // A body that is not a JSON object closes the dialog silently:
                                    // no callback and no message. The edits already written into
                                    // mOrder remain.
                                    jsObj = new JSONObject(str);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    dialog.dismiss();
                                    return;
                                }
                                try {
                                    // Each of order_info, item_list and bank_list is read as a
                                    // string and parsed by its model's constructor. A missing key
                                    // or bad array makes getString or the JSONArray constructor
                                    // throw, which lands in the catch below.
                                    String ResOrderInfo = jsObj.getString("order_info");
                                    // mOrder is replaced by the server's copy, so the callback
                                    // receives a new Order rather than the one passed to open.
                                    mOrder = new Order(ResOrderInfo);

                                    String ResOrderItemList = jsObj.getString("item_list");
                                    JSONArray ResOrderItemListArr = new JSONArray(ResOrderItemList);
                                    // The item list is cleared before refilling. An empty
                                    // item_list array therefore yields an empty list rather than
                                    // keeping old items.
                                    mItemList.clear();
                                    if (ResOrderItemListArr.length() > 0) {
                                        for (int i = 0; i < ResOrderItemListArr.length(); i++) {
                                            String orderItem = ResOrderItemListArr.getString(i);
                                            Item item = new Item(orderItem);
                                            mItemList.add(item);
                                        }
                                    }
                                    String ResOrderBankList = jsObj.getString("bank_list");
                                    // A new bank list is allocated here instead of clearing,
                                    // before the array is parsed.
                                    mBankList = new LinkedList<Bank>();
                                    JSONArray ResOrderBankListArr = new JSONArray(ResOrderBankList);
                                    if (ResOrderBankListArr.length() > 0) {
                                        for (int i = 0; i < ResOrderBankListArr.length(); i++) {
                                            String orderBank = ResOrderBankListArr.getString(i);
                                            Bank bank = new Bank(orderBank);
                                            mBankList.add(bank);
                                        }
                                    }
                                    // The callback runs only when all three sections parsed; if
                                    // item_list parsed but bank_list failed, mItemList is already
                                    // refilled yet onResponse is skipped.
                                    onUpdate.onResponse(mOrder, mItemList, mBankList);
                                } catch (JSONException e) {
                                    // A JSON structure error shows a connection-failure message,
                                    // and the dialog is still dismissed below.
                                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                }
                                // Reached after both the callback path and the message path, so
                                // the dialog closes whenever any response body was received.
                                dialog.dismiss();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                loadingView.hide();
                            }

                            @Override
                            public void onRetry(int retryNo) {
                            }
                        });
                    }
                });
                // Closing discards the picker choices kept in the fields. The Order is only
                // written by the save listener.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };
        // Positive and neutral buttons map to the save and close listeners set in onBuildDone. The
        // content layout must contain every view id looked up there.
        builder.positiveAction("SIMPAN").neutralAction("TUTUP").contentView(R.layout.frm_order_shipping_address_form);
        builder.build(mContext).show();
    }

    /**
     * Called once per save whose reply parsed fully, on the handler's callback thread, with the
     * server's order and the lists held in this form's fields.
     */
    public interface OnUpdate {
        void onResponse(Order order, LinkedList<Item> itemList, LinkedList<Bank> bankList);
    }
}
