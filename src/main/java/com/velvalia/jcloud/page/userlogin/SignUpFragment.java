/*
 * Gathers name, last name, email and password for registration and forwards them, along with back
 * and policy taps, to a host listener. onCreateView inflates the layout, bindViews caches the four
 * input fields and setClickListeners attaches a fresh shared handler to the back button, the
 * sign-up button and the policy text. Registration itself happens in the host; this fragment only
 * reads and trims the inputs. Every callback is skipped while no listener is set.
 */
package com.velvalia.jcloud.page.userlogin;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.atomslabs.sighthd.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class SignUpFragment extends Fragment {
    private EditText emailInput;
    private EditText passwordInput;
    private EditText nameInput;
    private EditText lastNameInput;

    public interface SignUpListener {

        void onBackClicked();
        /**
         * Arguments arrive trimmed, in the order name, last name, email, password, and any of them
         * may be an empty string.
         */
        void onSignUpClicked(String name, String lastName, String email, String password);
        void onPolicyClicked();
    }

    private SignUpListener listener;

    public SignUpFragment() {
        // Required empty public constructor
    }

    public static SignUpFragment newInstance() {

        return new SignUpFragment();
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
        emailInput = v.findViewById(R.id.userSignInEditTextSignUpInputEmail);
        passwordInput = v.findViewById(R.id.userSignInEditTextSignUpInputPwd);
        nameInput = v.findViewById(R.id.userSignInEditTextSignUpName);
        lastNameInput = v.findViewById(R.id.userSignInEditTextSignUpLastName);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_login_sign_up, container, false);

        bindViews(v);
        setClickListeners(v);

        return v;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * A new handler is created on each inflation; it holds no state of its own. The three
     * clickable views are looked up directly because only their clicks matter.
     */
    private void setClickListeners(View v){
        SignUpClickListener clickListener = new SignUpClickListener();

        v.findViewById(R.id.actionBarBtnBack).setOnClickListener(clickListener);
        v.findViewById(R.id.userSignUpButtonSignUp).setOnClickListener(clickListener);
        v.findViewById(R.id.userSignUpTextViewPolicy).setOnClickListener(clickListener);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * The handler reads this field on each tap, so a listener set after the view exists still
     * receives callbacks.
     */
    public void setListener(SignUpListener listener){
        this.listener = listener;
    }


    private class SignUpClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.userSignUpButtonSignUp:
                    // All four fields are read at tap time and trimmed; e.g. a name typed as "Alex
                    // " is passed as "Alex".
                    String name = nameInput.getText().toString().trim();
                    String lastName = lastNameInput.getText().toString().trim();
                    String email = emailInput.getText().toString().trim();
                    String password = passwordInput.getText().toString().trim();
                    if(listener != null)
                        listener.onSignUpClicked(name, lastName, email, password);

                    break;

                case R.id.userSignUpTextViewPolicy:
                    if(listener != null)
                        listener.onPolicyClicked();
                    break;

                case R.id.actionBarBtnBack:
                    if(listener != null)
                        listener.onBackClicked();

                    break;
            }
        }
    }
}
