/*
 * Shows the profile screen's account actions and switches them by login state, read from the
 * "usr_info" preference, where the string "false" means logged out and any other value is parsed
 * as a JSON object of user fields. updateView applies that state on every resume and after the
 * login dialog completes. The edit-profile, password and avatar cards open their own forms. Logout
 * asks for confirmation and posts to the logout endpoint using the persistent cookie store; only
 * when the server answers with status "success" are the stored login values reset and the cards
 * refreshed.
 */
package com.peldetor.olshop.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.peldetor.olshop.MainActivity;
import com.peldetor.olshop.R;
import com.peldetor.olshop.controller.AvatarForm;
import com.peldetor.olshop.controller.ChangePasswordForm;
import com.peldetor.olshop.controller.EditProfileForm;
import com.peldetor.olshop.controller.LoginApp;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.app.Loading;
import com.norritec.myutils.AppPreferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentProfile extends Fragment {

    Context mContext;
    CardView cardEditProfile;
    CardView cardChangePassword;
    CardView cardLogout;
    CardView cardLogin;
    CardView cardAvatar;

    /**
     * "false" is the sentinel for being logged out; any other value is treated as user JSON.
     */
    String usr_info_str = "false";
    /**
     * Filled in onCreateView from the stored user JSON; it stays empty when logged out or when the
     * key is missing.
     */
    String mUsrUxid = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    AppPreferences appPreferences;
    String mOtlUxid = "";

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        appPreferences = new AppPreferences(mContext);
        mOtlUxid = appPreferences.getString("otl_uxid", "");

        // Read again in updateView, so the copy taken here only feeds mUsrUxid.
        usr_info_str = appPreferences.getString("usr_info", "false");
        if (!usr_info_str.equals("false")) {
            mUsrUxid = getUsrInfo(usr_info_str, "usr_uxid");
        }

        ((MainActivity) getActivity()).setActionBarTitle("Profil");

        View view = layoutInflater.inflate(R.layout.f_fragment_profile, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        cardEditProfile = view.findViewById(R.id.cardEditProfile);
        cardEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new EditProfileForm(mContext).open();
            }
        });

        cardChangePassword = view.findViewById(R.id.cardChangePassword);
        cardChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ChangePasswordForm(mContext).open();
            }
        });

        cardAvatar = view.findViewById(R.id.cardAvatar);
        cardAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The upload callback does nothing here, so a new avatar causes no refresh of this
                // screen.
                new AvatarForm(mContext).open(new AvatarForm.OnUpload() {
                    @Override
                    public void onSuccess() {
                    }
                });
            }
        });

        cardLogout = view.findViewById(R.id.cardLogout);
        cardLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogLogout();
            }
        });

        cardLogin = view.findViewById(R.id.cardLogin);
        cardLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result string is ignored; updateView rereads the preference to learn whether
                // login succeeded.
                new LoginApp(mContext).open(new LoginApp.OnLoginComplete() {
                    @Override
                    public void onResult(String result) {
                        updateView();
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView has looked up the cards, which updateView requires.
        updateView();
    }

    /**
     * Shows the account cards when logged in and the login card otherwise. The title shows the
     * stored real name when there is one, and "Profil" once logged out.
     */
    private void updateView() {

        // Reads the preference on every call instead of trusting the field, so changes made by the
        // login dialog or the logout handler show up.
        usr_info_str = appPreferences.getString("usr_info", "false");
        if (!usr_info_str.equals("false")) {
            cardEditProfile.setVisibility(View.VISIBLE);
            cardChangePassword.setVisibility(View.VISIBLE);
            cardAvatar.setVisibility(View.VISIBLE);
            cardLogout.setVisibility(View.VISIBLE);
            cardLogin.setVisibility(View.GONE);

            String usr_realname = getUsrInfo(usr_info_str, "usr_realname");
            // getUsrInfo returns an empty string for a missing name, and in that case the title
            // keeps its current text, such as "Profil" set in onCreateView.
            if (!TextUtils.isEmpty(usr_realname)) {
                // set
                ((MainActivity) getActivity()).setActionBarTitle(usr_realname);
            }

        } else {
            cardEditProfile.setVisibility(View.GONE);
            cardChangePassword.setVisibility(View.GONE);
            cardAvatar.setVisibility(View.GONE);
            cardLogout.setVisibility(View.GONE);
            cardLogin.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).setActionBarTitle("Profil");
        }
    }

    /**
     * Nothing is sent unless the user confirms with "YA"; "TIDAK" closes the dialog with no
     * effect.
     */
    private void dialogLogout() {
        new Confirm(mContext).open("YA", "TIDAK", "Yakin ingin Logout ?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {

                // Created before the request and made final so the response callbacks can hide it.
                final Loading loading = new Loading(mContext);

                AsyncHttpClient client = new AsyncHttpClient();

                PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                client.setCookieStore(myCookieStore);

                // No parameters are sent; the session travels in the cookies held by the
                // persistent store.
                RequestParams requestParams = new RequestParams();

                String protocolHost = new AppPreferences(mContext).getString("protocolHost", "https://");

                client.post(protocolHost + "store.example/olsapk/acc/app_logout/", requestParams, new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        loading.show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        loading.hide();

                        String response = new String(responseBody);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            // Any other status leaves the stored login untouched and shows no
                            // message.
                            if (status.equals("success")) {
                                usr_info_str = "false";
                                // Writing the sentinel back is what updateView and onCreateView
                                // check to treat the user as logged out.
                                appPreferences.saveString("usr_info", usr_info_str);

                                // clear stored login data and cached orders
                                appPreferences.saveString("usr_email_temp", "");
                                appPreferences.saveString("usr_password_temp", "");
                                // The cleared key is built from the outlet uxid read in
                                // onCreateView plus the "_order_data" suffix.
                                appPreferences.saveString(mOtlUxid + "_order_data", "");

                                updateView();
                            }

                        } catch (JSONException e) {
                            // The toast appears only when the body is not JSON or lacks "status";
                            // a network failure only hides the loading dialog.
                            Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        loading.hide();
                    }

                    @Override
                    public void onRetry(int retryNo) {
                    }
                });
            }

            @Override
            public void onNo() {
            }
        });
    }

    /**
     * Returns an empty string when the JSON is invalid or the key is absent. Non-string values
     * come back in text form, for example a number 5 is returned as "5".
     */
    private String getUsrInfo(String usr_info, String key) {
        String value = "";

        try {
            JSONObject jsonObject = new JSONObject(usr_info);
            value = jsonObject.getString(key);

        } catch (JSONException e) {
        }

        return value;
    }
}
