/*
 * Shows the output of "dis cl(...)" console commands for one class in a read-only text area inside
 * a given internal frame, with four buttons that switch between the class, methods, statics and
 * fields views. Each button press sets theCommand and calls doSwingWorker. The worker's background
 * thread runs getCDResults, which sets the shared Dumpviewer.waitingOnConsoleCommand flag, hands
 * the command to the console, polls until the flag turns false, and then flattens
 * Dumpviewer.savedConsoleOutput into newline-separated text. The constructor runs the plain class
 * command straight away, so the window opens already filled.
 */
package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.SwingWorker;
import com.ibm.jvm.dump.plugins.DvClassCommands;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class DvClassDetailsDisplay implements ActionListener, KeyListener
{

	/**
	 * Set at field initialisation, before any constructor body runs, so constructWindow can
	 * already use it to place the panels in the frame.
	 */
	Dvifm				theIFM = DvUtils.getTheIFM();
	JInternalFrame		jif;
	DvConsole           dvConsole;
	JTextField			addressText;
	JComboBox           cbText;
	String				theClass;
	JTextArea			jtext;
	JPanel				mainPanel;
	JPanel				buttonPanel;
	JScrollPane			scrollPane;
	String[]			cbSelectionStrings;
	/**
	 * The last command chosen; the worker reads it when it runs, so a later button press replaces
	 * it for any worker that has not yet read it.
	 */
	String              theCommand;

	public DvClassDetailsDisplay(JInternalFrame ljif,DvConsole llse,String lclass)
	{
		this.jif = ljif;
		this.dvConsole = llse;
		this.theClass = lclass;
		// Must come after jif and dvConsole are assigned, because building the window places
		// panels in jif and starts a worker that sends the command through dvConsole.
		constructWindow(this.theClass);
	}

	/** The class plug-in's forms; the frame runs the same DIS CL commands through the console. */
	public DvClassDetailsDisplay(JInternalFrame ljif,DvConsole llse,String lclass,DvClassCommands classCommands)
	{
		// Builds exactly the same window as the three-argument constructor and runs the same first
		// command.
		this(ljif,llse,lclass);
	}

	public DvClassDetailsDisplay(JInternalFrame ljif,DvConsole llse,String lclass,DvClassCommands classCommands,String classText)
	{
		this(ljif,llse,lclass);
	}
	private void constructWindow(String lclass)
	{
		mainPanel = new JPanel();
		buttonPanel = new JPanel();
		// 20 rows by 25 columns; read-only because it only shows command output.
		jtext = new JTextArea("",20,25);
		jtext.setEditable(false);
		JButton fieldsbutton = new JButton("Fields");
		JButton methodsButton = new JButton("Methods");
		JButton staticsButton = new JButton("Statics");
		JButton classClassButton = new JButton("ClassClass");
		methodsButton.addActionListener(this);
		staticsButton.addActionListener(this);
		fieldsbutton.addActionListener(this);
		classClassButton.addActionListener(this);
		buttonPanel.add(classClassButton);
		buttonPanel.add(methodsButton);
		buttonPanel.add(staticsButton);
		buttonPanel.add(fieldsbutton);
		theIFM.addContentToFrame(jif,mainPanel,buttonPanel);
		scrollPane = new JScrollPane(jtext);
		mainPanel.add(scrollPane);
		// For a class named Foo this gives "dis cl(Foo)", the same command the ClassClass button
		// sends.
		theCommand = "dis cl("+lclass+")";
		doSwingWorker();
	}
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		if (source instanceof javax.swing.JButton)
		{
			JButton theButton = (JButton)source;
			String theButtonVal = theButton.getText();
			DvUtils.writetoTrace(theButtonVal+" pressed ");
			// Dispatches on the upper-cased first letter of the button text: "Methods" gives M,
			// "Statics" gives S, "Fields" gives F and "ClassClass" gives C; any other text matches
			// no case and sends nothing.
			switch (theButtonVal.toUpperCase().charAt(0))
			{
			case 'M':
				//Methods
				theCommand = "dis cl("+theClass+")"+" me nof";
				// With class Foo the command becomes "dis cl(Foo) me nof"; the static and field
				// cases differ only in the "st" and "fld" keyword.
				doSwingWorker();
				break;
			case 'S':
				//Statics
				theCommand = "dis cl("+theClass+")"+" st nof";
				doSwingWorker();
				break;
			case 'F':
				//Fields
				theCommand = "dis cl("+theClass+")"+" fld nof";
				doSwingWorker();
				break;
			case 'C':
				//ClassClass
				theCommand = "dis cl("+theClass+")";
				doSwingWorker();
				break;
			}
		}
		else
		{
			// Events from anything other than a button are only traced.
			DvUtils.writetoTrace("Unhandled action ");
		}
	}
	public void keyTyped(KeyEvent k)
	{}
	public void keyPressed(KeyEvent k)
	{
		// The key code is read and discarded, so key presses have no effect here.
		k.getKeyCode();
	}
	public void keyReleased(KeyEvent k)
	{}

	
	/**
	 * Blocks by sleeping until the console clears the flag, so it must run off the Swing event
	 * thread; doSwingWorker calls it from a worker.
	 */
	final String getCDResults()
	{	
		DvUtils.writetoTrace("getCDResults entry");
		String nextItem = "";
		// The flag is raised before the command is sent; if it were set afterwards, a reply that
		// lowered it during execValidCommand would be overwritten and the loop below would never
		// end.
		Dumpviewer.waitingOnConsoleCommand = true;
		dvConsole.execValidCommand(theCommand);

        /*
         * This is a little icky, but we simply loop waiting for the result
         */
        while (true == Dumpviewer.waitingOnConsoleCommand)
		{
            try {
                // Polls every 100 ms; an interrupt is only printed and the loop goes on, so it
                // ends only when the flag becomes false.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                System.out.println("\nInterruptedException");
            }			
		}
		
		// Flattens one level of nesting: strings get a newline each, other objects use toString
		// with no newline. For output ["a", ["b", 5], 7] the result is "a\nb\n57".
		if (Dumpviewer.savedConsoleOutput instanceof Vector)
		{
			Vector buildVector = (Vector) Dumpviewer.savedConsoleOutput;
			int i;
			for (i = 0; i<buildVector.size(); i++) 
			{
				Object nextOutputItem = buildVector.get(i);
				if (nextOutputItem instanceof String)
				{
					nextItem += (String)nextOutputItem;
					nextItem += "\n";
				}
				else
				{
					if (nextOutputItem instanceof Vector)
					{
						int j;
						Vector nextVector = (Vector) nextOutputItem;
						for (j = 0; j < nextVector.size(); j++)
						{
							Object nextVectItem = nextVector.get(j);
							if (nextVectItem instanceof String)
							{
								nextItem += (String)nextVectItem;
								nextItem += "\n";
							}
							else
							{
								// Anything nested deeper than one Vector is shown only through its
								// toString.
								nextItem += nextVectItem.toString();
							}		
						}
					}
					else
					{
						nextItem += nextOutputItem.toString();
					}
				}						
			}
		}
		else
		{
			// Output that is not a Vector leaves nextItem empty, so the text area is cleared.
			System.out.println("summats gone awry");
		}
		DvUtils.writetoTrace("GetCDResults exit");
		return nextItem;
	}
	
	private void doSwingWorker()
	{
		DvUtils.writetoTrace("Entry: doSwingWorker "+theCommand+")");
		// Each call starts a separate worker; construct fills the text area itself and returns
		// null, and finished only writes a trace line.
		new SwingWorker()
		{
			boolean resultFound = false;
			public Object construct()
			{
				{
					//lookup class details
					Object theRet = null;
					jtext.setText(getCDResults());
					return theRet;
				}
			}
			public void finished()
			{
				DvUtils.writetoTrace("Finished in displayClassSummary swing worker");
			}
		}.start();
		DvUtils.writetoTrace("Exit: doSwingWorker ");
	}
	
	
}
