/*
 * Shows a dialog that asks for an e-mail address and posts it to the server's password-lost
 * endpoint. A busy flag blocks a second request while one is running; the loading view's dismiss
 * callback, the failure handler and the success handler each clear it. The server's message is
 * shown as a toast, and the dialog closes only when the response status is "success".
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

public class LostPasswordForm {

    Context mContext;
    Loading loading;
    /**
     * Set to true just before a request is posted and cleared by each way a request can end, so
     * repeated presses send at most one request at a time.
     */
    boolean onProcess = false;

    public LostPasswordForm(Context context) {
        mContext = context;
        // One loading view is shared by every dialog this instance opens.
        loading = new Loading(mContext);
    }

    public void open()
    {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtEmail = dialog
                        .findViewById(R.id.edtEmail);
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String email = edtEmail.getText().toString()
                                .trim();
                        // An empty or blank address does nothing: no request, no message, and the
                        // dialog stays open.
                        if (!TextUtils.isEmpty(email)) {
                            // A press while a request is running is ignored, even when the address
                            // has changed.
                            if (onProcess){
                                return;
                            }
                            onProcess = true;
                            // A new client is created for each request, so cancelling in the
                            // loading view's dismiss callback affects only this request.
                            AsyncHttpClient myClient = new AsyncHttpClient();

                            // persistent session cookie
                            PersistentCookieStore myCookieStore = new PersistentCookieStore(
                                    mContext);
                            myClient.setCookieStore(myCookieStore);
                            // params
                            RequestParams params = new RequestParams();
                            params.put("email", email);
                            // url
                            AppPreferences appPreferences = new AppPreferences(mContext);
                            String ENDPOINT_RESET_PASSWORD = appPreferences
                                    .getString("protocolHost", "https://")
                                    + "market.example/olsapk/acc/password_lost/";
                            myClient.post(ENDPOINT_RESET_PASSWORD, params,
                                    new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            // The dismiss callback clears the busy flag and
                                            // cancels all requests on this client, so a new reset
                                            // can be sent at once.
                                            loading.show(new Loading.OnLoading() {
                                                @Override
                                                public void onDismiss() {
                                                    onProcess = false;
                                                    myClient.cancelAllRequests(true);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailure(
                                                int statusCode,
                                                Header[] headers,
                                                byte[] responseBody, Throwable error) {
                                            // A connection or HTTP error clears the busy flag and
                                            // shows a fixed message; the dialog stays open so the
                                            // address can be sent again.
                                            onProcess = false;
                                            loading.hide();
                                            Toast.makeText(
                                                    mContext,
                                                    "Koneksi gagal, silahkan coba beberapa saat lagi",
                                                    Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void onSuccess(int statusCode,
                                                              Header[] headers, byte[] responseBody) {
                                            // The flag is cleared and the loading view hidden
                                            // before parsing, so the form accepts another press
                                            // even when the body is not valid JSON.
                                            onProcess = false;
                                            loading.hide();
                                            String sJson = new String(
                                                    responseBody);
                                            // convert to json
                                            JSONObject json = null;
                                            try {
                                                // A body that is not JSON logs the error and ends
                                                // here, with no message and the dialog left open.
                                                json = new JSONObject(sJson);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                return;
                                            }
                                            try {
                                                // The message and the status are read in separate
                                                // try blocks, so a missing message still lets a
                                                // "success" status close the dialog.
                                                String message = json.getString("message");
                                                Toast.makeText(mContext, message,
                                                        Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {
                                                //
                                            }
                                            try {
                                                String status = json.getString("status");
                                                // Any other status, or a missing one, leaves the
                                                // dialog open for another attempt.
                                                if (status.equals("success")) {
                                                    dialog.dismiss();
                                                }
                                            } catch (JSONException e) {
                                                //
                                            }

                                        }

                                        @Override
                                        public void onRetry(int retryNo) {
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
            }
        };
        // Sets the title, the positive (reset) and neutral (close) button labels and the form
        // layout, then builds the dialog and shows it.
        builder.title("Lupa Password");
        builder.positiveAction("RESET").neutralAction("TUTUP");
        builder.contentView(R.layout.frm_lost_password_form);
        builder.build(mContext).show();
    }
}
