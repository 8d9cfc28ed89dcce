/*
 * Shows the email-verification screen with two buttons and reports taps to a host listener.
 * onCreateView inflates the layout, bindViews looks up both buttons, and setClickListeners
 * attaches a single shared handler, so bindViews must run first. The handler chooses the callback
 * by the tapped view's id. It calls the listener without a null check, so setListener must be
 * called before the user can tap either button.
 */
package com.velvalia.jcloud.page.userlogin;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.atomslabs.sighthd.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class EmailVerifyFragment extends Fragment {


    /**
     * Implemented by the host, which decides what resending and returning to sign-in actually do.
     */
    public interface EmailVerifyListener {
        void onResendClicked();
        void onBackToSignInClicked();
    }

    private Button resendButton;
    private Button backToSignInButton;

    private EmailVerifyListener listener;
    private EmailVerifyClickListener clickListener = new EmailVerifyClickListener();

    public EmailVerifyFragment() {
        // Required empty public constructor
    }

    private void bindViews(View v){
        resendButton = v.findViewById(R.id.userEmailVerifyButtonResend);
        backToSignInButton = v.findViewById(R.id.userEmailVerifyButtonBackToSignIn);
    }

    /**
     * Relies on bindViews having filled both fields; onCreateView calls it right after.
     */
    private void setClickListeners(){
        resendButton.setOnClickListener(clickListener);
        backToSignInButton.setOnClickListener(clickListener);
    }

    public static EmailVerifyFragment newInstance() {
        return new EmailVerifyFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_login_email_verify, container, false);

        bindViews(v);

        setClickListeners();

        return v;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * The click handler reads this field at tap time, so the most recently set listener receives
     * the callbacks.
     */
    public void setListener(EmailVerifyListener listener){
        this.listener = listener;
    }


    private class EmailVerifyClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            // Only the two button ids are handled; any other id has no effect.
            switch (view.getId()){
                case R.id.userEmailVerifyButtonBackToSignIn:
                    listener.onBackToSignInClicked();
                    break;

                case R.id.userEmailVerifyButtonResend:
                    listener.onResendClicked();
                    break;
            }
        }
    }
}
