// Stand-in for the host program's Escape handling: the Escape key hides the dialog, and disposes of
// it when asked to.
package com.jalvelio.util.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class GlobalEscapeListener {

	public GlobalEscapeListener(JDialog dialog, boolean dispose) {
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		dialog.getRootPane().getActionMap().put("escape", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
				if (dispose) {
					dialog.dispose();
				}
			}
		});
	}
}
