package com.norritec.myutils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import java.util.LinkedList;

/**
 * E-mail addresses of the accounts on the device. From Android 8 on only the accounts visible to
 * this app are seen, often none.
 */
public class UserEmailFetcher {
	
	/**
	 * The first of getEmails, or null when there is none.
	 */
	public static String getEmail(Context context) {
		LinkedList<String> emails = getEmails(context);
		if (emails.isEmpty()) {
			return null;
		}
		return emails.getFirst();
	}
	
	/**
	 * Account names that are e-mail addresses, each once, Google accounts first. Never null.
	 */
	public static LinkedList<String> getEmails(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		LinkedList<String> emails = new LinkedList<String>();
		addEmails(emails,accountManager.getAccountsByType("com.google"));
		addEmails(emails,accountManager.getAccounts());
		return emails;
	}
	
	private static void addEmails(LinkedList<String> emails,Account[] accounts) {
		for(int i=0;i<accounts.length;i++) {
			String name = accounts[i].name;
			if (Patterns.EMAIL_ADDRESS.matcher(name).matches() && !emails.contains(name)) {
				emails.add(name);
			}
		}
	}
}
