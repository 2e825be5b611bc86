/*
 * Launches MainActivity against the shop server and checks the store front once it has loaded:
 * outlet name, address, phone, ten products, and a banner slider with four pages whose images come
 * from the outlet's banner path. It also checks the push setup done at start-up: a token saved as
 * FCM_TOKEN, and the topics broadcast and OTL4495 recorded in the FirebaseApp.PREFERENCES file.
 */
package com.peldetor.olshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.slider.library.SliderLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Set;

public class StartTest extends ShopTestCase {

    @Test
    public void storeFrontShowsTheOutletAndItsProducts() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        RecyclerView products = root.findViewById(R.id.recyclerView);
        // Waits on both the store name and the product list, since either may be filled in first.
        waitUntil(() -> text(root, R.id.txtStoreName).length() > 0 && products.getAdapter().getItemCount() > 0);

        assertEquals("Kopi Nusantara", text(root, R.id.txtStoreName));
        assertEquals(10, products.getAdapter().getItemCount());
        assertEquals("Jl. Braga No. 12", text(root, R.id.txtStoreAddress1));
        assertEquals("40111", text(root, R.id.txtStoreAddress5));
        assertEquals("0812-3456-7890", text(root, R.id.txtStorePhone));
        assertEquals(View.VISIBLE, root.findViewById(R.id.laySlider).getVisibility());
        SliderLayout slider = root.findViewById(R.id.slider);
        assertTrue(slider.getCurrentSlider().getUrl().contains("/image/banner/OTL4495_"));
        // One indicator child per banner, so four banners.
        assertEquals(4, slider.getPagerIndicator().getChildCount());
        // the push stand-in got a token and the two topics
        assertTrue(prefs.getString("FCM_TOKEN", "").length() > 0);
        // getStringSet returns null when no topic was ever subscribed, which makes the next line
        // throw rather than fail its assertion.
        Set<String> topics = context.getSharedPreferences("firebase_stand_in", Context.MODE_PRIVATE)
                .getStringSet("topics", null);
        assertTrue(topics.contains("broadcast") && topics.contains("OTL4495"));
    }
}
