/*
 * Drives the cloud account pages of JCloudManagerActivity under Robolectric by tapping views on
 * whatever fragment sits in jcloudContainer, then checking which fragment follows, the latest
 * toast and the state of UserAccountManager and CloudAccountService. setUp clears both singletons
 * before opening the host, so no account, mail or login carries over between tests. tearDown
 * restores the default locale that the privacy-page tests change. The helpers share the controller
 * and activity fields. page() idles the main looper first, so fragment transactions started by a
 * click have run before a test inspects the page.
 */
package com.velvalia.jcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.LocaleList;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.atomslabs.sighthd.R;
import com.velvalia.jcloud.page.userlogin.AccountSettingHomeFragment;
import com.velvalia.jcloud.page.userlogin.EmailVerifyFragment;
import com.velvalia.jcloud.page.userlogin.ForgotPasswordFragment;
import com.velvalia.jcloud.page.userlogin.PrivacyPolicyFragment;
import com.velvalia.jcloud.page.userlogin.SignInFragment;
import com.velvalia.jcloud.page.userlogin.SignUpFragment;
import com.velvalia.jcloud.page.userlogin.UserAccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.CloudAccountService;

/** The cloud account pages through their host, against the sign-in service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JCloudTest {
    /**
     * Shared by signUp, verifyByMail and signIn, so the account that is created, verified and
     * signed in is always the same one.
     */
    private static final String EMAIL = "ana@example.com";
    private static final String PASSWORD = "River42";

    /**
     * Replaced after recreate(), so the helpers always act on the live activity instance.
     */
    private ActivityController<JCloudManagerActivity> controller;
    private JCloudManagerActivity activity;
    /**
     * Taken before any test changes the default locale, so tearDown can put it back for the
     * following tests.
     */
    private Locale savedLocale;

    @Before
    public void setUp() {
        // Saved first, so even a test that fails after setLanguage still has its locale restored
        // in tearDown.
        savedLocale = Locale.getDefault();
        // Both singletons outlive a test; resetting them here starts every test signed out and
        // with no mails or accounts.
        CloudAccountService.reset();
        UserAccountManager.getInstance().signOut();
        open();
    }

    /** Starts the host as the main screen's account item does (request 13). */
    private void open() {
        // The extra is keyed by the text of a string resource, so the test and the host must
        // resolve the same resource for the host to see the flag.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JCloudManagerActivity.class)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.btn_device_management), true);
        // setup() runs the activity through create, start and resume, so the first page is
        // attached before any test looks at it.
        controller = Robolectric.buildActivity(JCloudManagerActivity.class, intent).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        setLanguage(savedLocale);
    }

    private Fragment page() {
        // Fragment transactions committed during a click run only when the looper idles; without
        // this the previous page could still be found.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.jcloudContainer);
    }

    private View view(int id) {
        // Views are always looked up on the current page's view, so an id on another page gives
        // null, and a page without a view throws.
        return page().getView().findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void click(int id) {
        view(id).performClick();
        // Runs the navigation and toasts posted by the click before the caller checks them.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Starts from the sign-in page and ends on whatever page the sign-up submit opens; the service
     * records one verify mail for EMAIL.
     */
    private void signUp() {
        click(R.id.userSignInButtonSignUp);
        assertTrue(page() instanceof SignUpFragment);
        type(R.id.userSignInEditTextSignUpName, "Ana");
        type(R.id.userSignInEditTextSignUpLastName, "Lima");
        type(R.id.userSignInEditTextSignUpInputEmail, EMAIL);
        type(R.id.userSignInEditTextSignUpInputPwd, PASSWORD);
        click(R.id.userSignUpButtonSignUp);
    }

    private void verifyByMail() {
        List<CloudAccountService.Mail> mails = CloudAccountService.getInstance().getMails(EMAIL);
        // The last entry is the newest mail, so after a resend this uses the latest token.
        CloudAccountService.Mail last = mails.get(mails.size() - 1);
        assertEquals("verify", last.kind);
        // Opening the link with the token is what marks the account verified; before this, sign-in
        // is refused.
        assertTrue(CloudAccountService.getInstance().openVerifyLink(last.token));
    }

    private void signIn(String email, String password) {
        type(R.id.userSignInEditTextSignInInputEmail, email);
        type(R.id.userSignInEditTextSignInInputPwd, password);
        click(R.id.userSignInButtonSignIn);
    }

    @Test
    public void signUpShowsEmailVerifyAndResendSendsAnotherMail() {
        assertTrue(page() instanceof SignInFragment);
        signUp();
        assertTrue(page() instanceof EmailVerifyFragment);
        // Sign-up sends exactly one mail and the resend adds a second one, so the count goes from
        // 1 to 2.
        assertEquals(1, CloudAccountService.getInstance().getMails(EMAIL).size());

        click(R.id.userEmailVerifyButtonResend);
        assertEquals(2, CloudAccountService.getInstance().getMails(EMAIL).size());
        assertEquals(activity.getString(R.string.jcloud_verify_sent), ShadowToast.getTextOfLatestToast());

        click(R.id.userEmailVerifyButtonBackToSignIn);
        assertTrue(page() instanceof SignInFragment);
    }

    @Test
    public void signInNeedsTheVerifiedAccount() {
        signUp();
        click(R.id.userEmailVerifyButtonBackToSignIn);

        // The account exists but is not verified yet, so sign-in stays on the sign-in page and
        // only shows the not-verified toast.
        signIn(EMAIL, PASSWORD);
        assertTrue(page() instanceof SignInFragment);
        assertEquals(activity.getString(R.string.jcloud_error_not_verified), ShadowToast.getTextOfLatestToast());

        verifyByMail();
        // After verification, a wrong password still leaves the user signed out and names the
        // password as the cause.
        signIn(EMAIL, "wrong-password");
        assertTrue(page() instanceof SignInFragment);
        assertFalse(UserAccountManager.getInstance().isLoggedIn());
        assertEquals(activity.getString(R.string.jcloud_error_wrong_password), ShadowToast.getTextOfLatestToast());

        signIn(EMAIL, PASSWORD);
        assertTrue(page() instanceof AccountSettingHomeFragment);
        assertTrue(UserAccountManager.getInstance().isLoggedIn());
    }

    @Test
    public void accountHomeShowsTheEmailOpensThePolicyAndSignOutReturnsToSignIn() {
        signUp();
        verifyByMail();
        click(R.id.userEmailVerifyButtonBackToSignIn);
        signIn(EMAIL, PASSWORD);

        assertEquals(EMAIL, ((TextView) view(R.id.accountEmail)).getText().toString());
        // The DID field must show the same value that UserAccountManager holds for the signed-in
        // user.
        assertEquals(UserAccountManager.getInstance().getDid(),
                ((TextView) view(R.id.accountDID)).getText().toString());
        // Signed in, the home page offers sign-out and hides the login button.
        assertEquals(View.VISIBLE, view(R.id.buttonSignOut).getVisibility());
        assertEquals(View.GONE, view(R.id.buttonLogin).getVisibility());

        // the policy link opens the privacy page; back returns to the account home
        click(R.id.userSignUpTextViewPolicy);
        assertTrue(page() instanceof PrivacyPolicyFragment);
        // Back pops only the privacy page, not the account home beneath it.
        activity.onBackPressed();
        assertTrue(page() instanceof AccountSettingHomeFragment);

        click(R.id.buttonSignOut);
        assertTrue(page() instanceof SignInFragment);
        assertFalse(UserAccountManager.getInstance().isLoggedIn());
    }

    @Test
    public void passwordShownAndHiddenStaysATextField() {
        EditText password = (EditText) view(R.id.userSignInEditTextSignInInputPwd);
        click(R.id.btnPwdShowHide);
        // Masking with TYPE_MASK_CLASS checks the class alone, so the field must stay a text field
        // whether the password is shown (HideReturns) or hidden (PasswordTransformation).
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType() & InputType.TYPE_MASK_CLASS);
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        click(R.id.btnPwdShowHide);
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType() & InputType.TYPE_MASK_CLASS);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void signedInUserStartsOnAccountHomeAgainAfterRecreation() {
        signUp();
        verifyByMail();
        click(R.id.userEmailVerifyButtonBackToSignIn);
        signIn(EMAIL, PASSWORD);

        // recreate() destroys the activity and builds a new instance, so the field must be read
        // again from the controller.
        controller.recreate();
        activity = controller.get();
        assertTrue(page() instanceof AccountSettingHomeFragment);
        // the re-created page got its listener again
        click(R.id.buttonSignOut);
        assertTrue(page() instanceof SignInFragment);
    }

    @Test
    public void forgotPasswordSendsTheResetMail() {
        signUp();
        click(R.id.userEmailVerifyButtonBackToSignIn);

        click(R.id.userSignInTextViewForget);
        assertTrue(page() instanceof ForgotPasswordFragment);
        // An address with no account produces the no-account toast.
        type(R.id.userSignInEditTextForgetPasswordInputEmail, "nobody@example.com");
        click(R.id.userForgotButtonReset);
        assertEquals(activity.getString(R.string.jcloud_error_no_account), ShadowToast.getTextOfLatestToast());

        type(R.id.userSignInEditTextForgetPasswordInputEmail, EMAIL);
        click(R.id.userForgotButtonReset);
        List<CloudAccountService.Mail> mails = CloudAccountService.getInstance().getMails(EMAIL);
        // The newest mail for the real account is a reset mail, and the page then returns to
        // sign-in.
        assertEquals("reset", mails.get(mails.size() - 1).kind);
        assertEquals(activity.getString(R.string.jcloud_reset_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(page() instanceof SignInFragment);
    }

    @Test
    public void skipClosesTheHost() {
        click(R.id.userSignInButtonSkip);
        // Skip finishes the host instead of opening another page.
        assertTrue(activity.isFinishing());
    }

    /** Opens the privacy page from the sign-up page in this language; returns the page it loaded. */
    private String openPolicy(Locale locale) throws Exception {
        // The language is set before the pages open, so the privacy page chooses its file from the
        // new default.
        setLanguage(locale);
        click(R.id.userSignInButtonSignUp);
        click(R.id.userSignUpTextViewPolicy);
        assertTrue(page() instanceof PrivacyPolicyFragment);
        // The WebView shadow records the last URL given to it; removing the asset prefix leaves a
        // path inside the app's assets.
        String url = shadowOf((WebView) view(R.id.webViewGPL)).getLastLoadedUrl();
        try (InputStream in = activity.getAssets().open(url.replace("file:///android_asset/", ""))) {
            // read() returns -1 on an empty file, so this requires that the asset exists and that
            // its first byte is nonzero.
            assertTrue(in.read() > 0);
        }
        return url;
    }

    @Test
    public void privacyPageInThePhonesLanguage() throws Exception {
        // es-ES gives the es folder and pt-BR gives the pt folder, so only the language part of
        // the locale picks the page.
        assertEquals("file:///android_asset/jcloud-gdpr-es/gdpr.htm", openPolicy(new Locale("es", "ES")));
        // back returns to the sign-up page
        activity.onBackPressed();
        assertTrue(page() instanceof SignUpFragment);
        // A second back leaves sign-up for sign-in, where openPolicy's first click finds the
        // sign-up button.
        activity.onBackPressed();
        assertEquals("file:///android_asset/jcloud-gdpr-pt/gdpr.htm", openPolicy(new Locale("pt", "BR")));
    }

    @Test
    public void privacyPageFallsBackToTheDefault() throws Exception {
        // a language without its own page
        assertEquals("file:///android_asset/jcloud-gdpr/gdpr.htm", openPolicy(Locale.FRENCH));

        // a page that fails to load
        activity.onBackPressed();
        // Two backs, from privacy to sign-up and then to sign-in, so openPolicy can start again
        // from the sign-in page.
        activity.onBackPressed();
        String url = openPolicy(new Locale("es", "ES"));
        WebView webView = (WebView) view(R.id.webViewGPL);
        // Reports a main-frame load error for the URL just loaded; the client must answer by
        // loading the default page.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(url), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -1;
            }

            @Override
            public CharSequence getDescription() {
                return "not found";
            }
        });
        assertEquals("file:///android_asset/jcloud-gdpr/gdpr.htm", shadowOf(webView).getLastLoadedUrl());
    }

    private static void setLanguage(Locale locale) {
        // Both the Locale and the LocaleList defaults are set, so code that reads either one sees
        // the same language.
        Locale.setDefault(locale);
        LocaleList.setDefault(new LocaleList(locale));
    }

    /**
     * A main-frame GET for the given URL without a gesture or redirect; getRequestHeaders returns
     * null.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
    }
}
