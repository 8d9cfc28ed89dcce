/*
 * Shows the account settings screen and forwards its taps to a host-supplied listener.
 * onCreateView inflates the layout, bindViews caches the buttons and text views, and setupViews
 * then wires them to one shared click handler and fills them from UserAccountManager. The
 * logged-in state decides which buttons show and whether the email and DID fields hold account
 * data or the guest label. The click handler maps each view id to one listener method and does
 * nothing while no listener is set, so setListener may be called before or after the view exists.
 */
package com.velvalia.jcloud.page.userlogin;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.atomslabs.sighthd.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class AccountSettingHomeFragment extends Fragment {

    /**
     * Callbacks the host implements; the fragment itself performs no sign-out, login or navigation
     * and only reports which control was tapped.
     */
    public interface AccountHomeListener {

        void onBackClicked();
        void onSignOutClicked();
        void onSkipClicked();
        void onLoginClicked();
        void onPolicyClicked();
    }


    private Button signOutButton;
    private Button loginButton;
    private Button skipButton;
    private TextView emailText;
    private TextView didText;
    private TextView policyTextView;


    private AccountHomeListener listener;
    /**
     * One handler instance serves all five clickable views and tells them apart by view id.
     */
    private AccountHomeClickListener clickListener = new AccountHomeClickListener();


    public AccountSettingHomeFragment() {
        // Required empty public constructor
    }


    public static AccountSettingHomeFragment newInstance() {
        return new AccountSettingHomeFragment();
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

    /**
     * Must run before setupViews, which dereferences these fields without null checks.
     */
    private void bindViews(View v){
        signOutButton = v.findViewById(R.id.buttonSignOut);
        loginButton = v.findViewById(R.id.buttonLogin);
        skipButton = v.findViewById(R.id.buttonSkip);
        emailText = v.findViewById(R.id.accountEmail);
        didText = v.findViewById(R.id.accountDID);
        policyTextView = v.findViewById(R.id.userSignUpTextViewPolicy);
    }

    private void setupViews(View v){

        TextView titleText = v.findViewById(R.id.actionBarTitle);
        titleText.setText(getString(R.string.account_setting_home_title));

        v.findViewById(R.id.actionBarBtnBack).setOnClickListener(clickListener);

        signOutButton.setOnClickListener(clickListener);
        loginButton.setOnClickListener(clickListener);
        skipButton.setOnClickListener(clickListener);
        policyTextView.setOnClickListener(clickListener);


        // The logged-in state is queried several times here; any exception from the account
        // manager is printed, and views not yet updated keep the state they were inflated with.
        try {
            // When logged in, only sign-out shows; otherwise sign-out is hidden and login and skip
            // show. GONE is used so the hidden buttons take no space in the layout.
            if(UserAccountManager.getInstance().isLoggedIn()){
                signOutButton.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.GONE);
                skipButton.setVisibility(View.GONE);
            }else{
                signOutButton.setVisibility(View.GONE);
                loginButton.setVisibility(View.VISIBLE);
                skipButton.setVisibility(View.VISIBLE);
            }

            // Guests see the same guest string in both the email and DID fields.
            emailText.setText(UserAccountManager.getInstance().isLoggedIn()? UserAccountManager.getInstance().getEmail() : getString(R.string.account_setting_home_button_account_guest_text));
            didText.setText(UserAccountManager.getInstance().isLoggedIn()? UserAccountManager.getInstance().getDid() : getString(R.string.account_setting_home_button_account_guest_text));
        }catch (Exception e){
            e.printStackTrace();
        }

    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v  = inflater.inflate(R.layout.fragment_account_setting_home, container, false);

        bindViews(v);
        setupViews(v);

        return v;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Replaces any earlier listener; passing null silences all callbacks, since each case checks
     * for null first.
     */
    public void setListener(AccountHomeListener listener){
        this.listener = listener;
    }




    /**
     * View ids not listed in the switch are ignored.
     */
    private class AccountHomeClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.buttonSignOut:
                    if(listener != null)
                        listener.onSignOutClicked();
                    break;

                case R.id.buttonLogin:
                    if(listener != null)
                        listener.onLoginClicked();
                    break;

                case R.id.actionBarBtnBack:
                    if(listener != null)
                        listener.onBackClicked();
                    break;

                case R.id.buttonSkip:
                    if(listener != null)
                        listener.onSkipClicked();
                    break;

                case R.id.userSignUpTextViewPolicy:
                    if(listener != null)
                        listener.onPolicyClicked();
                    break;
            }
        }
    }
}
