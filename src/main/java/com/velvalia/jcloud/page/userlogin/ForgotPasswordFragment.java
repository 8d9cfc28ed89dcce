/*
 * Collects an email address for a password reset and hands it to a host listener. onCreateView
 * inflates the layout, bindViews caches the reset button and email field, and setClickListeners
 * attaches one shared handler to that button and to the action bar back button. The fragment does
 * not validate the address or send any request; it only reports the trimmed text and back taps.
 * Both callbacks are skipped while no listener is set.
 */
package com.velvalia.jcloud.page.userlogin;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.atomslabs.sighthd.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class ForgotPasswordFragment extends Fragment {

    /**
     * onResetPasswordClicked receives the email with leading and trailing whitespace removed; it
     * may be an empty string.
     */
    public interface ForgotPasswordListener {
        void onBackClicked();
        void onResetPasswordClicked(String email);
    }

    private Button resetButton;
    private EditText emailInput;

    private ForgotPasswordListener listener;
    /**
     * Shared by the reset button and the back button, which it tells apart by view id.
     */
    private ForgotPasswordClickListener clickListener = new ForgotPasswordClickListener();

    public ForgotPasswordFragment() {
        // Required empty public constructor
    }

    public static ForgotPasswordFragment newInstance() {
        return new ForgotPasswordFragment();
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

    private void bindViews(View v){
        resetButton = v.findViewById(R.id.userForgotButtonReset);
        emailInput = v.findViewById(R.id.userSignInEditTextForgetPasswordInputEmail);
    }

    /**
     * The back button is looked up in the inflated view rather than stored in a field, since only
     * its click is needed.
     */
    private void setClickListeners(View v){
        v.findViewById(R.id.actionBarBtnBack).setOnClickListener(clickListener);
        resetButton.setOnClickListener(clickListener);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_login_forgot_password, container, false);

        bindViews(v);
        setClickListeners(v);

        return v;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void setListener(ForgotPasswordListener listener){
        this.listener = listener;
    }


    private class ForgotPasswordClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.userForgotButtonReset:
                    if(listener != null)
                        listener.onResetPasswordClicked(emailInput.getText().toString().trim());
                    break;

                case R.id.actionBarBtnBack:
                    if(listener != null)
                        listener.onBackClicked();
                    break;

            }
        }
    }
}
