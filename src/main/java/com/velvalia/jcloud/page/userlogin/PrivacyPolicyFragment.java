/*
 * Displays a bundled privacy-policy HTML page in a WebView, picking a Spanish, Portuguese or
 * default copy by the device's primary language. onCreateView inflates the layout, bindViews finds
 * the WebView and setupWebView loads the page and configures the view. The fragment reports
 * nothing back to its host.
 */
package com.velvalia.jcloud.page.userlogin;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.atomslabs.sighthd.R;

import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 */
public class PrivacyPolicyFragment extends Fragment {


    public interface PrivacyPolicyListener {

    }

    WebView webView;

    public PrivacyPolicyFragment() {
        // Required empty public constructor
    }

    private void bindViews(View v){
        webView = v.findViewById(R.id.webViewGPL);
    }

    /**
     * On API 24 and later the first entry of the user's locale list is used, and on earlier
     * versions the default locale; both return a language code such as "es". Any exception yields
     * an empty string, which matches no case in loadPolicyPage and so selects the default page.
     */
    private String getDeviceLanguage() {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return LocaleList.getDefault().get(0).getLanguage();
            } else {
                return Locale.getDefault().getLanguage();
            }
        }catch (Exception e){
            return "";
        }
    }


    private void setupWebView(){
        loadPolicyPage();
    }

    public static PrivacyPolicyFragment newInstance() {
        return new PrivacyPolicyFragment();
    }



    /**
     * Passing true also drops disk-cached files, so the page is loaded afresh each time the view
     * is created.
     */
    private void loadPolicyPage(){
        webView.clearCache(true);
        // Only the language part is compared, so any Spanish or Portuguese locale, e.g. es-MX or
        // pt-BR, gets the matching page, and all other languages get the default one.
        switch(getDeviceLanguage()){
            case "es":

                webView.loadUrl("file:///android_asset/jcloud-gdpr-es/gdpr.htm");

                break;
            case "pt":

                webView.loadUrl("file:///android_asset/jcloud-gdpr-pt/gdpr.htm");

                break;
            default:
                webView.loadUrl("file:///android_asset/jcloud-gdpr/gdpr.htm");

        }


        // Text is enlarged, pinch zoom is allowed with the on-screen zoom buttons hidden, and wide
        // viewport plus overview mode fit the page width to the screen.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setTextSize(WebSettings.TextSize.LARGER);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Fall back to the default policy page
                webView.loadUrl("file:///android_asset/jcloud-gdpr/gdpr.htm");
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_user_login_privacy_policy, container, false);
        bindViews(v);
        setupWebView();
        return v;
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void setListener(PrivacyPolicyFragment.PrivacyPolicyListener listener){

    }
}
