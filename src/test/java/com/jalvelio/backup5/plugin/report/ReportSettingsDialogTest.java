/*
 * Drives ReportSettingsDialog the way a user would: each test opens it over a new frame, reaches
 * its private components by field name through reflection, and changes them on the Swing event
 * thread. Tests then check which controls are enabled, what the settings file holds and which
 * modal message a click shows. The settings file is deleted before each test and the dialog is
 * disposed after it. The Test button cases send through a GreenMail server that startGreenMail
 * starts and fills into the dialog, and every test stops that server in its finally block.
 */
package com.jalvelio.backup5.plugin.report;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.settings.UserSettings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import javax.mail.Message.RecipientType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Opens the dialog as the example does, over an owner frame, and works it as a user would. */
class ReportSettingsDialogTest {

	/**
	 * The same bundle the dialog's strings come from, so expected messages are built from keys
	 * rather than typed out.
	 */
	private static final ResourceBundle STRINGS =
			ResourceBundle.getBundle("com.jalvelio.backup5.plugin.report.messages");
	/**
	 * The file that the OK button writes, taken from the report.settings system property or the
	 * home folder.
	 */
	private static final File SETTINGS_FILE = UserSettings.settingsFile();
	private ReportSettingsDialog dialog;

	@BeforeEach
	void removeSavedFile() {
		// Starting without a saved file lets later tests assert that Cancel, Escape and bad input
		// leave it absent.
		SETTINGS_FILE.delete();
	}

	@AfterEach
	void close() throws Exception {
		// invokeAndWait makes the next test start only after the dialog is gone.
		SwingUtilities.invokeAndWait(() -> dialog.dispose());
	}

	@Test
	void opensWithSavedSettings() throws Exception {
		// The dialog reads from this shared settings object when it opens, so values set here
		// appear in its fields.
		UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
		settings.setString("notify.mail.tofield", "ops@example.org");
		settings.setString("notify.smtp.server", "mail.example.org:2525");
		settings.setBoolean("notify.mail", true);
		settings.setBoolean("notify.smtp.auth.required", true);
		// The password is kept in an encoded form, and the dialog shows it decoded, as checked
		// below.
		settings.setString("notify.smtp.auth.password", "czNjcmV0");
		open();
		assertEquals("ops@example.org", text("toFieldTf"));
		assertEquals("mail.example.org:2525", text("smtpServerTf"));
		assertEquals("s3cret", text("authPasswordTf"));
		assertTrue(this.<JCheckBox>field("useNotificationCB").isSelected());
		// The password field is enabled only because the saved authentication flag is true.
		assertTrue(enabled("authPasswordTf"));
	}

	@Test
	void checkBoxesEnableTheirFieldsAndExampleFollows() throws Exception {
		open();
		set("useNotificationCB", true);
		set("notifyOnSuccessCB", false);
		set("notifyOnFailCB", false);
		set("appendSubjectCB", false);
		set("authRequiredCB", false);
		set("attachLogsCB", false);
		// With every check box cleared, each field that depends on one of them is disabled.
		assertFalse(enabled("successSubjTf") || enabled("failSubjTf") || enabled("authUsernameTf")
				|| enabled("attachSummary") || enabled("appendWarningsCB"));
		set("notifyOnFailCB", true);
		set("notifyOnSuccessCB", true);
		// The append options still stay off, because their own box, appendSubjectCB, is not yet
		// ticked.
		assertFalse(enabled("appendWarningsCB"));
		set("appendSubjectCB", true);
		set("authRequiredCB", true);
		set("attachLogsCB", true);
		assertTrue(enabled("successSubjTf") && enabled("failSubjTf") && enabled("authUsernameTf")
				&& enabled("authPasswordTf") && enabled("attachSummary") && enabled("appendWarningsCB")
				&& enabled("appendErrorsCB") && enabled("appendSuffixTf"));

		set("appendWarningsCB", false);
		set("appendErrorsCB", true);
		type("successSubjTf", "Done");
		type("appendSuffixTf", "found");
		// With only errors ticked, the example label joins the success subject, the errors word
		// and the suffix: "Done" plus " - Errors " plus "found".
		assertEquals("e.g. Done - Errors found", this.<javax.swing.JLabel>field("appendExampleLbl").getText());

		set("useNotificationCB", false);
		// Clearing the main box disables all these controls, even those whose own boxes are
		// ticked.
		for (String name : new String[] { "notifyOnFailCB", "failSubjTf", "toFieldTf", "smtpServerTf", "testBt",
				"authRequiredCB", "authUsernameTf", "attachLogsCB", "attachFile", "appendWarningsCB" }) {
			assertFalse(enabled(name), name);
		}
	}

	@Test
	void okSavesEverySettingAndNextDialogShowsThem() throws Exception {
		open();
		set("useNotificationCB", true);
		set("authRequiredCB", true);
		set("attachLogsCB", true);
		// Choosing the attach file option is why the saved summary flag reads false below.
		SwingUtilities.invokeAndWait(() -> this.<AbstractButton>field("attachFile").doClick());
		type("toFieldTf", "a@example.org; b@example.org");
		type("fromFieldTf", "backup@example.org");
		type("smtpServerTf", "localhost:2525");
		type("authUsernameTf", "backup");
		type("authPasswordTf", "s3cret");
		type("failSubjTf", "It failed");
		// invokeAndWait returns only after the OK handler has run, so the file is complete when it
		// is read.
		SwingUtilities.invokeAndWait(() -> button("OK").doClick());
		assertFalse(dialog.isShowing());

		Properties saved = new Properties();
		try (InputStream in = new FileInputStream(SETTINGS_FILE)) {
			saved.load(in);
		}
		// The count covers every key the dialog saves; adding a setting changes it.
		assertEquals(19, saved.size());
		assertEquals("a@example.org; b@example.org", saved.getProperty("notify.mail.tofield"));
		// The password is saved in the same encoded form that opensWithSavedSettings stores, not
		// as typed.
		assertEquals("czNjcmV0", saved.getProperty("notify.smtp.auth.password"));
		assertEquals("false", saved.getProperty("notify.attach.summary"));

		// A new dialog reads back the saved values, proving the round trip.
		open();
		assertEquals("a@example.org; b@example.org", text("toFieldTf"));
		assertEquals("It failed", text("failSubjTf"));
		assertEquals("s3cret", text("authPasswordTf"));
		assertTrue(this.<AbstractButton>field("attachFile").isSelected());
	}

	@Test
	void okWithBadInputShowsItsErrorAndSavesNothing() throws Exception {
		open();
		set("useNotificationCB", true);
		// Each row gives a field, a bad value and the exact message; typeValidAddresses resets the
		// other fields first, so only that one field is wrong.
		String[][] cases = { { "toFieldTf", " ", "Please provide a 'To' address" },
				{ "toFieldTf", "a@example.org, admin", "The address field ' admin' is invalid as it is missing an '@' character" },
				{ "fromFieldTf", "a@example.org b@example.org", "Only one address is allowed in the 'From' field" },
				{ "smtpServerTf", "", "Please enter a value for the SMTP server" } };
		for (String[] badCase : cases) {
			typeValidAddresses();
			type(badCase[0], badCase[1]);
			// After each message the dialog must stay open, so the loop keeps working with the
			// same dialog.
			assertEquals(badCase[2], clickForMessage(button("OK")));
			assertTrue(dialog.isShowing());
		}
		assertFalse(SETTINGS_FILE.exists());
	}

	@Test
	void cancelAndEscapeCloseWithoutSaving() throws Exception {
		open();
		type("toFieldTf", "changed@example.org");
		SwingUtilities.invokeAndWait(() -> button("Cancel").doClick());
		assertFalse(dialog.isShowing());

		open();
		JTextField to = field("toFieldTf");
		// The key press is dispatched straight to the text field, where the dialog's Escape
		// binding closes it without saving.
		SwingUtilities.invokeAndWait(() -> to.dispatchEvent(new KeyEvent(to, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
		assertFalse(dialog.isShowing());
		assertFalse(SETTINGS_FILE.exists());
	}

	@Test
	void failedSaveShowsItsMessageAndKeepsTheDialogOpen() throws Exception {
		open();
		typeValidAddresses();
		// A directory at the settings path makes writing the file fail, so saving throws; the
		// finally block removes it again, which works because it is empty.
		assertTrue(SETTINGS_FILE.mkdirs());
		try {
			assertEquals("Failed to save settings", clickForMessage(button("OK")));
			assertTrue(dialog.isShowing());
		} finally {
			SETTINGS_FILE.delete();
		}
	}

	@Test
	void testButtonSendsToEveryAddressAndNamesThem() throws Exception {
		GreenMail greenMail = startGreenMail();
		try {
			String to = "ann@example.org; bob@example.org";
			// The two addresses are separated by ';', which the test expects the dialog to split
			// as parseAddresses does.
			type("toFieldTf", to);
			// The success message repeats the To text as typed.
			assertEquals(MessageFormat.format(STRINGS.getString("R_S_D_success_msg"), to),
					clickForMessage(button("Test")));
			MimeMessage[] received = greenMail.getReceivedMessages();
			// Two copies, one per address, of a single test message.
			assertEquals(2, received.length);
			assertArrayEquals(ReportPlugin.parseAddresses(to), received[0].getRecipients(RecipientType.TO));
			assertEquals("backup@example.org", ((InternetAddress) received[0].getFrom()[0]).getAddress());
			assertEquals(STRINGS.getString("R_S_D_test_success_subject"), received[0].getSubject());
			// Line endings are normalised, because the body arrives with CRLF after SMTP transfer.
			assertEquals(STRINGS.getString("R_S_D_test_success_body"),
					((String) received[1].getContent()).replace("\r\n", "\n"));
		} finally {
			greenMail.stop();
		}
	}

	@Test
	void testButtonShowsWhySendingFailed() throws Exception {
		GreenMail greenMail = startGreenMail();
		try {
			// A failed login gives the general failure message rather than the send-fail pattern.
			type("authPasswordTf", "wrong");
			assertEquals(STRINGS.getString("R_S_D_fail_msg"), clickForMessage(button("Test")));
			String sendFail = STRINGS.getString("R_S_D_send_fail_message");
			// The .invalid top-level domain never resolves, so the message carries the
			// host-not-found text.
			type("smtpServerTf", "nosuchhost.invalid");
			assertEquals(MessageFormat.format(sendFail, STRINGS.getString("R_S_D_smtp_host_not_found")),
					clickForMessage(button("Test")));
			type("smtpServerTf", "");
			// Only the text before the first placeholder is compared, since the detail for an
			// empty server comes from the mail library.
			assertTrue(clickForMessage(button("Test")).startsWith(sendFail.substring(0, sendFail.indexOf('{'))));
			// None of the three failed attempts delivered anything.
			assertEquals(0, greenMail.getReceivedMessages().length);
		} finally {
			greenMail.stop();
		}
	}

	/** GreenMail on a loopback port, and the dialog open with the settings typed to send through it. */
	private GreenMail startGreenMail() throws Exception {
		GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		// The account name and password match what the dialog is given below; the password test
		// changes only the password.
		greenMail.setUser("backup@example.org", "backup", "s3cret");
		open();
		set("useNotificationCB", true);
		set("authRequiredCB", true);
		typeValidAddresses();
		type("smtpServerTf", "localhost:" + greenMail.getSmtp().getPort());
		type("authUsernameTf", "backup");
		type("authPasswordTf", "s3cret");
		return greenMail;
	}

	private void open() throws Exception {
		// The dialog is built on the event thread so that its components exist before any test
		// reads them.
		SwingUtilities.invokeAndWait(() -> dialog = new ReportSettingsDialog(new JFrame()));
		// invokeLater is needed because setVisible on a modal dialog blocks until it closes; await
		// then polls until it shows.
		SwingUtilities.invokeLater(() -> dialog.setVisible(true));
		await(() -> dialog.isShowing() ? dialog : null);
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) {
		try {
			// A misspelt field name fails the test with an AssertionError rather than returning
			// null.
			Field field = ReportSettingsDialog.class.getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(dialog);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private String text(String name) {
		return this.<JTextField>field(name).getText();
	}

	private boolean enabled(String name) {
		return this.<Component>field(name).isEnabled();
	}

	private void type(String name, String text) throws Exception {
		// setText fires the field's document listeners, which update the example label checked in
		// checkBoxesEnableTheirFieldsAndExampleFollows.
		SwingUtilities.invokeAndWait(() -> this.<JTextField>field(name).setText(text));
	}

	private void typeValidAddresses() throws Exception {
		type("toFieldTf", "a@example.org");
		type("fromFieldTf", "backup@example.org");
		type("smtpServerTf", "localhost");
	}

	/** Clicks the check box when its state differs, so that its listeners run as for a user. */
	private void set(String name, boolean selected) throws Exception {
		AbstractButton box = field(name);
		SwingUtilities.invokeAndWait(() -> {
			if (box.isSelected() != selected) {
				box.doClick();
			}
		});
	}

	private AbstractButton button(String text) {
		// Buttons are found by their label, so a renamed button makes this return null.
		return find(dialog.getContentPane(), text);
	}

	/**
	 * Searches depth first and returns the first button whose text matches, or null when none
	 * does.
	 */
	private static AbstractButton find(Container container, String text) {
		for (Component child : container.getComponents()) {
			if (child instanceof AbstractButton button && text.equals(button.getText())) {
				return button;
			}
			AbstractButton inside = child instanceof Container inner ? find(inner, text) : null;
			if (inside != null) {
				return inside;
			}
		}
		return null;
	}

	/** Clicks on the event thread, reads the modal message that the click shows, and closes it. */
	static String clickForMessage(AbstractButton button) throws Exception {
		// invokeLater is used because the click opens a modal message box that blocks the event
		// thread until it closes.
		SwingUtilities.invokeLater(button::doClick);
		// Polls all windows for a showing dialog whose first content component is a JOptionPane.
		JOptionPane pane = await(() -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof JDialog message
						&& message.getContentPane().getComponent(0) instanceof JOptionPane found) {
					return found;
				}
			}
			return null;
		});
		// Disposing the message box lets the blocked click handler finish.
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
		// String.valueOf also copes with a message that is not a String.
		return String.valueOf(pane.getMessage());
	}

	/**
	 * Returns the first non-null value the probe gives, trying every 50 ms, and throws
	 * AssertionError after 600 tries.
	 */
	static <T> T await(Supplier<T> probe) throws InterruptedException {
		// Up to 30 seconds, the time a name lookup of the unknown host may take on a slow resolver
		for (int i = 0; i < 600; i++) {
			T value = probe.get();
			if (value != null) {
				return value;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
