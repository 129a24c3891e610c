/*
 * Turns DTFJ dump data into text lines for jdmpview extension commands. It covers image and
 * process facts, classes, class loaders, heaps, monitors, objects, arrays, fields, threads and
 * references. Most display methods come in pairs: one builds a List<String> and a void twin prints
 * each line to out behind a prefix, so subclasses can either print directly or nest the lines in
 * their own output. Many lines embed ready-to-run commands such as "!javaobject <addr>", built by
 * the get...Link helpers. Dump failures become text through handleException, so one unreadable
 * value seldom stops a whole display; ctx, out and logger come from the superclass.
 */
package com.ibm.dtfj.tools.jdmpview.extensions;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.image.ImageStackFrame;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassExt1;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaFieldExt1;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaLocation;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaObjectExt1;
import com.ibm.dtfj.java.JavaReference;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.java.JavaThread;
import com.ibm.dtfj.java.extensions.DTFJExt1Adapter;
import com.ibm.java.diagnostics.core.NumberUtils;
import com.ibm.jvm.dtfjview.commands.BaseJdmpviewCommand;

import java.lang.reflect.Modifier;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * This is a class containing common methods shared between a number of commands.
 *
 */
public abstract class BaseIDDECommand extends BaseJdmpviewCommand
{
	/**String used to prefix exceptions that are unanticipated */
	private static final String UNHANDLED_EXCEPTION = "==========> Unexpected exception";
	/**
	 * Printed above the thread whose image thread ID matches the process's current thread, both in
	 * list mode and in full thread output.
	 */
	private static final String CURRENT_THREAD_EYECATCHER = "<=============== Current Thread ===============>";
	
	/**
	 * Starting reachability in getDisplayableReference, kept when getReachability throws;
	 * decodeReachability maps 0 to "Reachability_Unknown".
	 */
	static final int UNKNOWN = 0;

	/**
	 * Array display options are tested as bit flags with & in displayArrayElements; 0 sets no bit.
	 */
	public final int DEFAULT_ARRAY_DSIPLAY   =0;
	/**
	 * Bit 1: follow each non-null element of an object array with that element's own full object
	 * display.
	 */
	public final int EXPAND_ARRAY_OBJECTS    =1;
	/**
	 * Bit 2: lift the element cap, so options 3 both expand objects and show every element.
	 */
	public final int DISPLAY_ALL_ARRAY_ELEMENTS =2;
	/**
	 * Element cap for arrays unless the DISPLAY_ALL_ARRAY_ELEMENTS bit is set; an array of exactly
	 * 100 is not cut, one of 101 is.
	 */
	public final int MAX_NUMBER_ARRAY_ELEMENTS_DISPLAYED = 100;
	
	/**
	 * Thread display modes, compared whole by the switch in displayJavaThreads rather than as
	 * bits; any value other than the two below gives the summary form.
	 */
	public static final int DISPLAY_NORMAL = 0;
	public static final int DISPLAY_DETAILS = 1;
	public static final int DISPLAY_LIST = 2;
	
	/**
	 * Method displayBasicInfo.
	 * <p>
	 * Display information about the image and process from a dump, including:
	 * <ul>
	 * <li> Hostname
	 * <li> Processor count
	 * <li> Processor type
	 * <li> Processor subtype
	 * <li> System type
	 * <li> System subtype 
	 * </ul> 
	 */
	public void displayBasicInfo()
	{
		// Default-locale NumberFormat, so the installed memory byte count is printed with the
		// locale's digit grouping.
		NumberFormat nf = NumberFormat.getInstance();
		ImageProcess process = ctx.getProcess();
		Image imageBean = ctx.getImage();
		
		// Each property sits in its own try so a failing getter prints its handled message and the
		// remaining properties are still printed.
		try
		{
			out.println("Hostname: " + imageBean.getHostName());
		}
		catch(Exception e)
		{
			out.println(handleException(e));
		}
		
		try
		{
			out.println("Installed Memory: " + nf.format(imageBean.getInstalledMemory()));
		}
		catch(Exception e)
		{
			out.println(handleException(e));
		}
		
		try
		{
			out.println("Processor count: " + imageBean.getProcessorCount());
		}
		catch(Exception e)
		{
			out.println(handleException(e));
		}
		
		try
		{
			// Type and subtype share one try: if getProcessorType throws, the subtype line is not
			// printed either; the same holds for system type and subtype below.
			out.println("Processor type: " + imageBean.getProcessorType());
			out.println("Processor subtype: " + imageBean.getProcessorSubType());
		}
		catch(Exception e)
		{
			out.println(handleException(e));
		}
		
		try
		{
			out.println("System type: " + imageBean.getSystemType());
			out.println("System subtype: " + imageBean.getSystemSubType());
		}
		catch(Exception e)
		{
			out.println(handleException(e));
		}
		
		try
		{
			out.println("Process ID: " + process.getID());
		}
		catch(Exception e)
		{
			out.println(handleException(e));
		}
		

		try
		{
			// The creation time is treated as epoch milliseconds and formatted with
			// SimpleDateFormat's default pattern and locale.
			SimpleDateFormat sdf = new SimpleDateFormat();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(imageBean.getCreationTime());
			out.println("Dump created at: " + sdf.format(c.getTime()));
		}
		catch(Exception e)
		{
			out.println(handleException(e));
		}

		out.println("");
		try
		{
			out.println("Command Line that started this process:");
			out.println(" " + process.getCommandLine());
		}
		catch(Exception e)
		{
			out.println(handleException(e));
		}
		out.println("");
	}

	/**
	 * Method handleException.  Handles all exceptions.
	 * 
	 * @param e Throwable
	 */
	@Override
	public String handleException(Throwable e)
	{
		
		// The superclass turns the throwable into display text; only text starting with
		// UNHANDLED_EXCEPTION is treated as unexpected here.
		String result =  super.handleException(e);
		
		/*
		 * If we're encountering any unexpected exceptions, we want to get as much detail out
		 * as possible to enable us to spot warning signs early.
		 */
		if ( result.startsWith(UNHANDLED_EXCEPTION) )
		{
			String errorMessage = e.getMessage();
			
			// Falls back to the exception's class name so the log record never carries a null or
			// empty message.
			if ( (errorMessage == null) || (errorMessage.length() == 0) )
			{
				errorMessage = e.getClass().getName();
			}
			
			// The full throwable, with its stack, goes to the log at WARNING level, while the user
			// only sees the short text below.
			logger.log(Level.WARNING, errorMessage, e);
			
			// Expected failures return the superclass text unchanged; unexpected ones are replaced
			// by this pointer to the log.
			result = "Error - see log for more details";
		}
		
		return result;
	}
	
	/**
	 * Method displayClass.
	 * @param javaClass JavaClass
	 * @param javaRuntime JavaRuntime
	 * @param prefix String
	 */
	public void displayClass(JavaClass javaClass, JavaRuntime javaRuntime, String prefix)
	{
		// Same wrapper pattern as the other prefix overloads: build the lines first, then print
		// each with the prefix prepended.
		List<String> data = displayClass(javaClass, javaRuntime);
		
		Iterator<String> iterator = data.iterator();
		
		while (iterator.hasNext())
		{
			out.println(prefix + iterator.next());
		}
	}
	
	/**
	 * Class loader facts come first, followed by the class body from displayClass(JavaClass).
	 */
	public List<String> displayClass(JavaClass javaClass, JavaRuntime javaRuntime)
	{
		ArrayList<String> result = new ArrayList<String>();
		
		result.addAll(displayClassClassloaderInfo(javaClass, javaRuntime));
		
		result.addAll(displayClass(javaClass));
		
		return result;
	}
	
	/**
	 * Builds the lines naming the defining loader, the protection domain and its code source
	 * location, and every other loader whose cache holds this class.
	 */
	private List<String> displayClassClassloaderInfo(JavaClass javaClass, JavaRuntime javaRuntime)
	{
		ArrayList<String> result = new ArrayList<String>();
		
		JavaClassLoader javaClassLoader;
		try
		{
			javaClassLoader = javaClass.getClassLoader();
		}
		catch(CorruptDataException e)
		{
			// Without a defining loader nothing else can be compared, so only the error line is
			// returned and the later sections are left out.
			result.add(handleException(e));
			return result;
		}
		
		// Collects links of loaders other than the defining one whose cached classes include this
		// class.
		BasicCollection knownClassloaders = new BasicCollection();
		
		Iterator<?> javaClassLoaders = javaRuntime.getJavaClassLoaders();
			
		// Every loader in the runtime is scanned; corrupt entries are reported inline rather than
		// ending the scan.
		while (javaClassLoaders.hasNext())
		{
			Object oJavaCL = javaClassLoaders.next();
			
			if (oJavaCL instanceof CorruptData)
			{
				result.add("Bad Object. CorruptData: " + oJavaCL.toString());
			}
			else
			{
				JavaClassLoader javaCL = (JavaClassLoader) oJavaCL;
				
				// The defining loader is skipped here so it appears only under "Classloader that
				// loaded this class".
				if (javaCL.equals(javaClassLoader))
				{
					continue;
				}
				else
				{
					// A loader that caches the class without defining it is the case this scan
					// looks for, for example a child loader that delegated the load to its parent.
					Iterator<?> cachedClasses = javaCL.getCachedClasses();
					
					while (cachedClasses.hasNext())
					{
						Object oJavaClass = cachedClasses.next();

						if (oJavaClass instanceof CorruptData)
						{
							result.add("Couldn't get this JavaClass from CachedClasses iterator in "+ javaCL + ". CorruptData: " + oJavaClass.toString());
						}
						else
						{
							if (javaClass.equals((JavaClass) oJavaClass))
							{
								knownClassloaders.add(getClassLoaderLink(javaCL));
							}
						}
					}
				}
			}
		}

		result.add("Classloader that loaded this class:");
		result.add(getClassLoaderLink(javaClassLoader));

		try
		{
			JavaObject protectionDomain = javaClass.getProtectionDomain();
			
			if (protectionDomain != null )
			{
				result.add("Class protection domain: " + getObjectLink(protectionDomain));

				// The Ext1 view allows reading fields by name, which the protection domain walk
				// below needs.
				JavaObjectExt1 jox = (JavaObjectExt1) DTFJExt1Adapter.adapt(protectionDomain, JavaObjectExt1.class  );
				
				
				// Drill through the protection domain to find the repository location

				
				JavaObjectExt1 codesource = (JavaObjectExt1) jox.getFieldValue("codesource");

				// Both field spellings, "codesource" and "codeSource", are tried, the lower-case
				// one first.
				if ( codesource == null)
				{
					codesource = (JavaObjectExt1) jox.getFieldValue("codeSource");
				}
				
				if ( codesource != null )
				{
					result.add("            codesoursce:" + getObjectLink(codesource));
					// The location's "path" field is joined by string concatenation, so a null
					// path shows as "null".
					JavaObjectExt1 location = (JavaObjectExt1) codesource.getFieldValue("location");
					
					if ( location != null )
					{

						result.add("      class loaded from:" + getObjectLink(location));
						result.add("                   Path:" + location.getFieldValue("path"));
					}
					else
					{
						result.add("      Location not found");
					}
				}
				else
				{
					result.add("     Codesource not found");					
				}
			}
			else
			{
				result.add("Class uses the default protection domain");
			}

		}
		catch(Exception e)
		{
			// Any failure in the protection domain walk, a cast failure included, yields this one
			// fixed line and the exception is dropped.
			result.add("Could not get the protection domain for this class");
	
		}

		result.add("Other Classloader(s) that know about this class:");
		
		// "*None*" is shown when no other loader's cache holds the class.
		if (knownClassloaders.size() == 0)
		{
			result.add("*None*");
		}
		else
		{
			result.addAll(knownClassloaders.getAscending());
		}
		
		return result;
	}

	/**
	 * Method displayClassloaderList.
	 * 
	 * @param className String
	 * @param expandDetails Boolean
	 * @param displayAll Boolean
	 * @param javaClassLoaders Iterator
	 */
	
	public void  displayClassloaderList ( String className, boolean expandDetails, boolean displayAll, Iterator<?> javaClassLoaders)
	{
		// A null className lists every loader; otherwise only loaders whose own object's class
		// name equals className are kept.
		boolean classNameFilter = false;

		if ( className != null )
		{
			classNameFilter = true;
		}
		
		BasicCollection outputLines = new BasicCollection();
		
		int numFound = 0;

		while (javaClassLoaders.hasNext())
		{
			Object oClassLoaders = javaClassLoaders.next();
			
			if (oClassLoaders instanceof CorruptData)
			{
				out.println("Couldn't get this ClassLoader from the dump. CorruptData: " + oClassLoaders.toString());
			}
			else
			{
				JavaClassLoader javaClassLoader = (JavaClassLoader) oClassLoaders;

			
				boolean addThisEntry = false;
				if ( classNameFilter )
				{
					try
					{
						// A loader with no object never matches the filter; the name is compared
						// exactly as getName returns it.
						if ( javaClassLoader.getObject() != null && className.equals(javaClassLoader.getObject().getJavaClass().getName()))
						{
							addThisEntry = true;
						}
					}
					catch ( CorruptDataException e)
					{
						out.println(handleException(e));
					}
				}
				else
				{
					addThisEntry = true;
				}
				
				if ( addThisEntry )
				{
					// numFound counts every match, whether expanded in detail or listed as a
					// summary line.
					numFound = numFound + 1;
					// Details mode prints each loader at once through displayClassLoader; summary
					// mode collects one link line per loader for ordered output after the loop, so
					// outputLines stays empty in details mode.
					if ( expandDetails )
					{
						String prefix = "";
						displayClassLoader(javaClassLoader, prefix);
						out.println("");
					}
					else
					{
						StringBuffer sb = new StringBuffer();
						try 
						{
							JavaObject classLoaderObject = javaClassLoader.getObject();

							if ( classLoaderObject != null )
							{
								sb.append("!javaclassloader "); 
								sb.append(classLoaderObject.getJavaClass().getName()); 
								sb.append(" "); 
								sb.append(NumberUtils.toHexStringAddr(classLoaderObject.getID().getAddress()));
							}
							else
							{
								// A loader with no object still counts and gets a placeholder line
								// instead of a link.
								sb.append("classloader not initialized");
							}
							
							
						}
						catch(Exception e)
						{
							sb.append(handleException(e));
						}
						
						outputLines.add(sb.toString());
					}
				}
			}
		}
		
		// displayAll prints every collected line; otherwise displayAscendingFilteringSimilar is
		// called with 2, 50 and a heading, and when it returns true a hint for the "all" form
		// follows.
		if (displayAll)
		{
			outputLines.displayAscending(out);
		}
		else if ( outputLines.displayAscendingFilteringSimilar(out, 2, 50, "... Multiple ClassLoaders found with this name:"))
		{
			out.println("To display all classloaders: !javaclassloaders all"); 
		}

		out.println("------------------------");

		out.println(numFound + " classloaders found"); 

		// The hint to rerun with "details" is shown only when filtering by name in summary mode.
		if ( classNameFilter )
		{
			if ( ! expandDetails )
			{
				out.println(""); 
				out.println("To expand each of the matching classloaders:"); 
				out.println(" !javaclassloaders " + className + " details"); 
			}
		}
	}

	/**
	 * Builds a forest of loader objects by following each loader's "parent" field, links children
	 * to parents, then prints every root and its descendants one space deeper per level.
	 */
	public void displayClassLoaderTree(Iterator<?> javaClassLoaders)
	{

		// Flat list of nodes; membership is found by linear scan, so building costs grows with the
		// square of the loader count.
		ArrayList<ClassLoaderTreeElement> tree = new ArrayList<ClassLoaderTreeElement>();
		
		while (javaClassLoaders.hasNext())
		{
			Object oJavaClassLoaders = javaClassLoaders.next();

			if (oJavaClassLoaders instanceof CorruptData)
			{
				out.println("Couldn't get this ClassLoader from the dump. CorruptData: " + oJavaClassLoaders.toString());
			}
			else
			{
				JavaClassLoader javaClassLoader = (JavaClassLoader) oJavaClassLoaders;
				
				try
				{
					JavaObject classLoaderObject = javaClassLoader.getObject();
					
					// Walks from this loader up through its parents. The walk stops at a null
					// parent or at a loader already in the tree, so ancestors shared by many
					// loaders are added only once. A loader without an object is skipped.
					if (classLoaderObject == null)
						continue;
					do
					{
						// Is classloaderJox in the tree?
						JavaObjectExt1 jox = (JavaObjectExt1) DTFJExt1Adapter.adapt(classLoaderObject, JavaObjectExt1.class);
						
						
						// Uses ClassLoaderTreeElement.equals(JavaObjectExt1), which compares the
						// wrapped loader objects.
						boolean newClassLoader = true;
						
						Iterator<ClassLoaderTreeElement> iterator = tree.iterator();
						
						while (iterator.hasNext())
						{
							if ( iterator.next().equals(jox))
							{
								newClassLoader = false;
								break;
							}
						}
						
						if ( newClassLoader )
						{
							ClassLoaderTreeElement clte = new ClassLoaderTreeElement(jox);
							
							// The parent comes from the loader object's "parent" field; null marks
							// a root.
							JavaObjectExt1 parent = getClassLoaderParent(jox);
							
							if ( parent != null )
							{
								clte.addParent(parent);
							}
							
							tree.add(clte );
							
							// The walk continues with the parent, so for a chain app, ext, boot
							// the first loader adds three nodes and a second child of ext adds
							// only itself.
							classLoaderObject = parent;
						}
						else
						{
							classLoaderObject = null;
						}
	
						
					}while (classLoaderObject != null);
					
				}
				catch(Exception e)
				{
					// An exception ends the walk for this loader, keeping nodes already added, and
					// the loop moves on to the next loader.
					out.println(handleException(e));
				}
			}
		}	

		// Second pass: each node with a parent is attached as a child of the first node whose
		// loader object equals that parent.
		ClassLoaderTreeElement[] elements =  tree.toArray(new ClassLoaderTreeElement[tree.size()]);
		
		for ( int child = 0; child < elements.length; child++)
		{
			if ( elements[child].getParent() != null )
			{
				for ( int parent = 0; parent < elements.length; parent++)
				{
					if ( elements[parent] == null ){
					    continue;
					}
					if ( elements[parent] == null ){
					    continue;
					}
					// Comparison with the inner class's own equals overload, matching the node's
					// loader object against the child's recorded parent object.
					if ( elements[parent].equals(elements[child].getParent()) )
					{
						elements[parent].addChild(elements[child]);
						break;
					}
				}
			}
		}
			
		// Roots are printed with one space, their children with two, grandchildren with three.
		String prefix = " ";
		
		for ( int i=0; i < elements.length; i++)
		{
			// Only nodes with no recorded parent start a subtree; a node whose parent has no
			// matching node is never attached and, having a parent, is also not printed as a root.
			if ( elements[i].getParent() == null )
			{
				displayClassLoaderTreeElement(elements, elements[i], prefix );
			}
		}

	}
	
	private void displayClassLoaderTreeElement(ClassLoaderTreeElement[] elements, ClassLoaderTreeElement elementToDisplay,  String prefix )
	{
		// Depth-first: the node's link first, then each child recursively with one more space, so
		// recursion depth equals tree depth.
		out.println(prefix + getClassLoaderLink(elementToDisplay.getJavaObject()) );
		
		prefix  = prefix + " ";
		
		Iterator<ClassLoaderTreeElement> children = elementToDisplay.getChildren();
		
		while ( children.hasNext())
		{
			ClassLoaderTreeElement child = children.next();
			displayClassLoaderTreeElement(elements, child,   prefix );
		}
		
		
	}
	/**
	 * Tree node holding a loader object, the object read from its "parent" field, and the child
	 * nodes attached by the linking pass in displayClassLoaderTree.
	 */
	private class ClassLoaderTreeElement
	{
		private JavaObjectExt1 classLoaderJox = null;
		private ArrayList<ClassLoaderTreeElement> children = new ArrayList<ClassLoaderTreeElement> ();
		private JavaObjectExt1 parent = null;
		
		private ClassLoaderTreeElement( JavaObjectExt1 jox)
		{
			classLoaderJox = jox;
		}
		
		private void addChild( ClassLoaderTreeElement child )
		{
			children.add(child);
		}
		
		private void addParent( JavaObjectExt1 parent )
		{
			this.parent = parent;
		}

		/**
		 * Takes JavaObjectExt1, not Object, so it overloads rather than overrides Object.equals;
		 * List.contains or indexOf would not use it, only the explicit calls in this class.
		 */
		public boolean equals( JavaObjectExt1 jo)
		{
			
			return classLoaderJox.equals(jo);
		}
		
		private JavaObjectExt1 getParent(){
			return parent;
		}
		
		private JavaObjectExt1 getJavaObject(){
			return classLoaderJox;
		}
		
		private Iterator<ClassLoaderTreeElement> getChildren(){
			return children.iterator();
		}
	}
	
	
	/**
	 * Method displayClass.
	 * @param javaClass JavaClass
	 * @param prefix String
	 */
	public void displayClass(JavaClass javaClass, String prefix)
	{
		// Prints the class body only, without the class loader section that the JavaRuntime
		// overload adds.
		List<String> data = displayClass(javaClass);
		
		Iterator<String> iterator = data.iterator();
		
		while (iterator.hasNext())
		{
			out.println(prefix + iterator.next());
		}
	}
	
	/**
	 * Builds the class body: a command hint, the class ID, the class object, the superclass chain,
	 * declared fields with static values, and declared methods.
	 */
	public List<String> displayClass(JavaClass javaClass)
	{
		ArrayList<String> result = new ArrayList<String>();
		
		String classname = "";

		try
		{
			// If the name cannot be read it stays "", so the hint line below has no class name.
			classname = javaClass.getName();
		}
		catch ( CorruptDataException e )
		{

		}

		String prefix = "";

		// The hint pairs the class name with the hex address of the class ID, giving a ready
		// "!javaobjects" command.
		result.add("To get all objects of this class: !javaobjects " + classname + " " + NumberUtils.toHexStringAddr(javaClass.getID().getAddress()));

		result.add("JavaClass ID: " + NumberUtils.toHexStringAddr(javaClass.getID().getAddress()));
		
		try
		{
			// A failure here adds the Java 5 note and then the handled message.
			JavaObject javaObject = javaClass.getObject();
			result.add("object: " + getObjectLink(javaObject));

		}
		catch ( Exception e)
		{
			result.add("(If this dump is from Java 5 this can't be displayed)");
			result.add(handleException(e));
		}

		result.add("SuperClass tree");
		
		try
		{
			// Each superclass on its own line, indented one space deeper per level.
			result.addAll(displaySuperclass(javaClass, prefix));
		}
		catch(Exception e)
		{
			result.add(handleException(e));
		}

		// Fetch declared fields

		result.addAll(displayFields(null, javaClass ));
		
		result.add("Methods within class");

		// Declared methods are listed in iterator order with name and signature on separate lines.
		Iterator<?> i = javaClass.getDeclaredMethods();
			
		while (i.hasNext())
		{
			JavaMethod meth = (JavaMethod)i.next();
			try
			{
				// If getSignature throws, the name line has already been added and only the error
				// line follows it.
				result.add(" Method : " + meth.getName());
				result.add(" Signature : " + meth.getSignature());
			}
			catch(CorruptDataException e)
			{
				result.add(handleException(e));
			}	
		}
		
		return result;
	}

	/**
	 * Method displaySuperclass.
	 * @param javaClass JavaClass
	 * @param prefix String
	 * 
	 */
	private List<String> displaySuperclass(JavaClass javaClass, String prefix)
	throws CorruptDataException
	{
		// Recursive walk up the superclass chain, adding one space of indent per level, ending
		// when getSuperclass returns null.
		ArrayList<String> result = new ArrayList<String>();
		prefix = prefix + " ";
		// For a class X extending Y extending Object, the result is " Y link" then "
		// java/lang/Object link".
		JavaClass superClass = javaClass.getSuperclass( );
		if (superClass == null)
		{
			return result;
		}
		else
		{
			try
			{
				result.add(prefix + getClassLink(superClass));
			}
			catch(Exception e)
			{
				
				// A failed link ends the chain at this level with a fixed message line.
				result.add("============> You still have the DTFJ with the superclass bug <============");
				return result;
			}
		}
		result.addAll(displaySuperclass(superClass, prefix));	
		
		return result;
	}

	/**
	 * Method displayClassLoader.
	 * @param javaClassLoader JavaClassLoader
	 * @param prefix String
	 */
	public void displayClassLoader(JavaClassLoader javaClassLoader, String prefix)
	{
		// Prints loader detail lines with the prefix prepended.
		List<String> data = displayClassLoader(javaClassLoader);
		
		Iterator<String> iterator = data.iterator();
		
		while (iterator.hasNext())
		{
			out.println(prefix + iterator.next());
		}
	}
	
	/**
	 * Order: parent hierarchy, the loader object's full display, defined classes, then cached
	 * classes not already listed as defined.
	 */
	public List<String> displayClassLoader(JavaClassLoader javaClassLoader)
	{
		ArrayList<String> result = new ArrayList<String>();

		result.addAll(displayClassloaderHierarchy(javaClassLoader));
		
		try
		{
			result.add("ClassLoader object:");
			
			// Display options 0 means no array expansion and the 100 element cap for the loader
			// object.
			result.addAll(displayJavaObject(javaClassLoader.getObject(), 0));
			
		}
		catch ( Exception e)
		{
			result.add(handleException(e));
		}
		
		result.add("Classes loaded by this ClassLoader (DefinedClasses):");
		
		List<String> definedClasses = displayDefinedClasses(javaClassLoader);
		result.addAll(definedClasses);
		
		result.add("Classes whose loading has been delegated to another ClassLoader:");
		
		List<String> cachedClasses = displayCachedClasses(javaClassLoader);
		
		// removeAll compares formatted lines, which works because both lists are built by
		// displayClassesFromIterator with the same prefix; if both lists are just " *None*", the
		// cached list becomes empty and its heading stands alone.
		cachedClasses.removeAll(definedClasses);
		
		result.addAll(cachedClasses);
		
		return result;
		
	}

	/**
	 * Builds the loader's ancestry with the heading on top and the topmost ancestor first.
	 */
	private List<String> displayClassloaderHierarchy(JavaClassLoader javaClassLoader)
	{
		ArrayList<String> result = new ArrayList<String>();
		
		try
		{
			JavaObject classLoaderObject = javaClassLoader.getObject();
			
			if ( classLoaderObject != null )
			{
				// Walks upward through "parent" fields; for app, ext, boot the list becomes app,
				// ext, boot before the heading is added.
				do
				{
					result.add( " " + getClassLoaderLink(classLoaderObject ));
					classLoaderObject = getClassLoaderParent(classLoaderObject);
					
				}while (classLoaderObject != null);
			}
			
		}
		catch(Exception e)
		{
			// Can't get parent hierarcy
		}
		
		// Added last and then reversed, giving heading, boot, ext, app; an exception during the
		// walk keeps the links gathered so far.
		result.add("ClassLoader parent hierarchy:");

		Collections.reverse(result);
		
		return result;
	}

	
	/**
	 * Reads the loader object's "parent" field by name, adapting to the Ext1 view only when the
	 * object is not one already.
	 */
	public JavaObjectExt1 getClassLoaderParent(JavaObject jo)
	{
		JavaObjectExt1 jox;
		
		if ( jo instanceof JavaObjectExt1 ){
			jox = (JavaObjectExt1) jo;
		}
		else
		{
			jox = (JavaObjectExt1) DTFJExt1Adapter.adapt(jo, JavaObjectExt1.class  );
		}
		JavaObjectExt1 parent = (JavaObjectExt1) jox.getFieldValue("parent");

		return parent;
	}
	

	/**
	 * Lines for classes in the loader's cache, in the same format as defined classes so
	 * displayClassLoader can subtract one list from the other.
	 */
	private List<String> displayCachedClasses(JavaClassLoader javaClassLoader)
	{
		ArrayList<String> result = new ArrayList<String>();
		
		result.addAll(displayClassesFromIterator(javaClassLoader.getCachedClasses()));
		
		return result;
	}
	
	private List<String> displayDefinedClasses(JavaClassLoader javaClassLoader)
	{
		ArrayList<String> result = new ArrayList<String>();
		
		result.addAll(displayClassesFromIterator(javaClassLoader.getDefinedClasses()));
		
		return result;
	}
	
	/**
	 * Corrupt entries go straight into the result, while valid class links pass through
	 * outputLines and are added after, so corrupt lines precede all class lines.
	 */
	private List<String> displayClassesFromIterator(Iterator<?> javaClasses)
	{
		ArrayList<String> result = new ArrayList<String>();
		
		String prefix = " ";

		
		BasicCollection outputLines = new BasicCollection();
		
		while (javaClasses.hasNext())
		{
			Object oJavaClass = javaClasses.next();
			
	
			if (oJavaClass instanceof CorruptData)
			{
				result.add(prefix + "Couldn't get this JavaClass from this iterator. CorruptData: " + oJavaClass.toString());
			}
			else
			{
				outputLines.add(prefix + getClassLink((JavaClass)oJavaClass));
			}
		}

		// "*None*" appears only when no valid class was found, even if corrupt lines were added.
		if ( outputLines.size() == 0 )
		{
			result.add(prefix + "*None*");
		}
		else
		{
			result.addAll(outputLines.getAscending());
		}
			
		return result;
		
	}
	/**
	 * Method displayHeap.
	 * @param javaHeap javaHeap
	 * @param prefix String
	 * @param displayDetail boolean
	 * 
	 */
	public void displayHeap(JavaHeap javaHeap, String prefix, boolean displayDetail)
	{
		List<String> data = displayHeap(javaHeap, displayDetail);
		
		Iterator<String> iterator = data.iterator();
		
		while (iterator.hasNext())
		{
			out.println(prefix + iterator.next());
		}
	}

	/**
	 * Builds the heap name, each section's name with its flags, then either every object link or a
	 * hint to list them.
	 */
	public List<String> displayHeap(JavaHeap javaHeap, boolean displayDetail)
	{
		ArrayList<String> result = new ArrayList<String>();

		result.add("Heap name: " + javaHeap.getName());
		
		String prefix = "";


			// Corrupt sections are reported inline and the loop continues.
			Iterator<?> imageSections = javaHeap.getSections();
			
			while (imageSections.hasNext())
			{
				Object oSection = imageSections.next();
				if (oSection instanceof CorruptData)
				{
					result.add(prefix + "Couldn't get this Heap data from this dump. CorruptData: " + oSection.toString());
				}
				else
				{
					ImageSection imageSection = (ImageSection)oSection;
					result.add(prefix + imageSection.getName());
					
					StringBuffer sb = new StringBuffer(prefix);
					// isData becomes true only when a flag is true, so a section with no flags
					// gets no second line.
					boolean isData = false;
					
					try
					{
						
						if (imageSection.isExecutable())
						{
							sb.append(" isExecutable");
							
							isData = true;
						}
					}
					catch(Exception e)
					{
						// A getter's failure text goes into the same buffer, so it is shown only
						// if some other flag was true.
						sb.append(handleException(e));
					}
					
					try
					{
						if (imageSection.isReadOnly())
						{
							sb.append(" isReadOnly");
							isData = true;
						}
					}
					catch(Exception e)
					{
						sb.append(handleException(e));
					}
					
					try
					{
						if (imageSection.isShared())
						{
							sb.append(" isShared");
							isData = true;
						}
					}
					catch(Exception e)
					{
						sb.append(handleException(e));
					}
	
					String s = sb.toString();
					if( isData )
					{
						result.add(s);
					}

				}
			}

		
		// Objects and the hint sit one space deeper than the sections.
		prefix = prefix + " ";
		
		if (displayDetail)
		{
			Iterator<?> javaObjects = javaHeap.getObjects();
			
			while (javaObjects.hasNext())
			{
				Object oJavaObject = javaObjects.next();
				if (oJavaObject instanceof CorruptData)
				{
					result.add(prefix + "Couldn't get this Heap data from this dump. CorruptData: " + oJavaObject.toString());
				}
				else
				{
					JavaObject javaObject = (JavaObject)oJavaObject;
					result.add(prefix + getObjectLink(javaObject));
				}
			}
		}
		else
		{
			String name = javaHeap.getName();
			
			// A name without a double quote is wrapped in double quotes, otherwise in single
			// quotes; for example Generational becomes "Generational" in the hint.
			String quote = name.indexOf('\"') == -1 ? "\"" : "\'";
			
			result.add(prefix + "To show all the objects in this heap: !javaheap " + quote+ name + quote + " detail");
		}
		
		return result;
		
	}
	
	/**
	 * Method displayMonitorDetail.
	 * @param javaMonitor JavaMonitor
	 * @param prefix String
	 * @param displayClassName boolean
	 */
	public void displayMonitorDetail(JavaMonitor javaMonitor, String prefix, boolean displayClassName)
	{
		// Prints monitor detail lines with the prefix prepended.
		List<String> data = displayMonitorDetail(javaMonitor, displayClassName);
		
		Iterator<String> iterator = data.iterator();
		
		while (iterator.hasNext())
		{
			out.println(prefix + iterator.next());
		}
	}
	
	/**
	 * Builds the monitor's object line when asked, then owner, enter waiters and notify waiters,
	 * one space deeper.
	 */
	public List<String> displayMonitorDetail(JavaMonitor javaMonitor, boolean displayClassName)
	{
		ArrayList<String> result = new ArrayList<String>();
		
		String prefix = "";

		JavaObject o = javaMonitor.getObject();
		if (displayClassName)
		{
			
			// The line pairs the object's class name with a "!javaobject" command for the object's
			// ID address.
			String address = NumberUtils.toHexStringAddr(o.getID().getAddress());

			try
			{
				JavaClass c = o.getJavaClass( );
				result.add(prefix + c.getName() + " !javaobject " + address );
			}
			catch(Exception e)
			{
				result.add(handleException(e));
			}
		}
		
		prefix = prefix + " ";

		
		// The "Owner:" heading is always added, so a monitor without an owner shows the heading
		// alone.
		result.add(prefix + "Owner:");
		try
		{
			JavaThread owner = javaMonitor.getOwner( );
			if (owner != null)
			{
				result.add(prefix + " " + getThreadLink(owner, ""));
			}
		}
		catch(Exception e)
		{
			result.add(handleException(e));
		}
		result.add(prefix + "Enter waiting threads:");

		// Both waiter lists go through parseThreadIterator, which reports corrupt entries inline.
		result.addAll(parseThreadIterator(javaMonitor.getEnterWaiters()));
		
		result.add(prefix + "Notify waiting threads:");
		result.addAll(parseThreadIterator(javaMonitor.getNotifyWaiters()));
			
		return result;
	}
	
	/**
	 * Method parseThreadIterator.
	 * @param iterator Iterator in J9VMThreads or JavaThreads
	 * 
	 */
	private List<String> parseThreadIterator(Iterator<?> iterator)
	{
		// Each thread line starts with three spaces, two from prefix and one added per line;
		// corrupt entries have two.
		ArrayList<String> result = new ArrayList<String>();
		
		String prefix = "  ";

			while (iterator.hasNext())
			{
				Object oJavaThread = iterator.next();
		
				if (oJavaThread instanceof CorruptData)
				{
					result.add(prefix + "Couldn't get the JavaThread. CorruptData: " + oJavaThread.toString());
				}
				else
				{
					JavaThread javaThread = (JavaThread) oJavaThread;
					result.add(prefix + " " + getThreadLink(javaThread, ""));
				}
			}
			
		
		return result;
		
	}

	/**
	 * Method displayJavaObject.
	 * @param javaObject JavaObject
	 * @param prefix String to be used for indenting output
	 * @param displayOptions int
	 * 
	 */
	public void displayJavaObject(JavaObject javaObject, String prefix, int displayOptions)
	{
		// Prints object detail lines with the prefix prepended.
		List<String> data = displayJavaObject(javaObject,  displayOptions);
		
		Iterator<String> iterator = data.iterator();
		
		while (iterator.hasNext())
		{
			out.println(prefix + iterator.next());
		}
	}
	
	/**
	 * Builds the class link, String contents, formatter hints, heap, hashcodes, size, fields of
	 * the class and each superclass, and then array elements or references.
	 */
	public List<String> displayJavaObject(JavaObject javaObject, int displayOptions)
	{
		ArrayList<String> result = new ArrayList<String>();

		JavaClass javaClass = null;
		String className = "";
		try
		{	
			// If the class cannot be read, javaClass stays null and both superclass walks below
			// add nothing.
			javaClass = javaObject.getJavaClass();
			result.add(getClassLink(javaClass));

			className = javaClass.getName();
			
			// If this JavaObject represents a String, we want to expand it
			
			if ( "java/lang/String".equals(className))
			{
				// Class names are in slash form here; String objects get their text read through
				// the Ext1 view and shown in double quotes.
				JavaObjectExt1 javaObjectExt1 = (JavaObjectExt1)DTFJExt1Adapter.adapt(javaObject, JavaObjectExt1.class);
				result.add("\"" + javaObjectExt1.getStringObjectData() + "\"");
			}
			
		}
		catch(Exception e)
		{
			result.add(handleException(e));
		}

		// Walks the class and every superclass, so a subclass of a class that has a formatter
		// command also gets the hint.
		JavaClass superClass = javaClass;

		// So that we can check for commands that can be examine this object more fully
		
		try
		{
			Set<String> letsNotHaveDuplicates = new HashSet<String>();
			
			while (superClass != null)
			{
				
				// For example java/util/HashMap becomes javautilhashmap; the split below then
				// turns javautilhashmap$entry into javautilhashmap too.
				String lowerName = superClass.getName().toLowerCase().replace("/", "");

				// It's possible to have a class name that ends in $1 etc, which means it's an inner clas
				// we don't want these to hit us up once each. We want them to hit us up once.
				
				String lowerNameNoInnerClass = lowerName.split("\\$")[0];
				
				//  Check if this class exists as a command
				
				if ( ctx.isCommandRecognised(lowerNameNoInnerClass) )
				{
					// The set keeps one hint per command even when several classes in the chain
					// map to the same name.
					if ( ! letsNotHaveDuplicates.contains(lowerNameNoInnerClass)  )
					{
						StringBuilder sb = new StringBuilder(" To format this object as !");
						sb.append(lowerNameNoInnerClass);
						sb.append(" ");
						sb.append(getObjectAddress(javaObject));
						result.add(sb.toString()); 
						letsNotHaveDuplicates.add(lowerNameNoInnerClass);
					}
				}

				
				superClass = superClass.getSuperclass();
			}
		}
		catch(Exception e)
		{
			result.add(handleException(e));
		}

		try
		{
			result.add("In heap: !javaheap " + javaObject.getHeap().getName() );
		}
		catch(Exception e)
		{
			result.add(handleException(e));
		}
		
		// When the hashcode is unavailable, the persistent hashcode failure line is suppressed so
		// only one "unavailable" line appears.
		boolean hashcodeErrorMsgIssued = false;

		try
		{
			result.add("           Hashcode: " +  NumberUtils.toHexString(javaObject.getHashcode()) );
		}
		catch(Exception e)
		{
			result.add("           Hashcode unavailable");
			hashcodeErrorMsgIssued = true;
		}
		
		try
		{
			result.add("Persistent Hashcode: " +  NumberUtils.toHexString(javaObject.getPersistentHashcode()) );
				
		}
		catch(Exception e)
		{
			
			if ( ! hashcodeErrorMsgIssued )
			{
				result.add("           Persistent Hashcode unavailable");
			}
		}
		
		try
		{
			result.add("Object size: " +  NumberUtils.toHexString(javaObject.getSize()));
		}
		catch(Exception e)
		{
			result.add(handleException(e));
		}

		// Fields of the object's class and of each of its superclasses
		superClass = javaClass;
		// Field blocks are indented one more space per level: the object's class at none, its
		// superclass at one, the next at two.
		String fieldPrefix = "";
		
		try
		{
			while (superClass != null)
			{
				// With an object given, displayFields decodes every declared field against that
				// object.
				List<String> fieldData = displayFields(javaObject, superClass);
				
				Iterator<String> iterator = fieldData.iterator();
				
				while (iterator.hasNext())
				{
					result.add(fieldPrefix + iterator.next());
				}
				

				fieldPrefix = fieldPrefix + " ";
				superClass = superClass.getSuperclass();
			}
		}
		catch(Exception e)
		{
			result.add(handleException(e));
		}

		
		try
		{
			// Arrays go to displayArrayElements; other objects list their references unless the
			// artifact type is core.
			if (javaObject.isArray())
			{
				result.addAll(displayArrayElements(javaObject, javaClass, displayOptions));
			}
			else
			{
					if ( getArtifactType() != ArtifactType.core )
					{
						
						Iterator<?> iterator = javaObject.getReferences();
						
						while (iterator.hasNext())
						{
							
							Object oReference = iterator.next();
							
							// Corrupt references are skipped without a line; each valid one is
							// shown in its container's toString(false) form.
							if ( ! (oReference instanceof CorruptData ) )
							{
								JavaReference javaReference = (JavaReference) oReference;
								BasicCollectionContainer bcc  = getDisplayableReference(javaReference, "");

								result.add(bcc.toString(false));
							}
						}
					
					}
			}
		}
		catch(Exception e)
		{
			result.add(handleException(e));
		}
		
		return result;
	}
	
	/**
	 * Method displayArrayElements.
	 * @param javaObject JavaObject
	 * @param javaClass JavaClass
	 * @param displayOptions int
	 */
	private List<String> displayArrayElements(JavaObject javaObject, JavaClass javaClass, int displayOptions)
	{
		// Builds element lines for an array, capped at MAX_NUMBER_ARRAY_ELEMENTS_DISPLAYED unless
		// the display-all bit is set, with trailer hints after.
		ArrayList<String> result = new ArrayList<String>();

		String prefix = " ";
		ArrayList<String> trailerLinesToDisplay = new ArrayList<String>();
		
		boolean elementsWereObjects = false;
		
		try
		{
			int numArrayElements = javaObject.getArraySize();
		
			result.add(prefix + "This object is an array of " + numArrayElements + " elements"); 
			
			// With 250 elements and options 0, the count drops to 100 and two trailer lines are
			// queued to appear after the elements.
			if ( (numArrayElements > MAX_NUMBER_ARRAY_ELEMENTS_DISPLAYED) && ( (displayOptions & DISPLAY_ALL_ARRAY_ELEMENTS) != DISPLAY_ALL_ARRAY_ELEMENTS) )
			{
				trailerLinesToDisplay.add(prefix + " ... but we will only displayed the first " + MAX_NUMBER_ARRAY_ELEMENTS_DISPLAYED + " elements");
				trailerLinesToDisplay.add(prefix + " To display all elements in this array: !javaobject " + NumberUtils.toHexStringAddr(javaObject.getID().getAddress()) + " " + "displayallarray");
				numArrayElements = MAX_NUMBER_ARRAY_ELEMENTS_DISPLAYED;
			}
			
			// The component type name picks the branch; any name other than the eight primitive
			// names is handled as an object array.
			String componentTypeName = javaClass.getComponentType().getName();
			
			
			prefix = prefix + " ";
				
			if ("byte".equals(componentTypeName))
			{
				// arraycopy reads only the first numArrayElements entries from the dump into this
				// local array.
				byte[] myArray = new byte[numArrayElements]; 
				
				javaObject.arraycopy(0, myArray, 0, numArrayElements);
				
				for (int i=0; i < myArray.length; i++)
				{
					result.add(prefix + "byte[" + i + "] = " + myArray[i]);
				}
			}
			else if ("char".equals(componentTypeName))
			{
				char[] myArray = new char[numArrayElements]; 
				
				javaObject.arraycopy(0, myArray, 0, numArrayElements);
				
				for (int i=0; i < myArray.length; i++)
				{					
					StringBuilder sb = new StringBuilder(prefix);
					sb.append("char[");
					sb.append(i);
					sb.append("] = ");
					// Four hex digits per char, then the char itself if it is valid XML: 'A'
					// prints "0x0041 A", while 0x0007 prints only its hex.
					sb.append(String.format("0x%04x", (int)myArray[i]) ); 
					
					if ( isValidXMLCharacter(myArray[i]))
					{
						sb.append(" ");
						sb.append(myArray[i]);
					}
					 
					result.add(sb.toString());
				}
			}
			else if ("double".equals(componentTypeName))
			{
				double[] myArray = new double[numArrayElements]; 
				
				javaObject.arraycopy(0, myArray, 0, numArrayElements);
				
				for (int i=0; i < myArray.length; i++)
				{
					// NumberUtils text of the value in parentheses, then Java's own decimal form.
					String hexValue = " (" + NumberUtils.toString(myArray[i]) + ")";		
					result.add(prefix + "double[" + i + "] = " + hexValue + " " + myArray[i]);
				}
			}
			else if ("float".equals(componentTypeName))
			{
				float[] myArray = new float[numArrayElements]; 
				
				javaObject.arraycopy(0, myArray, 0, numArrayElements);

				for (int i=0; i < myArray.length; i++)
				{
					String hexValue = " (" + NumberUtils.toString(myArray[i]) + ")";		
					result.add(prefix + "float[" + i + "] = " + hexValue + " " + myArray[i]);
				}
			}
			else if ("int".equals(componentTypeName))
			{
				int[] myArray = new int[numArrayElements]; 
				
				javaObject.arraycopy(0, myArray, 0, numArrayElements);
				
				for (int i=0; i < myArray.length; i++)
				{
					// Hex form in parentheses, then the decimal value; long and short below follow
					// the same pattern.
					String hexValue = " (" + NumberUtils.toHexString(myArray[i]) + ")";		
					result.add(prefix + "int[" + i + "] = " + hexValue  + " " + myArray[i]);
				}
			}
			else if ("long".equals(componentTypeName))
			{
				long[] myArray = new long[numArrayElements]; 
				
				javaObject.arraycopy(0, myArray, 0, numArrayElements);
				
				for (int i=0; i < myArray.length; i++)
				{
					String hexValue = " (" + NumberUtils.toHexString(myArray[i]) + ")";		
					result.add(prefix + "long[" + i + "] = " + hexValue + " " + myArray[i]);
				}

			}
			else if ("short".equals(componentTypeName))
			{
				short[] myArray = new short[numArrayElements]; 
				
				javaObject.arraycopy(0, myArray, 0, numArrayElements);
				
				for (int i=0; i < myArray.length; i++)
				{
					String hexValue = " (" + NumberUtils.toHexString(myArray[i]) + ")";		
					result.add(prefix + "short[" + i + "] = " + hexValue + " " + myArray[i]);
				}
			}
			else if ("boolean".equals(componentTypeName))
			{
				boolean[] myArray = new boolean[numArrayElements]; 
		
				javaObject.arraycopy(0, myArray, 0, numArrayElements);
				
				for (int i=0; i < myArray.length; i++)
				{
					result.add(prefix + "boolean[" + i + "] = " + myArray[i]);
				}
			}
			else
			{
				// Array contains objects
				elementsWereObjects = true;
				
				int count = 0;
				
				// Nulls are skipped but indices kept, so printed indices can have gaps; count
				// counts only non-null elements.
				JavaObject[] myArray = new JavaObject[numArrayElements]; 
				javaObject.arraycopy(0, myArray, 0, numArrayElements);
				
				for (int i=0; i < myArray.length; i++)
				{

					// With the expand bit, a blank line is added before every slot, null slots
					// included.
					if ((displayOptions & this.EXPAND_ARRAY_OBJECTS) == this.EXPAND_ARRAY_OBJECTS)
					{
						result.add("");
					}
					
					// Null entries in the array are skipped
					if ( myArray[i] != null )
					{
						count++;
						StringBuilder sb = new StringBuilder(prefix);
						sb.append(myArray[i].getJavaClass().getName());
						sb.append("[");
						sb.append(i);
						sb.append("] ");
						sb.append(getObjectLink(myArray[i], ""));
						result.add(sb.toString());

						if ((displayOptions & this.EXPAND_ARRAY_OBJECTS) == this.EXPAND_ARRAY_OBJECTS)
						{
							// Nested display uses options 0, so an element that is itself an array
							// is capped and not expanded further, limiting recursion to one level.
							List<String> referenceData = displayJavaObject(myArray[i], 0);
							
							Iterator<String> iterator = referenceData.iterator();
							
							while (iterator.hasNext())
							{
								result.add(prefix + " " + iterator.next());
							}
						}
					}
					
				}
				result.add("");
				result.add(prefix + count + " non-null array elements found");
			}
			
			
			// Truncation notes come after the elements.
			Iterator<?> iterator = trailerLinesToDisplay.iterator();
			
			while (iterator.hasNext())
			{
				result.add((String)iterator.next());
			}
			
			if ( elementsWereObjects )
			{
				
				// Object arrays shown without expansion get a hint to rerun with
				// expandarrayobjects.
				if ( (displayOptions & this.EXPAND_ARRAY_OBJECTS) != this.EXPAND_ARRAY_OBJECTS)
				{
					StringBuilder sb = new StringBuilder(prefix);
					sb.append(" To display each object in the array in detail: ");
					sb.append(getObjectLink(javaObject, ""));
					sb.append(" expandarrayobjects");
					result.add(sb.toString());
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including one while formatting elements, adds these lines after
			// whatever was already built.
			result.add("Could not determine the number of elements in the array");	
			result.add(handleException(e));
		}
		

		return result;
	}
	
	/**
	 * Method isValidXMLCharacter.
	 * @param c char
	 * 
	 */
	private boolean isValidXMLCharacter(char c)
	{
		// Surrogates are treated as invalid XML
		
		// Unicode valid characters
		if ( (c >= 0x20)  &&  (c <= 0xd7ff) )
		{
			return true;
		}
		
		if ( (c >= 0xe000)  && ( c<= 0xfffd) )
		{
			return true;
		}

		// Below 0x20 only tab, line feed and carriage return pass; 0xfffe, 0xffff and the
		// surrogates 0xd800 to 0xdfff fail.
		switch (c)
		{
			case 0x9:
				return true;
			case 0xa:
				return true;
			case 0xd:
				return true;
			default:
				return false;
		}
		
	}
	
	/**
	 * Method displayFields.
	 * @param javaObject JavaObject
	 * @param javaClass JavaClass
	 * @param prefix String
	 * 
	 */
	public void displayFields(JavaObject javaObject, JavaClass javaClass, String prefix)
	{
		// Prints field lines with the prefix prepended.
		List<String> data = displayFields(javaObject, javaClass);
		
		Iterator<String> iterator = data.iterator();
		
		while (iterator.hasNext())
		{
			out.println(prefix + iterator.next());
		}
	}
	
	/**
	 * Without an object, only static fields get "= value" and instance fields show modifiers, type
	 * and name alone; with an object, every declared field is decoded against it.
	 */
	public List<String> displayFields(JavaObject javaObject, JavaClass javaClass)
	{
		ArrayList<String> result = new ArrayList<String>();

//		 We also get called from other commands where we may have a CorruptData object that we can't do anything with
		if ( javaClass == null)
		{
			// A null class gives an empty list, with no heading and no "no fields" line.
			return result;
		}
		
		JavaClassExt1 javaClassExt1 = null;
		JavaObjectExt1 javaObjectExt1 = null;

		if (javaObject == null)
		{
			if ( javaClass instanceof JavaClassExt1)
			{
				javaClassExt1 = (JavaClassExt1)javaClass;
			}
			else
			{
				javaClassExt1 = (JavaClassExt1)DTFJExt1Adapter.adapt(javaClass, JavaClassExt1.class);
			}
		}
		else
		{
			if ( javaObject instanceof JavaObjectExt1)
			{
				javaObjectExt1 = (JavaObjectExt1)javaObject;
			}
			else
			{
				javaObjectExt1 = (JavaObjectExt1)DTFJExt1Adapter.adapt(javaObject, JavaObjectExt1.class);
			}
		}
		
		result.add("Fields defined in " + getClassLink(javaClass));

		Iterator<?> fields = javaClass.getDeclaredFields();

		String prefix = " ";
		
		boolean fieldFound = false;
		
		while (fields.hasNext())
		{
			Object oField = fields.next();
			
			if (oField instanceof CorruptData)
			{
				result.add(prefix + "Bad Object. CorruptData: " + oField.toString());
			}
			else
			{
				JavaField field = (JavaField) oField;
				// The Ext1 view of the field supplies modifiers, type, name and the nested-packed
				// checks.
				JavaFieldExt1 javaFieldExt1 = (JavaFieldExt1)DTFJExt1Adapter.adapt(field, JavaFieldExt1.class); 

				try
				{					
					StringBuffer sb = new StringBuffer(prefix);
					
					// annotationLength stays 0, so nested packed array links read
					// "nestedpacked[0]".
					int annotationLength = 0;
					
					sb.append(javaFieldExt1.decodeFieldModifiers());
					sb.append(javaFieldExt1.getType());
					sb.append(" ");
					sb.append(javaFieldExt1.getName());

					Object value = null;
					
					boolean displayValue = false;
					
					if (javaObject == null)
					{
						int fieldModifiers = javaFieldExt1.getModifiers();	
						
						// Only fields with the STATIC modifier bit have a value without an object.
						if ( (fieldModifiers & Modifier.STATIC ) == Modifier.STATIC )
						{
							value = javaClassExt1.decodeStaticField(javaFieldExt1);
							displayValue = true;
						}
					}
					else
					{
						value = javaObjectExt1.decodeField(javaFieldExt1);
						displayValue = true;
					}
						
					if ( displayValue )
					{
						sb.append(" = ");

						if  (value == null)
						{
							// A null value prints as "null".
							sb.append(value);
						} 
						else if ( value instanceof JavaObject)
						{
							// Nested packed values get a "!javaobject nestedpacked" link holding
							// the class and object addresses, with the bracketed form for arrays.
							if (javaFieldExt1.isNestedPacked())
							{
								if ( javaFieldExt1.isNestedPackedArray())
								{
									sb.append(getNestedArrayObjectLink((JavaObject)value,annotationLength));
								}
								else
								{
									sb.append(getNestedObjectLink((JavaObject)value));
								}
							}
							else
							{
								sb.append(getObjectLink((JavaObject)value, ""));
							}
						}
						else if ( value instanceof Long )
						{
							// Numeric values show hex in parentheses, then the decimal value;
							// floats and doubles use NumberUtils.toString inside the parentheses.
							sb.append("(");
							sb.append(NumberUtils.toHexString(((Long)value).longValue()));
							sb.append(") ");
							sb.append(value);
						}
						else if ( value instanceof Short )
						{
							sb.append("(");
							sb.append(NumberUtils.toHexString(((Short)value).shortValue()));
							sb.append(") ");
							sb.append(value);
						}
						else if ( value instanceof Integer )
						{
							sb.append("(");
							sb.append(NumberUtils.toHexString(((Integer)value).intValue()));
							sb.append(") ");
							sb.append(value);
						}
						else if ( value instanceof Float )
						{
							sb.append("(");
							sb.append(NumberUtils.toString(((Float)value).floatValue()));
							sb.append(") ");
							sb.append(value);

						}
						else if ( value instanceof Double )
						{
							sb.append("(");
							sb.append(NumberUtils.toString(((Double)value).doubleValue()));
							sb.append(") ");
							sb.append(value);

						}
						else if ( value instanceof Character )
						{
							sb.append("(");
							sb.append(NumberUtils.toHexString(((Character)value).charValue()));
							sb.append(") ");
							// The char itself is appended only when it is a valid XML character,
							// after an extra space.
							if (isValidXMLCharacter(((Character)value).charValue()))
							{
								sb.append(" ");
								sb.append(value);
							}
						}
						else
						{
							sb.append(value);
						}
					}					

					result.add(sb.toString());
					// fieldFound is set only once a line is added, so if every field is corrupt or
					// throws, the "no fields" line is added as well.
					fieldFound = true;
					
					
				}
				catch(Exception e)
				{

					result.add(handleException(e));
				}
			}
		}
		
		if ( ! fieldFound)
		{
			result.add(prefix + "(No fields found for this class)");
		}
		
		return result;
	}

	/**
	 * Method displayJavaThread.
	 * @param javaThread JavaThread
	 * @param prefix String
	 * @param displayDetails Boolean
	 * @param currentThread Boolean
	 */
	public void displayJavaThread(JavaThread javaThread, String prefix, boolean displayDetails, boolean currentThread)
	{
		// Prints thread lines with the prefix prepended, marking the current thread if asked.
		List<String> data = displayJavaThread(javaThread, displayDetails, currentThread);
		
		Iterator<String> iterator = data.iterator();
		
		while (iterator.hasNext())
		{
			out.println(prefix + iterator.next());
		}
	}
	
	/**
	 * Method displayJavaThread.
	 * @param javaThread JavaThread
	 * @param prefix String
	 * @param displayDetails Boolean
	 * 
	 */
	public void displayJavaThread(JavaThread javaThread, String prefix, boolean displayDetails)
	{
		List<String> data = displayJavaThread(javaThread, displayDetails);
		
		Iterator<String> iterator = data.iterator();
		
		while (iterator.hasNext())
		{
			out.println(prefix + iterator.next());
		}
	}
	

  public List<String> displayJavaThread(JavaThread javaThread, boolean displayDetails)
  {
     // Delegates with currentThread false, so no eye catcher line is added.
     return   displayJavaThread( javaThread,  displayDetails, false);                                  
  }

  /**
   * Builds the thread's name, then either a hint or object, priority, state and blocking object,
   * then Java stack frames and, in detail mode, native frames.
   */
  public List<String> displayJavaThread(JavaThread javaThread, boolean displayDetails, boolean currentThread)
	{
		ArrayList<String> result = new ArrayList<String>();
		
		// A null thread yields a single line and nothing else.
		if ( javaThread == null )
		{
			result.add("null JavaThread");
			return result;
		}
		
		try
		{
			if ( currentThread )
			{
				result.add(CURRENT_THREAD_EYECATCHER);
			}
			
			StringBuilder sb = new StringBuilder("ThreadName: ");
			sb.append(javaThread.getName());
			result.add(sb.toString());
			
		}
		catch( Exception e )
		{
			result.add(handleException(e));
		}
		
		// Summary mode adds a "!javathread" hint in place of the detail block.
		if ( ! displayDetails)
		{
			try
			{
				result.add("To get more details of this particular thread: " + getThreadLink(javaThread, ""));
			}
			catch (Exception e)
			{
				result.add(handleException(e));
			}
		}
		
		String prefix = " ";
		
		if ( displayDetails )
		{
			Boolean isDaemon = null;
			
			// Maybe this JavaThread doesn't have an object.  If it doesn't, we can't get to IsDaemon.
			
			try
			{
			   // The thread object is read through the Ext1 view so the "isDaemon" field can be
			   // read by name; if it is absent, neither the object line nor the daemon flag
			   // appears.
			   JavaObjectExt1 javaObjExt1 =  (JavaObjectExt1) DTFJExt1Adapter.adapt(javaThread.getObject(), JavaObjectExt1.class);
			   
			   if (javaObjExt1 != null )
			   {
			      result.add(prefix + getObjectLink(javaObjExt1));
			      
			      isDaemon = (Boolean) javaObjExt1.getFieldValue("isDaemon");
			   }
			}
			catch(Exception e)
			{
				result.add(handleException(e));
			}
			
         // Produce priority and state data
         
			StringBuffer threadDetails = new StringBuffer(prefix);
			
			threadDetails.append("Priority: ");
			
			try
			{
				// If priority fails, the error line is added before the details line and
				// "Priority: " has no value.
				threadDetails.append(javaThread.getPriority());
			}
			catch(Exception e)
			{
				result.add(handleException(e));
			}
			
			if (isDaemon != null)
			{
				threadDetails.append(" isDaemon=");
				threadDetails.append(isDaemon);
			}
					
			threadDetails.append(" State: ");
			
			// State stays 0 when getState fails, so no blocking object line is chosen below.
			int state = 0;
			
			try
			{
				state = javaThread.getState();
				threadDetails.append(decodeThreadState(state));
			}
			catch(Exception e)
			{
				result.add(handleException(e));
			}
			
			result.add(threadDetails.toString());
			
			JavaObject waitJavaObject = null;

			try
			{
			   waitJavaObject = javaThread.getBlockingObject();
			   
			   if ( waitJavaObject != null )
			   {

			      // The state bits are tested in order 0x100, 0x400, 0x200 and the first match
			      // picks the waiting, blocked or parked label; with none set, no line is added.
			      if ( (state & 0x100) == 0x100 )
			      {
			         result.add(" Waiting on: " + getObjectLink(waitJavaObject)); 
			      }
			      else if ( (state & 0x400) == 0x400 )
			      {
			         result.add(" Blocked on: " + getObjectLink(waitJavaObject)); 
			      } 
			      else if ( (state & 0x200) == 0x200 )
			      {
			         result.add(" Parked on: " + getObjectLink(waitJavaObject)); 
			      } 
			   }
			}
			catch(Exception e)
			{
				result.add(handleException(e));
			}
		}

		// Java frames are listed in both modes.
		Iterator<?> javaStackFrames = javaThread.getStackFrames();
		
		if (  javaStackFrames.hasNext() == false )
		{
			result.add(prefix + "No Java Stacks available");
		}
		else
		{
			result.add(prefix + "Java Thread Stack:");
		}
		
		// jsPrefix grows one space after every frame, so each frame is indented one deeper than
		// the one before it.
		String jsPrefix = prefix + " ";
		
		while (javaStackFrames.hasNext())
		{
			Object oStackFrame =  javaStackFrames.next();
			if (oStackFrame instanceof CorruptData)
			{
				result.add("Not a JavaStackFrame, CorruptData: " + oStackFrame.toString());
			}
			else
			{
				JavaStackFrame javaStackFrame = (JavaStackFrame)oStackFrame;
			
				try
				{
					JavaLocation location = javaStackFrame.getLocation();
					
					try
					{
						// Line form: declaring class name, ".", method name, signature, then a
						// space and the line number.
						JavaMethod javaMethod =location.getMethod(); 
						
						StringBuilder sb = new StringBuilder(jsPrefix);
						
						sb.append(javaMethod.getDeclaringClass().getName());
						sb.append(".");
						
						sb.append(javaMethod.getName());
						
						try
						{
							// An unreadable signature is left out and the rest of the line is
							// kept.
							sb.append(javaMethod.getSignature());
						}
						catch(CorruptDataException e)
						{
							
						}
												
						try
						{
							// No line number is added if we get a DataUnavailable 
							int lineNumber = location.getLineNumber();						
							String lineNumberStr = Integer.toString(lineNumber);
						
							sb.append(" ");
							sb.append(lineNumberStr);
						}
						catch(DataUnavailable e){}
						
						result.add(sb.toString());

					}
					catch(Exception e)
					{
						// If building the line fails, the method's own string form is used
						// instead.
						result.add(jsPrefix + location.getMethod());
						handleException(e);
					}
					
					jsPrefix = jsPrefix + " ";
					
					if (displayDetails)
					{
						 
						StringBuffer sb = new StringBuffer(jsPrefix);

						// For javacore artifacts, only level 1 produces "Compiled"; other
						// artifacts show "CompilationLevel=" with the number.
						if (getArtifactType() ==  ArtifactType.javacore )
						{
							int linelevel = location.getCompilationLevel(); 
							if (linelevel == 1)
							{
								sb.append("Compiled");
							}
						}
						else
						{
							sb.append("CompilationLevel=");
							sb.append(location.getCompilationLevel());
						}
						

						sb.append(" ");
						
						try
						{
							sb.append(getClassLink(location.getMethod().getDeclaringClass()));
						}
						catch(Exception e)
						{
							result.add(handleException(e));
						}

						
						result.add(sb.toString());
						
						// Each heap root is added once per frame: a line already present in the
						// result is skipped. Corrupt roots are printed straight to out, not added
						// to the result.
						Iterator<?> javaHeapRoots = javaStackFrame.getHeapRoots();
						
						while (javaHeapRoots.hasNext())
						{
							Object oHeapRoot = javaHeapRoots.next();
							
							if (oHeapRoot instanceof CorruptData)
							{
								out.println("Couldn't get this HeapRoot data from this stack frame. CorruptData: " + oHeapRoot.toString());
							}
							else
							{
								JavaReference javaReference = (JavaReference)oHeapRoot;
								BasicCollectionContainer bcc = getDisplayableReference(javaReference, "");
								
								if (! result.contains(jsPrefix + bcc.toString(false)))
								{
									result.add(jsPrefix + bcc.toString(false));
								}
							}
						}

						// Detail mode ends each frame with a blank line.
						result.add("");

					}
				}
				catch(Exception e)
				{
					result.add(handleException(e));
				}
			}
		}
		
		if ( displayDetails )
		{
			try
			{
				// Any exception in the native section ends it silently, keeping the lines already
				// added.
				ImageThread imageThread = javaThread.getImageThread();
				
				Iterator<?> imageStackFrames = imageThread.getStackFrames();
				
				if ( imageStackFrames.hasNext() == false )
				{
					result.add(prefix + "Native Thread Stacks unavailable");
				}
				else
				{
					result.add(prefix + "Native Thread Stack:");
					// Native frames sit one space deeper than their heading, each as a "!hexdump"
					// command for the procedure address followed by the procedure name.
					prefix = prefix + " ";
				}
				
				while (imageStackFrames.hasNext())
				{
					Object oStackFrame =  imageStackFrames.next();
					if (oStackFrame instanceof CorruptData)
					{
						result.add("Not a ImageStackFrame, CorruptData: " + oStackFrame.toString());
					}
					else
					{
						ImageStackFrame imageStackFrame = (ImageStackFrame)oStackFrame;
						StringBuilder sb = new StringBuilder(prefix);
						sb.append("!hexdump ");
						sb.append(NumberUtils.toHexStringAddr(imageStackFrame.getProcedureAddress().getAddress()));
						sb.append(" ");
						sb.append(imageStackFrame.getProcedureName());
						result.add(sb.toString());
					}
				}
				
			}
			catch( Exception e )
			{
			}
			
		}

		return result;
	}
	
	/**
	 * Method displayJavaThreads.
	 * @param runtime JavaRuntime
	 * @param context String
	 * @param displayOptions int
	 * 
	 */
	public void displayJavaThreads(JavaRuntime runtime, String context, int displayOptions)
	{

		// Stays null when the process has no current thread or it is corrupt, so no thread is
		// marked current.
		String currentThreadID = null;

		try
		{
			ImageThread it = ctx.getProcess().getCurrentThread();

			if ( it != null )
			{
				currentThreadID = it.getID();
			}
		}
		catch( CorruptDataException e)
		{

		}

		// Iterator doesn't guaranteed an order, let's sort the javaThreads by name
		TreeMap<String, JavaThread> myThreads = new TreeMap<String, JavaThread>(); ;

		// Threads are gathered into the TreeMap first so they print in key order rather than
		// iterator order.
		Iterator<?> javaThreads = runtime.getThreads();
		
		int count = 0;
		
		while (javaThreads.hasNext())
		{
			Object oThread = javaThreads.next();
			
			if (oThread instanceof CorruptData)
			{
				out.println("Not a JavaThread, CorruptData: " + oThread.toString());
			}
			else
			{
				JavaThread javaThread = (JavaThread) oThread;
				String threadName;
				
				try
				{
					// The key is the name plus a counter starting at 1, so same-named threads stay
					// distinct, as in Worker2 and Worker3; keys sort as strings, so Worker10 comes
					// before Worker2.
					threadName =  (javaThread.getName() + ++count);
				}
				catch(Exception e)
				{
					out.println(handleException(e));
					threadName =  ("UnknownThreadName" + ++count);
				}
				
				myThreads.put(threadName, javaThread);
			}
		}
		
		String prefix = "";
		
		Iterator<JavaThread> myJavaThreads = myThreads.values().iterator();
		
		while (myJavaThreads.hasNext())
		{
			JavaThread javaThread = myJavaThreads.next();
			
			boolean currentThread = false;
			
			if ( currentThreadID != null )
			{
				try
				{
					// The current thread is matched by a case-insensitive comparison of image
					// thread IDs; failures leave it unmarked.
					if ( currentThreadID.equalsIgnoreCase(  javaThread.getImageThread().getID()))
					{
						currentThread = true;
					}
				}
				catch(CorruptDataException e)
				{
				
				}
				catch(DataUnavailable e)
				{
					
				}
			}
			
			boolean displayDetails = false;
			
			// DISPLAY_DETAILS gives full output; DISPLAY_LIST prints one link line and skips the
			// separator; any other value gives the summary form.
			switch (displayOptions)
			{
				case DISPLAY_DETAILS:
					displayDetails = true;
					break;
				case DISPLAY_LIST:
					if ( currentThread)
					{
						out.println(CURRENT_THREAD_EYECATCHER);
					}
					out.println(getThreadLink(javaThread, context));
					continue;  // force to next loop iteration
				default:
					break;
			}

			displayJavaThread(javaThread, prefix, displayDetails, currentThread);
			out.println("-------------------------------------------------------------------------");
		}
	}
	
	/**
	 * Returns a container of two strings: the reference kind and target link, and a details line
	 * of description, reachability, root type and reference type.
	 */
	public BasicCollectionContainer getDisplayableReference(JavaReference javaReference, String prefix)
	{
		StringBuffer sb = new StringBuffer(prefix);
		
		try
		{
			if (javaReference.isClassReference())
			{
				sb.append("ClassReference ");
			}
		}
		catch(Exception e)
		{
			sb.append(handleException(e));
		}
		
		try
		{
			if (javaReference.isObjectReference())
			{
				sb.append("ObjectReference ");
			}
		}
		catch(Exception e)
		{
			sb.append(handleException(e));
		}
		try
		{
			sb.append(getTargetLink(javaReference));

		}
		catch(Exception e)
		{
			// A target link failure is printed straight to out rather than kept in the container.
			out.println(prefix + handleException(e));
		}
		
		// A failing getReachability leaves UNKNOWN, shown as "REACHABILITY_UNKNOWN".
		int reachability = UNKNOWN;
		
		try
		{
			reachability = javaReference.getReachability();
		}
		catch(Exception e)
		{
		}

		String referenceString = sb.toString();
		
		sb = new StringBuffer(prefix);
		sb.append(" ");
		sb.append(javaReference.getDescription());
		sb.append(" ");
		sb.append(decodeReachability(reachability, false, true));
		sb.append(" ");
		sb.append(getRootType(javaReference));
		sb.append(" ");
		sb.append(getReferenceType(javaReference));

		String referenceDetails = sb.toString();

		return new BasicCollectionContainer(referenceString, referenceDetails);
	}
	
	/**
	 * Maps reachability codes 0 to 4 to names; unknown codes give "invalid reachability: " plus
	 * the code.
	 */
	public String decodeReachability(int reachability, boolean formatted, boolean upperCase)
	{
		String result;
		
		switch(reachability)
		{
			case 0:
				result = "Reachability_Unknown";
				break;
			case 1:
				result =  "Reachability_Strong";
				break;
			case 2:
				result =  "Reachability_Soft";
				break;
			case 3:
				result =  "Reachability_Weak";
				break;
			case 4:
				result =  "Reachability_Phantom";
				break;
			default:
				result =  "invalid reachability: " + reachability ;
		}
		
		// Pads with nine spaces and keeps 21 characters: "Reachability_Weak" becomes itself plus
		// four spaces, and "invalid reachability: 7" is cut to "invalid reachability:".
		if (formatted)
		{
			result = result + "         ";
			result = result.substring(0, 21);
		}
		
		if (upperCase)
		{
			return result.toUpperCase();
		}
		else
		{
			return result;
		}
	}
	
	/**
	 * Maps reference type codes 0 to 13 to names; other codes give an "invalid reference type"
	 * line, and any exception gives its handled text.
	 */
	public String getReferenceType(JavaReference javaReference)
	{
		String result;
		
		try
		{
			switch(javaReference.getReferenceType())
			{
				case 0:
					result = "REFERENCE_UNKNOWN";
					break;
				case 1:
					result = "REFERENCE_CLASS";
					break;
				case 2:
					result = "REFERENCE_FIELD";
					break;
				case 3:
					result = "REFERENCE_ARRAY_ELEMENT";
					break;
				case 4:
					result = "REFERENCE_CLASS_LOADER";
					break;
				case 5:
					result = "REFERENCE_SIGNERS";
					break;
				case 6:
					result = "REFERENCE_PROTECTION_DOMAIN";
					break;
				case 7:
					result = "REFERENCE_INTERFACE";
					break;
				case 8:
					result = "REFERENCE_STATIC_FIELD";
					break;
				case 9:
					result = "REFERENCE_CONSTANT_POOL";
					break;
				case 10:
					result = "REFERENCE_SUPERCLASS";
					break;
				case 11:
					result = "REFERENCE_LOADED_CLASS";
					break;
				case 12:
					result = "REFERENCE_CLASS_OBJECT";
					break;
				case 13:
					result = "REFERENCE_ASSOCIATED_CLASS";
					break;
				default:
					result = "invalid reference type: " + javaReference.getReferenceType();
			}
		}
		catch (Exception e)
		{
			result = handleException(e);
		}
		
		return result;
	}
	
	/**
	 * Maps heap root codes 0 to 11 to names; other codes give an "invalid heap root" line, and any
	 * exception gives its handled text.
	 */
	public String getRootType(JavaReference javaReference)
	{
		String result;
		
		try
		{
			switch(javaReference.getRootType())
			{
				case 0:
					result = "HEAP_ROOT_UNKNOWN";
					break;
				case 1:
					result = "HEAP_ROOT_JNI_GLOBAL";
					break;
				case 2:
					result = "HEAP_ROOT_SYSTEM_CLASS";
					break;
				case 3:
					result = "HEAP_ROOT_MONITOR";
					break;
				case 4:
					result = "HEAP_ROOT_STACK_LOCAL";
					break;
				case 5:
					result = "HEAP_ROOT_JNI_LOCAL";
					break;
				case 6:
					result = "HEAP_ROOT_THREAD";
					break;
				case 7:
					result = "HEAP_ROOT_OTHER";
					break;
				case 8:
					result = "HEAP_ROOT_FINALIZABLE_OBJ";
					break;
				case 9:
					result = "HEAP_ROOT_UNFINALIZED_OBJ";
					break;
				case 10:
					result = "HEAP_ROOT_CLASSLOADER";
					break;
				case 11:
					result = "HEAP_ROOT_STRINGTABLE";
					break;
				default:
					result = "invalid heap root: " + javaReference.getRootType();
			}
		}
		catch (Exception e)
		{
			result = handleException(e);
		}
		
		return result;
	}
	
	/**
	 * Link form is "!javaclass <name> <hex ID address>"; on failure the handled text follows the
	 * prefix.
	 */
	public String getClassLink(JavaClass javaClass)
	{
		StringBuffer sb = new StringBuffer("!javaclass ");
		try
		{
			// An array class made from its component type has no ID, and so no link.
			if (javaClass.getID() == null)
				return javaClass.getName();
			sb.append(javaClass.getName());
			sb.append(" ");
			sb.append(NumberUtils.toHexStringAddr(javaClass.getID().getAddress()));

		}
		catch(Exception e)
		{
			sb.append(handleException(e));
		}
	
		return sb.toString();
	}
	
	public String getThreadLink(JavaThread javaThread, String context)
	{
		// context is joined right after "!javathread" with no space before it, so an empty context
		// gives "!javathread main".
		StringBuffer sb = new StringBuffer("!javathread");
		sb.append(context);
		sb.append(' ');
		try
		{
			sb.append(javaThread.getName());
		}
		catch(Exception e)
		{
			sb.append(handleException(e));
		}
		
		return sb.toString();
	}
	
	/**
	 * Reads the class name and delegates; failure returns only the handled text.
	 */
	public String getObjectLink(JavaObject javaObject)
	{
		String className;
		
		try
		{
			className = javaObject.getJavaClass().getName();
		}
		catch(Exception e)
		{
			return handleException(e);
		}
		
		return getObjectLink(javaObject, className);
	}
	
	/**
	 * Form is "<class> !javaobject <addr>"; trim drops the leading space when className is empty,
	 * giving "!javaobject <addr>".
	 */
	public String getObjectLink(JavaObject javaObject, String className)
	{
        StringBuffer sb = new StringBuffer(className);
        sb.append(" ");
    
        String objectAddr = getObjectAddress(javaObject);
        
        if ( objectAddr != null )
        {
            sb.append("!javaobject ");
            sb.append(objectAddr);
            return sb.toString().trim();
        }
        else
        {
            // Returned with its leading space when no section yields an address.
            return " Object not found";
        }
	}

    /**
     * The address is the base of the first non-corrupt section of the object, not its ID; null
     * when there is none.
     */
    public String getObjectAddress(JavaObject javaObject)
    {
        Iterator<?> imageSections = javaObject.getSections();
        
        while (imageSections.hasNext())
        {
            Object oIS = imageSections.next();
            
            if (oIS instanceof CorruptData)
            {
                // Corrupt sections are skipped
            }
            else
            {
                ImageSection imageSection = (ImageSection) oIS;
                long address = imageSection.getBaseAddress().getAddress();

                return NumberUtils.toHexStringAddr(address);

            }
        }
        
        return null;
    }
	/**
	 * Link pairs the class ID address with the object ID address; only CorruptDataException is
	 * caught.
	 */
	public String getNestedObjectLink(JavaObject javaObject)
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			sb.append("!javaobject nestedpacked ");
			sb.append(NumberUtils.toHexStringAddr(javaObject.getJavaClass().getID().getAddress()));
			sb.append(" ");
			sb.append(NumberUtils.toHexStringAddr(javaObject.getID().getAddress()));
			return sb.toString();
		} catch (CorruptDataException e) {
			return " Object not found";
		}
	}

	/**
	 * Same as the nested object link, with the length in brackets after "nestedpacked".
	 */
	public String getNestedArrayObjectLink(JavaObject javaObject, int length)
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			sb.append("!javaobject nestedpacked[");
			sb.append(length);
			sb.append("] ");
			sb.append(NumberUtils.toHexStringAddr(javaObject.getJavaClass().getID().getAddress()));
			sb.append(" ");
			sb.append(NumberUtils.toHexStringAddr(javaObject.getID().getAddress()));
			return sb.toString();
		} catch (CorruptDataException e) {
			return " Object not found";
		}
	}

	/**
	 * Uses the same address rule as getObjectAddress, prefixed with "!javamonitor ".
	 */
	public String getMonitorLink(JavaObject javaObject)
	{
		StringBuffer sb = new StringBuffer("!javamonitor ");
		
		Iterator<?> imageSections = javaObject.getSections();
		
		while (imageSections.hasNext())
		{
			Object oIS = imageSections.next();
			
			if (oIS instanceof CorruptData)
			{
				// Corrupt sections are skipped
			}
			else
			{
				ImageSection imageSection = (ImageSection) oIS;
				long address = imageSection.getBaseAddress().getAddress();
				sb.append(NumberUtils.toHexStringAddr(address));
				return sb.toString();
			}
		}
		return " Object not found";
	}

	/**
	 * A loader without an object gives a placeholder text; otherwise the object overload builds
	 * the link.
	 */
	public String getClassLoaderLink(JavaClassLoader javaClassLoader)
	{	
		String result;
		try
		{
			JavaObject jo = javaClassLoader.getObject();
			
			if ( jo == null )
			{
				result = "ClassLoader JavaObject address not available";
			}
			else
			{
				result = getClassLoaderLink(jo);
			}
		}
		catch( Exception e)
		{
			return handleException(e);
			
		}

		return result;
	}

	/**
	 * Form is "!javaclassloader <class name> <hex ID address>"; any failure returns the handled
	 * text in place of the partial link.
	 */
	public String getClassLoaderLink(JavaObject jo)
	{		
		StringBuilder sb = new StringBuilder();

		try
		{
			sb.append("!javaclassloader ");
			sb.append(jo.getJavaClass().getName());
			sb.append(" ");
			sb.append(NumberUtils.toHexStringAddr(jo.getID().getAddress()));
		}
		catch( Exception e )
		{
			return handleException(e);
		}
	
		return sb.toString();
	}

	/**
	 * "unknown" remains when the reference is neither an object nor a class reference; otherwise
	 * the target is cast to match the reference kind.
	 */
	public String  getTargetLink(JavaReference javaReference)
	{		
		String info = "unknown";
		
		try
		{
			Object ort = javaReference.getTarget();
			
			if (javaReference.isObjectReference())
			{
				JavaObject jo = (JavaObject) ort;     
				info = getObjectLink(jo);
			}
			else if (javaReference.isClassReference())
			{
				JavaClass jc = (JavaClass) ort;  
				info = getClassLink(jc   ) ;
			}
		}
		catch(Exception e)
		{
			info = handleException(e);
		}

		
		return info;
	}

}
