package com.ibm.jvm.dump.format;

import javax.swing.JInternalFrame;
import javax.swing.JTextArea;

/**
 * A frame listing the objects of one class: DIS OBJ of that class through the console.
 */
public class DvClassObjects {
	JInternalFrame jif;
	JTextArea text;

	public DvClassObjects(String className) {
		Dvifm theIFM = DvUtils.getTheIFM();
		jif = theIFM.createNewFrame("Objects of " + className, theIFM.getDefaultProperties(), 0);
		Dumpviewer.addIFrameToDesktop(jif, 400, 450, 200, 100);
		text = new JTextArea("", 20, 40);
		text.setEditable(false);
		theIFM.addContentToFrame(jif, text);
		text.setText(DvUtils.convertResponse(Dumpviewer.runConsoleCommand("DIS OBJ(" + className + ")"), false));
	}
}
