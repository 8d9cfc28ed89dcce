/*
 * Hosts the cloud account pages in one container and acts as each page's listener, turning button
 * callbacks into UserAccountManager calls and page switches. Forward moves such as sign-up, forgot
 * password and the policy go on the back stack. Results such as a finished sign-in, sign-out or
 * reset clear the stack and replace the page. A failing account call shows a toast that showError
 * picks from the result code.
 */
package com.velvalia.jcloud;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.atomslabs.sighthd.R;
import com.velvalia.jcloud.page.userlogin.AccountSettingHomeFragment;
import com.velvalia.jcloud.page.userlogin.EmailVerifyFragment;
import com.velvalia.jcloud.page.userlogin.ForgotPasswordFragment;
import com.velvalia.jcloud.page.userlogin.PrivacyPolicyFragment;
import com.velvalia.jcloud.page.userlogin.SignInFragment;
import com.velvalia.jcloud.page.userlogin.SignUpFragment;
import com.velvalia.jcloud.page.userlogin.UserAccountManager;

/**
 * Host of the cloud account pages. Starts on the account home when signed in, else on sign-in,
 * and moves between the pages as their buttons ask. Every page gets its listener when it is
 * attached, so pages the fragment manager re-creates get it again.
 */
public class JCloudManagerActivity extends FragmentActivity implements
        SignInFragment.SignInListener, SignUpFragment.SignUpListener,
        ForgotPasswordFragment.ForgotPasswordListener, EmailVerifyFragment.EmailVerifyListener,
        AccountSettingHomeFragment.AccountHomeListener, PrivacyPolicyFragment.PrivacyPolicyListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, so fragments the manager restores during that call
        // already get their listener when they attach.
        getSupportFragmentManager().addFragmentOnAttachListener(
                (fragmentManager, fragment) -> attachListener(fragment));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jcloud_manager);

        // Only a fresh start picks the first page; after re-creation the restored page and back
        // stack stay as they were.
        if (savedInstanceState == null) {
            if (UserAccountManager.getInstance().isLoggedIn())
                showPage(AccountSettingHomeFragment.newInstance(), false);
            else
                showPage(SignInFragment.newInstance(), false);
        }
    }

    /**
     * Each page type gets the listener interface it declares; other fragments are ignored.
     */
    private void attachListener(Fragment fragment) {
        if (fragment instanceof SignInFragment)
            ((SignInFragment) fragment).setListener(this);
        else if (fragment instanceof SignUpFragment)
            ((SignUpFragment) fragment).setListener(this);
        else if (fragment instanceof ForgotPasswordFragment)
            ((ForgotPasswordFragment) fragment).setListener(this);
        else if (fragment instanceof EmailVerifyFragment)
            ((EmailVerifyFragment) fragment).setListener(this);
        else if (fragment instanceof AccountSettingHomeFragment)
            ((AccountSettingHomeFragment) fragment).setListener(this);
        else if (fragment instanceof PrivacyPolicyFragment)
            ((PrivacyPolicyFragment) fragment).setListener(this);
    }

    /** Replaces the shown page; with addToBack the back key returns to the page shown before. */
    private void showPage(Fragment page, boolean addToBack) {
        FragmentManager fm = getSupportFragmentManager();
        // Popping the whole stack first makes the new page the root, so back then leaves the
        // activity instead of returning to a finished step.
        if (!addToBack)
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = fm.beginTransaction()
                .replace(R.id.jcloudContainer, page);
        // Only pages added with addToBack can later be popped by onBackClicked or the back key.
        if (addToBack)
            transaction.addToBackStack(null);
        transaction.commit();
    }

    private void showError(int result) {
        int text;
        switch (result) {
            case UserAccountManager.ERROR_NO_ACCOUNT:
                text = R.string.jcloud_error_no_account;
                break;
            case UserAccountManager.ERROR_WRONG_PASSWORD:
                text = R.string.jcloud_error_wrong_password;
                break;
            case UserAccountManager.ERROR_NOT_VERIFIED:
                text = R.string.jcloud_error_not_verified;
                break;
            case UserAccountManager.ERROR_ACCOUNT_EXISTS:
                text = R.string.jcloud_error_account_exists;
                break;
            // Any other code, including codes not listed here, shows the invalid-input text.
            default:
                text = R.string.jcloud_error_invalid_input;
                break;
        }
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    // sign in page

    @Override
    public void onSignInClicked(String email, String password) {
        // On success the stack is cleared and the sign-in page replaced, so back does not return
        // to it.
        int result = UserAccountManager.getInstance().signIn(email, password);
        if (result == UserAccountManager.RESULT_OK)
            showPage(AccountSettingHomeFragment.newInstance(), false);
        else
            showError(result);
    }

    @Override
    public void onSignUpClicked() {
        // Kept on the back stack, so back returns to the sign-in page.
        showPage(SignUpFragment.newInstance(), true);
    }

    @Override
    public void onForgotPasswordClicked() {
        showPage(ForgotPasswordFragment.newInstance(), true);
    }

    // sign in and account home pages

    @Override
    public void onSkipClicked() {
        // Closes the whole host, whatever the page or back stack.
        finish();
    }

    // sign up page

    @Override
    public void onSignUpClicked(String name, String lastName, String email, String password) {
        // After a successful sign-up the verify page becomes the root; its resend uses the address
        // UserAccountManager stored.
        int result = UserAccountManager.getInstance().signUp(name, lastName, email, password);
        if (result == UserAccountManager.RESULT_OK)
            showPage(EmailVerifyFragment.newInstance(), false);
        else
            showError(result);
    }

    // sign up and account home pages

    @Override
    public void onPolicyClicked() {
        showPage(PrivacyPolicyFragment.newInstance(), true);
    }

    // sign up, forgot password and account home pages

    @Override
    public void onBackClicked() {
        // Pops a page added with addToBack; on a root page there is nothing to pop, so the
        // activity closes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else
            finish();
    }

    // forgot password page

    @Override
    public void onResetPasswordClicked(String email) {
        // On success it shows a toast and makes sign-in the new root; on failure the
        // forgot-password page stays.
        int result = UserAccountManager.getInstance().resetPassword(email);
        if (result == UserAccountManager.RESULT_OK) {
            Toast.makeText(this, R.string.jcloud_reset_sent, Toast.LENGTH_SHORT).show();
            showPage(SignInFragment.newInstance(), false);
        } else {
            showError(result);
        }
    }

    // e-mail verify page

    @Override
    public void onResendClicked() {
        int result = UserAccountManager.getInstance().resendVerification();
        if (result == UserAccountManager.RESULT_OK)
            Toast.makeText(this, R.string.jcloud_verify_sent, Toast.LENGTH_SHORT).show();
        else
            showError(result);
    }

    @Override
    public void onBackToSignInClicked() {
        showPage(SignInFragment.newInstance(), false);
    }

    // account home page

    @Override
    public void onSignOutClicked() {
        // Clears the account first, so isLoggedIn is false from here on.
        UserAccountManager.getInstance().signOut();
        showPage(SignInFragment.newInstance(), false);
    }

    @Override
    public void onLoginClicked() {
        // Unlike sign-out, the account state is left unchanged; only the page switches to sign-in
        // as the root.
        showPage(SignInFragment.newInstance(), false);
    }
}
