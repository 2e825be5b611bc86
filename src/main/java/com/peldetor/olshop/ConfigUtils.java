/*
 * Reads per-build settings from plain-text asset files, falling back to built-in defaults when a
 * file is missing or empty, and derives shades from one hex colour string. getColorPrimary returns
 * the parsed colour unchanged. The other colour helpers parse the string with Color.parseColor and
 * scale each RGB channel by a fixed factor. Callers can pass the output of getColor straight into
 * any of them.
 */
package com.peldetor.olshop;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ConfigUtils {

    /**
     * Unlike getColor, the value is not trimmed, so an asset holding only spaces is non-empty and
     * is returned as is.
     */
    public static String getOtlUxid(Context context) {
        String otl = readAssetsFile("outlet.txt", context);
        if (TextUtils.isEmpty(otl)) otl = "OTL4495";
        return otl;
    }

    public static String getColor(Context context) {
        String color = readAssetsFile("color.txt", context);
        // The default applies only when the asset is missing, unreadable or has no characters;
        // trim strips surrounding spaces so parseColor can accept the text.
        if (TextUtils.isEmpty(color)) color = "#00695C";
        return color.trim();
    }

    public static int getColorPrimary(String color) {
        return Color.parseColor(color);
    }

    /**
     * Scales each channel to 70% and truncates toward zero, e.g. #00695C (0,105,92) becomes
     * (0,73,64); Color.rgb yields a fully opaque colour, so any alpha in an #AARRGGBB input is
     * dropped.
     */
    public static int getColorPrimaryDark(String color) {
        int nColor = Color.parseColor(color);
        int red = (int) (Color.red(nColor) * 0.7);
        int green = (int) (Color.green(nColor) * 0.7);
        int blue = (int) (Color.blue(nColor) * 0.7);
        return Color.rgb(red, green, blue);
    }

    /**
     * Scales to 90%, a lighter result than the 70% of getColorPrimaryDark: (0,105,92) becomes
     * (0,94,82).
     */
    public static int getColorPrimaryDarker(String color) {
        int nColor = Color.parseColor(color);
        int red = (int) (Color.red(nColor) * 0.9);
        int green = (int) (Color.green(nColor) * 0.9);
        int blue = (int) (Color.blue(nColor) * 0.9);
        return Color.rgb(red, green, blue);
    }

    /**
     * Scales to 30%: (0,105,92) becomes (0,31,27).
     */
    public static int getColorPrimaryBlack(String color) {
        int nColor = Color.parseColor(color);
        int red = (int) (Color.red(nColor) * 0.3);
        int green = (int) (Color.green(nColor) * 0.3);
        int blue = (int) (Color.blue(nColor) * 0.3);
        return Color.rgb(red, green, blue);
    }

    /**
     * Scales to 10%: (0,105,92) becomes (0,10,9), close to black.
     */
    public static int getColorPrimaryBlacker(String color) {
        int nColor = Color.parseColor(color);
        int red = (int) (Color.red(nColor) * 0.1);
        int green = (int) (Color.green(nColor) * 0.1);
        int blue = (int) (Color.blue(nColor) * 0.1);
        return Color.rgb(red, green, blue);
    }

    /**
     * Scales to 50%: (0,105,92) becomes (0,52,46).
     */
    public static int getColorAccent(String color) {
        int nColor = Color.parseColor(color);
        int red = (int) (Color.red(nColor) * 0.5);
        int green = (int) (Color.green(nColor) * 0.5);
        int blue = (int) (Color.blue(nColor) * 0.5);
        return Color.rgb(red, green, blue);
    }

    private static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Joins every line of the asset with the line breaks removed, so a multi-line file becomes one
     * string. Any exception, including a missing asset, stops reading and returns the text
     * gathered so far, which may be empty.
     */
    private static String readAssetsFile(String fileName, Context context) {
        StringBuilder sb = new StringBuilder();
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        String line = null;
        try {
            is = context.getResources().getAssets().open(fileName);
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            while ((line = br.readLine()) != null){
                sb.append(line);
            }
        } catch (Exception e){
            // missing or unreadable asset: return what was read so far
        } finally {
            try {
                if (isr!=null) isr.close();
                if (is!=null) is.close();
                if (br!=null) br.close();
            } catch (Exception e) {
                // ignore close errors
            }
        }
        return sb.toString();
    }

}
