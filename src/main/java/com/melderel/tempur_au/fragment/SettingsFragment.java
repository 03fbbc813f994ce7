/*
 * Builds the settings screen, which mirrors and edits app-wide connection and bed options held on
 * the App object and persisted to the shared-preferences config file. Widgets are filled from App
 * in onCreateView and again in onResume, and onActivityCreated then attaches the listeners that
 * write user changes back to both App and preferences. The isCanShowRemote flag decides whether a
 * radio selection is a user choice that needs a confirmation dialog or a programmatic restore that
 * must stay silent. Device-name edits, device search and Bluetooth-mode switches are delegated to
 * the hosting MainActivity, which must be that class because onActivityCreated casts to it.
 */
package com.melderel.tempur_au.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melderel.tempur_au.R;
import com.melderel.tempur_au.activity.MainActivity;
import com.melderel.tempur_au.util.AlertDialogUtils;
import com.melderel.tempur_au.util.App;
import com.melderel.tempur_au.util.Constants;
import com.melderel.tempur_au.util.CustomToast;

import org.apache.commons.lang.StringUtils;

public class SettingsFragment extends Fragment {

	public static final String TAG = SettingsFragment.class.getSimpleName();
	private Button btnSelectDevice; // 选择设备按钮
	private CheckBox checkFeedbackOn; // 协同反馈
	private CheckBox checkAutoConnectOn; // 自动连接
	private ToggleButton toggleBluetoothVersionOn; // 蓝牙版本切换
	private EditText connectedDeviceName; // 已连接设备名称
	private LinearLayout wenhao_linear; // 问号布局
	private MainActivity mainActivity;
	private App globalVariables;
	private RadioGroup rgSelectBed; // 遥控器单选按钮
	/**
	 * 1 while radio changes should open the remote confirmation dialog, 0 while the group is being
	 * set from code, so the listener ignores those changes. It stays 0 when the stored designation
	 * matches none of B1, B2, C1, D1 or E1.
	 */
	private int isCanShowRemote;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings, container, false);
		btnSelectDevice = (Button) view.findViewById(R.id.btnSelectDevice);
		checkFeedbackOn = (CheckBox) view.findViewById(R.id.checkFeedBackOn);
		checkAutoConnectOn = (CheckBox) view
				.findViewById(R.id.checkAutoConnectOn);
		toggleBluetoothVersionOn = (ToggleButton) view
				.findViewById(R.id.toggleBluetoothVersionOn);
		connectedDeviceName = (EditText) view
				.findViewById(R.id.ConnectedDevice);

		wenhao_linear = (LinearLayout) view.findViewById(R.id.wenhao_linear);
		wenhao_linear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String content = "If you are unsure which Bluetooth version to select, please refer to the Bluetooth instructions in your owner’s manual";
				AlertDialogUtils.InfoDialogWithOneButton(getActivity(), content, new AlertDialogUtils.OnCustomizeOneButtonDialogClickListener() {
					
					@Override
					public void onClick(AlertDialogUtils.CustomizeDialogWithOneButton dialog) {
						dialog.dismiss();
					}
				});
			}
		});

		rgSelectBed = (RadioGroup) view.findViewById(R.id.selectBed);

		// The name field is editable only in BLE mode; the same rule is applied again when the
		// mode toggle changes.
		globalVariables = (App) getActivity().getApplication();
		if (globalVariables.isBle()) {
			connectedDeviceName.setEnabled(true);
		} else {
			connectedDeviceName.setEnabled(false);
		}
		checkFeedbackOn.setChecked(globalVariables.isFeedBack());
		checkAutoConnectOn.setChecked(globalVariables.isAutoConnect());
		toggleBluetoothVersionOn.setChecked(globalVariables.isBle());

		PackageManager pm = getActivity().getPackageManager();
		// Without BLE hardware the mode toggle is locked. It keeps whatever state was read from
		// App just above.
		if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			toggleBluetoothVersionOn.setEnabled(false);
		}

		// Stays "unknown" if the package lookup fails, so the label then reads "Vunknown".
		String versionName = "unknown";
		try {
			versionName = getActivity()
					.getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView tv = (TextView) view.findViewById(R.id.versionInfo);
		tv.setText("V" + versionName);

		connectedDeviceName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Other editor actions than "Done" skip straight to hiding the cursor and return
				// false.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String newDeviceName = connectedDeviceName.getText()
							.toString().trim();
					// mainActivity is assigned in onActivityCreated, which runs before the user
					// can reach this editor action. Returning true on these early exits consumes
					// the action and skips the cursor hiding below.
					if (!mainActivity.ismConnected()) {
						CustomToast.showToast(mainActivity.getBaseContext(),
								R.string.noDevice, 1000);
						connectedDeviceName.setText("");
						return true;
					}
					if (StringUtils.isEmpty(newDeviceName)) {
						CustomToast.showToast(mainActivity.getBaseContext(), R.string.less_input,
								1000);
						// An empty entry puts back the name the activity currently reports instead
						// of leaving the field blank.
						connectedDeviceName.setText(mainActivity
								.getmDeviceName());
						return true;
					}
					// On a valid name the code falls through, so the cursor is hidden and false is
					// returned.
					mainActivity.sendDeviceName(newDeviceName);
					Log.d(TAG, newDeviceName);
				}

				connectedDeviceName.setCursorVisible(false);

				return false;
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		checkFeedbackOn.setChecked(globalVariables.isFeedBack());
		checkAutoConnectOn.setChecked(globalVariables.isAutoConnect());
		toggleBluetoothVersionOn.setChecked(globalVariables.isBle());

		if (globalVariables.isBle()) {
			if (mainActivity.ismConnected()) {
				connectedDeviceName.setText(mainActivity.getmDeviceName());
			}
		} else {
			if (mainActivity.getBtConnect()) {
				connectedDeviceName.setText(mainActivity.getmBtName());
			}
		}
		// The flag is cleared before check() so the radio listener sees 0 and opens no dialog for
		// this programmatic selection. It is set back to 1 only after a known designation has been
		// applied. Stored B1 maps to button B and B2 to button A.
		isCanShowRemote = 0;
		switch (globalVariables.getDesignation()) {
		case "B1":
			rgSelectBed.check(R.id.B);
			isCanShowRemote = 1;
			break;
		case "B2":
			rgSelectBed.check(R.id.A);
			isCanShowRemote = 1;
			break;
		case "C1":
			rgSelectBed.check(R.id.C);
			isCanShowRemote = 1;
			break;
		case "D1":
			rgSelectBed.check(R.id.D);
			isCanShowRemote = 1;
			break;
		case "E1":
			rgSelectBed.check(R.id.E);
			isCanShowRemote = 1;
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The listeners are attached here, after onCreateView has already set the widgets' initial
		// states, so that initial setup does not trigger persistence or dialogs.
		ButtonListener listener = new ButtonListener();
		btnSelectDevice.setOnTouchListener(listener);

		CheckedChangeListener checkedChangeListener = new CheckedChangeListener();
		checkFeedbackOn.setOnCheckedChangeListener(checkedChangeListener);
		checkAutoConnectOn.setOnCheckedChangeListener(checkedChangeListener);
		toggleBluetoothVersionOn
				.setOnCheckedChangeListener(checkedChangeListener);

		rgSelectBed
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// A user selection opens a confirmation dialog keyed by the button's text,
						// not its id. The dialog receives a distinct integer from 1 to 5 for A to
						// E. Only the OK handler writes the new designation; until then App and
						// preferences keep the old one.
						if (isCanShowRemote == 1) {
							RadioButton checkRadioButton = (RadioButton) rgSelectBed
									.findViewById(checkedId);
							SharedPreferences pres = mainActivity
									.getSharedPreferences(Constants.CONFIG_FILE_NAME,
											Activity.MODE_PRIVATE);
							final SharedPreferences.Editor editor = pres
									.edit();
							String selectBed = (String) checkRadioButton
									.getText();

							// Cancelling reselects the button for the still-stored designation,
							// using the same flag dance as onResume, so the revert itself does not
							// open another dialog.
							AlertDialogUtils.OnRemoteDialogClickListener cancelListener = new AlertDialogUtils.OnRemoteDialogClickListener() {
								@Override
								public void onClick(
										AlertDialogUtils.RemoteDialogWithOneButton dialog) {
									dialog.dismiss();
									isCanShowRemote = 0;
									switch (globalVariables.getDesignation()) {
									case "B1":
										rgSelectBed.check(R.id.B);
										isCanShowRemote = 1;
										break;
									case "B2":
										rgSelectBed.check(R.id.A);
										isCanShowRemote = 1;
										break;
									case "C1":
										rgSelectBed.check(R.id.C);
										isCanShowRemote = 1;
										break;
									case "D1":
										rgSelectBed.check(R.id.D);
										isCanShowRemote = 1;
										break;
									case "E1":
										rgSelectBed.check(R.id.E);
										isCanShowRemote = 1;
										break;
									}
								}
							};
							// Text "A" is stored as designation B2 and "B" as B1, matching the
							// reverse mapping used when the group is restored. C, D and E map to
							// C1, D1 and E1.
							if (selectBed.equals("A")) {
								AlertDialogUtils.OnRemoteDialogClickListener okListener = new AlertDialogUtils.OnRemoteDialogClickListener() {
									@Override
									public void onClick(
											AlertDialogUtils.RemoteDialogWithOneButton dialog) {
										dialog.dismiss();
										globalVariables
												.setDesignation("B2");
										editor.putString(Constants.SELECT_BED, "B2");
										// commit() writes synchronously; the editor is captured as
										// final so the later dialog callback can use it.
										editor.commit();
									}
								};
								AlertDialogUtils.RemoteDialogWithOneButton(
										getActivity(), 1, okListener,
										cancelListener);
							} else if (selectBed.equals("B")) {
								AlertDialogUtils.OnRemoteDialogClickListener okListener = new AlertDialogUtils.OnRemoteDialogClickListener() {
									@Override
									public void onClick(
											AlertDialogUtils.RemoteDialogWithOneButton dialog) {
										dialog.dismiss();
										globalVariables
												.setDesignation("B1");
										editor.putString(Constants.SELECT_BED, "B1");
										editor.commit();
									}
								};
								AlertDialogUtils.RemoteDialogWithOneButton(
										getActivity(), 2, okListener,
										cancelListener);
							} else if (selectBed.equals("C")) {
								AlertDialogUtils.OnRemoteDialogClickListener okListener = new AlertDialogUtils.OnRemoteDialogClickListener() {
									@Override
									public void onClick(
											AlertDialogUtils.RemoteDialogWithOneButton dialog) {
										dialog.dismiss();
										globalVariables
												.setDesignation("C1");
										editor.putString(Constants.SELECT_BED, "C1");
										editor.commit();
									}
								};
								AlertDialogUtils.RemoteDialogWithOneButton(
										getActivity(), 3, okListener,
										cancelListener);
							} else if (selectBed.equals("D")) {
								AlertDialogUtils.OnRemoteDialogClickListener okListener = new AlertDialogUtils.OnRemoteDialogClickListener() {
									@Override
									public void onClick(
											AlertDialogUtils.RemoteDialogWithOneButton dialog) {
										dialog.dismiss();
										globalVariables
												.setDesignation("D1");
										editor.putString(Constants.SELECT_BED, "D1");
										editor.commit();
									}
								};
								AlertDialogUtils.RemoteDialogWithOneButton(
										getActivity(), 4, okListener,
										cancelListener);
							} else if (selectBed.equals("E")) {
								AlertDialogUtils.OnRemoteDialogClickListener okListener = new AlertDialogUtils.OnRemoteDialogClickListener() {
									@Override
									public void onClick(
											AlertDialogUtils.RemoteDialogWithOneButton dialog) {
										dialog.dismiss();
										globalVariables
												.setDesignation("E1");
										editor.putString(Constants.SELECT_BED, "E1");
										editor.commit();
									}
								};
								AlertDialogUtils.RemoteDialogWithOneButton(
										getActivity(), 5, okListener,
										cancelListener);
							}
						}
					}
				});

		// The cast requires the host to be MainActivity; every listener and onResume rely on this
		// reference.
		mainActivity = (MainActivity) getActivity();
	}

	/**
	 * Lets the activity push a connected device's name into the field; it is valid only after
	 * onCreateView has bound the view.
	 */
	public void setDeviceName(String name) {
		connectedDeviceName.setText(name);
	}

	/**
	 * Opens the search screen for the current Bluetooth mode when the finger lifts. Returning true
	 * consumes every touch event, including DOWN and MOVE, on this button.
	 */
	class ButtonListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (v.getId()) {
			case R.id.btnSelectDevice:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (globalVariables.isBle()) {
						mainActivity.goBleSearchActivity();
					} else {
						mainActivity.goClassicSearchActivity();
					}
				}
				break;
			default:
				break;
			}
			return true;
		}
	}

	/**
	 * Mirrors each changed check state into App and into the preference key for that option, then
	 * commits the whole edit synchronously. For the other ids the commit runs with nothing
	 * written.
	 */
	class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			SharedPreferences pres = mainActivity.getSharedPreferences(
					Constants.CONFIG_FILE_NAME, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = pres.edit();
			switch (buttonView.getId()) {
			case R.id.checkFeedBackOn:
				globalVariables.setFeedBack(isChecked);
				editor.putBoolean(Constants.IS_FEED_BACK, isChecked);
				break;
			case R.id.checkAutoConnectOn:
				globalVariables.setAutoConnect(isChecked);
				editor.putBoolean(Constants.IS_AUTO_CONNECT, isChecked);
				break;
			case R.id.toggleBluetoothVersionOn:
				globalVariables.setBle(isChecked);
				editor.putBoolean(Constants.IS_BLE, isChecked);
				// Switching modes drops the link of the transport being left: turning BLE off
				// disconnects a connected BLE box, and turning it on disconnects classic
				// Bluetooth. The shown name is cleared in either case.
				if (!isChecked && mainActivity.ismConnected()) {
					mainActivity.disconnectBleBox();
					connectedDeviceName.setText("");
				} else if (isChecked && mainActivity.getBtConnect()) {
					mainActivity.disconnectClassicBt();
					connectedDeviceName.setText("");
				}
				if (isChecked) {
					connectedDeviceName.setEnabled(true);
				} else {
					connectedDeviceName.setEnabled(false);
				}
				break;
			default:
				break;
			}
			editor.commit();
		}
	}

}
