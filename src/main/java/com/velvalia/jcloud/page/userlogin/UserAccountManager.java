/*
 * Holds the signed-in cloud account and forwards sign-in, sign-up, verification resend and
 * password reset to CloudAccountService, returning its result codes. One instance, made on first
 * use, serves the app, and every method is synchronized on it, so state reads and service calls do
 * not interleave. Signing in stores the e-mail and DID, signing up remembers the address for a
 * resend, and signing out clears the account.
 */
package com.velvalia.jcloud.page.userlogin;

import standin.CloudAccountService;

/**
 * The cloud account of the app: who is signed in (e-mail and account DID) and the account
 * requests to the sign-in service. Results are the service's codes: 0 success, negative an error
 * (ERROR_* below).
 */
public class UserAccountManager {

    public static final int RESULT_OK = CloudAccountService.OK;
    public static final int ERROR_NO_ACCOUNT = CloudAccountService.ERROR_NO_ACCOUNT;
    public static final int ERROR_WRONG_PASSWORD = CloudAccountService.ERROR_WRONG_PASSWORD;
    public static final int ERROR_NOT_VERIFIED = CloudAccountService.ERROR_NOT_VERIFIED;
    public static final int ERROR_ACCOUNT_EXISTS = CloudAccountService.ERROR_ACCOUNT_EXISTS;

    private static UserAccountManager instance;

    private String email;
    /** The signed-in account's DID; null when no one is signed in. */
    private String did;
    /** The address of the last sign-up, for a resend of its verification mail. */
    private String pendingEmail;

    public static synchronized UserAccountManager getInstance() {
        if (instance == null) {
            instance = new UserAccountManager();
        }
        return instance;
    }

    public synchronized boolean isLoggedIn() {
        return did != null;
    }

    public synchronized String getEmail() {
        return email;
    }

    public synchronized String getDid() {
        return did;
    }

    public synchronized int signIn(String email, String password) {
        // A one-element array that the service fills with its error code when sign-in fails and it
        // returns null.
        int[] error = new int[1];
        String accountDid = CloudAccountService.getInstance().signIn(email, password, error);
        // On failure the stored account stays as it was; only a non-null DID replaces email and
        // did.
        if (accountDid == null) {
            return error[0];
        }
        this.email = email;
        this.did = accountDid;
        return RESULT_OK;
    }

    public synchronized int signUp(String name, String lastName, String email, String password) {
        int result = CloudAccountService.getInstance().register(name, lastName, email, password);
        if (result == RESULT_OK) {
            pendingEmail = email;
        }
        return result;
    }

    /** Sends the verification mail of the last sign-up again. */
    public synchronized int resendVerification() {
        // pendingEmail is set only by a successful signUp; before one it is null.
        return CloudAccountService.getInstance().resendVerification(pendingEmail);
    }

    public synchronized int resetPassword(String email) {
        return CloudAccountService.getInstance().requestPasswordReset(email);
    }

    public synchronized void signOut() {
        // pendingEmail is kept, so a resend still targets the last sign-up.
        email = null;
        did = null;
    }
}
