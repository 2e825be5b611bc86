/*
 * Reads and writes single values in the app's default SharedPreferences, fetching the store again
 * on each call. Saves use commit, which writes synchronously; its boolean result is ignored.
 * Doubles are kept as strings formatted by StringFunc and parsed back through it, so they lose
 * digits past the second decimal.
 */
package com.norritec.myutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.math.BigDecimal;

public class AppPreferences {
	
	Context context;

	public AppPreferences(Context con) {
		context = con;
	}
	
	
	public void saveBoolean(String key,boolean value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor et = sp.edit();
		et.putBoolean(key, value);
		et.commit();
	}
	public boolean getBoolean(String key,boolean value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(key, value);
	}
	
	public void saveString(String key,String value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor et = sp.edit();
		et.putString(key, value);
		et.commit();
	}
	public String getString(String key,String value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(key, value);
	}
	
	public void saveInteger(String key,int value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor et = sp.edit();
		et.putInt(key, value);
		et.commit();
	}
	public int getInteger(String key,int value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getInt(key, value);
	}
	
	
	public void saveDouble(String key,double value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor et = sp.edit();
		// Truncated, not rounded, and whole values lose their decimals: 3.14159 is stored as
		// "3.14" and 2.0 as "2".
		et.putString(key, StringFunc.toStr(value,2));
		et.commit();
	}
	public double getDouble(String key,double value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The default goes through the same parser as a stored value, so it comes back without
		// truncation.
		return StringFunc.toDbl(sp.getString(key, BigDecimal.valueOf(value).toPlainString()));
	}
}
