package com.ibm.jvm.dump.format;

/**
 * A menu of the viewer's menu bar that a command plug-in asks for in guiMenus(). Dumpviewer's
 * refreshMenuBar creates it, and the plug-in's DvMenuItem entries of the same name go into it.
 */
public class DvMenu {
	public String name;
	public int mnemonic;      // a KeyEvent VK_ code, or -1 for none
	public boolean jvmRequired;

	public DvMenu(String name, int mnemonic, boolean jvmRequired) {
		this.name = name;
		this.mnemonic = mnemonic;
		this.jvmRequired = jvmRequired;
	}
}
