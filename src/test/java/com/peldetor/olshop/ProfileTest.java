/*
 * Tests the Profile tab's cards for profile editing with address pickers, password change and
 * avatar upload. Each card opens as the latest dialog through `profileTab` and `openCard`. Results
 * are checked against the server's user record, the toasts shown and stored preferences. For
 * avatar tests `imageResult` builds the activity the form started and delivers an image result to
 * it, since Robolectric starts no activity by itself.
 */
package com.peldetor.olshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.norritec.myexplorer.ExplorerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The Profile tab's cards: edit profile, change password, change avatar. */
public class ProfileTest extends ShopTestCase {

    // 22. edit profile with the address pickers

    @Test
    public void editProfileSavesTheFieldsAndThePickedAddress() throws Exception {
        View form = openCard(profileTab(), R.id.cardEditProfile);
        assertEquals("Budi Santoso", text(form, R.id.edtUsrRealname));
        type(form, R.id.edtUsrPhone, "081299990000");
        // the address lines seed the pickers: DKI Jakarta, Jakarta Selatan, then "setia"
        type(form, R.id.edtUsrAddress2, "setia");
        click(form, R.id.layOrderDestination);
        // Each call waits for the next picker (province, then city, then subdistrict) to show one
        // row and taps it.
        pickTheOnlyRow();
        pickTheOnlyRow();
        pickTheOnlyRow();
        assertEquals("Setiabudi", text(form, R.id.txtDestinationSubdistrictName));
        click(form, R.id.mm_dialog_positive);

        waitForToast("Profil berhasil disimpan");
        // A successful save closes the form.
        assertFalse(form.isShown());
        JSONObject user = server.state().user(EMAIL);
        assertEquals("081299990000", user.getString("usr_phone"));
        assertEquals("2102", user.getString("usr_subdistrict_id"));
        assertEquals("Setiabudi", user.getString("usr_address2"));
        assertEquals("153", user.getString("usr_city_id"));
        assertEquals("Kota", user.getString("usr_city_type"));
        // The stored `usr_info` preference is updated too, not only the server record.
        assertEquals("081299990000", new JSONObject(prefs.getString("usr_info", "")).getString("usr_phone"));
    }

    @Test
    public void aNewProvinceDropsTheOldCityAndSubdistrict() throws Exception {
        View form = openCard(profileTab(), R.id.cardEditProfile);
        // A new province name with an empty city line seeds a province search with one match.
        type(form, R.id.edtUsrAddress4, "Jawa Barat");
        type(form, R.id.edtUsrAddress3, "");
        click(form, R.id.layOrderDestination);
        pickTheOnlyRow();
        // the user backs out of the city picker
        waitForRows(2);
        ShadowDialog.getLatestDialog().cancel();
        // Picking a new province clears the old city, and backing out of the city picker leaves it
        // empty.
        assertEquals("", text(form, R.id.txtDestinationCityName));
        click(form, R.id.mm_dialog_positive);

        waitForToast("Profil berhasil disimpan");
        JSONObject user = server.state().user(EMAIL);
        assertEquals("9", user.getString("usr_province_id"));
        // The save sends the new province with empty city and subdistrict ids.
        assertEquals("", user.getString("usr_city_id"));
        assertEquals("", user.getString("usr_subdistrict_id"));
    }

    // 23. change password

    @Test
    public void changePasswordTakesTheNewPassword() throws Exception {
        View form = openCard(profileTab(), R.id.cardChangePassword);
        type(form, R.id.edtPasswordOld, PASSWORD);
        type(form, R.id.edtPasswordNew, "kopi5678");
        click(form, R.id.mm_dialog_positive);

        waitForToast("Password berhasil diubah");
        assertFalse(form.isShown());
        // The server record now holds the new password.
        assertEquals("kopi5678", server.state().user(EMAIL).getString("_password"));
    }

    @Test
    public void wrongOldPasswordShowsTheServerMessageAndAnEmptyFieldSendsNothing() throws Exception {
        View form = openCard(profileTab(), R.id.cardChangePassword);
        // The toast count taken here shows how many toasts the submits below produce.
        int toasts = ShadowToast.shownToastCount();
        type(form, R.id.edtPasswordOld, "salah123");
        // With the new-password field still empty, this submit sends nothing and shows no toast.
        click(form, R.id.mm_dialog_positive);
        type(form, R.id.edtPasswordNew, "kopi5678");
        click(form, R.id.mm_dialog_positive);

        waitForToast("Password lama salah");
        // Exactly one toast came from both submits, and it is the server's reply to the second
        // one.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // A failed change keeps the form open.
        assertTrue(form.isShown());
        assertEquals(PASSWORD, server.state().user(EMAIL).getString("_password"));
    }

    // 24. change avatar

    @Test
    public void avatarFromTheAlbumIsUploaded() throws Exception {
        Activity main = profileTab();
        // Storage permission is granted up front so the album path is not stopped by a permission
        // request.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View form = openCard(main, R.id.cardAvatar);
        // The negative button opens the album.
        click(form, R.id.mm_dialog_negative);
        File picture = new File(context.getCacheDir(), "foto.png");
        Files.write(picture.toPath(), server.state().image("/image/otl/OTL4495.png"));
        imageResult(main, new Intent().setData(Uri.fromFile(picture)));
        String host = prefs.getString("protocolHost", "");
        // Pointing the stored host at a wrong path makes the upload fail with the connection
        // message.
        prefs.saveString("protocolHost", host + "x/");
        click(form, R.id.mm_dialog_neutral);
        waitForToast("Koneksi gagal, silahkan coba beberapa saat lagi");
        prefs.saveString("protocolHost", host);
        // After the host is restored, the retry reuses the picture already picked.
        click(form, R.id.mm_dialog_neutral);

        waitForToast("Avatar berhasil diupload");
        String avatar = server.state().user(EMAIL).getString("usr_avatar");
        assertNotEquals("/image/avatar/default.png", avatar);
        // The new avatar path names an image the server actually stored.
        assertTrue(server.state().image(avatar).length > 0);
    }

    @Test
    public void cameraNeedsItsPermissionAndUploadNeedsAPicture() throws Exception {
        Activity main = profileTab();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View form = openCard(main, R.id.cardAvatar);
        int toasts = ShadowToast.shownToastCount();
        // without a picture UPLOAD sends nothing; without the camera permission KAMERA asks for it
        click(form, R.id.mm_dialog_neutral);
        // Without the camera permission, KAMERA only requests it.
        click(form, R.id.mm_dialog_positive);
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Clears the recorded intents, so the next started activity `imageResult` reads is the one
        // the granted KAMERA tap starts.
        shadowOf(main).clearNextStartedActivities();

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(form, R.id.mm_dialog_positive);
        Intent photo = new Intent();
        // The camera result carries its picture as a bitmap in the "data" extra.
        photo.putExtra("data", Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        imageResult(main, photo);
        click(form, R.id.mm_dialog_neutral);
        waitForToast("Avatar berhasil diupload");
        // One toast in total proves the UPLOAD tap without a picture showed none.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertNotEquals("/image/avatar/default.png", server.state().user(EMAIL).getString("usr_avatar"));
    }

    // helpers

    private Activity profileTab() throws Exception {
        login();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.navigation), R.id.navigation_profile);
        // `idleFor` gives the tab switch time to run before a card is clicked.
        idleFor(100);
        return main;
    }

    private static View openCard(Activity main, int card) {
        click(main.findViewById(R.id.content), card);
        // The card opens a dialog, and its decor view is returned as the form.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private ListView waitForRows(int rows) throws Exception {
        ListView listView = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        waitUntil(() -> listView.getAdapter().getCount() == rows);
        return listView;
    }

    /** Waits for the latest picker to list one row and taps it. */
    private void pickTheOnlyRow() throws Exception {
        waitForRows(1).performItemClick(null, 0, 0);
    }

    /** Answers the gallery or camera request the avatar form started, with this result. */
    private static void imageResult(Activity main, Intent result) {
        // The intent the main screen started is built as ExplorerActivity. Its own result request
        // is then answered with RESULT_OK and the given data.
        Activity proxy = Robolectric.buildActivity(ExplorerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(proxy).getNextStartedActivityForResult();
        shadowOf(proxy).receiveResult(request.intent, Activity.RESULT_OK, result);
    }
}
