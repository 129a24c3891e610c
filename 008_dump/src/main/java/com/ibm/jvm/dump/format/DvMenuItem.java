/*
 * Describes one plug-in menu item and runs the static method it names. createMenuItem builds the
 * Swing item and registers this object as its listener, so choosing the item calls invoke. invoke
 * and click both go through call, which finds the method on className by reflection and runs it
 * with no instance. Any failure ends up as an info message instead of propagating to the caller.
 */
package com.ibm.jvm.dump.format;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * One item of a plug-in's guiMenus(): choosing it calls public static void method(String) of
 * className, with parm or else the item's text. A frame that the method opens through
 * Dumpviewer.getInternalFrame with that text passes its clicks to the named handlers,
 * static void handler(JInternalFrame, MouseEvent).
 */
public class DvMenuItem implements ActionListener {
	public String menuName;
	public String text;
	/**
	 * A value of -1 means no mnemonic, and createMenuItem then leaves the item's mnemonic unset.
	 */
	public int mnemonic;
	public KeyStroke accelerator;
	public boolean separatorBefore;
	public String method;
	public String className;
	/**
	 * When null, invoke passes the item's text as the String argument instead.
	 */
	public String parm;
	/**
	 * A null handler name makes click return false without calling anything.
	 */
	public String doubleClickMethod;
	public String rightClickMethod;
	public String singleClickMethod;
	public boolean jvmRequired;
	public String toolTip;

	public DvMenuItem(String menuName, String text, int mnemonic, KeyStroke accelerator, boolean separatorBefore,
			String method, String className, String parm, String doubleClickMethod, String rightClickMethod,
			String singleClickMethod) {
		// The shorter constructors default jvmRequired to false and toolTip to null.
		this(menuName, text, mnemonic, accelerator, separatorBefore, method, className, parm, doubleClickMethod,
				rightClickMethod, singleClickMethod, false, null);
	}

	public DvMenuItem(String menuName, String text, int mnemonic, KeyStroke accelerator, boolean separatorBefore,
			String method, String className, String parm, String doubleClickMethod, String rightClickMethod,
			String singleClickMethod, boolean jvmRequired) {
		this(menuName, text, mnemonic, accelerator, separatorBefore, method, className, parm, doubleClickMethod,
				rightClickMethod, singleClickMethod, jvmRequired, null);
	}

	public DvMenuItem(String menuName, String text, int mnemonic, KeyStroke accelerator, boolean separatorBefore,
			String method, String className, String parm, String doubleClickMethod, String rightClickMethod,
			String singleClickMethod, boolean jvmRequired, String toolTip) {
		this.menuName = menuName;
		this.text = text;
		this.mnemonic = mnemonic;
		this.accelerator = accelerator;
		this.separatorBefore = separatorBefore;
		this.method = method;
		this.className = className;
		this.parm = parm;
		this.doubleClickMethod = doubleClickMethod;
		this.rightClickMethod = rightClickMethod;
		this.singleClickMethod = singleClickMethod;
		this.jvmRequired = jvmRequired;
		this.toolTip = toolTip;
	}

	public JMenuItem createMenuItem() {
		JMenuItem item = new JMenuItem(text);
		if (-1 != mnemonic) {
			item.setMnemonic(mnemonic);
		}
		if (null != accelerator) {
			item.setAccelerator(accelerator);
		}
		// A null toolTip leaves the item with no tip.
		item.setToolTipText(toolTip);
		item.addActionListener(this);
		return item;
	}

	public void actionPerformed(ActionEvent e) {
		invoke();
	}

	/** Runs the item's method, as choosing it does. */
	public void invoke() {
		// For example, with parm null and text "Heap", choosing the item calls method("Heap") on
		// className.
		call(method, new Class[] { String.class }, new Object[] { null != parm ? parm : text });
	}

	/** Passes a click in one of the item's frames to its handler; false when it names none. */
	public boolean click(String handler, JInternalFrame frame, MouseEvent e) {
		if (null == handler) {
			return false;
		}
		call(handler, new Class[] { JInternalFrame.class, MouseEvent.class }, new Object[] { frame, e });
		return true;
	}

	private void call(String name, Class[] types, Object[] args) {
		DvUtils.writetoTrace("DvMenuItem: " + className + "." + name);
		try {
			// getDeclaredMethod sees only methods declared by className itself, not inherited
			// ones, and the parameter types must match exactly. setAccessible allows a non-public
			// method to be called. Passing null as the target requires a static method; an
			// instance method throws, and the general catch below reports it.
			Method m = Class.forName(className).getDeclaredMethod(name, types);
			m.setAccessible(true);
			m.invoke(null, args);
		} catch (InvocationTargetException e) {
			e.getTargetException().printStackTrace();
			Dumpviewer.genericInfoMessage(text + " failed: " + e.getTargetException());
		} catch (Exception e) {
			Dumpviewer.genericInfoMessage(text + ": " + className + "." + name + " not available (" + e + ")");
		}
	}
}
