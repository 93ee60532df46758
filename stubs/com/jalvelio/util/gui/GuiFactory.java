// Stand-in for the host program's GUI factory: a titled border.
package com.jalvelio.util.gui;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class GuiFactory {

	public static Border createTitledBorder(String title) {
		return BorderFactory.createTitledBorder(title);
	}
}
