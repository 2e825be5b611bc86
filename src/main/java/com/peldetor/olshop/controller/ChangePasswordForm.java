/*
 * Shows a change-password dialog and posts the old and new password to the server, sending the
 * cookies stored on the device. open builds the dialog, and its submit button checks both fields,
 * blocks a second submit through onProcess and sends the request. The response handler clears that
 * flag and hides the loading overlay. It stores the returned user info and closes the dialog only
 * when the server accepts the change, and shows the server's message in either case.
 */
package com.peldetor.olshop.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.peldetor.olshop.R;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.AppPreferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordForm {

    Context mContext;
    /**
     * Overlay shown while the request runs; dismissing it is how the user aborts a pending change.
     */
    Loading loading;

    AppPreferences appPreferences;

    /**
     * True from submit until the request ends or the overlay is dismissed; a submit tap in that
     * time is ignored.
     */
    boolean onProcess = false;

    public ChangePasswordForm(Context mContext){
        this.mContext = mContext;
        appPreferences = new AppPreferences(mContext);
        loading = new Loading(mContext);
    }

    public void open(){

        // The fields and buttons looked up in onBuildDone come from the layout set as content view
        // at the end of open.
        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                // Full width, and a height fitted to the form.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // SETUP FORM
                final EditText edtPasswordNew = dialog.findViewById(R.id.edtPasswordNew);
                final EditText edtPasswordOld = dialog.findViewById(R.id.edtPasswordOld);

                // TRIGGER CLICK
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Both values are trimmed, so input of only spaces counts as empty and
                        // surrounding spaces are never sent.
                        final String vPasswordNew = edtPasswordNew.getText().toString().trim();
                        final String vPasswordOld = edtPasswordOld.getText().toString().trim();

                        // VALIDATION
                        if(TextUtils.isEmpty(vPasswordNew)){
                            return;
                        }

                        // If either field is empty, the tap ends with no request and no message,
                        // before onProcess is set, so the user can correct the field and tap
                        // again.
                        if(TextUtils.isEmpty(vPasswordOld)){
                            return;
                        }

                        // SUBMIT
                        if(onProcess) {
                            return;
                        }

                        onProcess = true;

                        final AsyncHttpClient myClient = new AsyncHttpClient();

                        // The persistent store makes the post carry the cookies kept on the device
                        // from earlier requests.
                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                        myClient.setCookieStore(myCookieStore);

                        RequestParams myParams = new RequestParams();
                        myParams.put("password_new", vPasswordNew);
                        myParams.put("password_old", vPasswordOld);

                        String app_host = new AppPreferences(mContext).getString("protocolHost", "https://");
                        String app_domain = app_host + "shop.example/olsapk/acc/app_password_update/";

                        myClient.post(app_domain, myParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                // called before request is started
                                loading.show(new Loading.OnLoading() {
                                    // Dismissing the overlay clears the flag and cancels this
                                    // client's requests, so the user can submit again at once.
                                    @Override
                                    public void onDismiss() {
                                        onProcess = false;
                                        myClient.cancelAllRequests(true);
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                // called when response HTTP status is "200 OK"

                                onProcess = false;
                                loading.hide();

                                // The bytes are decoded with the platform default charset; a body
                                // that is not a JSON object ends handling here, with no message
                                // and the dialog left open.
                                String responseStr = new String(response);
                                JSONObject obj;

                                try {
                                    obj = new JSONObject(responseStr);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                    return;
                                }

                                try {

                                    // A usr_info equal to the literal text "false" means the
                                    // change was refused, and the form stays open for another try.
                                    // Any other value is saved under the same preference key and
                                    // the dialog closes. A missing key skips this block, and the
                                    // message step below still runs.
                                    String v_usr_info = obj.getString("usr_info");

                                    // SAVE USER
                                    if(!v_usr_info.equals("false")){
                                        appPreferences.saveString("usr_info", v_usr_info);

                                        // CLOSE OPEN DIALOG
                                        dialog.dismiss();
                                    }

                                } catch (JSONException ignored) { }

                                try {

                                    // SET INFO MESSAGE
                                    String v_message = obj.getString("message");

                                    // The toast is shown after both acceptance and refusal,
                                    // possibly after the dialog is already dismissed; if there is
                                    // no message key, nothing is shown.
                                    Toast.makeText(mContext, v_message, Toast.LENGTH_LONG).show();

                                } catch (JSONException ignored) { }

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // called when the request fails

                                onProcess = false;
                                loading.hide();

                                // On a network or HTTP error only a fixed toast appears; the
                                // dialog and the typed values stay.
                                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onRetry(int retryNo) {
                                // called when request is retried
                            }
                        });

                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

            }
        };

        // The positive action runs the submit listener above and the neutral action closes the
        // dialog.
        builder.positiveAction("UBAH")
                .neutralAction("TUTUP")
                .contentView(R.layout.frm_change_password_form);

        final Dialog dialog = builder.build(mContext);
        dialog.show();
    }

}
