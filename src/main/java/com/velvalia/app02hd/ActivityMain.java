/*
 * Serves as the app's main camera-list screen. onCreate initializes the P2P device manager with a
 * MessageHandler, starts push registration, installs a crash handler and derives cell sizes from
 * the screen width. It then either gates entry behind a biometric or PIN check or calls startMain
 * directly. startMain loads devices and builds either the list layout or the empty layout.
 * DeviceListAdapter draws each camera cell from DeviceManager's shared device list, while
 * MessageHandler receives connection, snapshot and PIN-check messages on the main thread and calls
 * refreshList. Settings mode and event mode live in the settingsVisible and eventVisible fields,
 * which getView reads on every bind, so each change must be followed by refreshList. Child screens
 * are started with numeric request codes that onActivityResult dispatches on.
 */
package com.velvalia.app02hd;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.atomslabs.sighthd.R;
import com.app.view.TouchedTextureView;
import com.p2p.pppp_api.PPPP_APIs;
import com.velvalia.jcloud.JCloudManagerActivity;
import com.velvalia.wizard.FragmentActivityWizard;
import com.sensorcam.SensorCamCallback;
import com.sensorcam.SensorCamEditor;
import com.sensorcam.SensorCamInfo;
import com.sensorcam.SensorCamStore;
import com.sensorcam.wizard.AdvGuideStorageActivity;

import core.account.password.PasswordSettingLauncher;
import core.account.password.biometric.BiometricHelper;
import core.protocol.command.EventNotifyReader;
import core.protocol.command.VersionFormatter;
import core.device.CameraDevice;
import core.device.CrashHandler;
import core.device.DeviceDb;
import core.device.DeviceManager;
import core.device.OvCameraDevice;
import core.device.TabParaInfo;
import core.device.util.DialogFactory;
import core.device.support.GdprWebView;
import core.device.support.LogStore;
import core.device.util.PermissionUtil;
import core.text.TextFormatter;
import core.widget.menu.OptionMenu;
import core.widget.menu.OptionMenuItem;
import android.os.CountDownTimer;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Per-screen state is kept in instance fields, while public static fields hold values that other
 * screens read, such as screen sizes, view mode and the status helpers. The statics belong to the
 * class rather than to an activity instance, so they keep their last value when a new ActivityMain
 * is created.
 */
public class ActivityMain extends Activity {
	
	/**
	 * Set in onResume and cleared in onPause. MessageHandler checks it for message 225, so that
	 * message redraws the list only while this screen is in the foreground.
	 */
	private boolean resumed;
	
	// App layout size parameter
	public static int PnlMainWidth = 1;
	/**
	 * Filled in onCreate from the display width using integer arithmetic. For example, a width of
	 * 1080 gives 810 for 4:3 and 607 for 16:9, since 1080*9/16 = 607.5 truncates to 607.
	 */
	public static int PnlMainHeight43 = 1;
	public static int PnlMainHeight169 = 1;
	
	/**
	 * Both are loaded by checkPinLockEnabled from the DB's tab-parameter row. A first character of
	 * '1' means the PIN lock is on, and the case 6000 handler compares the typed digits against
	 * the end of m_tabPara.
	 */
	public static long m_tabPara_id = 0;
	public static String m_tabPara = "";

	// Layout & Dialog
	private AlertDialog m_dialog = null;
	/**
	 * The four visible PIN boxes only ever show a placeholder "0" per digit. The real digits are
	 * typed into the hidden m_etHide, and m_nPinCount is the index of the next box to fill,
	 * running from 0 to 4.
	 */
	private EditText m_etPinLock[] = new EditText[4];
	private EditText m_etHide = null;
	private int m_nPinCount = 0;
	/**
	 * The DEL key handler clears a box and sets this flag. The character then removed from
	 * m_etHide fires afterTextChanged with a non-empty string, and without the flag that event
	 * would fill the next box again and advance m_nPinCount.
	 */
	private boolean _ignoreEvent = false;	// ignore afterTextChanged event
	
	// Layout & widget
	public static ProgressDialog m_prgDialog = null;

	// Context
	public Context localContext;

	// DB-related
	public static int ms_CamerasListSize;
	
	/**
	 * Gates the extra logging in onActivityResult, reconnectAllDevices, exitApp and the
	 * snapshot-timeout message; it is false here, so those branches do not log.
	 */
	private boolean debugLog = false;
	private String tag = ActivityMain.class.getSimpleName();
	
	// general settings
	private LogStore settings;
	
	/**
	 * With false, each list cell shows the device's snapshot bitmap in an ImageView and message 6
	 * requests a snapshot. With true, the cell's TextureView surface is handed to the device and
	 * message 6 starts a texture preview instead.
	 */
	private boolean showTexture = false;	// true: use TextureView show live video

	public static int m_iCreateDlgStat = 2;
	
	public static volatile boolean bException = false;
	
	// view mode
	public static volatile int m_nViewMode = 1;		//default as multiple view mode
	/**
	 * Shared scratch metrics: onCreate fills them for the cell sizes, and isPortrait overwrites
	 * them on each call.
	 */
	public static DisplayMetrics m_DspMetrics = new DisplayMetrics();
	public static int screenWidth = 1;
	public static int screenHeight = 1;
	/**
	 * Cell sizes are the screen width minus 12 pixels. With a width of 1080 that is 1068 wide, 801
	 * high for 4:3 and 600 high for 16:9 (1068*9/16 = 600.75, truncated). updateThumbnail picks
	 * the 4:3 height for resolution types 1 to 3 and the 16:9 height otherwise.
	 */
	public static int m_nScWidth = 1;
	public static int m_nScHeight43 = 1;
	public static int m_nScHeight169 = 1;
	
	/**
	 * Chooses the text shown for CONN_FAILED in getStatusText: true gives the connect-failed
	 * string, false the session-closed string.
	 */
	public static boolean m_bNeedConnFailChk = false;

	// read by other screens: the debug toggle of a live view cell's long press (every camera
	// shown, no DID filter; video asked for with command 0), live view type (3 while
	// downloading), seconds left of a download
	public static boolean debugOverride = false;
	public static int liveViewType = 1;
	public static int downloadRemainingTime = 0;

	public static boolean m_bRunFlag = false;
	
	/**
	 * Created in onCreate before deviceManager.init, which receives it so that device events
	 * arrive as messages here. PinTextWatcher also posts the delayed 6000 PIN-check message to it.
	 */
	private Handler messageHandler;
	private MainApplication application;
	private DeviceManager deviceManager;
	private LinearLayout mPnlFourViewSel;
	private Button addDeviceButton;
	private Button settingButton;
	private Button eventButton;
	private Button quadViewButton;
	private Button reconnectButton;
	
	private ListView cameraList;
	private DeviceListAdapter adapter;
	
	private SwipeRefreshLayout swipeRefresh;
	
	/**
	 * Stays null until setupOptionMenu runs, which is why infoListener checks for null before
	 * showing it. Each setupOptionMenu call replaces it with a new menu.
	 */
	private OptionMenu popupMenu;
	
	/**
	 * Built in setupOptionMenu but not added to the menu there. The About dialog's dismiss
	 * listener adds it when reattachCommonSettings is true.
	 */
	private OptionMenuItem commonSettingsItem;
	public static boolean reattachCommonSettings = false;
	
	public static String appVersion = "";
	
	/**
	 * LiveView Quad: select four cameras for live view Quad Mode
	 */
	private View.OnClickListener quadViewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// countMappings is above zero once at least one camera has been given a quad slot
			// through its numbered badge. Otherwise the settings toggle is clicked so that the
			// badges become visible, and a tip explains what to do.
			if (application.countMappings(deviceManager.getDeviceCount()) > 0) {
				// Pausing the devices and building the key list run on a separate thread. That
				// thread then starts the quad screen with request code 2, and onActivityResult
				// handles that code by closing all devices.
				new Thread(() -> {
					deviceManager.pauseAllDevices();
					m_nViewMode = 1;

					StringBuffer buffer = new StringBuffer();
					int cnt = 0;

					Intent intent_quad = new Intent();

					// The loop bound comes from the quad device list, but each device is looked up
					// through the application's mapping for slot i; a slot whose ID resolves to no
					// device is skipped.
					for (int i = 0; i < DeviceManager.getQuadDevices().size(); i++) {
						CameraDevice dev = DeviceManager.getDeviceById(application.getMappingValue(i));

						if (dev == null) {
							continue;
						}

						// devices still using the default password are left out
						if (!dev.getPassword().equals(getResources().getString(
								R.string.device_default_security_psw))) {
							cnt++;
							buffer.append((DeviceManager.getQuadKey(dev.getDid())));
							if (cnt % 4 == 0) {
								buffer.append(",");
								cnt = 0;
							} else {
								buffer.append(";");
							}
						}
					}

					// Dropping the last character removes the trailing separator. Every fourth key
					// is followed by "," and the others by ";". Example: five eligible devices A
					// to E build "A;B;C;D,E;", which is sent as "A;B;C;D,E". With no eligible
					// device nothing is started.
					if (buffer.length() == 0)
						return;
					intent_quad.putExtra("selectArray", buffer.substring(0,
							buffer.length() - 1));
					intent_quad.setClass(ActivityMain.this,
							ActivityLiveViewQuad.class);
					startActivityForResult(intent_quad, 2);
				}).start();
			} else {
				// callOnClick goes through settingsToggleListener, so it flips settings mode only
				// when the device list is not empty.
				settingButton.callOnClick();
				Toast.makeText(localContext, R.string.quad_view_tips,
						Toast.LENGTH_LONG).show();
			}
		}

	};

	/**
	 * Request code 5 returns to onActivityResult, which connects the newly added device using the
	 * wait time and token flag from the result.
	 */
	private View.OnClickListener addDeviceListener = v -> startActivityForResult(new Intent(ActivityMain.this, FragmentActivityWizard.class ), 5);
	private View.OnClickListener settingsToggleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With no devices there are no list cells on which to show the setting buttons, so the
			// toggle is ignored and the flag keeps its value.
			if (deviceManager.isEmpty())
				return;
			
			settingsVisible = !settingsVisible;
			setSettingMode(settingsVisible);
		}
	};
	
	private View.OnClickListener eventToggleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (deviceManager.isEmpty())
				return;
			
			eventVisible = !eventVisible;
			setEventMode(eventVisible);
		}
	};
	
	/**
	 * Refreshes the list, checks each device, then reconnects all devices in the background with
	 * their attempt counters reset.
	 */
	private View.OnClickListener reconnectListener = v -> checkAllDevicesStatus(true, true);
	private View.OnClickListener infoListener = v -> {
		if (popupMenu == null) return;
		popupMenu.show(v);
		popupMenu.highlightItem(4);
	};
	
	// Common
	private boolean orderChanged = false;
	private boolean eventVisible = false;
	
	protected int scrollY;
	
	private boolean settingsVisible = false;
	private boolean reconnAllDevs = false;
	private boolean defaultPwdFlag = false;

	/**
	 * Dispatches on the item IDs given in setupOptionMenu: 1 opens the PIN lock screen, 2 and 3
	 * show single-checkbox setting dialogs, 4 the terms, 5 About, 6 and 10 the two cloud screens
	 * (request codes 12 and 13), 7 common settings (code 11), 8 the bug report, and 9 the
	 * biometric setting.
	 */
	OptionMenu.Listener optionMenuListener = new OptionMenu.Listener() {
		
		@Override
		public void onItemClick(OptionMenu parent, int menuId, int id) {
			Intent intent = null;
			
			switch (id) {
			case 5:
				showAboutDialog();
				break;
			case 2:
				showEventNotifyDialog();
				break;
			case 3:
				showHwDecodeDialog();
				break;
			case 6:
				intent = new Intent()
					.setClass(ActivityMain.this, AdvGuideStorageActivity.class)
					.putExtra(getString(R.string.btn_device_management), true);
				startActivityForResult(intent, 12);
				break;
			case 10:
				intent = new Intent()
						.setClass(ActivityMain.this, JCloudManagerActivity.class)
						.putExtra(getString(R.string.btn_device_management), true);
				startActivityForResult(intent, 13);
				break;
			case 4:
				showTermsDialog(true);
				break;
			case 1:
				intent = new Intent()
					.setClass(ActivityMain.this, ActivityPasscodeLock.class);
				startActivity(intent);
				break;
			case 7:
				intent = new Intent().setClass(ActivityMain.this, CommonSettingsActivity.class);
				startActivityForResult(intent, 11);
				break;
			case 8:
				sendBugReport();
				setupOptionMenu();
				break;
			case 9:
				showBiometricDialog();

				break;
			default:
				break;
			}
		}
		
		private void showAboutDialog() {
			DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Adds the common-settings item back once. The contains check prevents a
					// duplicate, and the flag is cleared only when the item is actually added.
					if (reattachCommonSettings) {
						if (!popupMenu.contains(commonSettingsItem)) {
							popupMenu.addItem(commonSettingsItem);
							reattachCommonSettings = false;
						}
					}
				}
			};
			
			String appName = String.format("%s", getText(R.string.app_name).toString());
			String appVer = "V" + appVersion;			
			AlertDialog menuDlg = new AboutDialog(ActivityMain.this, appName, appVer, null);
			menuDlg.setOnDismissListener(onDismissListener);
			menuDlg.show();	
		}
		
		private void showEventNotifyDialog() {
			showCheckboxDialog(R.string.notify_setting, R.string.enable_event_nofity2, 
					application.isGcmNotificationOn(), new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					application.setGcmNotification(isChecked);
				}
			});
		}
		
		private void showHwDecodeDialog() {
			showCheckboxDialog(R.string.txtVideoHwDecodeEnable, R.string.txtVideoHwDecodeEnable, 
					application.isHwDecodeEnabled(), new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					application.setHwDecodeEnabled(isChecked);
				}
			});
		}
		
		// The dialog has a single checkbox item, so which is 0 in every callback. The listener
		// stores the new state as soon as the box is tapped; the OK button has no listener and
		// only closes the dialog.
		private void showCheckboxDialog(int title, int message, boolean isChecked, 
				DialogInterface.OnMultiChoiceClickListener clickListener) {
			AlertDialog.Builder alert = new AlertDialog.Builder(ActivityMain.this, AlertDialog.THEME_HOLO_LIGHT);
			alert.setTitle(title);
			alert.setMultiChoiceItems(new String[] { getString(message) }, new boolean[] { isChecked }, clickListener);
			alert.setPositiveButton(TextFormatter.format(getText(R.string.btn_ok)), null);
			alert.create().show();
		}
		
		private void showBiometricDialog() {
			showCheckboxDialog(R.string.biometric, R.string.dialog_biometric_verify_Password,
					application.isBiometricOn(), new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							Log.d(tag,"set biometric to "+(isChecked ? "On":"Off"));
							application.setBiometric(isChecked);
						}
					});
		}
		
		void sendBugReport() {
	
			// buildReport returns null when there is nothing to send, and in that case no mail
			// intent is started and the log offsets are kept.
			StringBuilder content = settings.buildReport(getString(R.string.app_name),appVersion);
			
			if (content == null) {
				return;
			}
			
			// reset offset and lines so we don't report through duplicate data
			settings.reset();

			// An ACTION_SEND intent with type message/rfc822, wrapped in a chooser, lets the user
			// pick a mail app. The report text goes both in the body and after a fixed prefix.
			Intent intent = new Intent(Intent.ACTION_SEND);
			String text = "Mail this to bugreports@devmail.example: \n" + content;
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"bugreports@devmail.example"});
			intent.putExtra(Intent.EXTRA_TEXT, text);
			intent.putExtra(Intent.EXTRA_SUBJECT, "Bug report");
			intent.setType("message/rfc822");
			
			startActivity(Intent.createChooser(intent, "Report bug using"));
	
		}
	};
	
	/**
	 * The quad button panel is shown only when at least one device exists and the
	 * quad_view_enabled resource is true.
	 */
	private void updateQuadViewPanel() {
		mPnlFourViewSel.setVisibility(deviceManager.getDeviceCount() > 0 && getResources().getBoolean(R.bool.quad_view_enabled) ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * A long press starts a drag whose local state is a DragState holding the row view, the device
	 * and the list reference. The ClipData is empty because startDrag needs one, and the drop
	 * handler reads only the local state.
	 */
	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			CameraDevice device = (CameraDevice) parent.getItemAtPosition(position);
			DragState dragState = new DragState(view, device, deviceManager.getDevices());
			view.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(view), dragState, 0);
			return true;
		}
	};
	
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			scrollY = cameraList.getScrollY();
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};
	
	/**
	 * Replaces the content with the empty-list layout. setSettingMode(false) clears
	 * settingsVisible so that the next list does not open in settings mode.
	 */
	private void showNoDeviceLayout() {
		setContentView(R.layout.main_0dev);

		addDeviceButton = findViewById(R.id.img_add_device);
		addDeviceButton.setOnClickListener(addDeviceListener);
		setSettingMode(false);
		
		// A long press on this view imports camera.db from <storage root>/<app name>/ and rebuilds
		// the layout when the import reports success; a failed import returns false, so the long
		// press is not consumed.
		findViewById(R.id.viewLoadDb).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				StringBuilder stringBuilder = new StringBuilder().append(CameraDevice.getStorageRoot())
					.append(File.separator).append(getResources().getString(R.string.app_name)).append(File.separator).append("camera.db");
				if (DeviceDb.getInstance(localContext).importDb(localContext.getApplicationContext(), stringBuilder.toString())) {
					updateLayout(true);
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * adapter is null until setupMainViews has built the list, for example while only the empty
	 * layout has been shown.
	 */
	private void refreshList() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Rows come from DeviceManager's list by position. Each row's buttons carry their position as
	 * an Integer tag, and the quad badge carries the device's DID. The listeners below are created
	 * once per adapter and resolve the device from the clicked view's tag, so one instance serves
	 * every row.
	 */
	private class DeviceListAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private View.OnClickListener settingsClickListener;
		private View.OnClickListener deleteClickListener;
		private View.OnClickListener eventClickListener;
		private View.OnClickListener tagClickListener;
		private View.OnClickListener previewClickListener;
		
		DeviceListAdapter(Context context) {
			View.OnLongClickListener segmentLongClickListener = new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					CameraDevice device = getDeviceFromView(v);
					if (device == null)
						return false;
					return true;
				}
			};
			
			// Passes the row index as P2PDev_index. onActivityResult case 1 reads the same extra
			// back to find the device to refresh or reconnect.
			settingsClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getDeviceFromView(v) == null)
						return;
					
					Intent intent = new Intent(ActivityMain.this, ActivitySetting.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("P2PDev_index", getDeviceIndex(v));
					startActivityForResult(intent, 1);
				}
			};
			
			// Asks for confirmation in a dialog whose checkbox value is passed, inverted, as the
			// second argument of removeDevice.
			deleteClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final CameraDevice device = getDeviceFromView(v);
					if (device == null)
						return;
					
					LayoutInflater inflaterDel = null;
					StringBuffer msg = new StringBuffer();
					msg.append(localContext.getText(R.string.tips_del2)).append(" '")
						.append(device.getName()).append("' ?");
					
					inflaterDel = (LayoutInflater) localContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = inflaterDel.inflate(R.layout.dlg_del_devices, null);
					final TextView tvMsg = view.findViewById(R.id.dlg_del_msg);
					final CheckBox chkBox = view.findViewById(R.id.dlg_del_checkBox);
					tvMsg.setText(msg.toString());
					chkBox.setText(R.string.tips_del4);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this, AlertDialog.THEME_HOLO_LIGHT);
					builder.setTitle(localContext.getText(R.string.tips_del1)).setView(view)
						.setPositiveButton(TextFormatter.format(localContext.getText(R.string.btn_yes)), 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										// The quad mapping is removed first, using the device
										// count from before removeDevice shrinks the list.
										application.removeMappingFor(device.getDid(), deviceManager.getDeviceCount());									
										deviceManager.removeDevice(device.getDid(), !chkBox.isChecked());
										
										// Deleting the last device switches to the empty layout;
										// otherwise only the list is redrawn.
										if (deviceManager.isEmpty())
											showNoDeviceLayout();
										else 
											refreshList();
									}
							}).setNegativeButton(TextFormatter.format(localContext.getText(R.string.btn_no)), null).show();
				}
			};
			
			eventClickListener = v -> {
				CameraDevice device = getDeviceFromView(v);
				if (device == null)
					return;
				// Cloud-capable OV-series devices open the SD-card event list behind a
				// non-cancelable loading dialog started from a worker thread; other devices open
				// the plain event list directly.
				if(device.isOvSeries()&&device.isCloudCapable()){
					m_prgDialog = ProgressDialog.show(ActivityMain.this, getString(R.string.btn_load), getString(R.string.btn_load) + "...", true, true);
					m_prgDialog.setCancelable(false);

					new Thread(() -> {
						Intent intent = new Intent(ActivityMain.this, ActivityScEventListSD.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("P2PDev_index", getDeviceIndex(v));
						m_prgDialog.dismiss();
						startActivity(intent);
					}).start();
				}else {
					Intent intent = new Intent(ActivityMain.this, ActivityEventList.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("P2PDev_index", getDeviceIndex(v));
					startActivity(intent);
				}
			};
			
			tagClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This tag is the device's DID set in bindDeviceTags, not a row index.
					// getOrStoreMapping gives the device a quad slot, and the refresh redraws the
					// numbered badges.
					String id = (String) v.getTag();
					if (id == null)
						return;
					application.getOrStoreMapping(id, deviceManager.getDeviceCount());
					refreshList();
				}
			};
			
			// A row whose tag no longer resolves to a device reports the system as offline.
			// Disconnected devices show a connect-failure message.
			previewClickListener = v -> {
				CameraDevice device = getDeviceFromView(v);
				if (device == null) {
					ErrorReporter.show(ActivityMain.this, getText(R.string.toast_sys_offline).toString());
					
					return;
				}
				// A connected device that still uses the default password, and is either on new
				// firmware or OV-series, is sent to the password-change screen instead of live
				// view.
				if (device.isConnected()){
					if (device.getPassword().equals(getResources().getString(R.string.device_default_security_psw))
							&& (device.getInfo().isNewVersion()||device.isOvSeries())) {
						showPasswordSetting(device);
					} else {
						startSelectedLiveView(device.getDid());
					}
				}else{
					ErrorReporter.show(ActivityMain.this, getText(R.string.info_connect_fail).toString());
				}
			
			};
			
			this.context = context;
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return deviceManager.getDeviceCount();
		}
		
		@Override
		public Object getItem(int position) {
			return DeviceManager.getInstance(localContext).getDevices().get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// The position doubles as the ID, so IDs follow the list order and change when rows
			// are dragged to a new place.
			return position;
		}
		
		/**
		 * A recycled convertView already carries its ViewHolder in its tag. Listeners, tags and
		 * contents are rebound on every call because a recycled view may now show a different
		 * device.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.dev_list, parent, false);
				holder = createViewHolder(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The drag listener is recreated per bind because it stores this row's position as the
			// drop target index.
			convertView.setOnDragListener(new DragListener(position));
			
			CameraDevice device = (CameraDevice) getItem(position);
			
			bindClickListeners(holder);
			
			// device property
			bindDeviceTags(position, holder, device);
			
			// device status text
			bindStatusText(holder, device);
			
			// thumbnail
			updateThumbnail(holder, device);
			
			// device status
			bindStatusIcon(holder, device);
			
			// arm
			updateArmStatus(holder, device);
			
			// device event
			updateButtonVisibility(holder, device, settingsVisible, eventVisible);
			return convertView;
		}
		
		/**
		 * The tag holds the list position set by bindDeviceTags. A missing view or tag yields null
		 * here and -1 from getDeviceIndex.
		 */
		private CameraDevice getDeviceFromView(View v) {
			if ((v == null) || (v.getTag() == null))
				return null;
			return DeviceManager.getDevice((Integer) v.getTag());
		}
		
		private int getDeviceIndex(View v) {
			if ((v == null) || (v.getTag() == null))
				return -1;
			return (Integer) v.getTag();
		}
		
		private ViewHolder createViewHolder(View view) {
			ViewHolder holder = new ViewHolder();
			holder.infoLayout = view.findViewById(R.id.layout_cam_info);
			holder.settingLayout = view.findViewById(R.id.dev_list_setting_layout);
			holder.nameText = view.findViewById(R.id.cam_name1);
			holder.statusText = view.findViewById(R.id.cam_status1);
			holder.connectText = view.findViewById(R.id.tvConnectStatus);
			holder.textureView = view.findViewById(R.id.ttvHwDecodeView);
			holder.screenshotView = view.findViewById(R.id.ivScreenShot);
			holder.statusIcon = view.findViewById(R.id.ivConnectStatus);
			holder.segmentText = view.findViewById(R.id.img_segment);
			holder.settingsButton = view.findViewById(R.id.linoutSettingInMain);
			holder.deleteButton = view.findViewById(R.id.linoutDeleteInMain);
			holder.eventButton = view.findViewById(R.id.linoutEventInMain);
			ImageView settingsImg = view.findViewById(R.id.img_edit1);
			ImageView deleteImg = view.findViewById(R.id.img_del1);
			ImageView eventImg = view.findViewById(R.id.img_eventlist);
			holder.armIcon = view.findViewById(R.id.dev_list_ArmStatus);
			ImageView productTypeImg = view.findViewById(R.id.product_type);
			view.setTag(holder);
			return holder;
		}
		
		/**
		 * indexOfMapping returns a zero-based slot or a negative value. The badge shows the slot
		 * plus one, so slot 0 displays "1"; a device without a slot gets the empty circle and no
		 * number.
		 */
		private void updateSelectionBadge(TextView target) {
			int selectedIndex = application.indexOfMapping((String) target.getTag(),
					deviceManager.getDeviceCount());

			if (selectedIndex >= 0) {
				target.setBackgroundResource(R.drawable.bg_circle_select);
				selectedIndex++;
				target.setText("" + selectedIndex);
				selectedPositions.add(selectedIndex);
			} else {
				target.setBackgroundResource(R.drawable.bg_circle_no_select);
				target.setText("");

				for (int i = 0; i < selectedPositions.size(); ++i) {
					selectedPositions.get(i).intValue();
				}
			}
		}
		
		/**
		 * isArmAvailable requires a connection and either standby or authorization with a
		 * non-default password. For example, a connected, authorized, non-standby device that
		 * still has the default password gets false, which hides both its settings and event
		 * buttons.
		 */
		private void updateButtonVisibility(ViewHolder holder, CameraDevice device, boolean settingsVisible, boolean eventVisible) {
			boolean isConnected = device.isConnected();
			boolean isArmAvailable = isConnected && (device.isStandby() || device.isAuthorized() && 
					!device.getPassword().equals(getResources().getString(R.string.device_default_security_psw)));
			
			if (settingsVisible || eventVisible) {
				holder.settingLayout.setBackgroundColor(getResources().getColor(R.color.black_dark_overlay));
				
				holder.settingsButton.setVisibility(settingsVisible && (!isConnected || isArmAvailable) ? View.VISIBLE : View.GONE);
				holder.deleteButton.setVisibility(settingsVisible ? View.VISIBLE : View.GONE);
				// The event button follows bottom_event_button_visible: when the bottom bar has
				// its own event button, the cell button appears in event mode; otherwise it
				// appears in settings mode. It also needs arm availability and nonzero event
				// support.
				holder.eventButton.setVisibility(isArmAvailable && device.getEventSupport() != 0
						&& (eventVisible && getResources().getBoolean(R.bool.bottom_event_button_visible) || settingsVisible && !getResources().getBoolean(R.bool.bottom_event_button_visible)) ? View.VISIBLE : View.GONE);
				
				// The quad badge is hidden for OV-series devices and when quad view is disabled.
				if (!getResources().getBoolean(R.bool.quad_view_enabled) || device.isOvSeries()) {
					holder.segmentText.setVisibility(View.GONE);
				} else {
					updateSelectionBadge(holder.segmentText);
					holder.segmentText.setVisibility(View.VISIBLE);
				}
			} else {
				holder.settingLayout.setBackground(null);
				
				holder.settingsButton.setVisibility(View.GONE);
				holder.deleteButton.setVisibility(View.GONE);
				holder.eventButton.setVisibility(View.GONE);
				holder.segmentText.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Connection mode 0 maps to the direct-connection text, 1 to the relay text, and any other
		 * value to the unknown-service text.
		 */
		private String getConnectionType(CameraDevice device) {
			if (device.getConnectionMode() == 0) {
				return getString(R.string.Direct_Connection);
			} else if (device.getConnectionMode() == 1) {
				return getString(R.string.Relay_Connection);
			} else {
				return getString(R.string.unknown_service);
			}
		}
		
		/**
		 * Battery-powered OV devices that are connected get a power-mode suffix on their name:
		 * mode 1 adds USB, mode 0 adds battery, and other modes add nothing.
		 */
		private void bindStatusText(ViewHolder holder, CameraDevice device) {
			String deviceName = device.getName();
			if (device.isOvSeries() && device.isBatteryPowered() && device.isConnected()) {
				if (device.getPowerMode()==1) {
					deviceName += " ( USB Mode )";
				}else if(device.getPowerMode()==0){
					deviceName += " ( Battery Mode )";
				}
			}
			holder.nameText.setText(deviceName);
			
			// In the countdown state the status text is left as it is, because updateDeviceStatus
			// writes the remaining seconds directly into it.
			if (device.connInfo != CameraDevice.CONN_COUNTDOWN) {
				holder.statusText.setTextColor(getStatusColor(this.context, device.connInfo));

				if (device.isOvSeries() && device.isBatteryPowered()) {
					if (device.connInfo == CameraDevice.CONN_FAILED 
							|| device.connInfo == CameraDevice.CONN_CLOSED
							|| device.connInfo == CameraDevice.CONN_WRONG_DID
							|| device.connInfo == CameraDevice.CONN_WRONG_PASSWORD) {
						holder.statusText.setText(getText(R.string.info_power_saving_mode));
					}else {
						holder.statusText.setText(getStatusText(this.context, device.connInfo));
					}
				}else {
					holder.statusText.setText(getStatusText(this.context, device.connInfo));
				}
				

				if (CommonSettingsActivity.isConnectionTypeVisible()) {
					String connType = "(" + getConnectionType(device) + ")";
					String state = holder.statusText.getText().toString() + connType;
					holder.statusText.setText(state);
				}
			}

			// A wrong-password count above zero overrides every status text and colour set above,
			// including the countdown.
			if (device.getWrongPasswordCount() > 0) {
				holder.statusText.setTextColor(getResources().getColor(R.color.status_disconnected));
				holder.statusText.setText(getText(R.string.info_connect_wrong_pwd));
			}
		}
		
		/**
		 * All three resource pickers share one rule: connected and authorized gives the play
		 * state, CONN_CONNECTING gives the connecting state, and every other status gives the
		 * closed state.
		 */
		private int getStatusTextRes(CameraDevice device) {
			if (device.isConnected() && device.isAuthorized())
				return R.string.info_Play;
			else if (device.getConnectStatus() != CameraDevice.CONN_CONNECTING)
				return R.string.info_session_closed;
			else
				return R.string.info_connecting;
		}
		
		private int getStatusIconRes(CameraDevice device) {
			if (device.isConnected() && device.isAuthorized())
				return R.mipmap.img_connected_devicelist;
			else if (device.getConnectStatus() != CameraDevice.CONN_CONNECTING)
				return R.mipmap.img_disconnected_devicelist;
			else
				return R.mipmap.img_connecting_devicelist;
		}
		
		private int getStatusColorRes(CameraDevice device) {
			if (device.isConnected() && device.isAuthorized())
				return R.color.gray_play;
			else if (device.getConnectStatus() != CameraDevice.CONN_CONNECTING)
				return R.color.gray_disconnected;
			else
				return R.color.blue_loading;
		}
		
		private void bindStatusIcon(ViewHolder holder, CameraDevice device) {
			holder.statusIcon.setImageResource(getStatusIconRes(device));
			holder.connectText.setText(getString(getStatusTextRes(device)));
			holder.connectText.setTextColor(getResources().getColor(getStatusColorRes(device)));
		}
		
		/**
		 * Listeners are reattached on each bind because a recycled row may have been bound before.
		 * The badge listener is set only when quad view is enabled.
		 */
		private void bindClickListeners(ViewHolder holder) { 
			holder.screenshotView.setOnClickListener(previewClickListener);
			holder.settingsButton.setOnClickListener(settingsClickListener);
			holder.deleteButton.setOnClickListener(deleteClickListener);
			holder.eventButton.setOnClickListener(eventClickListener);
			
			if (getResources().getBoolean(R.bool.quad_view_enabled)) {
				holder.segmentText.setOnClickListener(tagClickListener);
			}
		}
		
		/**
		 * The icon is hidden when the arm status is -1 or the device fails the filter and
		 * exception lists. Status 1 shows armed and 0 disarmed; any other value leaves whatever
		 * image the recycled view already had.
		 */
		private void updateArmStatus(ViewHolder holder, CameraDevice device) {
			if (device.getArmStatus() != -1
					&& DeviceManager.isArmSupported(
							device,
							getResources().getStringArray(R.array.arm_filter_list),
							getResources().getStringArray(R.array.arm_exception_list))) {
				if (device.getArmStatus() == 1)
					holder.armIcon.setImageResource(R.mipmap.img_arm_devicelist);
				else if (device.getArmStatus() == 0)
					holder.armIcon.setImageResource(R.mipmap.img_disarm_devicelist);

				holder.armIcon.setVisibility(View.VISIBLE);
			} else {
				holder.armIcon.setVisibility(View.GONE);
			}
		}
		
		/**
		 * The info layout's index tag is also read by updateDeviceStatus to match the visible rows
		 * to the device named in a message.
		 */
		private void bindDeviceTags(int index, ViewHolder holder, CameraDevice device) {
			holder.infoLayout.setTag(index);
			holder.screenshotView.setTag(index);
			
			holder.settingsButton.setTag(index);
			holder.deleteButton.setTag(index);
			holder.eventButton.setTag(index);
			holder.segmentText.setTag(device.getDid());
		}
		
		/**
		 * Either the TextureView or the ImageView is sized to the cell and shown, depending on
		 * showTexture; the other one is hidden.
		 */
		private void updateThumbnail(ViewHolder holder, CameraDevice device) {
			int width = m_nScWidth;
			int height = device.getInfo().getResolutionType() > 0 && device.getInfo().getResolutionType() <= 3 ? m_nScHeight43 : m_nScHeight169;
			
			if (showTexture) {
				holder.textureView.setVisibility(View.VISIBLE);
				holder.screenshotView.setVisibility(View.GONE);
				holder.bindSurface(device);
				
				ViewGroup.LayoutParams layoutParams = holder.textureView.getLayoutParams();
				layoutParams.width = width;
				layoutParams.height = height;
				holder.textureView.setLayoutParams(layoutParams);
				holder.textureView.invalidate();
			} else {
				holder.textureView.setVisibility(View.GONE);
				holder.screenshotView.setVisibility(View.VISIBLE);
				
				ViewGroup.LayoutParams layoutParams = holder.screenshotView.getLayoutParams();
				layoutParams.width = width;
				layoutParams.height = height;
				holder.screenshotView.setLayoutParams(layoutParams);
				holder.screenshotView.invalidate();
			}
			
			// A snapshot is drawn only for statuses outside the connecting, wrong-password,
			// failed, countdown, 5010 and 5011 cases. CONN_CLOSED counts only when the device is
			// not in standby: a standby device falls to the clear below, while a non-standby one
			// falls through to default and shows its snapshot if it has one.
			switch (device.getConnectStatus()) {
			case CameraDevice.CONN_CONNECTING:
			case CameraDevice.CONN_WRONG_PASSWORD:
			case CameraDevice.CONN_FAILED:
			case CameraDevice.CONN_COUNTDOWN:
			case 5010:
			case 5011:
				break;
			case CameraDevice.CONN_CLOSED:
				if (device.isStandby()) {
					break;
				}
				// fall through
			default:
				if (device.getSnapshot() != null) {
					Bitmap displayPhoto = device.getInfo().useThumbnail() ? device.getBlurredSnapshot(50) : device.getSnapshot();
					holder.screenshotView.setImageBitmap(displayPhoto);
					return;
				}
				break;
			}
			holder.screenshotView.setImageBitmap(null);
		}
		
		final class ViewHolder {
			LinearLayout infoLayout;
			LinearLayout settingLayout;
			LinearLayout settingsButton;
			LinearLayout deleteButton;
			LinearLayout eventButton;
			ImageView screenshotView;
			ImageView statusIcon;
			TouchedTextureView textureView;
			TextView nameText;
			TextView statusText;
			TextView connectText;
			TextView segmentText;
			ImageView armIcon;
			
			/**
			 * Each time the texture becomes available or changes size, a new Surface wrapping it
			 * is handed to the device together with the current size.
			 */
			void bindSurface(final CameraDevice device) {
				if (textureView == null || device == null)
					return;
				
				textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
					@Override
					public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
						Surface newSurface = new Surface(surface);
						device.setSurface(newSurface, width, height);
						Log.d(tag, "onSurfaceTextureAvailable, w:" + width + " h:" + height);
					}
					
					@Override
					public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
						Surface newSurface = new Surface(surface);
						device.setSurface(newSurface, width, height);
					}
					
					@Override
					public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
						// Returning false tells TextureView not to release the SurfaceTexture
						// itself when the view's texture is destroyed.
						return false;
					}
					
					@Override
					public void onSurfaceTextureUpdated(SurfaceTexture surface) {
					}
				});
			}
		}

	}
	
	private class PinTextWatcher implements TextWatcher {
		
		/**
		 * Focusing the hidden field here makes keyboard input go to m_etHide rather than to the
		 * visible boxes.
		 */
		PinTextWatcher() {
			m_etHide.requestFocus();
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// skip the event caused by clearing a digit on delete
			if (_ignoreEvent) {
				_ignoreEvent = false;
				return;
			}
			if (s.length() == 0)
				return;

			int len = s.length();

			// Each new character fills the next box with a placeholder. Example: typing "1234"
			// fills boxes 0 to 3, leaves m_nPinCount at 4, and on the fourth character posts
			// message 6000, which runs the check 200 ms later.
			if (len <= 4) {
				m_etPinLock[m_nPinCount].setText("0");
				m_nPinCount++;
			}

			if (len == 4) {
				// verify the entered PIN after a short delay
				messageHandler.sendEmptyMessageDelayed(6000, 200L);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
	}

	/**
	 * Startup order matters: the handler must exist before deviceManager.init receives it, and the
	 * screen sizes are set before any list cell is bound. The lock check decides whether startMain
	 * runs now or only after biometric or PIN success.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localContext = this;
		application = MainApplication.getInstance();
		application.initialize();
		messageHandler = new MessageHandler(this);
		deviceManager = DeviceManager.getInstance(localContext);
		
		int nInitRet = deviceManager.init(messageHandler, getString(R.string.pppp_init_params));

		// Push registration runs on its own thread with the app's package name, the server URL and
		// key from resources, the current push token and the encryption flag.
		new Thread(() -> {
			final String pstHostKey = getResources().getString(R.string.fcm_pst);
			deviceManager.registerPush(getApplicationContext().getPackageName(),
					getResources().getString(R.string.fcm_server_url), pstHostKey,
					MainApplication.getInstance().getPushToken(),
					getResources().getBoolean(R.bool.fcm_encrypt_enabled));
		}).start();
		
		boolean bMsgEnable = CommonSettingsActivity.getFlag(CommonSettingsActivity.FLAG_MESSAGE_ENABLE);
		boolean bG711CAM = CommonSettingsActivity.getFlag(CommonSettingsActivity.FLAG_G711_CAMERA);

		deviceManager.setMessageFlags(bMsgEnable, bG711CAM);
		
		settings = LogStore.getInstance().init(getFilesDir().getPath());
		// The instanceof check keeps the crash handler from being installed again, and from
		// wrapping an existing one, when ActivityMain is created again in the same process.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(
					new CrashHandler(this, ActivityMain.class, application, 
													settings.getCrashLogPath(), null));
		}
		
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		
		// adjust subview's size by screen size
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(m_DspMetrics);
			
		try {
			String pkg = getPackageName();
			PackageInfo pi = getPackageManager().getPackageInfo(pkg, 0);
			appVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
				
		// Dynamic set activity's widget depend on different screen size
		int nMainpanlWidth = m_DspMetrics.widthPixels;
		
		screenWidth = nMainpanlWidth;
		screenHeight = m_DspMetrics.heightPixels;
		
		PnlMainWidth = nMainpanlWidth;
		PnlMainHeight43 = PnlMainWidth * 3/4;
		PnlMainHeight169 = PnlMainWidth * 9/16;
		
		// list cell size
		m_nScWidth = nMainpanlWidth - 12;
		m_nScHeight43 = m_nScWidth * 3/4;
		m_nScHeight169 = m_nScWidth * 9/16;
		
		if (!deviceManager.isNetworkAvailable()) {
			ErrorReporter.show(this, getText(R.string.tips_no_network).toString());
		}
		
		Log.i(tag, "OnCreate, P2P API Ver=" + VersionFormatter.formatVersion(PPPP_APIs.ms_verAPI)
						+" Init:"+nInitRet
						+" Network Available:"+deviceManager.isNetworkAvailable()
						+ " device count=" + deviceManager.getDeviceCount()
						+"\ndensity=" + m_DspMetrics.density + ", w=" + screenWidth + ",h=" + screenHeight);
		
		// The biometric prompt is used only when the biometric setting is on, the permission is
		// granted and the helper reports biometrics as available; in every other case the PIN
		// dialog is shown.
		if(checkPinLockEnabled()){
			boolean isSettingBiometicOn = MainApplication.getInstance().isBiometricOn();
			boolean isBiometricPermitted = PermissionUtil.hasPermission(localContext, Manifest.permission.USE_BIOMETRIC);	
			if (isSettingBiometicOn&&isBiometricPermitted&&BiometricHelper.getInstance(ActivityMain.this).isAvailable()) {

				BiometricHelper.getInstance(ActivityMain.this).authenticate(new BiometricHelper.Callback() {
					@Override
					public void onFailed() {
						// Failure and cancel close the activity. onError shows a toast and falls
						// back to the PIN.
						finish();
						showToast(R.string.biometric_dialog_state_failed);
					}
					
					@Override
					public void onSucceeded() {
						startMain();
						showToast(R.string.biometric_dialog_state_succeeded);
					}
					
					@Override
					public void onCancel() {
						finish();
						showToast(R.string.biometric_dialog_state_cancel);
					}
					
					@Override
					public void onFallback() {
						showPinLockDialog();
						
					}
					
					@Override
					public void onError(int errorCode, String errString) {
						showToast(R.string.biometric_dialog_state_error);
						showPinLockDialog();
					}
					
					private void showToast(int text) {
						Toast.makeText(localContext, text,Toast.LENGTH_SHORT).show();
					}
				});
			}else{
				showPinLockDialog();
			}
			
		}else{
			startMain();					
		}		

		// Both checks run whether or not a lock dialog is showing.
		requestIgnoreBatteryOptimizations();
		checkOverlayPermission();
	}
	
	/**
	 * Check and get overlay permission <br>
	 */
	private void checkOverlayPermission() {
		// The check runs only on API levels above 28. If canDrawOverlays is missing at runtime,
		// AppOpsManager.checkOp is called by reflection, and a mode of 0 counts as allowed. If
		// that reflection fails, the method returns without showing any dialog.
		if (Build.VERSION.SDK_INT > 28) {
			boolean overlayIsEnabled = true;
			
			try {
				overlayIsEnabled = Settings.canDrawOverlays(this);
			} catch (NoSuchMethodError e) {
				AppOpsManager ops = 
						(AppOpsManager) localContext.getSystemService(Context.APP_OPS_SERVICE);
				
				try {
					Class<?> pmc = Class.forName("android.app.AppOpsManager");
					Class<?> mtparams[] = new Class[] { int.class, int.class, String.class };
					Object mParams[] = new Object[] { Integer.valueOf(24),
														  Integer.valueOf(Binder.getCallingUid()), 
														  localContext.getApplicationContext().getPackageName() };
					
					Method m = pmc.getMethod("checkOp", mtparams);
					overlayIsEnabled = ((Integer) m.invoke(ops, mParams)).intValue() == 0;
				} catch (Exception e1) {
					e1.printStackTrace();
					
					return;
				}
			}
			
			// The prompt appears only when overlays are not allowed and push notifications are on.
			// It cannot be dismissed, and OK opens the system overlay-permission page for this
			// package.
			if (!overlayIsEnabled && application.isGcmNotificationOn()) {
				new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
					.setTitle(getText(R.string.tips))
					.setMessage(R.string.appDrawOverlayTips)
					.setPositiveButton(TextFormatter.format(getText(R.string.btn_ok)), 
							(dialog, which) -> startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, 
																		Uri.parse("package:" + getPackageName()))))
					.setCancelable(false)
					.create().show();
			}
		}
	}

	/**
	 * Closing the screen saves the devices and closes all connections through exitApp.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		exitApp();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Notification IDs 0 and 1 are cleared; ID 0 is the one used by
			// showVersionNotification.
			cancelNotifications();

			// Check multi-camera or use auto-alert function on/off.
			// If true only move task to back; else exit.
			if ((this.deviceManager.getDeviceCount() > 0) && this.application.isGcmNotificationOn() && !this.gcmEnabled) {
				moveTaskToBack(true);
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * An intent carrying an FCM device ID, such as a notification tap, marks that device as
	 * pending and opens its live view at once.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		this.handleFcmIntent(intent);

		if (deviceManager.hasPendingDevice()) {
			startSelectedLiveView(deviceManager.getPendingDeviceId());
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == Menu.FIRST)
			exitApp();
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Marks that a reconnect is due whenever devices exist, so the next onResume reconnects all of
	 * them.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		resumed =false;
		if (deviceManager.getDeviceCount() > 0) {
			reconnAllDevs = true;
		}
		
	}

	/**
	 * The Exit item is added only on the first call while the menu is empty, so repeated calls do
	 * not duplicate it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu.size() == 0) {
			menu.add(Menu.NONE, Menu.FIRST, 1, getText(R.string.opt_menuItem_exit).toString()).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}
			
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Coming back here means any live view has ended, so that flag is cleared. A pending device
	 * from a notification is opened before the reconnect-all pass is considered.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		resumed = true;
		deviceManager.setLiveViewStarted(false);
		
		if (deviceManager.hasPendingDevice()) {
			startSelectedLiveView(deviceManager.getPendingDeviceId());
		} else if (reconnAllDevs) {
			checkAllDevicesStatus(false, true);
		}

		Log.i(tag, "onResume, count=" + deviceManager.getDeviceCount() + " reconnect all:" + reconnAllDevs);
	}

	/**
	 * Each time the screen becomes visible, the web account is checked and the option menu is
	 * built.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		checkWebAccount();
	}
	
	private void checkWebAccount() {
		// Cleared before a new login so that the polling threads in checkDeviceBinding wait for
		// this attempt's outcome.
		webLoginFailed = false;
		
		SensorCamEditor sensorCamEditor = SensorCamStore.edit(this);

		String sUserName = SensorCamStore.getUserName(this);
		String sUserPwd = SensorCamStore.getPassword(this);
		
		Log.d(tag, "checkWebAccount, account=" + sUserName 
				+ " isLogin=" + sensorCamEditor.isLoggedIn());
		
		// A login is tried only when a user name is stored and the editor is not already logged
		// in. Success rebuilds the menu on the UI thread, because the cloud item is added only
		// while logged in.
		if ((sUserName != null) && (sUserName.length() > 0) 
				&& !sensorCamEditor.isLoggedIn()) {
			sensorCamEditor.setCallback(new SensorCamCallback() {
				
				@Override
				public void onLogout() {
				}
				
				@Override
				public void onLoginFailed(SensorCamInfo info) {
					webLoginFailed = true;
				}
				
				@Override
				public void onLoginInfo(SensorCamInfo info) {
				}
				
				@Override
				public void onLoginSuccess() {
					runOnUiThread(() -> setupOptionMenu());
				}
			});

			DebugLog.info(tag, "Try to Login Web");
			sensorCamEditor.login(sUserName, sUserPwd);
		} else {
			setupOptionMenu();
		}
	}

	/**
	 * Written by the login-failure callback and read by the polling loop in checkDeviceBinding,
	 * which stops waiting once it is set.
	 */
	private boolean webLoginFailed = false;
	
	/**
	 * Maps a connection code to a status string. Code 5002 maps to the no-network text, and any
	 * code not listed maps to the session-closed text.
	 */
	public static String getStatusText(Context ctx, int codeInfo) {
		int id;
		
		switch (codeInfo) {
		case CameraDevice.CONN_CONNECTING:
			id = R.string.info_connecting;
			break;
		case CameraDevice.CONN_FAILED:
			if (m_bNeedConnFailChk)
				id = R.string.info_connect_fail;
			else
				id = R.string.info_session_closed;
			break;
		case CameraDevice.CONN_WRONG_PASSWORD:
			id = R.string.info_connect_wrong_pwd;
			break;
		case CameraDevice.CONN_WRONG_DID:
			id = R.string.info_connect_wrong_did;
			break;
		case CameraDevice.CONN_CONNECTED:
			id = R.string.info_connected;
			break;
		case 5002:
			id = R.string.tips_no_network;
			break;
		default:
			id = R.string.info_session_closed;
			break;
		}
		
		return ctx.getString(id);
	}

	/**
	 * The four failure and closed states get the disconnected colour and CONN_CONNECTED the
	 * connected colour. Every other code, including connecting and countdown, gets the plain
	 * status-text colour.
	 */
	public static int getStatusColor(Context ctx, int codeInfo) {
		int color;
		
		switch (codeInfo) {
		case CameraDevice.CONN_WRONG_DID:
		case CameraDevice.CONN_WRONG_PASSWORD:
		case CameraDevice.CONN_FAILED:
		case CameraDevice.CONN_CLOSED:
			color = R.color.status_disconnected;
			break;
		case CameraDevice.CONN_CONNECTED:
			color = R.color.status_connected;
			break;
		default:
			color = R.color.status_text;
			break;
		}
		
		return ctx.getResources().getColor(color);
	}

	/**
	 * Types 0 to 5 each map to one event label; any other value returns an empty string.
	 */
	public static String getEventTypeText(Context ctx, byte eventType) {
		String text = "";
		
		switch (eventType){
		case 0:
			text = ctx.getText(R.string.evttype_all).toString();
			break;
		case 1:
			text = ctx.getText(R.string.evttype_motion_detection).toString();
			break;
		case 2:
			text = ctx.getText(R.string.evttype_io_alarm).toString();
			break;
		case 3:
			text = ctx.getText(R.string.evttype_video_lost).toString();
			break;
		case 4:
			text = ctx.getText(R.string.evttype_video_resume).toString();
			break;
		case 5:
			text = ctx.getText(R.string.evttype_sd_fault).toString();
			break;
		}
		
		return text;
	}
	
	/**
	 * When opened from the menu, the action bar with its back button is shown and the agree button
	 * stays hidden, because the scroll callback returns early. When opened from the privacy
	 * dialog, agree appears only after the document has been scrolled to the bottom.
	 */
	private void showTermsDialog(boolean isFromSetting) {
		AlertDialog gdprView = DialogFactory.create(localContext, R.layout.tems_and_conditions);
		
		gdprView.findViewById(R.id.gdprActionBar).setVisibility(isFromSetting ? View.VISIBLE : View.GONE);
		gdprView.findViewById(R.id.actionBarBtnBack).setOnClickListener(v -> gdprView.dismiss());
		
		final TextView btnAgree = gdprView.findViewById(R.id.textViewAgree);
		btnAgree.setVisibility(View.GONE);
		// Agreeing stores both the flag and the current version code, so checkGdprAnnouncement
		// stays quiet until a higher version code is installed.
		btnAgree.setOnClickListener(v -> {
			application.setGdprAgreed(true);
			application.setPreviousVersionCode(getVersionCode());
			gdprView.dismiss();
		});
		
		String targetDoc = checkMultiLangFromAssets(getString(R.string.gdpr_announcement_us));
		GdprWebView gdprWebView = new GdprWebView(localContext);
		gdprWebView.loadUrl(targetDoc);
		gdprWebView.setOnScrollChangeListener(new GdprWebView.ScrollListener() {
			@Override
			public void onScrolledToBottom(int l, int t, int oldl, int oldt) {
				if (isFromSetting)
					return;
				btnAgree.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
			}
			
			@Override
			public void onOverScrolled(int l, int t, int oldl, int oldt, float scale) {
			}
		});
		
		((LinearLayout) gdprView.findViewById(R.id.policyView))
				.addView(gdprWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		gdprView.setCancelable(false);
	}
	
	/**
	 * Returns whether the screen is taller than it is wide.
	 */
	public static boolean isPortrait(Activity activity) {
		// Overwrites the shared m_DspMetrics with the current display size before comparing width
		// and height.
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getMetrics(m_DspMetrics);
		return m_DspMetrics.widthPixels < m_DspMetrics.heightPixels;
	}

	/**
	 * Disables the add, reconnect and settings buttons while event mode is on, parallel to
	 * setSettingMode.
	 */
	private void setEventMode(boolean start) {
		eventVisible = start;
		
		if (addDeviceButton != null)
			addDeviceButton.setEnabled(!start);
		if (reconnectButton != null)
			reconnectButton.setEnabled(!start);
		if (settingButton != null)
			settingButton.setEnabled(!start);
		
		refreshList();
	}
	
	protected void initDeviceList() {
		// The GDPR announcement check comes before the devices are loaded. A load count above zero
		// builds the full layout; zero shows the empty layout.
		checkGdprAnnouncement();
		
		if (deviceManager.loadDevices(localContext) > 0) {
			updateLayout(true);
		} else {
			showNoDeviceLayout();
		}

		createNotificationChannels();
	}
	
	public boolean gcmEnabled = true;
	/**
	 * Runs once access is granted, from onCreate, biometric success or the PIN check. The launch
	 * intent's FCM device ID only becomes the pending device here; onResume or the PIN handler
	 * then opens it.
	 */
	protected void startMain() {

		initDeviceList();
		showVersionNotification(String.format("Current Ver:%s", appVersion));
		
		Intent intent = getIntent();
		this.handleFcmIntent(intent);
		
	}

	/**
	 * Reads the FCM device ID extra, whose key comes from resources. A missing intent or extra
	 * leaves the pending device unchanged.
	 */
	private void handleFcmIntent(Intent intent) {

		if (null == intent) {
			return;
		}

		String did = intent.getStringExtra(
				getString(R.string.extra_fcm_did));

		if (did == null) {
			return;
		}

		DeviceManager.setPendingDevice(did);

	}

	/**
	 * Setup Dialog
	 */
	protected void showPinLockDialog() {

		// The dialog cannot be cancelled, keeps the screen on and forces the soft keyboard
		// visible. The layout's own title and checkbox row are hidden.
		m_dialog = new AlertDialog.Builder(ActivityMain.this, AlertDialog.THEME_HOLO_LIGHT).create();
		m_dialog.setCancelable(false);
		m_dialog.setTitle(R.string.pin_lock_verify_title);

		View viewLayout = m_dialog.getLayoutInflater().inflate(R.layout.passcodelock, null);

		m_dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		m_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		m_dialog.setView(viewLayout);

		viewLayout.findViewById(R.id.PinLockTitle).setVisibility(View.GONE);
		viewLayout.findViewById(R.id.llPinLockChkBox).setVisibility(View.GONE);

		TextView tv = viewLayout.findViewById(R.id.passlock_tips);
		m_etHide = viewLayout.findViewById(R.id.passlock_editTextHide);
		m_etPinLock[0] = viewLayout.findViewById(R.id.passlock_editText1);
		m_etPinLock[1] = viewLayout.findViewById(R.id.passlock_editText2);
		m_etPinLock[2] = viewLayout.findViewById(R.id.passlock_editText3);
		m_etPinLock[3] = viewLayout.findViewById(R.id.passlock_editText4);

		tv.setText(getText(R.string.pin_lock_verify));
		/** for check pin **/
		m_etHide.addTextChangedListener(new PinTextWatcher());
		// DEL steps m_nPinCount back, clamping it at 0. Example: after two digits the count is 2,
		// DEL makes it 1, clears box 1 and sets _ignoreEvent for the text change that follows. The
		// back key closes the activity.
		m_etHide.setOnKeyListener( (v, keyCode, event) -> {
				if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
					m_nPinCount--;
					if (m_nPinCount < 0) {
						_ignoreEvent = false;
						m_nPinCount = 0;
					} else {
						m_etPinLock[m_nPinCount].setText("");
						_ignoreEvent = true;
					}
				} else if (keyCode == KeyEvent.KEYCODE_BACK) {
					finish();
				}
					//disable return else it won't process key input
			return false;
		});

		// Touching any box moves focus back to the hidden field and reopens the keyboard, so input
		// always lands in m_etHide.
		for (int i = 0; i < 4; i++) {
			m_etPinLock[i].setOnTouchListener((v, event) -> {
					m_etHide.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(m_etHide.findFocus(), InputMethodManager.SHOW_FORCED);
					
					v.performClick();
					return false;
			});
		}

		m_dialog.show();
	}

	public void createNotificationChannels() {
		// Channels exist only from API 26. Three channels are registered with low, default and
		// high importance, and a channel with a fixed ID is deleted.
		if(Build.VERSION.SDK_INT>=26){
			NotificationManager mNotificationManager=getSystemService(NotificationManager.class);
			NotificationChannel commonChannel =
				    new NotificationChannel(getString(R.string.common_notification_channel_id),getString(R.string.common_notification_channel), NotificationManager.IMPORTANCE_LOW);
			mNotificationManager.createNotificationChannel(commonChannel);

			NotificationChannel eventChannel =
					new NotificationChannel(getString(R.string.event_notification_channel_id),getString(R.string.event_notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
			mNotificationManager.createNotificationChannel(eventChannel);

			NotificationChannel callingChannel =
					new NotificationChannel(getString(R.string.calling_notification_channel_id),getString(R.string.calling_notification_channel), NotificationManager.IMPORTANCE_HIGH);
			mNotificationManager.createNotificationChannel(callingChannel);

			mNotificationManager.deleteNotificationChannel("fcm_default_channel");
		}
	}
	

	/**
	 * With reinit the device list is refreshed first. The main layout is then inflated anew, so
	 * setupMainViews must rewire every view and a new adapter is created.
	 */
	private void updateLayout(boolean reinit) {
		if (reinit) {
			deviceManager.refreshDevices(false);
		}
		
		if (deviceManager.getDeviceCount() > 0) {
			setContentView(R.layout.main);

			setupMainViews();
			updateQuadViewPanel();
			setupOptionMenu();
		} else {
			showNoDeviceLayout();
		}
	}

	private void startSelectedLiveView(String deviceId) {
		final CameraDevice device = DeviceManager.getDeviceById(deviceId);
		
		if (device == null) {
			Log.e(tag, "startSelectedLiveView,deviceId = " + deviceId + " ms_devs size:" + deviceManager.getDeviceCount());
			return;
		} else {
			Log.d(tag, "startSelectedLiveView,  camera name:" + device.getName());			
		}

		// Any stream still running for the device is stopped before live view starts.
		if (device.isStreaming()) {
			device.stopStream();
		}

		// When hardware decoding is off, the device is prepared on a separate thread while the
		// readiness check below goes on.
		if (!MainApplication.getInstance().isHwDecodeEnabled()) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					deviceManager.prepareDevice(device);
				}
			};
			new Thread(run).start();
		}

		// If the device is not ready, readiness is polled every 200 ms for up to 5 s, with the
		// first tick right at start. A ready device opens live view and cancels the timer;
		// otherwise onFinish shows the system-busy toast.
		if (device.isReadyForLiveView()) {
			goLiveView(device);
		} else {
			final ProgressDialog prgDialog = ProgressDialog.show(localContext, 
					getString(R.string.btn_load), getString(R.string.btn_load) + "...", true);
			
			CountDownTimer countdownTimer = new CountDownTimer(5000L, 200L) {
				@Override
				public void onTick(long millisUntilFinished) {
					if (device.isReadyForLiveView()) {
						goLiveView(device);
						
						if (prgDialog != null && prgDialog.isShowing())
							prgDialog.dismiss();
						
						cancel();
					}
				}

				@Override
				public void onFinish() {
					if (prgDialog != null && prgDialog.isShowing())
						prgDialog.dismiss();
					Toast.makeText(localContext, R.string.toast_systembusy, Toast.LENGTH_SHORT).show();
				}
			};
			
			countdownTimer.start();
		}
	}

	/**
	 * updateSelectionBadge adds the displayed one-based slot number here each time a mapped badge
	 * is drawn.
	 */
	public List<Integer> selectedPositions = new ArrayList<>();

	// Build the popup option menu.
	private void setupOptionMenu() {
		// A new menu is built on every call, for example after layout changes, a web login or a
		// bug report. The PIN item and About are added each time, while biometric, event notify,
		// cloud, jcloud and GDPR depend on resource flags, availability, login state or the app
		// name.
		OptionMenuItem pinLockItem = new OptionMenuItem(1,
				getString(R.string.menu_title_pin_lock), 
				ContextCompat.getDrawable(localContext, R.drawable.menu_pin_lock));
		OptionMenuItem biometricItem = new OptionMenuItem(9, 
				getString(R.string.biometric),
				ContextCompat.getDrawable(localContext, R.drawable.menu_pin_lock));
		OptionMenuItem eventNotifyItem = new OptionMenuItem(2, 
				getString(R.string.optEventNotify),
				ContextCompat.getDrawable(localContext, R.drawable.menu_about));
		OptionMenuItem hwDecodeItem = new OptionMenuItem(3, 
				getString(R.string.txtVideoHwDecodeEnable),
				ContextCompat.getDrawable(localContext, R.drawable.menu_about));
		OptionMenuItem cloudItem = new OptionMenuItem(6, 
				getString(R.string.txtCloudManagement),
				ContextCompat.getDrawable(localContext, R.drawable.menu_about));
		OptionMenuItem jcloudItem = new OptionMenuItem(10,
				getString(R.string.txtCloudManagement),
				ContextCompat.getDrawable(localContext, R.drawable.menu_about));
		OptionMenuItem gdprItem = new OptionMenuItem(4, 
				getString(R.string.optGDPR),
				ContextCompat.getDrawable(localContext, R.drawable.menu_about));
		OptionMenuItem aboutItem = new OptionMenuItem(5,
				getString(R.string.optAbout),
				ContextCompat.getDrawable(localContext, R.drawable.menu_about));
		commonSettingsItem = new OptionMenuItem(7,
				"Common Settings",
				ContextCompat.getDrawable(localContext, R.drawable.menu_about));
		OptionMenuItem bugReportItem = new OptionMenuItem(8,
				"Bug report",
				ContextCompat.getDrawable(localContext, R.drawable.menu_about));
		
		popupMenu = new OptionMenu(this, 1);
		
		popupMenu.addItem(pinLockItem);
		
		if (getResources().getBoolean(R.bool.settingBiometricVerification)
				&& BiometricHelper.getInstance(ActivityMain.this).isAvailable()) {
			popupMenu.addItem(biometricItem);
		}
		// The event-notify item is left out when the app name equals one specific build name.
		if(!getString(R.string.app_name).equals("TVAC16000")){
			popupMenu.addItem(eventNotifyItem);
		}
		
		popupMenu.addItem(hwDecodeItem);
		
		if (getResources().getBoolean(R.bool.cloud_management_enabled)
						&& SensorCamStore.edit(this).isLoggedIn())
			popupMenu.addItem(cloudItem);

		if (getResources().getBoolean(R.bool.jcloud_management_enabled)){
			popupMenu.addItem(jcloudItem);
		}
		
		if (getResources().getBoolean(R.bool.gdpr_enabled))
			popupMenu.addItem(gdprItem);
		popupMenu.addItem(aboutItem);
		
		popupMenu.setOnItemClickListener(optionMenuListener);
		
		popupMenu.setOnDismissListener((OptionMenu.DismissListener) () -> {});
	}
	
	/**
	 * Records the current device and marks live view as started, so onResume clears the flag on
	 * return. OV-series devices use the Sc live view class, and request code 2 closes all devices
	 * when the screen returns.
	 */
	private void goLiveView(CameraDevice cam) {
		Log.v(tag, "goLiveView, is ov series="+cam.isOvSeries());
		deviceManager.setCurrentDevice(cam);
		deviceManager.setLiveViewStarted(true);
		m_nViewMode = 1;

		Intent intent = new Intent();
		intent.setClass(ActivityMain.this, cam.isOvSeries()? ActivityScLiveView.class: ActivityLiveView.class);
		startActivityForResult(intent, 2);

	}

	private void setupMainViews() {
		// Must run after setContentView(R.layout.main), since every findViewById here targets that
		// layout.
		addDeviceButton = findViewById(R.id.img_add_device);
		addDeviceButton.setOnClickListener(addDeviceListener);
		
		settingButton = findViewById(R.id.img_setting);
		settingButton.setOnClickListener(settingsToggleListener);
		
		if (getResources().getBoolean(R.bool.bottom_event_button_visible)) {
			eventButton = findViewById(R.id.img_event);
			eventButton.setOnClickListener(eventToggleListener);
		} else {
			findViewById(R.id.ll_img_event).setVisibility(View.GONE);
		}
		
		mPnlFourViewSel = findViewById(R.id.ll_img_quad_view);
		quadViewButton = findViewById(R.id.img_quad_view);
		quadViewButton.setOnClickListener(quadViewListener);
		
		reconnectButton = findViewById(R.id.img_reconn);
		reconnectButton.setOnClickListener(reconnectListener);
		
		Button infoButton = findViewById(R.id.img_info);
		infoButton.setOnClickListener(infoListener);
		
		// A new adapter is created with each layout, so the old adapter and its listeners are
		// dropped.
		adapter = new DeviceListAdapter(this);
		cameraList = findViewById(R.id.lst_cams);
		cameraList.setAdapter(adapter);
		cameraList.setOnItemLongClickListener(itemLongClickListener);
		cameraList.setOnScrollListener(scrollListener);
		
		swipeRefresh = findViewById(R.id.swipe_refresh);
		// The spinner is turned off at the end of reconnectAllDevices, which checkAllDevicesStatus
		// calls.
		swipeRefresh.setOnRefreshListener(() -> {
				swipeRefresh.setRefreshing(true);
				checkAllDevicesStatus(true, true);
		});
	}

	/**
	 * One listener per row; during a drag every row receives the events. The row under the finger
	 * auto-scrolls the list, and the row that receives the drop becomes the insert position.
	 */
	class DragListener implements View.OnDragListener {
		/**
		 * The drag must travel more than 1/50 of the screen height before auto-scroll starts; with
		 * a height of 1920 that is 38 pixels.
		 */
		int dragThreshold = screenHeight / 50;
		int lastY;
		boolean moved = false;
		int position;
		int startY;
		
		DragListener(int position) {
			this.position = position;
		}
		
		@Override
		public boolean onDrag(View view, DragEvent event) {
			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_ENTERED:
				view.setBackgroundColor(0x30000000);
				break;
			case DragEvent.ACTION_DRAG_LOCATION:
				// The row's top plus the touch Y inside the row gives a position in list
				// coordinates.
				int curY = Math.round(view.getY()) + Math.round(event.getY());
				
				if (!moved && Math.abs(startY - curY) > dragThreshold) {
					moved = true;
					lastY = curY;
				}
				// After the threshold is passed, each further movement of more than 3 pixels
				// scrolls the list 60 pixels in the drag direction over 6 ms.
				if (moved && Math.abs(curY - lastY) > 3) {
					cameraList.smoothScrollBy(curY > lastY ? 60 : -60, 6);
					lastY = curY;
				}
				break;
			case DragEvent.ACTION_DRAG_STARTED:
				startY = Math.round(view.getY()) + Math.round(event.getY());
				break;
			// The adapters are taken from the parents of the dragged row and of this row. The
			// dragged row may no longer be attached, in which case its adapter is null.
			case DragEvent.ACTION_DROP:
				DragState dragState = (DragState) event.getLocalState();
				View target = dragState.view;
				CameraDevice device = dragState.device;
				List<CameraDevice> devices = dragState.devices;
				
				ListView prevCameraList = (ListView) target.getParent();
				DeviceListAdapter from = (prevCameraList == null) ? null : (DeviceListAdapter) prevCameraList.getAdapter();
				DeviceListAdapter to = (DeviceListAdapter) ((ListView) view.getParent()).getAdapter();
				
				int index = devices.indexOf(device);
				// Nothing changes when the device is dropped on its own position. Otherwise it is
				// removed and inserted at this row's position. Example: dropping index 4 onto row
				// 1 moves it there and shifts rows 1 to 3 down one place. saveOrder persists the
				// new order, and orderChanged makes exitApp save too.
				if (devices != deviceManager.getDevices() || index != position) {
					orderChanged = true;
					if (removeFromList(devices, device))
						deviceManager.getDevices().add(position, device);
					if (from != null)
						from.notifyDataSetChanged();
					if (to != null)
						to.notifyDataSetChanged();
					
					deviceManager.saveOrder();
				}
				
				view.setBackgroundColor(getResources().getColor(R.color.PrimeBackgroundColor));
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				view.setBackgroundColor(getResources().getColor(R.color.PrimeBackgroundColor));
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				view.setBackgroundColor(getResources().getColor(R.color.PrimeBackgroundColor));
				break;
			default:
				break;
			}
			
			return true;
		}
	}

	private boolean removeFromList(List<CameraDevice> devices, CameraDevice device) {
		return devices.remove(device);
	}

	class DragState {
		View view;
		CameraDevice device;
		List<CameraDevice> devices;
		
		DragState(View view, CameraDevice device, List<CameraDevice> devices) {
			this.view = view;
			this.device = device;
			this.devices = devices;
		}
	}

	/**
	 * Builds an asset URL ending in "_<language>.htm", for example "_de.htm" for German. Each root
	 * asset name is checked with contains against that full URL, and the first match returns the
	 * localized URL. A listing error or no match returns the "_en.htm" URL.
	 */
	private String checkMultiLangFromAssets(String p_file_name) {
		String Language = Locale.getDefault().getLanguage().toLowerCase();
		String tempDoc = "file:///android_asset/" + p_file_name + "_" + Language + ".htm";

		try {
			for (String temp : getResources().getAssets().list("")) {
				if (tempDoc.contains(temp)) {
					return tempDoc;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Use English version when the local language is not exist.
		String Doc_Name = "file:///android_asset/" + p_file_name + "_en.htm";
		Log.d(tag, "checkMultiLangFromAssets, iso3Lang=" + Language + " html doc=" + Doc_Name);

		return Doc_Name;
	}

	private void cancelNotifications() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
		notificationManager.cancel(1);
	}
	
	/**
	 * The privacy dialog appears when the announcement is enabled and the user has either never
	 * agreed or agreed under a lower version code than the installed one.
	 */
	private void checkGdprAnnouncement() {
		boolean gdprEnabled = getResources().getBoolean(R.bool.gdpr_announcement_enabled);
		
		if (gdprEnabled && (!application.isGdprAgreed() || getVersionCode() > application.getPreviousVersionCode()))
			showPrivacyPolicyDialog();
	}
	
	/**
	 * Returns 0 if the package lookup fails, which keeps the comparison in checkGdprAnnouncement
	 * from showing the dialog for that reason alone.
	 */
	private int getVersionCode() {
		PackageInfo pkginfo = null;
		int pinfoCode = 0;
		
		try {
			pkginfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			pinfoCode = pkginfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return pinfoCode;
	}

	/**
	 * The dialog cannot be cancelled. OK records agreement together with the version code, and
	 * Details opens the terms dialog, where agreeing records the same values.
	 */
	private void showPrivacyPolicyDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(R.string.privacy_policy)
		.setMessage(R.string.privacy_policy_content)
				.setPositiveButton(TextFormatter.format(getText(R.string.btn_ok)), (dialog, which) -> {
						application.setGdprAgreed(true);
						application.setPreviousVersionCode(getVersionCode());
				})
				.setNegativeButton(TextFormatter.format(getText(R.string.btn_details)), (dialog, which) -> showTermsDialog(false));

		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		alert.setCancelable(false);
		alert.show();
	}
	
	private void requestIgnoreBatteryOptimizations() {
		if (Build.VERSION.SDK_INT >= 23) {
			// A request is made only when the manifest permission is granted and the app is not
			// already exempt; any exception is printed and ignored.
			if (PermissionUtil.hasPermission(this, "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")) {
				try {
					PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
					String packageName = getApplicationContext().getPackageName();
					
					if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
						Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, 
								Uri.parse("package:" + packageName));
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Loads the PIN lock setting; returns true when the PIN lock is enabled.
	 */
	private boolean checkPinLockEnabled() {
		// The PIN setting is kept in the DB's tab-parameter row. If no row exists, an empty one is
		// inserted, which leaves the lock off. Examples: a value starting with '1' turns the lock
		// on, while "" or a value starting with '0' leaves it off.
		DeviceDb deviceDb = DeviceDb.getInstance(this);
		int nNum = deviceDb.getTabParaCount();
		System.out.println(" getCountFromTabPara(), nNum=" + nNum);
		if (nNum <= 0) {
			m_tabPara_id = DeviceDb.insertTabPara(this, "");
			System.out.println(" getCountFromTabPara(), m_tabPara_id=" + m_tabPara_id);
			m_tabPara = "";
		} else {
			TabParaInfo tabPara = deviceDb.getTabPara();
			m_tabPara_id = tabPara.getId();
			m_tabPara = tabPara.getValue();
		}
		deviceDb.close();
		return m_tabPara.length() != 0 && m_tabPara.charAt(0) == '1';
	}

	/**
	 * Results are dispatched by the request codes used when the child screens were started: 2 live
	 * view or quad, 1 device settings, 5 add-device wizard, the password launcher's code, and 11
	 * common settings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (debugLog)
			Log.d(tag, "onActivityResult(): requestCode=" + requestCode + ", resultCode=" + resultCode);
		
		switch (requestCode) {
		// After live view or quad view, an exit flag of 1 also closes this screen; in every case
		// all device connections are closed.
		case 2:
			if (deviceManager.getExitFlag() == 1)
				finish();
			deviceManager.closeAll();
			break;
		case 1: {
			if (getResources().getBoolean(R.bool.auto_hide_setting_button))
				setSettingMode(false);
			
			// needReconnect reconnects the device only if it is still connected, then resets its
			// connect status to 0 and redraws the list.
			if (resultCode == RESULT_OK) {
				int index = data.getIntExtra("P2PDev_index", -1);
				boolean needReconnect = data.getBooleanExtra("needReconnect", false);
				CameraDevice device = DeviceManager.getDevice(index);
				
				if (device != null) {
					if (needReconnect) {
						if (device.isConnected())
							device.reconnect(false);
						device.setConnectStatus(0);
					}
					refreshList();
				}
			} else if (resultCode == 10 && data != null) {
				// Result code 10 carries a countdown in seconds, converted to milliseconds. The
				// default of 200 gives 200000 ms.
				CameraDevice device = DeviceManager.getDevice(data.getIntExtra("P2PDev_index", -1));
				if (device != null) {
					device.setRemoteModeCountdown(data.getIntExtra("countdown", 200) * 1000);
				}
			}
			
			// When exactly one device exists, the whole layout is rebuilt and settings mode is
			// switched off.
			if (deviceManager.getDeviceCount() == 1) {
				updateLayout(false);
				setSettingMode(false);
			}
			refreshList();
			
			break;
		}
		// The wizard returns the new device's DB ID. RESULT_OK connects it with the wait time and
		// send-token flag from the result. Result 1 instead remembers whether the default password
		// was used, so the first CONN_CONNECTED message for it opens the password change.
		case 5: {
			long dbId = -1;
			
			if (resultCode == RESULT_OK && data != null) {
				dbId = data.getLongExtra("P2PDev_id", -1L);
				int waitTime = data.getIntExtra(getString(R.string.extra_wait_ap_connected_time), 0);
				boolean token = data.getBooleanExtra(getString(R.string.extra_send_token), false);
				CameraDevice device = deviceManager.getDeviceByDbId(dbId);
				
				Log.v(tag, new StringBuilder().append("RESULT_REQ_WIZARD, dbId:").append(dbId)
						.append(" wait AP time=").append(waitTime)
						.append(" send token=").append(token)
						.append(" camera is null?").append(device == null).toString());
				if (device != null) {
					device.sendToken = token;
					deviceManager.connectDevice(device, waitTime);
				}
			} else if (resultCode == 1 && data != null) {
				dbId = data.getLongExtra("P2PDev_id", -1L);
				defaultPwdFlag = data.getBooleanExtra("EqualsDefaultPWD", false);
				Log.v(tag, "updateUI, dbId="+dbId+" DefaultPWD?"+defaultPwdFlag);
				CameraDevice device = deviceManager.getDeviceByDbId(dbId);
				deviceManager.connectDevice(device, 0);
			}
			
			if (deviceManager.getDeviceCount() == 1)
				updateLayout(false);
			setSettingMode(false);
			break;
		}
		// Only password type 1002, the type showPasswordSetting launches with, sends the old and
		// new password bytes to the device at the returned index. Type 1001 and unknown types are
		// ignored.
		case PasswordSettingLauncher.REQUEST_CODE: {
			if ((data == null) || (resultCode != RESULT_OK))
				break;
			
			int modifyDevId = data.getIntExtra("deviceId", -1);
			int pwdType = data.getIntExtra("passwordType", -1);
			String oldPwd = data.getStringExtra("oldPwd");
			String newPwd = data.getStringExtra("newPwd");
			
			Log.i(tag, "RESULT_REQ_MODIFY_PASSWORD, id:" + modifyDevId);
			
			switch(pwdType) {
				case 1001:
					break;
				case 1002: {
					CameraDevice device = DeviceManager.getDevice(modifyDevId);
					if (null != device)
						device.changePassword(oldPwd.getBytes(), newPwd.getBytes());
					break;
				}
				default:
					break;
			}
		}
		break;
		// A reload result reloads devices from the DB, or falls back to the full start path when
		// none load. A redraw result only refreshes the list.
		case 11: {
			if (resultCode == CommonSettingsActivity.RESULT_RELOAD_DEVICES) {
				if (deviceManager.loadDevices(localContext) > 0) {
					deviceManager.refreshDevices(true);
					refreshList();
				} else {
					initDeviceList();
				}
			} else if (resultCode == CommonSettingsActivity.RESULT_REDRAW) {
				refreshList();
			}
		}
		break;
		default:
			break;
		}

	}

	/**
	 * A false return from reconnectAll is reported as no network. The swipe spinner is stopped in
	 * every case.
	 */
	private void reconnectAllDevices(boolean resetAttempts) {
		if (debugLog)
			Log.d(tag, "reconnAllDevices, reset attempts:" + resetAttempts);
		
		if (!deviceManager.reconnectAll(resetAttempts, false)) {
			ErrorReporter.show(this, getText(R.string.tips_no_network).toString());
		}
		
		swipeRefresh.setRefreshing(false);
	}

	/**
	 * Hide the setting button
	 * 
	 * @param visible
	 *            : visible/invisible flag
	 */
	private void setSettingMode(boolean visible) {
		// Disables the add, reconnect, event and quad buttons while settings mode is on, then
		// redraws the list so the cell buttons follow settingsVisible.
		settingsVisible = visible;
		if (addDeviceButton != null)
			addDeviceButton.setEnabled(!visible);
		if (reconnectButton != null)
			reconnectButton.setEnabled(!visible);
		if (eventButton != null)
			eventButton.setEnabled(!visible);
		if (quadViewButton != null)
			quadViewButton.setEnabled(!visible);
		refreshList();
	}
	
	/**
	 * For each connected device this checks cloud binding on cloud-capable OV devices and
	 * reconnects devices whose connInfo is CONN_CLOSED. The reconnect-all pass then runs for the
	 * whole list.
	 */
	private void checkAllDevicesStatus(boolean background, boolean resetAttempts) {
		refreshList();
		
		boolean anyConnected = false;
		
		for (CameraDevice device : deviceManager.getDevices()) {
			boolean isConnected = device.isConnected();
			
			DebugLog.debug(tag, "checkAllDevicsStatus, " + device.getDebugName() 
					+ " isConnected:" + isConnected 
					+ " isAuthorize:" + device.isAuthorized()
					+ " isRecvIOCtrlAliv:" + device.isRecvIoCtrlAlive());
			
			if (isConnected) {
				anyConnected = true;
				
				if (device.isOvSeries() && device.isCloudCapable()) {
					checkDeviceBinding((OvCameraDevice)device);
				}
				
				if (!device.isRecvIoCtrlAlive()) {
					Log.e(tag, "checkAllDevicsStatus, " + device.getDebugName() 
							+ " is connected but recvIoCtrl not alive....!!!");
				}
				if(device.connInfo == CameraDevice.CONN_CLOSED){
					device.reconnect(background);
				}
				
			}
		}
		
		if (!anyConnected)
			Log.w(tag, "checkAllDevicsStatus, all devices disconnected.");
		
		reconnectAllDevices(resetAttempts);
	}

	private void showVersionNotification(String message) {
		Intent intent = new Intent(this, ActivityMain.class);
		// CLEAR_TOP with SINGLE_TOP brings back the existing ActivityMain, so a tap arrives
		// through onNewIntent instead of creating a new instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(localContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String channelId = getString(R.string.common_notification_channel_id);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
		builder.setSmallIcon(R.mipmap.logo);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText(message);
		builder.setContentIntent(pendingIntent);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (notificationManager == null) {
			return;
		}
		// ID 0 is reused, so each call replaces the previous version notification, and the back
		// key clears it through cancelNotifications.
		notificationManager.notify(0, builder.build());
	}
	
	private void showPasswordSetting(final CameraDevice device) {
	
		// Launches with password type 1002, which onActivityResult matches to apply the change to
		// the device.
		PasswordSettingLauncher.launch(this, device, 1002, 
				getResources().getBoolean(R.bool.enhance_password_rule));

	}
	
	/**
	 * Runs on its own thread. While a web user name is stored, it polls every 50 ms until the
	 * login succeeds or fails. After a success, checkBinding returning -1 marks the device
	 * unbound, 0 or above marks it bound, and values below -1 leave the flag unchanged.
	 */
	private void checkDeviceBinding(final OvCameraDevice device) {
		new Thread(() -> {
			SensorCamEditor sensorCamEditor = 
					SensorCamStore.edit(this);
			String sUserName = SensorCamStore.getUserName(this);
			
			if ((sUserName != null) && (sUserName.length() > 0)) {
				// wait until the web login has finished
				while (!sensorCamEditor.isLoggedIn() && !webLoginFailed) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				if (!webLoginFailed) {
					int err = sensorCamEditor.checkBinding(device.getDid());
					
					if (err >= -1) {
						boolean isBinding = err != -1;
						Log.v("AppMain", "DID BIND = "+isBinding);
						device.setBound(isBinding);
					}
				}
			}
		}).start();
	}
	
	/**
	 * Called from onDestroy and from the Exit menu item. Devices are saved with the orderChanged
	 * flag before all connections are closed.
	 */
	protected void exitApp() {
		if (debugLog)
			Log.d(tag, "exitApp(): ");
		
		deviceManager.saveDevices(orderChanged);
		deviceManager.closeAll();
		finish();
	}

	/**
	 * The activity is held through a WeakReference, and messages that arrive after it has been
	 * collected are dropped.
	 */
	@SuppressLint("HandlerLeak")
	private class MessageHandler extends Handler {
		private WeakReference<ActivityMain> activityRef;
		CameraDevice device = null;
		
		MessageHandler(ActivityMain target) {
			activityRef = new WeakReference<ActivityMain>(target);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (activityRef.get() == null) {
				return;
			}
			
			// msg.obj is expected to be the CameraDevice the message concerns, and the optional
			// byte payload is read from the "data" key of the bundle.
			device = (CameraDevice) msg.obj;
			byte[] data = (msg.getData() == null) ? null : msg.getData().getByteArray("data");
			switch (msg.what) {
			case 225:
				if (resumed)
					refreshList();
				break;
			case 189:
				refreshList();
				break;
			// OV-series devices are always disconnected on a closed session. Other devices are
			// disconnected only when the keep-session flag is off and they are not in live view.
			// Standby devices stop here; the rest fall through to the status update below.
			case CameraDevice.CONN_CLOSED:
				if (device != null) {
					Log.e(tag, "SESSION_CLOSED "+device.deviceLabel+" will abnormalDisconn");
					if (device.isOvSeries() || !CommonSettingsActivity.getFlag(CommonSettingsActivity.FLAG_KEEP_SESSION) && !device.enterLiveView)
						device.disconnect();
					if (device.isStandby())
						break;
				}
				// fall through
			case CameraDevice.CONN_CONNECTING:
			case CameraDevice.CONN_WRONG_DID:
			case CameraDevice.CONN_WRONG_PASSWORD:
			case CameraDevice.CONN_FAILED:
			case CameraDevice.CONN_COUNTDOWN:
			case CameraDevice.CONN_CONNECTED:
				if (device != null && msg.what == CameraDevice.CONN_WRONG_PASSWORD)
					Log.e(tag, "CONNECT_WRONG_PWD "+device.deviceLabel+" will abnormalDisconn");
				if (device != null) {
					updateDeviceStatus(device, msg.what, msg.arg1);
					
					// On connection the device clock is synced: OV devices use their own call, and
					// others get the current time in seconds since the epoch.
					if (msg.what == CameraDevice.CONN_CONNECTED) {
						if (device.isOvSeries()){
							((OvCameraDevice)device).syncDeviceTime();
						}else{
							Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
							device.syncTime(calendar.getTimeInMillis() / 1000L);
						}
						// The password-change screen opens when the default password is still in
						// use and either the wizard result flagged it or the resource forbids
						// default passwords. The wizard flag is cleared so the prompt is shown
						// once.
						boolean isDefaultPassword =
								device.getPassword().equals(getResources().getString(R.string.device_default_security_psw));
						if ((defaultPwdFlag && isDefaultPassword)
								|| (isDefaultPassword && getResources().getBoolean(R.bool.security_psw_not_allow_default))) {
							defaultPwdFlag =false;
							showPasswordSetting(device);
						}
					} else {
						// Every state other than connected drops the stored snapshot, so the cell
						// shows no stale image.
						device.setSnapshot(null);
					}
					
					refreshList();
				}
				break;
			case 6:
				Log.d(tag, "DEVINFO_RESP "+device.getDebugName()+" snapshot is null?"+(device.getSnapshot()==null)+" bEnterLiveView?"+device.enterLiveView);
				// A snapshot or texture preview is requested only for devices not using
				// thumbnails, with no pending live view, a manager that is not busy, no live view
				// running on the device, and a non-default password.
				if (!device.getInfo().useThumbnail() && !deviceManager.hasPendingDevice() && !deviceManager.isBusy() && !device.enterLiveView &&
						!device.getPassword().equals(getResources().getString(R.string.device_default_security_psw))) {
					if (showTexture) {
						device.startTexturePreview();
					} else {
						new Thread(new Runnable() {
								public void run() {
									device.requestSnapshot();
								}
							}).start();
					}
				}
				
				if (device.isOvSeries() && device.isCloudCapable()) {
					checkDeviceBinding((OvCameraDevice) device);
				}
				
				// Arm state is requested only for devices that pass the same filter and exception
				// lists used by updateArmStatus.
				if (DeviceManager.isArmSupported(
						device,
						getResources().getStringArray(R.array.arm_filter_list),
						getResources().getStringArray(R.array.arm_exception_list))) {
					device.requestArmState();
				}
				
				break;
			case CameraDevice.CONN_NOT_INITIALIZED:
				if (device != null){
					Log.e(tag, device.deviceLabel+" CONN_INFO_NOT_INITIALIZED");
					// The order matters: disconnect, reinitialize the P2P layer with the same init
					// parameters as onCreate, then reconnect everything. The first two run off the
					// handler thread; the reconnect, which updates the views, runs back on it.
					new Thread(() -> {
						device.disconnect();
						CameraDevice.init(getResources().getString(R.string.pppp_init_params));
						runOnUiThread(() -> reconnectAllDevices(true));
					}).start();
					
				}
				break;
			case 12:
				if (data != null) {
					// The event notification payload is parsed, but only its type is logged.
					EventNotifyReader reader = new EventNotifyReader(data);
					reader.parse();
					int evtType = reader.getEventType();
					Log.v(tag, device.getDebugName()+" IOCTRL_TYPE_EVENT_NOTIFY, type:"+evtType+" GCM used?"+gcmEnabled);
				}
				break;
			case 5210:
				if (device != null && device.isOvSeries())
					device.stopStream();
				refreshList();
				break;
			case CameraDevice.MSG_SNAPSHOT_TIMEOUT:
				if (debugLog)
					Log.d(tag, "handler, " + device.getDebugName() + " GET_ONE_PIC_TIMEOUT");
				break;
			case CameraDevice.MSG_SNAPSHOT_UPDATED:
				refreshList();
				break;
			case 6000:{
				
			     // The PIN matches when the entry has four characters, the stored string is longer
			     // than it and ends with it. Example: a stored "11234" accepts "1234" and rejects
			     // "1235".
			     String enteredPin = m_etHide.getText().toString();
			     if(enteredPin.length() != m_etPinLock.length
			    		 || m_tabPara.length() <= enteredPin.length()
			    		 || !m_tabPara.endsWith(enteredPin)){
		                m_nPinCount = 0;
		                for(int i = 0; i < 4; i++)
		                    m_etPinLock[i].setText("");

		                // Clearing the hidden field fires the watcher with an empty string, which
		                // returns at its length check without touching the boxes.
		                m_etHide.setText("");
		                ErrorReporter.show(ActivityMain.this, getText(R.string.pin_lock_wrong_pin).toString());
		            }else{
		            	
			            	if (m_etHide != null) {
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(m_etHide.getWindowToken(), 0);
							}
			            	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
							// On success the dialog is closed and the normal start path runs. A
							// device pending from a notification is then opened immediately.
							m_dialog.dismiss();
							startMain();
							
							if (deviceManager.hasPendingDevice()) {
								startSelectedLiveView(deviceManager.getPendingDeviceId());
							}
		            }
				
			break;
			}
			default:
				break;
			}
		}
		
		/**
		 * Only visible rows exist as children, so off-screen rows get their status later through
		 * getView. Rows are matched to the device by the index tag on their info layout, and the
		 * loop stops at the first match or at an untagged row.
		 */
		void updateDeviceStatus(CameraDevice deviceFromHandle, int status, int timeout) {
			if (cameraList == null) return;
			
			for (int i = 0; i < cameraList.getChildCount(); i++) {
				View view = cameraList.getChildAt(i);

				LinearLayout ll = view.findViewById(R.id.layout_cam_info);
				Integer index = (Integer) ll.getTag();

				if (index == null) {
					Log.e(tag, "doMessage, camera layout not found.");
					break;
				}
				
				CameraDevice curDev = DeviceManager.getDevice(index);

				if (curDev == deviceFromHandle) {
					DebugLog.debug(tag, "doMessage, " + curDev.getDebugName() 
							+ " codeInfo=" + status
							+ ", curDev connInfo=" + curDev.connInfo);
					
					TextView textView = view.findViewById(R.id.cam_status1);
					
					// A countdown shows the countdown text, the remaining seconds from msg.arg1
					// and the seconds label, in the plain status colour.
					if (status == CameraDevice.CONN_COUNTDOWN) {
						//Allow for the next connection countdown message display.
						textView.setTextColor(getResources().getColor(R.color.status_text));
						textView.setText(getText(R.string.info_connect_countdown).toString()
								+" "+timeout+" "+getText(R.string.info_second).toString());
					}
					else {
						textView.setTextColor(ActivityMain.getStatusColor(ActivityMain.this.localContext, status));
						if (curDev.isOvSeries() && curDev.isBatteryPowered()) {
							if (curDev.connInfo == CameraDevice.CONN_FAILED 
									|| curDev.connInfo == CameraDevice.CONN_CLOSED
									|| curDev.connInfo == CameraDevice.CONN_WRONG_DID
									|| curDev.connInfo == CameraDevice.CONN_WRONG_PASSWORD) {
										textView.setText(getText(R.string.info_power_saving_mode));
							}else {
								textView.setText(ActivityMain.getStatusText(ActivityMain.this.localContext, status));
							}
						}else {
							textView.setText(ActivityMain.getStatusText(ActivityMain.this.localContext, status));
						}
					}
					
					// As in bindStatusText, a wrong-password count above zero replaces whatever
					// status was written above.
					if (curDev.getWrongPasswordCount() > 0) {
						textView.setTextColor(getResources().getColor(R.color.status_disconnected));
						textView.setText(getText(R.string.info_connect_wrong_pwd));
					}
					
					break;
				}
			}
		}
	}

}
