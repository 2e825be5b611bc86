/*
 * Shows a registration dialog, collects email, password, name and phone, and posts them as form
 * parameters to a register endpoint. With contact permission the email comes from the device
 * accounts through a chooser button; without it, the user types it into a plain field. The shared
 * onProcess flag stops a second post while one is running. It is cleared on success, on failure,
 * or when the user dismisses the loading view. A non-"false" usr_info reply is stored in
 * AppPreferences and passed to the OnRegister callback, and the reply's message, if any, is shown
 * as a toast.
 */
package com.peldetor.olshop.controller;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.peldetor.olshop.PermissionUtils;
import com.peldetor.olshop.R;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.ListViewAdapter;
import com.norritec.mymaterial.app.ListViewItem;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.Select;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.AppPreferences;
import com.norritec.myutils.UserEmailFetcher;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterForm {

    Context mContext;
    AppPreferences appPreferences;
    Loading loading;
    /**
     * Set when a post starts and reset in onSuccess, onFailure and the loading dismiss callback,
     * so a second tap on the positive action is ignored only while a request is pending.
     */
    boolean onProcess = false;

    /**
     * Address shared by the chooser button label, the Select preselection and the email edit text;
     * it starts empty and is filled from the device accounts when permission allows.
     */
    String email = "";

    public RegisterForm(Context mContext){

        this.mContext = mContext;

        appPreferences = new AppPreferences(mContext);

        loading = new Loading(mContext);

    }

    /**
     * Filter keeping letters only; space characters are dropped too, since SC is false.
     */
    private static InputFilter getOnlyCharactersFilter() {
        return getCustomInputFilter(true, false, false);
    }

    /**
     * Filter keeping letters and digits, dropping spaces and punctuation.
     */
    private static InputFilter getCharactersAndDigitsFilter() {
        return getCustomInputFilter(true, true, false);
    }

    /**
     * CR enables letters, DG digits and SC space characters; each returned filter captures these
     * flags and applies them to every edit.
     */
    private static InputFilter getCustomInputFilter(final boolean CR, final boolean DG, final boolean SC){

        return new InputFilter() {

            // Returns null to accept the typed range unchanged when every character passes,
            // otherwise only the passing characters; for example, pasting "ab1!" into the
            // letters-only filter inserts "ab".
            public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
                StringBuilder builder = new StringBuilder(end - start);
                boolean isCharAllowed;
                boolean foundAllAllowedChars = true;
                for (int i = start; i < end; i++) {
                    char c = src.charAt(i);
                    isCharAllowed = isCharAllowed(c);
                    if (isCharAllowed) {
                        builder.append(c);
                    } else {
                        foundAllAllowedChars = false;
                    }
                }
                if (foundAllAllowedChars) {
                    return null;
                } else {
                    // For styled input the spans are copied onto the shortened text so formatting
                    // is not lost when characters are removed.
                    if (src instanceof Spanned) {
                        SpannableString sp = new SpannableString(builder);
                        TextUtils.copySpansFrom((Spanned) src, start, builder.length(), null, sp, 0);
                        return sp;
                    } else {
                        return builder;
                    }
                }
            }

            // A character passes if any enabled class matches it; with all three flags off nothing
            // passes.
            private boolean isCharAllowed(char c) {
                if (Character.isLetter(c) && CR) {
                    return true;
                }
                if (Character.isDigit(c) && DG) {
                    return true;
                }
                return Character.isSpaceChar(c) && SC;
            }

        };
    }

    /**
     * Builds the dialog lazily; the onBuildDone override wires the views after the builder
     * inflates frm_register_form, so the view lookups depend on ids in that layout.
     */
    public void open(final OnRegister onRegister){

        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final LinearLayout layoutEmailBtn = dialog.findViewById(R.id.layEmailBtn);
                final LinearLayout layoutEmailEdt = dialog.findViewById(R.id.layEmailEdt);

                final EditText edtEmail = dialog.findViewById(R.id.edtEmail);
                final EditText edtPassword = dialog.findViewById(R.id.edtPassword);
                final EditText edtRealname = dialog.findViewById(R.id.edtRealname);
                final EditText edtPhone = dialog.findViewById(R.id.edtPhone);

                // The contact permission decides which email layout is shown; only in this branch
                // is the email edit text filled and kept in sync with the button.
                if(PermissionUtils.isPermissionContact(mContext)) {

                    email = UserEmailFetcher.getEmail(mContext);

                    // A valid primary address locks the edit text so the submitted email matches
                    // the account chosen through the button.
                    if(isValidEmail(email)) {

                        edtEmail.setText(email);
                        edtEmail.setEnabled(false);

                    }

                    final LinkedList<String> emails = UserEmailFetcher.getEmails(mContext);

                    final ListViewAdapter listViewAdapterEmail = new ListViewAdapter(mContext);

                    // The first account fills email only if it is still empty;
                    // getPositionFromValue below 0 means the address is not yet listed, so
                    // duplicate accounts appear once.
                    for(int i = 0; i < emails.size(); i++){

                        String text = emails.get(i);

                        if(TextUtils.isEmpty(email)) email = text;

                        if(listViewAdapterEmail.getPositionFromValue(text) < 0) {
                            listViewAdapterEmail.add(new ListViewItem.Builder(mContext)
                                    .value(text)
                                    .title(text)
                                    .build()
                            );

                        }

                    }

                    final Button buttonEmail = dialog.findViewById(R.id.buttonEmail);
                    // The hidden field sends what the button shows.
                    if(!TextUtils.isEmpty(email)) {
                        buttonEmail.setText(email);
                        edtEmail.setText(email);
                    }
                    buttonEmail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The current email is passed as the preselected value; a pick updates
                            // the field, the button text and the edit text together.
                            new Select(mContext).open(email, listViewAdapterEmail, new Select.OnDialogSelect() {
                                @Override
                                public void onSelect(ListViewItem listViewItem) {

                                    email = listViewItem.getValue().toString();
                                    buttonEmail.setText(email);

                                    edtEmail.setText(email);


                                }

                            });

                        }

                    });

                    // Swaps the free-text layout for the chooser layout; the edit text still
                    // exists and supplies the value read on submit.
                    layoutEmailEdt.setVisibility(View.GONE);
                    layoutEmailBtn.setVisibility(View.VISIBLE);

                }else{

                    layoutEmailEdt.setVisibility(View.VISIBLE);
                    layoutEmailBtn.setVisibility(View.GONE);

                }

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final String password = edtPassword.getText().toString().trim();
                        // This local shadows the email field and is read from edtEmail, which in
                        // chooser mode holds whatever the button shows.
                        final String email = edtEmail.getText().toString().trim();
                        final String realname = edtRealname.getText().toString().trim();
                        final String phone = edtPhone.getText().toString().trim();

                        // Any empty field makes the tap do nothing, with no message, and leaves
                        // onProcess untouched.
                        if(TextUtils.isEmpty(email) || TextUtils.isEmpty(password) || TextUtils.isEmpty(realname) ||
                                TextUtils.isEmpty(phone)) return;

                        if(onProcess) return;

                        onProcess = true;

                        // A new client per submit; the persistent cookie store lets cookies the
                        // server sets here survive for later requests in the app.
                        final AsyncHttpClient myClient = new AsyncHttpClient();

                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

                        myClient.setCookieStore(myCookieStore);

                        RequestParams rParams = new RequestParams();
                        rParams.put("email", email);
                        rParams.put("password", password);
                        rParams.put("realname", realname);
                        rParams.put("phone", phone);

                        final String url = new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/olsapk/acc/app_register/";

                        myClient.post(url, rParams, new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {

                                // Dismissing the loading view clears onProcess and cancels the
                                // request, so the user can submit again at once.
                                loading.show(new Loading.OnLoading() {
                                    @Override
                                    public void onDismiss() {

                                        onProcess = false;

                                        myClient.cancelAllRequests(true);

                                    }

                                });

                            }

                            @Override
                            public void onRetry(int retryNo) {

                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                                onProcess = false;

                                loading.hide();

                                // The body is decoded with the platform default charset before
                                // JSON parsing.
                                String s = new String(responseBody);

                                JSONObject json = null;

                                try {

                                    json = new JSONObject(s);

                                }catch(JSONException e){

                                    e.printStackTrace();

                                    // A non-JSON reply leaves the dialog open with its inputs
                                    // intact so the user can tap the positive action again.
                                    Toast.makeText(mContext, "Silahkan klik DAFTAR lagi", Toast.LENGTH_LONG).show();

                                    return;

                                }

                                try {

                                    // A usr_info of "false" means the registration was refused;
                                    // any other string is kept as the user info and ends the
                                    // dialog.
                                    final String usr_info = json.getString("usr_info");

                                    if(!usr_info.equals("false")) {

                                        // The email goes into a temporary key with a blank
                                        // password entry before the callback runs, so the callback
                                        // can read these saved values.
                                        appPreferences.saveString("usr_email_temp", email);
                                        appPreferences.saveString("usr_password_temp", "");
                                        appPreferences.saveString("usr_info", usr_info);

                                        onRegister.onSuccess(usr_info);

                                        dialog.dismiss();

                                    }else{

                                        // The refusal is persisted so a stale usr_info from an
                                        // earlier session is overwritten.
                                        appPreferences.saveString("usr_info", "false");

                        }

                    }catch(JSONException ignored){}

                                // The server message is shown whether registration succeeded or
                                // not; a reply without a message key shows nothing.
                                try {

                                    final String message = json.getString("message");

                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

                                }catch(JSONException ignored){}

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                                // Clears the flag and hides loading, so the same filled form can
                                // be resubmitted.
                                onProcess = false;

                                loading.hide();

                                // the next attempt goes over https again, never over plain http
                                if(appPreferences.getBoolean("swHttpsEnable", false)){

                                    // Each failure flips swHttpsEnable between true and false,
                                    // while protocolHost is rewritten to the same value in both
                                    // branches.
                                    appPreferences.saveBoolean("swHttpsEnable", false);

                                    appPreferences.saveString("protocolHost", "https://");

                                }else{

                                    appPreferences.saveBoolean("swHttpsEnable", true);

                                    appPreferences.saveString("protocolHost", "https://");

                                }

                                Toast.makeText(mContext, "Silahkan klik DAFTAR lagi", Toast.LENGTH_LONG).show();

                            }

                        });

                    }

                });

                // The neutral action reports onClose before dismissing; a pending request is not
                // cancelled here.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        onRegister.onClose();

                        dialog.dismiss();

                    }

                });

            }

        };

        // Title and button labels are set before build; contentView names the layout whose ids
        // onBuildDone looks up.
        builder.title("Pendaftaran")
                .positiveAction("DAFTAR")
                .neutralAction("TUTUP")
        .contentView(R.layout.frm_register_form);

        Dialog dialog = builder.build(mContext);

        dialog.show();

    }

    public static final boolean isValidEmail(CharSequence target) {

        if (TextUtils.isEmpty(target)) {

            return false;

        } else {

            return Patterns.EMAIL_ADDRESS.matcher(target).matches();

        }

    }

    /**
     * Callback for open: onSuccess receives the stored usr_info string, and onClose fires only
     * from the neutral action.
     */
    public interface OnRegister {

        void onClose();
        void onSuccess(String usr_info);

    }

}
