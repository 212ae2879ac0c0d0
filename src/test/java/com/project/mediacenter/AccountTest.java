/*
 * Drives the account buttons of the library's menu through their dialogs, checking the toast each
 * OK must raise. It also checks how parseResultForUser reads a server reply. The full flow
 * registers an account, logs out, fails and then succeeds to log in, changes the password and logs
 * in with the new one.
 */
package com.project.mediacenter;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.project.mediacenter.files.MediaBrowserList;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The account area at the top of the menu, against www.account-host.example. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private MediaBrowserList library;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		library = Host.launch();
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	@Test
	public void registerLoginChangePasswordLogout() {
		menu(R.id.login_btn_login);
		// OK is first tapped with every field empty, then again with one more field filled each
		// time.
		ok(R.string.mbl_msg_016);
		set(R.id.edt_username, "13800138000");
		ok(R.string.mbl_msg_017);
		set(R.id.edt_pwd, "123456");
		ok(R.string.mbl_msg_021);

		menu(R.id.login_btn_register);
		ok(R.string.mbl_msg_016);
		set(R.id.edt_username, "1380013800");
		// A ten-digit name draws a different toast from the eleven-digit one accepted next.
		ok(R.string.ui_text_037);
		set(R.id.edt_username, "13800138000");
		ok(R.string.mbl_msg_017);
		set(R.id.edt_pwd, "12345");
		ok(R.string.mbl_msg_024);
		set(R.id.edt_pwd_again, "12345");
		ok(R.string.mbl_msg_025);
		set(R.id.edt_pwd, "100%ok");
		ok(R.string.mbl_msg_026);
		set(R.id.edt_pwd_again, "100%ok");
		ok(R.string.mbl_msg_019);
		menu(R.id.login_btn_quit);
		Host.toast(R.string.ui_text_036);

		// A wrong password and the registered one give different toasts; the menu title is checked
		// after the second.
		login("123457", R.string.mbl_msg_030);
		login("100%ok", R.string.mbl_msg_028);
		TextView who = (TextView) Host.menu(library).getContentView().findViewById(R.id.logined_txt_title);
		assertEquals(library.getString(R.string.mbl_msg_004) + ":13800138000", who.getText().toString());

		menu(R.id.login_btn_modify_pwd);
		set(R.id.edt_pwd_old, "654321");
		set(R.id.edt_pwd, "new%pw");
		set(R.id.edt_pwd_again, "new%pw");
		// The wrong old password is tried first, then the right one with the same new password.
		ok(R.string.mbl_msg_034);
		set(R.id.edt_pwd_old, "100%ok");
		ok(R.string.mbl_msg_035);
		menu(R.id.login_btn_quit);
		Host.toast(R.string.ui_text_036);
		// The new password now logs in with the same toast as the earlier successful login.
		login("new%pw", R.string.mbl_msg_028);
	}

	@Test
	public void replyWithoutResultBodyIsFailed() {
		// FAILED covers a null stream, a body outside result, an unclosed result and an empty
		// body; a title beside the body is ignored.
		assertEquals("FAILED", library.parseResultForUser(null));
		assertEquals("FAILED", parse("<response><body>SUCCESS</body></response>"));
		assertEquals("FAILED", parse("<response><result><body>SUCCESS</body>"));
		assertEquals("FAILED", parse("<response><result><body/></result></response>"));
		assertEquals("NOUSER", parse("<response><result><title>t</title><body>NOUSER</body></result></response>"));
	}

	private String parse(String xml) {
		return library.parseResultForUser(new ByteArrayInputStream(xml.getBytes()));
	}

	private void login(String password, int result) {
		menu(R.id.login_btn_login);
		set(R.id.edt_username, "13800138000");
		set(R.id.edt_pwd, password);
		ok(result);
	}

	/** Taps a button of the account area in the menu. */
	private void menu(int button) {
		Host.menu(library).getContentView().findViewById(button).performClick();
		// Lets queued main-thread work run, so the dialog opened by the click exists before set or
		// ok looks it up.
		Host.idle();
	}

	private static void set(int field, String text) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(field)).setText(text);
	}

	/** Taps OK in the open dialog and waits for the toast that answers it. */
	private static void ok(int toast) {
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.ok).performClick();
		Host.toast(toast);
	}
}
