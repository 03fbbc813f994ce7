/*
 * Gates the app behind a numeric serial number. Releasing a touch on the login button validates
 * the input and sends it as URL-encoded JSON in a GET query to a remote API. A non-empty response
 * stores the first entry's designation and a logged-in flag in shared preferences and the App
 * object, then opens MainActivity and finishes. Invalid input, empty or unparsable responses and
 * network failures each show a toast and keep the user here.
 */
package com.melderel.tempur_au.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.melderel.tempur_au.R;
import com.melderel.tempur_au.model.SerialRequest;
import com.melderel.tempur_au.model.SerialResponse;
import com.melderel.tempur_au.util.App;
import com.melderel.tempur_au.util.Constants;
import com.melderel.tempur_au.util.CustomToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends Activity {
	public static final String TAG = LoginActivity.class.getSimpleName();
	private Button btnLogin;
	private EditText editSerialNum;
	protected App globalVariables;

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		setContentView(R.layout.activity_login);

		globalVariables = (App) getApplication();

		editSerialNum = (EditText) findViewById(R.id.edit_serialnum);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		ButtonListener listener = new ButtonListener();
		btnLogin.setOnTouchListener(listener);

	}

	/**
	 * Accepts text that parses as an int and is longer than three characters. Examples: "0123"
	 * parses to 123 with length 4, so true; "-12" has length 3, so false; "12345678901" overflows
	 * int, so the parse throws and the result is false.
	 */
	private boolean isValidSerialNum(String serialNum) {

		try {
			Integer.valueOf(serialNum);
		} catch (NumberFormatException e) {
			return false;
		}
		return serialNum.length() > 3;

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Left empty so back cannot leave the login screen without a valid serial number.
	 */
	@Override
	public void onBackPressed() {
		// do nothing
	}

	class ButtonListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returns true for every touch, so the button consumes all its events and acts only
			// through this listener.
			switch (v.getId()) {
			case R.id.btnLogin:
				// Acts only on release, so one tap sends one request.
				if (event.getAction() == MotionEvent.ACTION_UP) {

					String serialNum = editSerialNum.getText().toString();

					if (isValidSerialNum(serialNum)) {

						SerialRequest serialRequest = new SerialRequest();
						serialRequest.setMethod("ergomotion/get_serial_number");
						List<Integer> params = new ArrayList<Integer>(1);
						params.add(Integer.valueOf(serialNum));

						serialRequest.setParams(params);

						Gson gson = new Gson();
						// The request object is serialized to JSON and URL-encoded as the request
						// query value, e.g. method plus params [1234].
						String baseurl = "http://api.example/api?session_id=DEBUG_SESSION&imei=YOUR_IMEI&request="
								+ URLEncoder.encode(gson.toJson(serialRequest))
								+ "&sign_key=YOUR_SIGN_KEY&bundle_id=YOUR_BUNDLE_ID";

						Log.d(TAG, "login request:" + gson.toJson(serialRequest));

						HttpUtils http = new HttpUtils();
						// Cached responses for this URL expire after 30000.
						http.configCurrentHttpCacheExpiry(30000);

						http.send(HttpRequest.HttpMethod.GET, baseurl,
								new RequestCallBack<String>() {

									@Override
									public void onStart() {

									}

									@Override
									public void onLoading(long total,
											long current, boolean isUploading) {

									}

									@Override
									public void onSuccess(
											ResponseInfo<String> responseInfo) {
										Log.d(TAG, "onSuccess");
										Log.d(TAG, responseInfo.result);

										try {
											Gson gson = new Gson();
											SerialResponse serialResponse = gson
													.fromJson(
															responseInfo.result,
															SerialResponse.class);
											// A null or empty response list is treated as an
											// unknown serial number.
											if (serialResponse.getResponse() != null
													&& serialResponse
															.getResponse()
															.size() != 0) {
												String designation = serialResponse
														.getResponse().get(0)
														.getDesignation();
												Log.d(TAG, designation);
												SharedPreferences pres = getSharedPreferences(
														Constants.CONFIG_FILE_NAME, MODE_PRIVATE);
												SharedPreferences.Editor editor = pres.edit();
												editor.putString(
														Constants.DESIGNATION,
														designation);
												editor.putBoolean(Constants.IS_LOGIN,
														true);
										        editor.commit();
												globalVariables
														.setDesignation(designation);


												Intent intent = new Intent(
														Intent.ACTION_MAIN);
												intent.setClass(
														getApplication(),
														MainActivity.class);
												// MainActivity starts in a new task and this
												// activity finishes, so back from MainActivity does
												// not return here.
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												startActivity(intent);
												overridePendingTransition(android.R.anim.slide_in_left,
									                    android.R.anim.slide_out_right);
												finish();
											} else {
												CustomToast
												.showToast(
														getBaseContext(),
														R.string.invalid_serial_num,
														1000);
											}
										} catch (Exception e) {
											
											// JSON parse errors or a missing designation end up
											// here and are reported the same way as an unknown
											// serial number.
											CustomToast
													.showToast(
															getBaseContext(),
															R.string.invalid_serial_num,
															1000);
										}
									}

									@Override
									public void onFailure(HttpException error,
											String msg) {
										Log.d(TAG, "onFailure");
										CustomToast
												.showToast(
														getBaseContext(),
														R.string.network_failure,
														1000);
									}
								});

					} else {
						CustomToast.showToast(getBaseContext(),
								R.string.invalid_serial_num, 1000);
					}
				}
				break;
			}
			return true;
		}
	}
}
