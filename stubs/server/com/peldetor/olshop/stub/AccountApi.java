// Stand-in for the shop server's /olsapk/acc/ and /olsapk/otl/ controllers (see ShopServer).
package com.peldetor.olshop.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import static com.peldetor.olshop.stub.ShopServer.reply;

/** Accounts and the session (usr_info is the user or the string "false"), and the outlet record. */
class AccountApi {

    private static final String NO_SESSION = "Silahkan login dulu";
    /** Profile fields the app posts under the same key it reads back. */
    private static final String[] PROFILE = {"usr_realname", "usr_phone", "usr_province_id", "usr_province_name",
            "usr_city_id", "usr_city_name", "usr_subdistrict_id", "usr_subdistrict_name",
            "usr_address1", "usr_address2", "usr_address3", "usr_address4", "usr_address5"};

    private final ShopState state;

    AccountApi(ShopState state) {
        this.state = state;
    }

    void register(Map<String, ShopServer.Handler> routes) {
        routes.put("olsapk/acc/app_usr_info", this::usrInfo);
        routes.put("olsapk/acc/app_login", this::login);
        routes.put("olsapk/acc/app_register", this::signUp);
        routes.put("olsapk/acc/password_lost", this::passwordLost);
        routes.put("olsapk/acc/app_password_update", this::passwordUpdate);
        routes.put("olsapk/acc/app_profile_update", this::profileUpdate);
        routes.put("olsapk/acc/app_avatar_upload", this::avatarUpload);
        routes.put("olsapk/acc/app_logout", this::logout);
        routes.put("olsapk/otl/uxid_info", this::otlInfo);
    }

    /** The session's user, keeping the push token and device data it sends. */
    private JSONObject usrInfo(ShopServer.Request request) throws JSONException {
        if (request.user == null) {
            return reply("usr_info", "false");
        }
        request.user.put("_fcm_token", request.get("fcm_token"));
        request.user.put("_app_version", request.get("app_version"));
        request.user.put("_latitude", request.get("latitude"));
        request.user.put("_longitude", request.get("longitude"));
        return reply("usr_info", request.out(request.user));
    }

    private JSONObject login(ShopServer.Request request) throws JSONException {
        JSONObject user = state.userByEmail(request.get("email"));
        if (user == null || !user.getString("_password").equals(request.get("password"))) {
            return reply("usr_info", "false", "message", "Email atau password salah");
        }
        request.login(user);
        user.put("_app_version", request.get("app_version"));
        return reply("usr_info", request.out(user), "message", "Login berhasil");
    }

    /** Makes the account (its username from the e-mail) and logs it in. */
    private JSONObject signUp(ShopServer.Request request) throws JSONException {
        String email = request.get("email").trim();
        String password = request.get("password").trim();
        String realname = request.get("realname").trim();
        String phone = request.get("phone").trim();
        if (email.isEmpty() || password.isEmpty() || realname.isEmpty() || phone.isEmpty()) {
            return reply("usr_info", "false", "message", "Semua data harus diisi");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return reply("usr_info", "false", "message", "Format email tidak valid");
        }
        if (state.userByEmail(email) != null) {
            return reply("usr_info", "false", "message", "Email sudah terdaftar");
        }
        JSONObject user = state.make("usr", reply("usr_email", email.toLowerCase(), "_password", password,
                "usr_realname", realname, "usr_phone", phone, "usr_username", state.newUsername(email)));
        state.users.add(user);
        request.login(user);
        return reply("usr_info", request.out(user), "message", "Pendaftaran berhasil");
    }

    /** Notes the reset request (the real server would mail a reset link). */
    private JSONObject passwordLost(ShopServer.Request request) throws JSONException {
        JSONObject user = state.userByEmail(request.get("email"));
        if (user == null) {
            return reply("status", "failed", "message", "Email tidak terdaftar");
        }
        state.passwordResets.add(user.getString("usr_email"));
        return reply("status", "success", "message", "Petunjuk reset password telah dikirim ke " + user.getString("usr_email"));
    }

    private JSONObject passwordUpdate(ShopServer.Request request) throws JSONException {
        if (request.user == null) {
            return reply("usr_info", "false", "message", NO_SESSION);
        }
        if (!request.user.getString("_password").equals(request.get("password_old"))) {
            return reply("usr_info", "false", "message", "Password lama salah");
        }
        if (request.get("password_new").isEmpty()) {
            return reply("usr_info", "false", "message", "Password baru harus diisi");
        }
        request.user.put("_password", request.get("password_new"));
        return reply("usr_info", request.out(request.user), "message", "Password berhasil diubah");
    }

    /** Updates the fields sent; the city type comes as usr_city_Type and is read back as usr_city_type. */
    private JSONObject profileUpdate(ShopServer.Request request) throws JSONException {
        if (request.user == null) {
            return reply("usr_info", "false", "message", NO_SESSION);
        }
        for (String field : PROFILE) {
            if (request.has(field)) {
                request.user.put(field, request.get(field));
            }
        }
        if (request.has("usr_city_Type")) {
            request.user.put("usr_city_type", request.get("usr_city_Type"));
        }
        return reply("usr_info", request.out(request.user), "message", "Profil berhasil disimpan");
    }

    private JSONObject avatarUpload(ShopServer.Request request) throws JSONException {
        if (request.user == null) {
            return reply("status", "failed", "message", NO_SESSION);
        }
        ShopServer.Upload upload = request.files.get("upload_avatar");
        if (upload == null || upload.data.length == 0) {
            return reply("status", "failed", "message", "File avatar tidak ada");
        }
        request.user.put("usr_avatar", state.putImage("avatar", upload));
        return reply("status", "success", "message", "Avatar berhasil diupload");
    }

    private JSONObject logout(ShopServer.Request request) throws JSONException {
        request.logout();
        return reply("status", "success");
    }

    private JSONObject otlInfo(ShopServer.Request request) throws JSONException {
        JSONObject otl = ShopState.find(state.otls, "otl_uxid", request.get("uxid"));
        if (otl == null) {
            return reply("status", "failed", "message", "Toko tidak ditemukan");
        }
        return reply("status", "success", "otl_info", request.out(otl));
    }
}
