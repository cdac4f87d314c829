/*
 * Wraps the platform account manager so callers use AccountWrapper objects and re-exported bundle
 * keys instead of the account classes. getAccountsByType wraps each returned Account one to one,
 * and getAuthTokenResult unwraps an AccountWrapper to request a token for it.
 */
package com.zenderel.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class AccountManagerWrapper {
	public static final String KEY_INTENT = AccountManager.KEY_INTENT; 
	public static final String KEY_AUTHTOKEN = AccountManager.KEY_AUTHTOKEN; 

	private AccountManager mAccountManager;

	public static AccountManagerWrapper get(Context context) {
		return new AccountManagerWrapper(AccountManager.get(context));
	}

	public AccountManagerWrapper(AccountManager accountManager) {
		mAccountManager = accountManager;
	}

	public AccountWrapper[] getAccountsByType(String type) {
		Account[] accounts = mAccountManager.getAccountsByType(type);
		AccountWrapper[] accountWrapper = new AccountWrapper[accounts.length];

		for (int i = 0; i < accounts.length; i++) {
			accountWrapper[i] = new AccountWrapper(accounts[i]);
		}

		return accountWrapper;
	}

	public void invalidateAuthToken(String accountType, String authToken) {
		mAccountManager.invalidateAuthToken(accountType, authToken);
	}

	/**
	 * Blocks on the returned future until the authenticator answers, so it must not run on the
	 * main thread. The bundle holds KEY_AUTHTOKEN on success, or KEY_INTENT when the user must act
	 * first.
	 */
	public Bundle getAuthTokenResult(AccountWrapper account, String authTokenType, boolean notifyAuthFailure)
		throws OperationCanceledException, AuthenticatorException, IOException {
		return mAccountManager.getAuthToken(account.getObject(), 
				authTokenType, notifyAuthFailure, null, null).getResult();
		}
}
