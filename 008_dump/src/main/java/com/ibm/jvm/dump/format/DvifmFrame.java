package com.ibm.jvm.dump.format;

import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;

/**
 * Record for one internal frame: the Swing frame, plus the content components that
 * addContentToFrame stores for it. Adapted from the oldest viewer's record (com.ibm.jvm.dump), with
 * the check boxes of a plug-in selection frame.
 */
public class DvifmFrame {
  public JInternalFrame iframe;
  public JScrollPane pane;
  public JSplitPane splitpane;
  public int iframeType;
  public int iframeParent;
  public int iframeProperties;
  public JTable jtable;
  public JTextArea jtext;
  public JTree jtree;
  public String iframeTitle;
  public JPanel mainPanel;
  public JPanel jButtonPanel;
  public JCheckBox[] cbArray;

  public DvifmFrame(String frameTitle,int properties, int type) {
    boolean resize, close, maximize, minimize;
    resize=false; close=false; maximize=false; minimize=false;
    int tp = 0;
    tp = properties;
    // Flags are decoded from the highest weight down, so each subtraction leaves only the lower
    // bits. For example, 6 gives maximize and close only, and values of 15 or more set all four.
    if (tp >= 8) {
      minimize = true;
      tp = tp - 8;
    }
    if (tp >= 4) {
      maximize = true;
      tp=tp-4;
    }
    if (tp >= 2) {
      close = true;
      tp=tp-2;
    }
    if (tp >= 1) {
      resize = true;
      tp=tp-1;
    }
    iframe = new JInternalFrame(frameTitle, resize, close, maximize, minimize);
    iframeType=type;
    iframeTitle=frameTitle;
  }

}
