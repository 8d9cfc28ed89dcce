/*
 * Presents the sign-in form and routes its actions to a host listener, while handling two purely
 * local controls itself. onCreateView inflates the layout, bindViews caches eight views and
 * setClickListeners attaches one shared handler to six of them, so the binding must come first.
 * Sign-in, forgot-password, sign-up and skip are forwarded to the listener; the clear icon empties
 * the email field and the eye icon switches the password field's input type. The listener is
 * called without a null check, so setListener must be called before any of the four forwarded
 * controls is tapped.
 */
package com.velvalia.jcloud.page.userlogin;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.atomslabs.sighthd.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class SignInFragment extends Fragment {

    /**
     * onSignInClicked gets both fields trimmed of surrounding whitespace; no checks for empty or
     * malformed values are made in this fragment.
     */
    public interface SignInListener {
        void onSignUpClicked();
        void onSignInClicked(String email, String password);
        void onForgotPasswordClicked();
        void onSkipClicked();

    }


    private Button signInButton;
    private TextView forgotPasswordText;
    private Button signUpButton;
    private Button skipButton;
    private ImageView clearEmailIcon;
    private ImageView togglePasswordIcon;
    private EditText emailInput;
    private EditText passwordInput;

    private SignInListener listener;
    /**
     * Created together with the fragment instance, so the same handler is reattached each time
     * onCreateView runs.
     */
    private SignInClickListener clickListener = new SignInClickListener();

    public SignInFragment() {
        // Required empty public constructor
    }

    /**
     * Requires bindViews to have run; the two edit texts get no click handler because they are
     * only read.
     */
    private void setClickListeners(){
        signInButton.setOnClickListener(clickListener);
        forgotPasswordText.setOnClickListener(clickListener);
        signUpButton.setOnClickListener(clickListener);
        skipButton.setOnClickListener(clickListener);
        clearEmailIcon.setOnClickListener(clickListener);
        togglePasswordIcon.setOnClickListener(clickListener);
    }


    public static SignInFragment newInstance() {
        return new SignInFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    private void bindViews(View v){
        signInButton = v.findViewById(R.id.userSignInButtonSignIn);
        forgotPasswordText = v.findViewById(R.id.userSignInTextViewForget);
        signUpButton = v.findViewById(R.id.userSignInButtonSignUp);
        skipButton = v.findViewById(R.id.userSignInButtonSkip);
        clearEmailIcon = v.findViewById(R.id.btnEmailReset);
        togglePasswordIcon = v.findViewById(R.id.btnPwdShowHide);
        emailInput = v.findViewById(R.id.userSignInEditTextSignInInputEmail);
        passwordInput = v.findViewById(R.id.userSignInEditTextSignInInputPwd);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_login_sign_in, container, false);

        bindViews(v);

        setClickListeners();

        return v;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void setListener(SignInListener listener){
        this.listener = listener;
    }


    private class SignInClickListener implements View.OnClickListener{


        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.userSignInButtonSignIn:

                    String email = emailInput.getText().toString().trim();
                    String password = passwordInput.getText().toString().trim();
                    listener.onSignInClicked(email, password);
                    break;
                case R.id.userSignInTextViewForget:
                    listener.onForgotPasswordClicked();
                    break;
                case R.id.userSignInButtonSignUp:
                    listener.onSignUpClicked();
                    break;
                case R.id.userSignInButtonSkip:
                    listener.onSkipClicked();
                    break;
                // Handled locally; the listener is not told about it.
                case R.id.btnEmailReset:
                    emailInput.setText("");
                    break;
                // The compared value is the exact combination of TYPE_CLASS_TEXT and the
                // web-password variation; any other input type, including the one set in the first
                // branch, takes the else branch, so successive taps alternate between the two
                // branches.
                case R.id.btnPwdShowHide:
                    // Toggle the password field between hidden and shown
                    if(passwordInput.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)){
                        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }else{
                        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
                        passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    }
                    break;
            }
        }
    }
}
