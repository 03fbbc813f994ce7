/*
 * Robolectric tests of the support form. submit fills the name, phone, email and comment fields
 * and touches the submit button. waitForToast polls until the latest toast shows a given string.
 * One test runs a local GreenMail SMTP server to catch the mail that a full form sends; the other
 * shows which empty field is reported first and what a send with no server gives.
 */
package com.melderel.tempur_au;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.melderel.tempur_au.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import javax.mail.internet.MimeMessage;

public class SupportTest extends AppTestBase {
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		loggedIn("B1");
		main = launchMain();
		click(main, R.id.tabSupport);
	}

	private void submit(String name, String phone, String email, String comment) {
		String[] values = { name, phone, email, comment };
		int[] ids = { R.id.edit_name, R.id.edit_phone, R.id.edit_email, R.id.edit_comment };
		for (int i = 0; i < ids.length; i++)
			((EditText) main.findViewById(ids[i])).setText(values[i]);
		// Clears recorded toasts, so the wait matches only the toast of this submit and not one
		// left over.
		ShadowToast.reset();
		touch(main.findViewById(R.id.btnSubmit), MotionEvent.ACTION_UP);
	}

	private void waitForToast(int resId) throws Exception {
		waitFor(() -> main.getString(resId).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void fourFieldsSendOneMail() throws Exception {
		GreenMail greenMail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.setUser("sender@mail.example", "sender@mail.example", "YOUR_MAIL_PASSWORD");
		greenMail.start();
		try {
			submit("Ann", "0412", "ann@example.org", "Bed is great");
			waitForToast(R.string.send_success);
			MimeMessage[] mails = greenMail.getReceivedMessages();
			assertEquals(1, mails.length);
			assertEquals("Mattress_AU_APP_Support", mails[0].getSubject());
			assertEquals("sender@mail.example", mails[0].getFrom()[0].toString());
			assertEquals("support@company.example", mails[0].getAllRecipients()[0].toString());
			String body = GreenMailUtil.getBody(mails[0]);
			assertTrue(body, body.contains("Name: Ann") && body.contains("Phone: 0412")
					&& body.contains("Email: ann@example.org") && body.contains("Comment: Bed is great"));
		} finally {
			greenMail.stop();
		}
	}

	@Test
	public void firstEmptyFieldIsReportedAndAFailedSendSaysSo() throws Exception {
		submit("", "", "", "");
		waitForToast(R.string.name_is_empty);
		// Fields are checked in the order name, phone, email, comment: here the comment is filled,
		// but the empty phone is reported.
		submit("Ann", "", "", "x");
		waitForToast(R.string.phone_is_empty);
		submit("Ann", "1", "", "");
		waitForToast(R.string.email_is_empty);
		submit("Ann", "1", "a@b.c", "");
		waitForToast(R.string.comment_is_empty);
		// All four fields are filled but no SMTP server is running, so the send fails.
		submit("Ann", "1", "a@b.c", "x");
		waitForToast(R.string.send_failure);
	}
}
