/*
 * Builds the add-device menu. Each button reports a fixed action through sendOnClick, while the QR
 * button starts a barcode scan whose result comes back through the launcher registered when the
 * fragment is constructed. The host decides what each action leads to, and the page keeps no state
 * besides the launcher.
 */
package com.velvalia.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;

import com.atomslabs.sighthd.R;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

/**
 * The wizard's start menu: one entry per kind of device or way of adding one. Each reports its
 * action to the host: 31 HD camera (Wi-Fi setup), 35 outdoor, 36 outdoor PT, 37 indoor PT camera,
 * 34 battery camera kit, 32 SensorCam, 33 Bluetooth camera, 5 search the LAN, 2 add manually, and
 * 50 with the scanned "qrCode" after a QR code scan.
 */
public class AddDevicesMenuFragment extends WizardPage {

    /**
     * Registered as a field initialiser so that registration happens before the fragment is
     * created, which the Activity Result API requires; registering later, from a click for
     * instance, throws.
     */
    private final ActivityResultLauncher<ScanOptions> qrScanner = registerForActivityResult(new ScanContract(), result -> {
        // A cancelled scan gives null contents and reports nothing, and callback is null until
        // onAttach. Blanks around the scanned text are trimmed, so " ABC\n" is sent as "ABC".
        if (result.getContents() != null && callback != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("action", 50);
            bundle.putString("qrCode", result.getContents().trim());
            callback.onSensorSelected(bundle);
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_wizard_page_add_devices_menu, container, false);
        wizard().setupTitleBar(view, R.string.setting_wizard_title_add_device, null, (v) -> wizard().closeWizard());
        sendOnClick(view, R.id.btnMenuHdCamera, 31);
        sendOnClick(view, R.id.btnMenuOutdoorCamera, 35);
        sendOnClick(view, R.id.btnMenuOutdoorPtCamera, 36);
        sendOnClick(view, R.id.btnMenuIndoorPtCamera, 37);
        sendOnClick(view, R.id.btnMenuBatteryCameraKit, 34);
        sendOnClick(view, R.id.btnMenuSensorCam, 32);
        sendOnClick(view, R.id.btnMenuBleCamera, 33);
        sendOnClick(view, R.id.btnMenuLan, 5);
        sendOnClick(view, R.id.btnMenuManual, 2);
        // With the beep off and the orientation unlocked, the scan screen follows the phone's
        // rotation; the prompt reuses the menu entry's text.
        view.findViewById(R.id.btnMenuQrCode).setOnClickListener((v) -> qrScanner.launch(
                new ScanOptions().setPrompt(getString(R.string.menu_qr_code)).setBeepEnabled(false).setOrientationLocked(false)));
        return view;
    }
}
