/*
 * Supplies the theme colour as a fixed hex string and derives shades from any hex colour string.
 * Each shade method parses the string with Color.parseColor, which throws IllegalArgumentException
 * on an unknown format. It then scales red, green and blue by one factor, truncates toward zero
 * and returns an opaque colour int.
 */
package com.peldetor.olshop.utils;

import android.content.Context;
import android.graphics.Color;

public class PeldetorUtils {
	
	/**
	 * The context is not read; the result is always #00695C.
	 */
	public static String getColor(Context context){
		String sColor = "#00695C";
		
		return sColor.trim();
	}

	public static int getColorPrimary(String color){
		return Color.parseColor(color);
	}

	public static int getColorPrimaryDark(String color){
		int iColor = Color.parseColor(color);

		// For #00695C the 0.7 factor maps red 0 to 0, green 105 to 73 and blue 92 to 64.
		int red = (int) (Color.red(iColor) * 0.7);
		int green = (int) (Color.green(iColor) * 0.7);
		int blue = (int) (Color.blue(iColor) * 0.7);

		return Color.rgb(red, green, blue);
	}

	public static int getColorPrimaryDarker(String color){
		int iColor = Color.parseColor(color);

		// The 0.9 factor keeps this shade nearer the input than the 0.7 of getColorPrimaryDark.
		int red = (int) (Color.red(iColor) * 0.9);
		int green = (int) (Color.green(iColor) * 0.9);
		int blue = (int) (Color.blue(iColor) * 0.9);

		return Color.rgb(red, green, blue);
	}

	public static int getColorPrimaryBlack(String color){
		int iColor = Color.parseColor(color);

		int red = (int) (Color.red(iColor) * 0.3);
		int green = (int) (Color.green(iColor) * 0.3);
		int blue = (int) (Color.blue(iColor) * 0.3);

		return Color.rgb(red, green, blue);
	}

	public static int getColorPrimaryBlacker(String color){
		int iColor = Color.parseColor(color);

		int red = (int) (Color.red(iColor) * 0.1);
		int green = (int) (Color.green(iColor) * 0.1);
		int blue = (int) (Color.blue(iColor) * 0.1);

		return Color.rgb(red, green, blue);
	}

	public static int getColorAccent(String color){
		int iColor = Color.parseColor(color);

		int red = (int) (Color.red(iColor) * 0.5);
		int green = (int) (Color.green(iColor) * 0.5);
		int blue = (int) (Color.blue(iColor) * 0.5);

		return Color.rgb(red, green, blue);
	}
}
