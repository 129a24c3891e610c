package com.ibm.jvm.dump.format;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The Format As dialog: an address and a structure type; Format runs FORMAT addr AS type
 * through the console and shows the result as a tree frame.
 */
public class DvFormatAs implements ActionListener {
	JInternalFrame jif;
	DvConsole dvConsole;
	JTextField addressField;
	JTextField typeField;
	JButton formatButton = new JButton("Format");
	JButton cancelButton = new JButton("Cancel");

	public DvFormatAs(JInternalFrame jif, DvConsole dvConsole, String addr) {
		this.jif = jif;
		this.dvConsole = dvConsole;
		addressField = new JTextField(addr, 16);
		typeField = new JTextField("", 16);
		JPanel fields = new JPanel(new GridLayout(0, 2));
		fields.add(new JLabel("Address (hex)"));
		fields.add(addressField);
		fields.add(new JLabel("Type"));
		fields.add(typeField);
		JPanel buttons = new JPanel();
		buttons.add(formatButton);
		buttons.add(cancelButton);
		formatButton.addActionListener(this);
		cancelButton.addActionListener(this);
		DvUtils.getTheIFM().addContentToFrame(jif, fields, buttons);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == formatButton) {
			format(addressField.getText().trim(), typeField.getText().trim());
		}
		DvUtils.getTheIFM().removeIFrame(jif, true);
	}

	/** Formats the structure at addr and opens its tree frame. */
	public static JInternalFrame format(String addr, String type) {
		Vector out = Dumpviewer.runConsoleCommand("FORMAT " + DvUtils.remove0x(addr) + " AS " + type);
		return Dumpviewer.setupFormatFrame(DvUtils.convertResponse(out, false),
				"Format " + type + " @0x" + DvUtils.remove0x(addr));
	}
}
