// Stand-in for the host program's button row: OK and Cancel, whose action commands are OK_ACTION and
// CANCEL_ACTION.
package com.jalvelio.util.gui;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ButtonPanel extends JPanel {

	private ButtonPanel() {
		super(new FlowLayout(FlowLayout.RIGHT));
	}

	public static ButtonPanel createOkCancelPanel(ActionListener listener) {
		ButtonPanel panel = new ButtonPanel();
		panel.addButton("OK", "OK_ACTION", listener);
		panel.addButton("Cancel", "CANCEL_ACTION", listener);
		return panel;
	}

	private void addButton(String text, String command, ActionListener listener) {
		JButton button = new JButton(text);
		button.setActionCommand(command);
		button.addActionListener(listener);
		add(button);
	}
}
