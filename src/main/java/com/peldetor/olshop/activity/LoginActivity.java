/*
 * Login screen that shows the store name read from the stored "otl_info" and offers links to the
 * privacy policy, password recovery, registration and a settings popup. Both login and
 * registration are blocked until the "privacy_status" preference is true, and the checkbox is what
 * writes it. Login posts email, password and app version. When the server returns a usr_info other
 * than "false", it is saved and broadcast to this package as "com.peldetor.olshop.login.app", then
 * the screen finishes. Registration success and the back key send the same broadcast, so the
 * listener always receives usr_info_str, which stays "false" unless something set it. The shared
 * onProcess flag stops login requests from overlapping.
 */
package com.peldetor.olshop.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetor.olshop.Config;
import com.peldetor.olshop.PermissionUtils;
import com.peldetor.olshop.R;
import com.peldetor.olshop.controller.LostPasswordForm;
import com.peldetor.olshop.controller.RegisterForm;
import com.peldetor.olshop.model.Otl;
import com.peldetor.olshop.utils.KeyboardUtils;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.mypopup.MyPopup;
import com.norritec.mypopup.MyPopupItem;
import com.norritec.myutils.AppPreferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    Context mContext;
    /**
     * True while a login request is pending. The response, a failure, or dismissing the loading
     * dialog clears it.
     */
    boolean onProcess = false;
    AppPreferences appPreferences;
    Loading loading;
    /**
     * "false" means no logged-in user. This is the value placed in every broadcast this screen
     * sends.
     */
    String usr_info_str = "false";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        appPreferences = new AppPreferences(mContext);
        loading = new Loading(mContext);

        setContentView(R.layout.act_login_activity);

        // The title stays empty when no "otl_info" has been stored.
        String otl_info = appPreferences.getString("otl_info", "");
        String app_title = "";
        if(!TextUtils.isEmpty(otl_info))
        {
            Otl otl = new Otl(otl_info);
            app_title = otl.getStoreName();
        }

        TextView txtAppTitle = findViewById(R.id.txtAppTitle);
        txtAppTitle.setText(app_title);

        TextView txtPrivacy = findViewById(R.id.txtPrivacy);
        txtPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL is built at click time, so a scheme change stored by a failed login is
                // picked up here.
                AppPreferences myAppPreferences = new AppPreferences(mContext);
                String protocolHost = myAppPreferences.getString("protocolHost", "https://");
                String url = protocolHost + "store.example/olshop_privacy_policy.txt";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        TextView txtLost = findViewById(R.id.txtLost);
        txtLost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new LostPasswordForm(mContext).open();
            }
        });

        TextView txtRegister = findViewById(R.id.txtRegister);
        txtRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Read from preferences on each tap, so a checkbox change applies immediately.
                boolean privacy_status = appPreferences.getBoolean("privacy_status", false);
                if(!privacy_status)
                {
                    Toast.makeText(mContext, "Harap setujui dulu Kebijakan Privasi", Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Registration needs contact permission. If it is missing, the permission
                    // request is opened with an explanatory toast, and the user must tap register
                    // again after granting it.
                    boolean permissionContact = PermissionUtils.isPermissionContact(mContext);
                    if(!permissionContact)
                    {
                        PermissionUtils.openPermissionContact(mContext);
                        Toast.makeText(mContext, "Ijin hak akses KONTAK hanya untuk memastikan alamat email anda valid", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        new RegisterForm(mContext).open(new RegisterForm.OnRegister() {
                            @Override
                            public void onClose() {

                            }
                            @Override
                            public void onSuccess(String info) {
                                // A registration result is broadcast and the screen closes, as
                                // with login. Unlike login, it is not written to the "usr_info"
                                // preference here.
                                usr_info_str = info;
                                Intent intent = new Intent("com.peldetor.olshop.login.app");
                                intent.setPackage(getPackageName());
                                intent.putExtra("usr_info", usr_info_str);
                                sendBroadcast(intent);
                                finish();
                            }
                        });
                    }

                }
            }
        });

        final CheckBox checkBoxPrivacy = findViewById(R.id.checkBoxPrivacy);
        // Starts from the stored value. The listener saves every toggle, and it is the only writer
        // of "privacy_status" in this file.
        checkBoxPrivacy.setChecked(appPreferences.getBoolean("privacy_status", false));
        checkBoxPrivacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                appPreferences.saveBoolean("privacy_status", checked);
            }

        });

        final MyPopup myPopupConfig = new MyPopup(mContext);
        myPopupConfig.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem mypopupItem = source.getMyPopupItem(pos);
                String menuKey = mypopupItem.getValue();

                // Items are matched by the value string given when they were built in the
                // buttonConfig handler.
                if(menuKey.equals("menuLostPassword"))
                {
                    new LostPasswordForm(mContext).open();
                }


                if(menuKey.equals("menuPermission"))
                {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        });

        ImageButton buttonConfig = findViewById(R.id.buttonConfig);
        buttonConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is cleared and rebuilt on every tap, so the permissions item appears
                // only while permissions are still not granted.
                myPopupConfig.clear();

                MyPopupItem menuLostPassword = new MyPopupItem(0, "menuLostPassword", "Lupa Password");
                myPopupConfig.addMyPopupItem(menuLostPassword);
                boolean permissionGranted = PermissionUtils.isPermissionGranted(mContext);
                if(!permissionGranted)
                {
                    MyPopupItem menuPermission = new MyPopupItem(0, "menuPermission", "Set Permissions");
                    myPopupConfig.addMyPopupItem(menuPermission);
                }
                myPopupConfig.show(view);
            }
        });

        final EditText edtEmail = findViewById(R.id.edtEmail);
        final EditText edtPassword = findViewById(R.id.edtPassword);
        // The email is prefilled from the last successful login. The password preference is set to
        // "" after a success, so that field is normally empty afterwards.
        edtEmail.setText(appPreferences.getString("usr_email_temp",""));
        edtPassword.setText(appPreferences.getString("usr_password_temp",""));

        Button buttonLogin = findViewById(R.id.buttonLogin);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                boolean privacy_status = appPreferences.getBoolean("privacy_status", false);
                if(!privacy_status)
                {
                    Toast.makeText(mContext, "Harap setujui dulu Kebijakan Privasi", Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The email is trimmed and lowercased before sending; the password is only
                    // trimmed.
                    final String email = "" + edtEmail.getText().toString().trim().toLowerCase();
                    final String password = "" + edtPassword.getText().toString().trim();

                    // If either field is empty the tap does nothing and shows no message.
                    if(!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password))
                    {
                        // A second tap while a request is pending is ignored.
                        if(onProcess==true)
                        {
                            return;
                        }
                        onProcess = true;

                        // Declared final so the loading dialog's dismiss callback can cancel this
                        // client's requests.
                        final AsyncHttpClient myClient = new AsyncHttpClient();
                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                        myClient.setCookieStore(myCookieStore);

                        RequestParams myRequestParams = new RequestParams();
                        myRequestParams.put("email", email);
                        myRequestParams.put("password", password);
                        myRequestParams.put("app_version", Config.APP_VERSION);

                        AppPreferences appPreferences = new AppPreferences(mContext);
                        String protocolHost = appPreferences.getString("protocolHost", "https://");
                        myClient.post(protocolHost + "store.example/olsapk/acc/app_login/", myRequestParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                // Dismissing the loading dialog clears onProcess and cancels the
                                // request, so the user can try again at once.
                                loading.show(new Loading.OnLoading() {
                                    @Override
                                    public void onDismiss() {
                                        onProcess = false;
                                        myClient.cancelAllRequests(true);
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                                onProcess = false;
                                loading.hide();

                                String result = new String( responseBody );

                                JSONObject responseObj = null;
                                try {
                                    responseObj = new JSONObject( result );
                                } catch (JSONException e) {
                                    // A body that is not JSON stores nothing and asks the user to
                                    // tap login again.
                                    e.printStackTrace();
                                    Toast.makeText(mContext, "Silahkan klik LOGIN lagi", Toast.LENGTH_LONG).show();
                                    return;
                                }

                                try {
                                    usr_info_str = responseObj.getString("usr_info");
                                    // The server signals a failed login with the literal string
                                    // "false"; any other value is treated as user info.
                                    if(!usr_info_str.equals("false"))
                                    {
                                        appPreferences.saveString("usr_email_temp", email);
                                        // Only the email is remembered for prefilling, and the
                                        // stored password is blanked.
                                        appPreferences.saveString("usr_password_temp", "");
                                        appPreferences.saveString("usr_info", usr_info_str);
                                        Intent intent = new Intent("com.peldetor.olshop.login.app");
                                        intent.setPackage(getPackageName());
                                        intent.putExtra("usr_info", usr_info_str);
                                        sendBroadcast(intent);
                                        finish();
                                    }
                                    else
                                    {
                                        // On failure both the field and the stored "usr_info" are
                                        // reset to "false", so an older stored login is dropped.
                                        usr_info_str = "false";
                                        appPreferences.saveString("usr_info", "false");
                                    }
                                } catch (JSONException e) {
                                }

                                // Any server message is shown for both success and failure. On
                                // success it appears after finish() has been called.
                                try {
                                    String message = responseObj.getString("message");
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

                                } catch (JSONException e) {
                                }

                            }

                            @Override
                            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                                //response failed
                                onProcess = false;
                                loading.hide();

                                appPreferences.saveBoolean("swHttpsEnable", true);
                                appPreferences.saveString("protocolHost", "https://");
                                Toast.makeText(mContext, "Silahkan klik LOGIN lagi", Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onRetry(int retryNo) {
                                // called when request is retried
                            }
                        });
                    }
                }




            }
        });

        final LinearLayout layLost = findViewById(R.id.layLost);
        final LinearLayout layRegister = findViewById(R.id.layRegister);
        final LinearLayout layLogo = findViewById(R.id.layLogo);
        // While the soft keyboard is visible, the register and logo areas are hidden to leave room
        // for the form, and they are restored when it closes.
        KeyboardUtils.addKeyboardToggleListener(this, new KeyboardUtils.SoftKeyboardToggleListener()
        {
            @Override
            public void onToggleSoftKeyboard(boolean isVisible)
            {
                if(isVisible)
                {
                    layRegister.setVisibility(View.GONE);
                    layLogo.setVisibility(View.GONE);
                }
                else
                {
                    layRegister.setVisibility(View.VISIBLE);
                    layLogo.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The first back press, not a key repeat, broadcasts the current usr_info_str and finishes, so
     * the listener hears from this screen even when the user leaves without logging in. Other keys
     * go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent intent = new Intent("com.peldetor.olshop.login.app");
            intent.setPackage(getPackageName());
            intent.putExtra("usr_info", usr_info_str);
            sendBroadcast(intent);
            finish();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
