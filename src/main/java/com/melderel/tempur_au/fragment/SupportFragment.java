/*
 * Collects a name, phone, email and comment from a support form and sends them as one plain-text
 * mail. onCreateView finds the four fields and the submit button. onActivityCreated then keeps the
 * hosting MainActivity and attaches the touch listener, so it needs the views to exist already.
 * When the finger lifts, the listener builds the message and checks the fields in order. When all
 * four are filled, it sends on a new thread and reports the outcome through
 * MainActivity.showMessage.
 */
package com.melderel.tempur_au.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.melderel.tempur_au.R;
import com.melderel.tempur_au.activity.MainActivity;
import com.melderel.tempur_au.util.MultiMailSender;

import org.apache.commons.lang.StringUtils;

public class SupportFragment extends Fragment{
	public static final String TAG = SupportFragment.class.getSimpleName();
	private EditText editName;
	private EditText editPhone;
	private EditText editEmail;
	private EditText editComment;
	private MainActivity mainActivity;
	private Button btnSubmit;
	
	@Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  
    {
        View view = inflater.inflate(R.layout.support, container, false); 
        editName = (EditText)view.findViewById(R.id.edit_name);
        editPhone = (EditText)view.findViewById(R.id.edit_phone);
        editEmail = (EditText)view.findViewById(R.id.edit_email);
        editComment = (EditText)view.findViewById(R.id.edit_comment);
        
        btnSubmit = (Button)view.findViewById(R.id.btnSubmit);
        return view;  
    } 
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Cached here because both the empty-field messages and the background send report through
		// this activity.
		mainActivity = ((MainActivity)getActivity());
		ButtonListener listener = new ButtonListener();
		btnSubmit.setOnTouchListener(listener);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Acts only on a finger lift, so one press and release sends once instead of once for every
	 * move event.
	 */
	class ButtonListener implements View.OnTouchListener {
		
		public boolean onTouch(View v, MotionEvent event) {
			switch(v.getId()) {
				case R.id.btnSubmit:
					if(event.getAction()==MotionEvent.ACTION_UP) {
						String nameStr = editName.getText().toString();
						String phoneStr = editPhone.getText().toString();
						String emailStr = editEmail.getText().toString();
						String commentStr = editComment.getText().toString();
						final String content = "Name: "+nameStr+
								"\nPhone: "+phoneStr+
								"\nEmail: "+emailStr+
								"\nComment: "+commentStr;
						Log.d(TAG, "Send Email:\n" + content);
						// Fields are checked top to bottom and only the first empty one is
						// reported. An untouched field gives "" and counts as empty, but a field
						// holding only spaces passes.
						if(StringUtils.isEmpty(nameStr))
							mainActivity.showMessage(R.string.name_is_empty);
						else if(StringUtils.isEmpty(phoneStr))
							mainActivity.showMessage(R.string.phone_is_empty);
						else if(StringUtils.isEmpty(emailStr))
							mainActivity.showMessage(R.string.email_is_empty);
						else if(StringUtils.isEmpty(commentStr))
							mainActivity.showMessage(R.string.comment_is_empty);
						else {
							// The settings point at an SMTP server on port 25, and Android does
							// not allow network work on the main thread, so the send runs on its
							// own thread.
							new Thread() {
							    @Override
								public void run() {
									MultiMailSender.MultiMailSenderInfo mailInfo = new MultiMailSender.MultiMailSenderInfo();
									mailInfo.setMailServerHost("smtp.163.com");
									mailInfo.setMailServerPort("25");
									mailInfo.setValidate(true);
									mailInfo.setUserName("sender@mail.example");
									mailInfo.setPassword("YOUR_MAIL_PASSWORD");
									mailInfo.setFromAddress("sender@mail.example");
									mailInfo.setToAddress("support@company.example");
									mailInfo.setSubject("Mattress_AU_APP_Support");
									mailInfo.setContent(content);
									MultiMailSender sender = new MultiMailSender();
									// The boolean from sendTextMail alone chooses between the
									// success and failure messages.
									boolean sendSuccess = sender.sendTextMail(mailInfo);
									if(sendSuccess)
										mainActivity.showMessage(R.string.send_success);
									else
										mainActivity.showMessage(R.string.send_failure);
								}
							}.start();
						}
					}
					break;
			}
			// Returning true consumes every touch on the button, ACTION_DOWN included, so the
			// later events of the same gesture keep arriving here.
			return true;
		}
	}
}
