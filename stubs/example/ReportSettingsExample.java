// The host program's part, and no more: opens the report settings dialog over an owner frame.
package example;

import com.jalvelio.backup5.plugin.report.ReportSettingsDialog;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class ReportSettingsExample {

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("Report plug-in");
			new ReportSettingsDialog(frame).setVisible(true);
			frame.dispose();
		});
	}
}
