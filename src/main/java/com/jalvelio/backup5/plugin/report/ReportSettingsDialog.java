/*
 * Modal Swing dialog for editing the backup report plugin's e-mail notification settings.
 * initComponent reads the starting values from the shared UserSettings, lays the controls out in
 * nested GridBag panels, and wires listeners that enable or disable groups of controls as
 * checkboxes change. OK runs validateForm and then saveSettings, which writes the values back and
 * persists them; only then does the dialog close with the modified flag set. Cancel closes without
 * writing anything. The Test button sends a message using the values currently on screen, without
 * validating or saving them first.
 */
package com.jalvelio.backup5.plugin.report;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.convert.Base64;
import com.jalvelio.util.gui.ButtonPanel;
import com.jalvelio.util.gui.GlobalEscapeListener;
import com.jalvelio.util.gui.GuiFactory;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Serves as its own ActionListener; actionPerformed distinguishes the OK and Cancel commands from
 * events whose source is the Test button or the master notification checkbox.
 */
public class ReportSettingsDialog extends JDialog implements ActionListener {
	private JCheckBox useNotificationCB;
	private JCheckBox notifyOnFailCB;
	private JCheckBox notifyOnSuccessCB;
	private JCheckBox appendSubjectCB;
	private JCheckBox appendWarningsCB;
	private JCheckBox appendErrorsCB;
	private JTextField appendSuffixTf;
	private JLabel appendExampleLbl;
	/**
	 * updateSuffixLabel reuses this buffer, clearing it and rebuilding the preview text on every
	 * call.
	 */
	private StringBuffer appendExampleText = new StringBuffer();
	private JLabel successSubjLbl;
	private JTextField successSubjTf;
	private JLabel failSubjLbl;
	private JTextField failSubjTf;
	private JTextField toFieldTf;
	private JTextField fromFieldTf;
	private JTextField smtpServerTf;
	private JCheckBox authRequiredCB;
	private JTextField authUsernameTf;
	private JPasswordField authPasswordTf;
	private JCheckBox attachLogsCB;
	private JRadioButton attachSummary;
	private JRadioButton attachFile;
	private JCheckBox attachSelection;
	/**
	 * Controls that follow the attach-logs checkbox: the summary and whole-file radio buttons and
	 * the selection checkbox.
	 */
	private ArrayList<JComponent> logComponents = new ArrayList<JComponent>();
	/**
	 * The warnings and errors checkboxes, the suffix field and the preview label; enabled only
	 * when success notification and subject appending are both selected.
	 */
	private ArrayList<JComponent> appendComponents = new ArrayList<JComponent>();
	/**
	 * Holds only the username and password labels; enableAuthFields toggles the two input fields
	 * directly.
	 */
	private ArrayList<JComponent> authComponents = new ArrayList<JComponent>();
	private JButton testBt;
	private MessageBundle messages;
	/**
	 * Becomes true only after validation and saving have both succeeded; the owner reads it
	 * through isModified.
	 */
	private boolean modified = false;
	private JCheckBox startTLSEnabledCB;
	/**
	 * Looks up a key in messages, so messages must be assigned before the first call; both
	 * constructors do this before setTitle and initComponent.
	 */
	private String res(String key) {
		return messages.getString(key);
	}

	/**
	 * The whole UI is built in initComponent before pack, so pack sizes the window to the finished
	 * layout and setLocationRelativeTo can centre it on the owner. Because the dialog is modal,
	 * showing it blocks the caller until it is hidden.
	 */
	public ReportSettingsDialog(Dialog owner) {
		super(owner);
		setModal(true);
		messages = AppLocale.getCurrent().getMainRes();
		setTitle(res("R_S_D_Title"));
		initComponent();
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Same steps as the Dialog-owner constructor, but for a Frame owner.
	 */
	public ReportSettingsDialog(Frame owner) {
		super(owner);
		setModal(true);
		messages = AppLocale.getCurrent().getMainRes();
		setTitle(res("R_S_D_Title"));
		initComponent();
		pack();
		setLocationRelativeTo(owner);
	}

	public void actionPerformed(ActionEvent e) {
		// Cancel hides and disposes the dialog without writing any setting, so modified stays
		// false.
		if (e.getActionCommand().equals("CANCEL_ACTION")) {
			setVisible(false);
			dispose();
		} else if (e.getActionCommand().equals("OK_ACTION")) {
			// Each failing step has already shown its own message box; returning here keeps the
			// dialog open so the user can correct the entry.
			if (!validateForm())
				return;
			if (!saveSettings())
				return;

			modified = true;
			setVisible(false);
			dispose();
		} else if (e.getSource() == testBt) {
			testSendMail();
		} else if (e.getSource() == useNotificationCB) {
			setEnabledAll();
		}
	}

	/**
	 * Builds the test message from the fields as they currently stand, not from the saved
	 * settings, and without running validateForm. A malformed From address therefore makes the
	 * InternetAddress constructor throw AddressException, which is a MessagingException and lands
	 * in the second handler below.
	 */
	private void testSendMail() {
		try {
			Mail mail = new Mail();
			mail.setText(res("R_S_D_test_success_body"));
			mail.setSubject(res("R_S_D_test_success_subject"));

			mail.setFrom(new InternetAddress(fromFieldTf.getText()));
			mail.setRecipients(Message.RecipientType.TO, ReportPlugin.parseAddresses(toFieldTf.getText().trim()));

			MailServer server = new MailServer(smtpServerTf.getText());
			server.setTimeout(60 * 1000L);
			server.setStartTLS(startTLSEnabledCB.isSelected());
			// Credentials are attached only when the authentication box is ticked; otherwise the
			// username and password fields are ignored.
			if (authRequiredCB.isSelected()) {
				server.setAuthentication(new PasswordAuthentication(authUsernameTf.getText(),
						String.valueOf(authPasswordTf.getPassword())));
			}

			server.send(mail);
			JOptionPane.showMessageDialog(this, MessageFormat.format(res("R_S_D_success_msg"), toFieldTf.getText()),
					res("R_S_D_test_passed"), JOptionPane.INFORMATION_MESSAGE);
		} catch (AuthenticationFailedException auth) {
			// AuthenticationFailedException is a subclass of MessagingException, so this handler
			// must stay ahead of the general one or it would never be reached.
			auth.printStackTrace();
			JOptionPane.showMessageDialog(this, res("R_S_D_fail_msg"), res("R_S_D_fail_msg_title"),
					JOptionPane.ERROR_MESSAGE);
		} catch (MessagingException me) {
			me.printStackTrace();
			String msg;
			// JavaMail carries an underlying cause as the next exception. An UnknownHostException
			// there means the SMTP name did not resolve and gets a localized message; any other
			// cause contributes its own text.
			if (me.getNextException() != null) {
				if (me.getNextException() instanceof UnknownHostException) {
					msg = res("R_S_D_smtp_host_not_found");
				} else {
					msg = me.getNextException().getMessage();
				}
			} else {
				msg = me.getMessage();
			}

			JOptionPane.showMessageDialog(this, MessageFormat.format(res("R_S_D_send_fail_message"), msg),
					res("R_S_D_fail_msg_title"), JOptionPane.ERROR_MESSAGE);
		} catch (Exception ex) {
			// Any other exception is reported with its own message in the same failure dialog.
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this,
					MessageFormat.format(res("R_S_D_send_fail_message"), ex.getMessage()),
					res("R_S_D_fail_msg_title"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Lets the owner check, after the modal dialog returns, whether the settings were saved.
	 */
	boolean isModified() {
		return modified;
	}

	protected void initComponent() {
		new GlobalEscapeListener(this, true);

		UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();

		// The checked flag passed to the constructor is overwritten further down by the stored
		// value, whose default is false.
		useNotificationCB = new JCheckBox(messages.getString("R_S_D_Use_email_notification"), true);
		useNotificationCB.setMnemonic('U');
		notifyOnFailCB = new JCheckBox(messages.getString("R_S_D_Notify_backup_fails"), true);
		notifyOnSuccessCB = new JCheckBox(res("R_S_D_Notify_backup_success"), true);
		appendSubjectCB = new JCheckBox(res("R_S_D_append_subject_line"));
		appendWarningsCB = new JCheckBox(res("R_S_D_warnings"));
		appendErrorsCB = new JCheckBox(res("R_S_D_errors"));
		appendSuffixTf = new JTextField();
		appendExampleLbl = new JLabel();

		// Each text field takes the stored value or a default; the subject defaults come from the
		// message bundle, while the address and server defaults are fixed literals.
		successSubjTf = new JTextField(settings.getString("notify.mail.success.subject", res("R_S_D_backup_completed")));
		failSubjTf = new JTextField(settings.getString("notify.mail.fail.subject", res("R_S_D_backup_failed")));
		toFieldTf = new JTextField(settings.getString("notify.mail.tofield", "admin@yourdomain.com"));
		fromFieldTf = new JTextField(settings.getString("notify.mail.fromfield", "backup@yourdomain.com"));
		smtpServerTf = new JTextField(settings.getString("notify.smtp.server", "smtp.yourdomain.com"));
		authRequiredCB = new JCheckBox(res("R_S_D_authentication_required"));
		startTLSEnabledCB = new JCheckBox(res("R_S_D_smtp_starttls"));
		authUsernameTf = new JTextField();
		authPasswordTf = new JPasswordField();

		useNotificationCB.setSelected(settings.getBoolean("notify.mail", false));
		notifyOnFailCB.setSelected(settings.getBoolean("notify.mail.fail", false));
		notifyOnSuccessCB.setSelected(settings.getBoolean("notify.mail.success", false));
		appendSubjectCB.setSelected(settings.getBoolean("notify.append.subject", false));
		// Unlike the other flags, warnings and errors default to on, so turning on subject
		// appending shows both until the user changes them.
		appendWarningsCB.setSelected(settings.getBoolean("notify.append.warnings", true));
		appendErrorsCB.setSelected(settings.getBoolean("notify.append.errors", true));
		appendSuffixTf.setText(settings.getString("notify.append.suffix", "encountered, Please check Log"));

		authRequiredCB.setSelected(settings.getBoolean("notify.smtp.auth.required", false));
		startTLSEnabledCB.setSelected(settings.getBoolean("notify.smtp.starttls", false));
		authUsernameTf.setText(settings.getString("notify.smtp.auth.username", ""));
		// The password is kept Base64-encoded in settings and decoded here using the platform
		// default charset, matching the encoding step in saveSettings.
		authPasswordTf.setText(new String(Base64.decode(settings.getString("notify.smtp.auth.password", "")
				.getBytes())));

		testBt = new JButton(messages.getString("R_S_D_Test"));
		testBt.setMnemonic('T');
		testBt.addActionListener(this);

		JPanel content = new JPanel(new BorderLayout());
		setContentPane(content);
		JPanel center = new JPanel(new BorderLayout());
		center.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		center.add(useNotificationCB, BorderLayout.NORTH);

		JPanel notifyPanel = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		notifyPanel.setLayout(gb);
		notifyPanel.setBorder(BorderFactory.createEtchedBorder());
		// A single GridBagConstraints object is reused and mutated throughout. GridBagLayout
		// stores a copy at setConstraints or add time, so changing c afterwards only affects
		// components added later.
		GridBagConstraints c = new GridBagConstraints();
		center.add(notifyPanel, BorderLayout.CENTER);

		// Mail notification prefs
		// first on failure
		c.anchor = GridBagConstraints.WEST;
		// REMAINDER ends the row after this component, and RELATIVE makes it next-to-last in its
		// row; each label uses RELATIVE and its field REMAINDER to form label/field pairs.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(2, 2, 2, 2);
		c.weighty = 1;

		gb.setConstraints(notifyOnFailCB, c);
		notifyPanel.add(notifyOnFailCB);
		failSubjLbl = new JLabel(messages.getString("R_S_D_Messages_subject"));
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.NONE;
		// The left inset of 20 indents the subject label beneath its checkbox.
		c.insets = new Insets(2, 20, 2, 2);
		gb.setConstraints(failSubjLbl, c);
		notifyPanel.add(failSubjLbl);
		c.insets = new Insets(2, 2, 2, 2);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		gb.setConstraints(failSubjTf, c);
		notifyPanel.add(failSubjTf);

		// on success
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(notifyOnSuccessCB, c);
		notifyPanel.add(notifyOnSuccessCB);
		successSubjLbl = new JLabel(messages.getString("R_S_D_Messages_subject"));
		c.insets = new Insets(2, 20, 2, 2);
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.NONE;
		// weightx is reset to 0 because the failure subject field left it at 1; otherwise this
		// label would claim extra width.
		c.weightx = 0;
		gb.setConstraints(successSubjLbl, c);
		notifyPanel.add(successSubjLbl);
		c.insets = new Insets(2, 2, 2, 2);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		gb.setConstraints(successSubjTf, c);
		notifyPanel.add(successSubjTf);

		// append info to subject line
		notifyPanel.add(appendSubjectCB, c);
		// appendSubjectCB was added with the REMAINDER/HORIZONTAL state left over from the success
		// subject field, so it fills a whole row; the warnings checkbox then starts the next row,
		// indented by 15.
		c.insets = new Insets(2, 15, 2, 2);
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		appendComponents.add(appendWarningsCB);
		notifyPanel.add(appendWarningsCB, c);

		c.insets = new Insets(2, 2, 2, 2);
		c.gridwidth = GridBagConstraints.RELATIVE;
		appendComponents.add(appendErrorsCB);
		notifyPanel.add(appendErrorsCB, c);
		c.insets = new Insets(2, 20, 2, 2);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		appendComponents.add(appendSuffixTf);
		notifyPanel.add(appendSuffixTf, c);

		// The preview label reuses the suffix field's REMAINDER constraints, so it sits on a row
		// of its own.
		appendComponents.add(appendExampleLbl);
		notifyPanel.add(appendExampleLbl, c);
		c.insets = new Insets(2, 2, 2, 2);

		// mail settings and log attachment
		JPanel mailPanel = new JPanel();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		gb.setConstraints(mailPanel, c);
		// mailPanel is placed in the grid now but receives its layout and children further down.
		notifyPanel.add(mailPanel);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		attachLogsCB = new JCheckBox(res("R_S_D_attach_log_file"), settings.getBoolean("notify.attach.log", false));
		// Toggles the attachment controls as soon as the box changes; ChangeListener also fires on
		// rollover and press, which simply repeats the same setEnabled call.
		attachLogsCB.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				enable(logComponents, attachLogsCB.isSelected());
			}
		});
		gb.setConstraints(attachLogsCB, c);
		notifyPanel.add(attachLogsCB);
		// Like mailPanel, attachmentPanel gets its layout and children later, after the mail
		// settings are built.
		JPanel attachmentPanel = new JPanel();
		gb.setConstraints(attachmentPanel, c);
		notifyPanel.add(attachmentPanel);

		// mail settings panel
		gb = new GridBagLayout();
		mailPanel.setLayout(gb);
		mailPanel.setBorder(GuiFactory.createTitledBorder(" " + messages.getString("R_S_D_Mail_settings") + " "));

		// mail from, to
		JLabel l = new JLabel(messages.getString("R_S_D_To"));
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.weightx = 0;
		gb.setConstraints(l, c);
		mailPanel.add(l);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		gb.setConstraints(toFieldTf, c);
		mailPanel.add(toFieldTf);
		l = new JLabel(messages.getString("R_S_D_From"));
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		gb.setConstraints(l, c);
		mailPanel.add(l);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(fromFieldTf, c);
		mailPanel.add(fromFieldTf);
		// smtp server
		l = new JLabel(messages.getString("R_S_D_SMTP_server"));
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		gb.setConstraints(l, c);
		mailPanel.add(l);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		gb.setConstraints(smtpServerTf, c);
		mailPanel.add(smtpServerTf);

		// authPanel has its own GridBagLayout and is filled with add(component, c), which hands c
		// to that layout rather than to gb.
		JPanel authPanel = new JPanel(new GridBagLayout());
		// use start tls
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		authPanel.add(startTLSEnabledCB, c);

		// authentication
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		authPanel.add(authRequiredCB, c);
		l = new JLabel(res("R_S_D_username"));
		c.gridwidth = GridBagConstraints.RELATIVE;
		// The weights 0.2 and 0.8 split spare width between label and field within authPanel.
		c.weightx = 0.2;
		authComponents.add(l);
		authPanel.add(l, c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.8;
		authPanel.add(authUsernameTf, c);

		l = new JLabel(res("R_S_D_password"));
		c.weightx = 0.2;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.NONE;
		authComponents.add(l);
		authPanel.add(l, c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.8;
		authPanel.add(authPasswordTf, c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1;

		// This add goes to mailPanel's layout, gb, as a full-width row holding the whole auth
		// block.
		mailPanel.add(authPanel, c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		// A CENTER anchor with no fill keeps the Test button at its natural size in the middle of
		// its row.
		gb.setConstraints(testBt, c);
		mailPanel.add(testBt);

		// panel with log attachment settings
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 1;
		c.weighty = 1;
		c.anchor = GridBagConstraints.WEST;
		gb = new GridBagLayout();
		attachmentPanel.setLayout(gb);
		attachSummary = new JRadioButton(messages.getString("R_S_D_Summary_warnings_errors"),
				settings.getBoolean("notify.attach.summary", true));
		logComponents.add(attachSummary);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		gb.setConstraints(attachSummary, c);
		attachmentPanel.add(attachSummary);

		attachFile = new JRadioButton(messages.getString("R_S_D_Entire_log_file"),
				!settings.getBoolean("notify.attach.summary", false));
		logComponents.add(attachFile);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		gb.setConstraints(attachFile, c);
		attachmentPanel.add(attachFile);

		// attachSelection is an independent checkbox and is not part of the radio button group.
		attachSelection = new JCheckBox(messages.getString("R_S_D_Selection_file"),
				settings.getBoolean("notify.attach.selection", false));
		logComponents.add(attachSelection);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		gb.setConstraints(attachSelection, c);
		attachmentPanel.add(attachSelection);
		attachmentPanel.setBorder(BorderFactory.createTitledBorder(" "
				+ messages.getString("R_S_D_Attachment_settings") + " "));

		// button group of log attachment settings
		ButtonGroup group = new ButtonGroup();
		// The two radio buttons read the summary key with different defaults, so when the key is
		// absent both start selected. ButtonGroup.add keeps the first selected member,
		// attachSummary, and clears attachFile. When the key is stored as true or false, exactly
		// one of them starts selected.
		group.add(attachSummary);
		group.add(attachFile);

		// setup content
		content.add(center, BorderLayout.CENTER);
		ButtonPanel buttons = ButtonPanel.createOkCancelPanel(this);
		content.add(buttons, BorderLayout.SOUTH);

		// Listeners are attached only after every control exists, since each handler reads several
		// of them.
		useNotificationCB.addActionListener(this);
		notifyOnSuccessCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableSuccessFields(notifyOnSuccessCB.isSelected());
			}
		});
		// Each enable call right after its listener applies the loaded state once, because that
		// state was set before the listener existed.
		enableSuccessFields(notifyOnSuccessCB.isSelected());

		notifyOnFailCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableFailFields(notifyOnFailCB.isSelected());
			}
		});
		enableFailFields(notifyOnFailCB.isSelected());

		appendSubjectCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableAppendFields(appendSubjectCB.isSelected());
			}
		});
		enableAppendFields(appendSubjectCB.isSelected());

		appendWarningsCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateSuffixLabel();
			}
		});
		appendErrorsCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateSuffixLabel();
			}
		});
		// Any edit to the suffix text refreshes the preview; the document fires per insert or
		// removal, so each keystroke rebuilds it.
		appendSuffixTf.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				updateSuffixLabel();
			}

			public void insertUpdate(DocumentEvent e) {
				updateSuffixLabel();
			}

			public void removeUpdate(DocumentEvent e) {
				updateSuffixLabel();
			}
		});

		// A ChangeListener is used here, so the auth fields follow the checkbox on every model
		// change, including a programmatic setSelected.
		authRequiredCB.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				enableAuthFields(authRequiredCB.isSelected());
			}
		});

		enableAuthFields(authRequiredCB.isSelected());
		updateSuffixLabel();
		// setEnabledAll runs last so the master checkbox overrides the per-section states set just
		// above; with notifications off, the checkboxes, fields and grouped controls it covers all
		// end up disabled.
		setEnabledAll();
	}

	/**
	 * Checks only the addresses and the SMTP server. The first problem found shows an error box,
	 * moves focus to the offending field and returns false; subjects, suffix and credentials are
	 * not checked.
	 */
	boolean validateForm() {
		// check 'To'
		String toFieldStr = toFieldTf.getText().trim();
		if (toFieldStr == null || toFieldStr.length() <= 0) {
			JOptionPane.showMessageDialog(this, "Please provide a 'To' address", "Missing Information",
					JOptionPane.ERROR_MESSAGE);
			toFieldTf.requestFocus();
			return false;
		}
		// The To field may hold several addresses separated by commas or semicolons; each piece
		// must parse as an InternetAddress and contain an '@'.
		StringTokenizer tokens = new StringTokenizer(toFieldStr, ",;");
		while (tokens.hasMoreTokens()) {
			String address = tokens.nextToken();
			try {
				new InternetAddress(address);
			} catch (AddressException e1) {
				JOptionPane.showMessageDialog(this, "The address field '" + address
						+ "' is not a valid email address.\n\nEnsure addresses are separated by a ',' or a ';'",
						"Validation Error", JOptionPane.ERROR_MESSAGE);
				toFieldTf.requestFocus();
				return false;
			}
			// reject addresses without an '@'
			StringTokenizer parts = new StringTokenizer(address, "@");
			// StringTokenizer drops empty tokens, so 'ops@host' gives 2 pieces and passes, while
			// 'ops@' or '@host' gives 1 and fails.
			if (parts.countTokens() < 2) {
				JOptionPane.showMessageDialog(this, "The address field '" + address
						+ "' is invalid as it is missing an '@' character", "Validation Error",
						JOptionPane.ERROR_MESSAGE);
				toFieldTf.requestFocus();
				return false;
			}
		}

		// check 'From'
		String fromFieldStr = fromFieldTf.getText();
		if (fromFieldStr == null || fromFieldStr.trim().length() <= 0) {
			JOptionPane.showMessageDialog(this, "Please provide a 'From' address", "Missing Information",
					JOptionPane.ERROR_MESSAGE);
			fromFieldTf.requestFocus();
			return false;
		}
		fromFieldStr = fromFieldStr.trim();
		tokens = new StringTokenizer(fromFieldStr, ",; ");
		// After the empty check above, this catches input made only of separators: ',;' yields 0
		// tokens.
		if (tokens.countTokens() == 0) {
			JOptionPane.showMessageDialog(this, "Please enter a valid email address in the 'From' field",
					"Validation Error", JOptionPane.ERROR_MESSAGE);
			fromFieldTf.requestFocus();
			return false;
		}

		if (tokens.countTokens() > 1) {
			JOptionPane.showMessageDialog(this, "Only one address is allowed in the 'From' field",
					"Validation Error", JOptionPane.ERROR_MESSAGE);
			fromFieldTf.requestFocus();
			return false;
		}
		// At most one token remains, so the loop runs once, applying the same parse and '@' checks
		// as the To field.
		while (tokens.hasMoreTokens()) {
			String address = tokens.nextToken();
			try {
				new InternetAddress(address);
			} catch (AddressException e1) {
				JOptionPane.showMessageDialog(this, "The address field '" + address
						+ "' is not a valid email address.\n\nEnsure addresses are separated by a ',' or a ';'",
						"Validation Error", JOptionPane.ERROR_MESSAGE);
				fromFieldTf.requestFocus();
				return false;
			}
			// reject addresses without an '@'
			StringTokenizer parts = new StringTokenizer(address, "@");
			if (parts.countTokens() < 2) {
				JOptionPane.showMessageDialog(this, "The address field '" + address
						+ "' is invalid as it is missing an '@' character", "Validation Error",
						JOptionPane.ERROR_MESSAGE);
				fromFieldTf.requestFocus();
				return false;
			}
		}

		// check smtp
		String smtpServerStr = smtpServerTf.getText();
		// Only emptiness is checked here; whether the host exists is discovered only when a
		// message is sent.
		if (smtpServerStr == null || smtpServerStr.trim().length() == 0) {
			JOptionPane.showMessageDialog(this, "Please enter a value for the SMTP server", "Missing Information",
					JOptionPane.ERROR_MESSAGE);
			smtpServerTf.requestFocus();
			return false;
		}

		return true;
	}

	/**
	 * Copies each setting control's value into the shared settings object, then persists them with
	 * saveUserSettings. If writing fails, it shows an error box and returns false, which keeps the
	 * dialog open.
	 */
	boolean saveSettings() {
		UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();

		settings.setBoolean("notify.mail", useNotificationCB.isSelected());
		settings.setBoolean("notify.mail.fail", notifyOnFailCB.isSelected());
		settings.setBoolean("notify.mail.success", notifyOnSuccessCB.isSelected());
		settings.setString("notify.mail.fail.subject", failSubjTf.getText());
		settings.setString("notify.mail.success.subject", successSubjTf.getText());
		settings.setBoolean("notify.append.subject", appendSubjectCB.isSelected());
		settings.setBoolean("notify.append.errors", appendErrorsCB.isSelected());
		settings.setBoolean("notify.append.warnings", appendWarningsCB.isSelected());
		settings.setString("notify.append.suffix", appendSuffixTf.getText());
		settings.setString("notify.smtp.server", smtpServerTf.getText());
		settings.setBoolean("notify.smtp.auth.required", authRequiredCB.isSelected());
		settings.setBoolean("notify.smtp.starttls", startTLSEnabledCB.isSelected());
		settings.setString("notify.smtp.auth.username", authUsernameTf.getText());
		settings.setString("notify.mail.tofield", toFieldTf.getText());
		settings.setString("notify.mail.fromfield", fromFieldTf.getText());

		settings.setBoolean("notify.attach.log", attachLogsCB.isSelected());
		// Only attachSummary is stored; on reload, attachFile is derived as its negation.
		settings.setBoolean("notify.attach.summary", attachSummary.isSelected());
		settings.setBoolean("notify.attach.selection", attachSelection.isSelected());

		// getPassword returns a char array, which is turned into a String and stored
		// Base64-encoded from platform-default bytes, matching the decoding in initComponent.
		String password = String.valueOf(authPasswordTf.getPassword());
		settings.setString("notify.smtp.auth.password", Base64.encode(password.getBytes()));

		try {
			Manager.getInstance().getCoreFactory().saveUserSettings();
		} catch (IOException io) {
			JOptionPane.showMessageDialog(this, "Failed to save settings", "IO Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Applies the master notification checkbox. With it off, every control listed here is
	 * disabled; with it on, each dependent group again follows its own checkbox.
	 */
	private void setEnabledAll() {
		boolean enabled = useNotificationCB.isSelected();
		notifyOnFailCB.setEnabled(enabled);
		notifyOnSuccessCB.setEnabled(enabled);
		// The subject fields need both the master box and their own notify box, while
		// appendSubjectCB depends on success notification, matching the preview, which is built
		// from the success subject.
		successSubjTf.setEnabled(enabled && notifyOnSuccessCB.isSelected());
		failSubjTf.setEnabled(enabled && notifyOnFailCB.isSelected());
		appendSubjectCB.setEnabled(enabled && notifyOnSuccessCB.isSelected());
		toFieldTf.setEnabled(enabled);
		fromFieldTf.setEnabled(enabled);
		smtpServerTf.setEnabled(enabled);
		testBt.setEnabled(enabled);
		attachLogsCB.setEnabled(enabled);
		authRequiredCB.setEnabled(enabled);
		startTLSEnabledCB.setEnabled(enabled);
		// 'enabled ? x : enabled' yields x when notifications are on and false otherwise.
		enableAuthFields(enabled ? authRequiredCB.isSelected() : enabled);
		enable(logComponents, enabled ? attachLogsCB.isSelected() : enabled);
		enable(appendComponents, enabled ? notifyOnSuccessCB.isSelected() && appendSubjectCB.isSelected() : enabled);
	}

	private void enable(List<JComponent> components, boolean enable) {
		for (JComponent component : components) {
			component.setEnabled(enable);
		}
	}

	/**
	 * Toggles the success subject controls and re-derives the append controls, which need both
	 * success notification and appendSubjectCB selected. For example, unticking success disables
	 * appendSubjectCB and all four append controls, even if appendSubjectCB stays ticked.
	 */
	private void enableSuccessFields(boolean b) {
		successSubjLbl.setEnabled(b);
		successSubjTf.setEnabled(b);
		appendSubjectCB.setEnabled(notifyOnSuccessCB.isSelected());
		enableAppendFields(notifyOnSuccessCB.isSelected() && appendSubjectCB.isSelected());
	}

	private void enableFailFields(boolean b) {
		failSubjLbl.setEnabled(b);
		failSubjTf.setEnabled(b);
	}

	private void enableAppendFields(boolean b) {
		appendWarningsCB.setEnabled(b);
		appendErrorsCB.setEnabled(b);
		appendSuffixTf.setEnabled(b);
		appendExampleLbl.setEnabled(b);
	}

	/**
	 * Sets the two input fields to editable as well as enabled, and toggles their labels through
	 * authComponents.
	 */
	private void enableAuthFields(boolean enable) {
		enable(authComponents, enable);
		authUsernameTf.setEditable(enable);
		authUsernameTf.setEnabled(enable);
		authPasswordTf.setEditable(enable);
		authPasswordTf.setEnabled(enable);
	}

	/**
	 * Rebuilds the preview in the shared buffer from 'e.g. ', the success subject, ' - ',
	 * whichever of Warnings and Errors are selected joined by ', ', a space, and then the suffix.
	 * With subject 'Backup completed', both boxes ticked and the default suffix, it reads 'e.g.
	 * Backup completed - Warnings, Errors encountered, Please check Log'.
	 */
	private void updateSuffixLabel() {
		appendExampleText.setLength(0);
		appendExampleText.append("e.g. ").append(successSubjTf.getText()).append(" - ");
		// prior records whether Warnings was written, so the comma is added only when both words
		// appear.
		boolean prior = false;
		if (appendWarningsCB.isSelected()) {
			appendExampleText.append("Warnings");
			prior = true;
		}
		if (appendErrorsCB.isSelected()) {
			if (prior) {
				appendExampleText.append(", ");
			}
			appendExampleText.append("Errors");
		}
		appendExampleText.append(" ");
		appendExampleText.append(appendSuffixTf.getText());
		appendExampleLbl.setText(appendExampleText.toString());
	}
}
