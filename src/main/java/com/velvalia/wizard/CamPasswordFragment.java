package com.velvalia.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.atomslabs.sighthd.R;
import com.jsw.utility.PasswordStrengthChecker;

import core.device.util.DialogFactory;
import app.device.DidCodec;

import java.util.Objects;

/**
 * Collects the camera name and both passwords. Once both passwords pass the strength check, they
 * are sent to the host as action 18.
 */
public class CamPasswordFragment extends Fragment {

    /** camera name and DID inputs */
    private EditText camNameInput, camDidInput;

    /** inputs and corresponding toggle icon */
    private EditText liveViewPwdInput, adminPwdInput;
    private ImageView liveViewToggle, adminViewToggle;

    /** password strength indicator of each new password */
    private ImageView liveStrengthIcon, adminStrengthIcon;

    /** saves the camera name and passwords */
    private Button saveButton;


    /** flag indicates input DID is encoded or not */
    private boolean didEncrypted = false;

    /** calling activity to receive the user selection from this fragment */
    SensorSelectListener host = null;

    /** flipped each time the user presses the toggle icon; while set, the
     * password is masked on the edit panel
     */
    private boolean livePwdMasked = true;
    /**
     * Both start true, so the first press on a toggle shows that password as plain text.
     */
    private boolean adminPwdMasked = true;

    /** checks the password rules and shows the password strength */
    private PasswordStrengthChecker strengthChecker = new PasswordStrengthChecker();

    /** user chose to exit instead of setting up the password */
    private View.OnClickListener backClickListener = (View v) -> {
        ((FragmentActivityWizard)Objects.requireNonNull(getActivity())).showWizardStart();
    };


    /** when toggle button is pressed, switch the password between masked and plain text */
    private View.OnClickListener toggleLivePwdListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // true selects the masked form and the "show" icon. false shows plain text, with line
            // breaks still hidden.
            livePwdMasked = !livePwdMasked;

            liveViewToggle.setImageDrawable(
                    getResources().getDrawable(livePwdMasked ? R.mipmap.img_n_show_setup : R.mipmap.img_n_hide_setup));
            if(livePwdMasked){
                liveViewPwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }else{
                liveViewPwdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
        }
    };
    private View.OnClickListener toggleAdminPwdListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adminPwdMasked = !adminPwdMasked;

            adminViewToggle.setImageDrawable(
                    getResources().getDrawable(adminPwdMasked ? R.mipmap.img_n_show_setup : R.mipmap.img_n_hide_setup));
            if(adminPwdMasked){
                adminPwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }else{
                adminPwdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Trimmed before both the check and sending, so leading and trailing spaces never
            // reach the host.
            String livePwd = liveViewPwdInput.getText().toString().trim();
            String adminPwd = adminPwdInput.getText().toString().trim();

            // The live view password is checked first. Either failure shows the same dialog and
            // nothing is sent.
            if(!strengthChecker.isStrong(livePwd)){
                showPasswordFailDialog();
            }else if(!strengthChecker.isStrong(adminPwd)){
                showPasswordFailDialog();
            }else {
                Bundle info = new Bundle();
                // The name is sent trimmed but otherwise unchecked, and it may be empty.
                String camName = camNameInput.getText().toString().trim();
                info.putString("camName", camName);
                info.putString("viewPassword", livePwd);
                info.putString("adminPassword", adminPwd);
                info.putInt("action", 18);
                host.onSensorSelected(info);
            }
        }
    };


    /** if user input password fail to meet the criteria, pop up a dialog saying
     * "OK,close this window and try again"
     */
    private void showPasswordFailDialog(){
        AlertDialog dialog = DialogFactory.create(getActivity(), R.layout.wizard_setup_password_fail_dialog);
        Button ok = dialog.findViewById(R.id.btn_pwd_fail_ok);
        ok.setOnClickListener((View v) -> {
            dialog.dismiss();
        });
    }

    /** if upon first entering the password edit panel, hint the user to use appropriate password */
    private void showPasswordTipsDialog(){
        AlertDialog dialog = DialogFactory.create(getActivity(), R.layout.wizard_setup_password_tips_dialog);
        Button ok = dialog.findViewById(R.id.btn_pwd_tips_ok);
        ok.setOnClickListener((View v) -> {
            dialog.dismiss();
        });
    }

    /**
     * Runs on every resume, so the tips dialog also reappears whenever the fragment comes back to
     * the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        showPasswordTipsDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View confirmationPage = inflater.inflate(R.layout.wizard_outdoor_cam_setup_password, container, false);

        camNameInput = confirmationPage.findViewById(R.id.cam_name);
        camDidInput = confirmationPage.findViewById(R.id.cam_did);
        liveViewPwdInput = confirmationPage.findViewById(R.id.liveview_pwd);
        adminPwdInput = confirmationPage.findViewById(R.id.admin_pwd);

        liveViewToggle = confirmationPage.findViewById(R.id.view_liveview_pwd);
        adminViewToggle = confirmationPage.findViewById(R.id.view_admin_pwd);

        liveStrengthIcon = confirmationPage.findViewById(R.id.imgLiveViewPwdStrength);
        adminStrengthIcon = confirmationPage.findViewById(R.id.imgAdminPwdStrength);

        saveButton = confirmationPage.findViewById(R.id.wizardOdCamBtnSave);


        ((FragmentActivityWizard)Objects.requireNonNull(getActivity())).setupTitleBar(confirmationPage, R.string.setting_wizard_title_setup_camera, null, backClickListener);

        return confirmationPage;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // the DID of the selected Smart Device is passed by argument
        Bundle devInfo = getArguments();
        if (devInfo != null){
            String did = devInfo.getString("DID");
            if(did != null && camDidInput != null){
                    // Takes the part after the first "-", so DID "ABC-123456-XYZ" gives
                    // "HD-123456". A DID without "-" throws here.
                    camNameInput.setText("HD-" + did.split("-")[1]);
                    camDidInput.setText(didEncrypted ? DidCodec.encode(did) : did);

            }
        }



        // we need to monitor the keyboard input so that password strength can be shown dynamically
        liveViewPwdInput.addTextChangedListener(strengthChecker.createWatcher(getActivity(),liveStrengthIcon));
        adminPwdInput.addTextChangedListener(strengthChecker.createWatcher(getActivity(),adminStrengthIcon));

        // The toggles and the save button get their listeners only here, after onCreateView has
        // found the views.
        liveViewToggle.setOnClickListener(toggleLivePwdListener);
        adminViewToggle.setOnClickListener(toggleAdminPwdListener);

        saveButton.setOnClickListener(saveClickListener);


    }

    @Override
    public void onAttach(Context context){
        // super.onAttach(context) also runs the Activity overload below, so this assignment comes
        // last.
        super.onAttach(context);

        // host is assigned to access the callback onSensorSelected() function
        host = context instanceof Activity ? (FragmentActivityWizard) context : null;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        // host is assigned to access the callback onSensorSelected() function
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            // From M on, host is left to the Context overload.
            host = (FragmentActivityWizard) activity;
        }
    }

}
