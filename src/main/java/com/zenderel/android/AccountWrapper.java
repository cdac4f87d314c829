/*
 * Holds an Account and copies its name and type into final fields; getObject hands back the
 * original Account for platform calls.
 */
package com.zenderel.android;

import android.accounts.Account;

public class AccountWrapper {
	public final String name;
	public final String type;

	private Account mAccount;

	public AccountWrapper(Account account) {
		mAccount = account;
		name = mAccount.name;
		type = mAccount.type;
	}

	public Account getObject() {
		return mAccount;
	}
}
