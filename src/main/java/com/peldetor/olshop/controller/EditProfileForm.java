/*
 * Shows a dialog for editing the signed-in user's profile and sends the edits to the server. The
 * dialog is filled from the usr_info JSON in AppPreferences. Tapping the location row opens three
 * modals in a chain: province, then city, then subdistrict. Each choice updates the shared
 * mDestination* fields, the location labels and the address fields 2 to 4. Saving posts the typed
 * fields plus those mDestination* values, and it stores the usr_info the server returns. The
 * fields are reset on each open() call, so one instance can be reopened.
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
import com.peldetor.olshop.model.City;
import com.peldetor.olshop.model.Province;
import com.peldetor.olshop.model.Subdistrict;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.AppPreferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.pixplicity.fontview.FontAppCompatTextView;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileForm {

    /**
     * These views are assigned in onBuildDone, not in the constructor, because the nested click
     * callbacks read and write them after the dialog exists.
     */
    LinearLayout layOrderDestination;
    EditText edtUsrAddress1;
    EditText edtUsrAddress2;
    EditText edtUsrAddress3;
    EditText edtUsrAddress4;
    EditText edtUsrAddress5;
    FontAppCompatTextView txtDestinationProvinceName;
    FontAppCompatTextView txtDestinationCityName;
    FontAppCompatTextView txtDestinationSubdistrictName;

    /**
     * The current location choice as id/name pairs, plus the city type. They start empty and are
     * filled from stored usr_info on open. Whenever a higher level is picked again, the levels
     * below it are cleared.
     */
    String mDestinationProvinceInfoId = "";
    String mDestinationProvinceInfoName = "";
    String mDestinationCityInfoId = "";
    String mDestinationCityInfoName = "";
    String mDestinationCityType = "";
    String mDestinationSubdistrictInfoId = "";
    String mDestinationSubdistrictInfoName = "";

    Context mContext;
    AppPreferences appPreferences;
    public EditProfileForm(Context context){
        this.mContext = context;
        // Also used in the save callback to write back the usr_info the server returns.
        appPreferences  = new AppPreferences(mContext);
    }

    public void open(){
        // Every view lookup happens inside onBuildDone, so the layout set with contentView below
        // must contain every id used here.
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // If nothing is stored, the default "false" is not a JSON object, so getUsrInfo
                // returns "" for every key and all fields start empty.
                String usrInfo = appPreferences.getString("usr_info", "false");
                mDestinationProvinceInfoId = getUsrInfo(usrInfo, "usr_province_id");
                mDestinationProvinceInfoName = getUsrInfo(usrInfo, "usr_province_name");
                mDestinationCityInfoId = getUsrInfo(usrInfo, "usr_city_id");
                mDestinationCityInfoName = getUsrInfo(usrInfo, "usr_city_name");
                mDestinationCityType = getUsrInfo(usrInfo, "usr_city_type");
                mDestinationSubdistrictInfoId = getUsrInfo(usrInfo, "usr_subdistrict_id");
                mDestinationSubdistrictInfoName = getUsrInfo(usrInfo, "usr_subdistrict_name");

                final EditText edtUsrRealname = dialog.findViewById(R.id.edtUsrRealname);
                edtUsrRealname.setText(getUsrInfo(usrInfo, "usr_realname"));

                final EditText edtUsrEmail = dialog.findViewById(R.id.edtUsrEmail);
                edtUsrEmail.setText(getUsrInfo(usrInfo, "usr_email"));
                // The email is shown read-only and is not among the posted params.
                edtUsrEmail.setEnabled(false);
                final EditText edtUsrPhone = dialog.findViewById(R.id.edtUsrPhone);
                edtUsrPhone.setText(getUsrInfo(usrInfo, "usr_phone"));

                edtUsrAddress1 = dialog.findViewById(R.id.edtUsrAddress1);
                String address1 = getUsrInfo(usrInfo, "usr_address1");
                edtUsrAddress1.setText(address1);
                edtUsrAddress2 = dialog.findViewById(R.id.edtUsrAddress2);
                String address2 = getUsrInfo(usrInfo, "usr_address2");
                edtUsrAddress2.setText(address2);

                edtUsrAddress3 = dialog.findViewById(R.id.edtUsrAddress3);
                String address3 = getUsrInfo(usrInfo, "usr_address3");
                edtUsrAddress3.setText(address3);

                edtUsrAddress4 = dialog.findViewById(R.id.edtUsrAddress4);
                String address4 = getUsrInfo(usrInfo, "usr_address4");
                edtUsrAddress4.setText(address4);

                edtUsrAddress5 = dialog.findViewById(R.id.edtUsrAddress5);
                String address5 = getUsrInfo(usrInfo, "usr_address5");
                edtUsrAddress5.setText(address5);

                txtDestinationProvinceName = dialog.findViewById(R.id.txtDestinationProvinceName);
                txtDestinationCityName = dialog.findViewById(R.id.txtDestinationCityName);
                txtDestinationSubdistrictName = dialog.findViewById(R.id.txtDestinationSubdistrictName);
                // Only the province label falls back to a fixed prompt text. An empty city or
                // subdistrict name leaves whatever text the layout gives those labels.
                if (!TextUtils.isEmpty(mDestinationProvinceInfoName)){
                    txtDestinationProvinceName.setText(mDestinationProvinceInfoName);
                }
                else {
                    txtDestinationProvinceName.setText("Pilih Lokasi");
                }

                if (!TextUtils.isEmpty(mDestinationCityInfoName)){
                    txtDestinationCityName.setText(mDestinationCityInfoName);
                }
                if (!TextUtils.isEmpty(mDestinationSubdistrictInfoName)){
                    txtDestinationSubdistrictName.setText(mDestinationSubdistrictInfoName);
                }

                // The whole location row is the only entry point to the province, city and
                // subdistrict chain.
                layOrderDestination = dialog.findViewById(R.id.layOrderDestination);
                layOrderDestination.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The text in address field 4 is the province search keyword, and a
                        // province choice overwrites it with the chosen name.
                        String provinceKeyword = edtUsrAddress4.getText().toString().trim();
                        new ProvinceSelectModal(mContext).open(provinceKeyword,new ProvinceSelectModal.OnSelect() {
                                    @Override
                                    public void onClick(Province province) {
                                        // Picking a province clears city and subdistrict in both
                                        // the labels and the fields, so a city from the old
                                        // province cannot be saved with the new one.
                                        mDestinationProvinceInfoId = province.getInfoId();
                                        mDestinationProvinceInfoName = province.getInfoName();
                                        txtDestinationProvinceName.setText(mDestinationProvinceInfoName);
                                        txtDestinationCityName.setText("");
                                        mDestinationCityInfoId = "";
                                        mDestinationCityInfoName = "";
                                        mDestinationCityType = "";
                                        txtDestinationSubdistrictName.setText("");
                                        mDestinationSubdistrictInfoId = "";
                                        mDestinationSubdistrictInfoName = "";
                                        // The city keyword is read from address field 3 before the
                                        // city modal opens. Only a city choice overwrites that
                                        // field.
                                        String cityKeyword = edtUsrAddress3.getText().toString().trim();
                                        edtUsrAddress4.setText(mDestinationProvinceInfoName);
                                        new CitySelectModal(mContext).open(
                                                mDestinationProvinceInfoId,
                                                cityKeyword,
                                                new CitySelectModal.OnSelect() {
                                            @Override
                                            public void onClick(City city) {
                                                mDestinationCityInfoId = city.getInfoId();
                                                mDestinationCityInfoName = city.getInfoName();
                                                mDestinationCityType = city.getType();
                                                txtDestinationCityName.setText(mDestinationCityInfoName);
                                                // The province is taken again from the chosen city,
                                                // so all three levels still agree if the city list
                                                // returns a city under another province.
                                                mDestinationProvinceInfoId = city.getProvinceInfoId();
                                                mDestinationProvinceInfoName = city.getProvinceInfoName();
                                                txtDestinationProvinceName.setText(mDestinationProvinceInfoName);
                                                txtDestinationSubdistrictName.setText("");
                                                mDestinationSubdistrictInfoId = "";
                                                mDestinationSubdistrictInfoName = "";
                                                // The subdistrict keyword comes from address field
                                                // 2, which a subdistrict choice later overwrites.
                                                String subdistrictKeyword = edtUsrAddress2.getText().toString().trim();
                                                edtUsrAddress3.setText(mDestinationCityInfoName);
                                                edtUsrAddress4.setText(mDestinationProvinceInfoName);
                                                new SubdistrictSelectModal(mContext).open(mDestinationCityInfoId,
                                                        subdistrictKeyword,
                                                        new SubdistrictSelectModal.OnSelect() {
                                                    @Override
                                                    public void onClick(final Subdistrict subdistrict) {
                                                        // A subdistrict carries its city and province, so
                                                        // one pick rewrites all three levels from a single
                                                        // source.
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

                                                        // Example: picking a subdistrict writes its name to
                                                        // address field 2, its city to field 3 and its
                                                        // province to field 4. This is the same mapping the
                                                        // keywords were read from.
                                                        edtUsrAddress2.setText(mDestinationSubdistrictInfoName);
                                                        edtUsrAddress3.setText(mDestinationCityInfoName);
                                                        edtUsrAddress4.setText(mDestinationProvinceInfoName);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                        );
                    }
                });


                // Saving sends whatever the fields hold now, and it runs no local checks. Empty
                // names or a cleared city are posted as empty strings.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String usr_realname = edtUsrRealname.getText().toString().trim();
                        String usr_phone = edtUsrPhone.getText().toString().trim();
                        String usr_address1 = edtUsrAddress1.getText().toString().trim();
                        String usr_address2 = edtUsrAddress2.getText().toString().trim();
                        String usr_address3 = edtUsrAddress3.getText().toString().trim();
                        String usr_address4 = edtUsrAddress4.getText().toString().trim();
                        String usr_address5 = edtUsrAddress5.getText().toString().trim();



                        // A new LoadingView is made per save. It is shown in onStart and hidden in
                        // both onSuccess and onFailure.
                        final LoadingView loadingView = new LoadingView(mContext);

                        AsyncHttpClient client = new AsyncHttpClient();

                        // The persistent cookie store sends the cookies kept from earlier requests
                        // with this post.
                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                        client.setCookieStore(myCookieStore);
                        RequestParams params = new RequestParams();
                        params.put("usr_realname", usr_realname);
                        params.put("usr_phone", usr_phone);
                        // The location values come from the mDestination* fields, not from the
                        // label text views.
                        params.put("usr_province_id", mDestinationProvinceInfoId);
                        params.put("usr_province_name", mDestinationProvinceInfoName);
                        params.put("usr_city_id", mDestinationCityInfoId);
                        params.put("usr_city_name", mDestinationCityInfoName);
                        params.put("usr_city_Type", mDestinationCityType);
                        params.put("usr_subdistrict_id", mDestinationSubdistrictInfoId);
                        params.put("usr_subdistrict_name", mDestinationSubdistrictInfoName);
                        params.put("usr_address1", usr_address1);
                        params.put("usr_address2", usr_address2);
                        params.put("usr_address3", usr_address3);
                        params.put("usr_address4", usr_address4);
                        params.put("usr_address5", usr_address5);
                        String protocolHost = new AppPreferences(mContext).getString("protocolHost", "https://");
                        client.post(protocolHost + "store.example/olsapk/acc/app_profile_update/", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                loadingView.show();
                            }

                            @Override
                            public void onRetry(int retryNo) {
                                // called when request is retried

                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                loadingView.hide();
                                // new String(byte[]) decodes with the platform default charset.
                                String s = new String(responseBody);
                                JSONObject jsonObject = null;
                                try {
                                    jsonObject = new JSONObject(s);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A body that is not JSON ends here after the loading view is
                                    // hidden. No toast is shown and the dialog stays open.
                                    return;

                                }

                                try {
                                    String usrInfo =  jsonObject.getString("usr_info");
                                    // The stored profile is replaced, and the dialog closes, only
                                    // when the response has a usr_info other than "false". If
                                    // usr_info is missing, getString throws, and the dialog also
                                    // stays open.
                                    if (!usrInfo.equals("false")){
                                        appPreferences.saveString("usr_info", usrInfo);
                                        dialog.dismiss();
                                    }
                                }
                                catch (JSONException e){

                                }
                                try{
                                    // The server message is shown whether or not the save was
                                    // accepted, so the user sees the reason for a rejection.
                                    String message =  jsonObject.getString("message");
                                    Toast.makeText(mContext,message, Toast.LENGTH_LONG).show();
                                }
                                catch (JSONException e){

                                }


                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // Network or HTTP errors leave the dialog open with the typed
                                // values kept, so the user can retry.
                                loadingView.hide();
                                Toast.makeText(mContext,"Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                });

                // The neutral action closes without saving. The mDestination* fields keep their
                // values only until the next open() reloads them.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }

                });
                // Focus goes to the name field with its text selected, so typing replaces it.
                edtUsrRealname.setSelectAllOnFocus(true);
                edtUsrRealname.requestFocus();

            }
        };
        // The layout given to contentView is the one onBuildDone searches for its views.
        builder.positiveAction("SIMPAN")
                .neutralAction("TUTUP")
                .contentView(R.layout.frm_edit_profile_form);

        builder.build(mContext).show();
    }

    /**
     * Parses the whole JSON string on every call and returns "" when the string is not a JSON
     * object or lacks the key. Non-string values are turned into text by getString, for example
     * {"usr_city_id":23} gives "23".
     */
    private String getUsrInfo(String usrInfo, String key){
        String retVal = "";
        try {
            JSONObject jsonObject = new JSONObject(usrInfo);
            retVal  = jsonObject.getString(key);
        } catch (JSONException e) {

        }
        return  retVal;
    }
}
