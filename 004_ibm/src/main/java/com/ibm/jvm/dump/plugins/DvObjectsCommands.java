package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvHeap;
import com.ibm.jvm.dump.format.DvMonitor;
import com.ibm.jvm.dump.format.DvMonitorsRepository;
import com.ibm.jvm.dump.format.DvNamesIndexFile;
import com.ibm.jvm.dump.format.DvObject;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvThreadDetails;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.format.ReaderProxy;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * DvObjectsCommands.java
 *
 * 
 * Common function used by this and other plugins:
 *           <br>heap traversal and reporting of
 *           <br>- displaying objects
 *           <br>- heap length
 *           <br>- instance analysis
 *           <br>- object analysis 
 *           <br>- getting object details
 *           <br>- getting object names
 *           <br>- checking to see if object (address) belongs to a heap
 *           <br>Functions used by other plugins:
 *           <br>-* getObjectNameAtAddress
 *           <br>-* getObjectDetails
 *           <br>-* getClassNameAtAddress
 *           <br>-* checkForKnownObject
 *           <br>-* getObjectLength
*/

public class DvObjectsCommands extends CommandPlugin {
   // produce an new object summary
   protected static String objSummary;

   // cached CommandPlugin method to feth object length and lengthMethod
   private static CommandPlugin golCP ;
   /**
    * Set together with golCP on the first getObjectLength call.
    */
   private static Method        golMethod ;
   
   //cached CommandPlugin method to pick up checkForKnownObject
   private static CommandPlugin ckoCP ;
   /**
    * Set together with ckoCP on the first checkForKnownObject call.
    */
   private static Method        ckoMethod ;
   
   /**
    * Filled on the first object summary and kept afterwards.
    */
   private static CommandPlugin postDisOsCP ;
   private static Method        postDisOsMethod ;

   // repository from displaying locks
   private static DvMonitorsRepository monitorsRepository = null;

   // name of this class for introspection initalisation
   private static String thisName = "com.ibm.jvm.dump.plugins.DvObjectsCommands";

   // messages returned
   private static Vector theOutput = new Vector();

   // separator from other output
   private final static String oSeperator = "\n============================================";

   // performance and invocation mangement
   public static boolean heapsTraversed = false;
   /**
    * Cleared by returnControl and by reset.
    */
   private static boolean unknownSystem = false;
  
   // required information
   private static long storedObjAddresses[] = new long [5];
   private static int soaPosition = 0;
   private static int ptrLength ;
   private static boolean is64bit, isBigEndian ;
   private static boolean verboseTLH = false;

 
   // internal class-name repository index file
   public static DvNamesIndexFile namesIndexFile;
   /**
    * Both index flags are set by a successful traversal and cleared by reset.
    */
   private static boolean address_index_built = false;
   public  static boolean names_index_built    = false;

   // internal heap scanner
   public static DvHeap scanner = null;


   // heap-related information
   private static byte[] lockedAllocBits = null;
   /**
    * These heap bounds are cleared by reset and by heapsNeedRetraversal.
    */
   private static long startOfMHeap = 0;
   private static long endOfMHeap = 0;
   private static long startOfTransHeap = 0;
   private static long endOfTransHeap = 0;
   
   // current instance, used by the static methods
   public static DvObjectsCommands that;

   //-----------------------------------
   // commands recognised by this plugin + how they are handled
   private static String [] commandsSupported={
     "DISPLAY,DIS,OBJECT,obj,displayObjects,Y,Y",
     "DISP,D,OBJECT,obj,displayObjects,Y,Y",
     "DISPLAY,DIS,OB,o,displayObjects,Y,Y",
     "DISP,D,OB,o,displayObjects,Y,Y",
     "DISPLAY,DIS,OBJECTSUMMARY,os,displayObjectSummary,Y,N",
     "DISP,D,OBJECTSUMMARY,os,displayObjectSummary,Y,N",
     "DISPLAY,DIS,LOCK,loc,displayLocks,Y,Y",
     "DISP,D,LOCK,loc,displayLocks,Y,Y",
     "DISPLAY,DIS,LOCKSUMMARY,ls,displayLockSummary,Y,Y",
     "DISP,D,LOCKSUMMARY,ls,displayLockSummary,Y,Y",
     "DISPLAY,DIS,LOCKEDOBJECTS,lo,displayLockedObjects,Y,Y",
     "DISP,D,LOCKEDOBJECTS,lo,displayLockedObjects,Y,Y",
     "DISPLAY,DIS,THREADLOCKS,lt,displayThreads,Y,Y",
     "DISP,D,THREADLOCKS,lt,displayThreads,Y,Y",
     "DISPLAY,DIS,LOCKEDREGISTERS,lr,displayLockedReg,Y,Y",
     "DISP,D,LOCKEDREGISTERS,lr,displayLockedReg,Y,Y",
     "DEADLOCK,DL,VERBOSE,v,findDeadlockVerbose,Y,Y",
     "DEADLOCK,DL,*,*,findDeadlock,Y,Y",
     "HELP,?,DISOS,OS,doObjectHelp,N,N",
     "HELP,?,DISOBJ,OBJ,doObjectHelp,N,N",
     "HELP,?,LOCKS,LO,doObjectHelp,N,N",
     "HELP,?,OBJ,OBJECTS,doObjectHelp,N,N",
     "LOCKS,LOCK,?,HELP,doObjectHelp,N,N",
     "OBJECTS,OBJ,?,HELP,doObjectHelp,N,N"
     };
     
   // thread unique information
   private static DvThreadDetails dvThreadDetails = null;
   
   // hold onto addressspace
   private static DvAddressSpace as;
   
   /**
    * Holds java.lang.Long once loaded, for both reflected lookups.
    */
   static Class longClass ;
    
     /**
   * CONSTRUCTOR DvObjectsCommands.java
   */
   public DvObjectsCommands( ) {
     super();
     // ptrLength is static, so all instances share the value set by the latest construction or reset.
     ptrLength = DvUtils.pointerLength();
     // Static methods reach the plugin through this field, which holds the most recently
     // constructed instance.
     that = this;
   }
     
   ///============================================================================================================
   public String[] getSyntax(){
     return commandsSupported;
   }

   /**
    *  Common plugin name used by DvInstanceCommands and others
    */
   public String pluginName(){
    return "Object commands Plugin";
   }

   /**
    *  Used prior to a new Dump being opened
    */
   public void reset() {
     DvUtils.writetoTrace("Entry:DvObjectsCommands.reset");
     
     // Queued output is flushed before the state is cleared.
     cpr.output(theOutput);
     theOutput.clear();
     heapsTraversed = false;
     unknownSystem = false;
     lockedAllocBits = null;
     startOfMHeap = 0;
     endOfMHeap = 0;
     startOfTransHeap = 0;
     endOfTransHeap = 0;
     // ptrLength is set again here as in the constructor, and the address offsets above use that
     // value.
     ptrLength = DvUtils.pointerLength() ;
     names_index_built = false;
     ckoCP = null;
     ckoMethod = null;
     // namesIndexFile, the scanner and the other cached reflected methods are left in place here.
     address_index_built = false;  	
     DvUtils.writetoTrace("Exit:1 DvObjectsCommands.reset");
   }
   

   /**
    * Display Objects
    * <pre>
    *             DISPLAY/DISP  OBJECT/OB   object-name        
    *     or      DISPLAY/DISP  OBJECT/OB   object-name,object-name,...<br>
    *     or      DISPLAY/DISP  OBJECT/OB   +object-name holding address <br>
    *     or      DISPLAY/DISP  OBJECT/OB   address     
    * </pre>
   */
   public void displayObjects() {
     DvUtils.writetoTrace("Entry:DvObjectsCommands.displayObjects");

     boolean bWildCards = false;
     Vector theFilters = new Vector( );
     DvDump theDump = DvConsole.theDump ;
     // Word size and byte order are recomputed on every command from the dump currently open.
     is64bit = DvUtils.is64BitSystem( theDump.getArchitecture() );
     isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());
     as = (DvAddressSpace) DvUtils.getAPT(theDump,"A");

     // if nothing specified you cannot do it !!
     if(paramString == null) {
       theOutput.add("\"dis obj\" without parameters is invalid ... did you mean \"dis os\"?");
       returnControl();
       DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayObjects");
       return;
     }
     
     // build filters
     if(paramString != null) {
       //FIXME need to sort out when caseelements differ
       try {
       	 //for hex direct to address
         if(paramString.charAt(0) == '0' && (paramString.charAt(1)=='x' || paramString.charAt(1)=='X')) {         	
           // Only the digits after "0x" are parsed, as base 16. "0x" on its own leaves an empty
           // string and throws NumberFormatException. So does any value above 0x7fffffffffffffff,
           // because parseLong is signed. Both cases end in the exit below, which adds no output
           // text.
           long theAddress = Long.parseLong(paramString.substring(2),16);
           if (!DvUtils.checkAddressInDump(as.createAddress(theAddress),as)) 
           {
             theOutput.add("Not a valid address");
             returnControl();
             DvUtils.writetoTrace("Exit: 3 DvObjectsCommands.displayObjects");
             return ;	
           } 
           // The heap index keys an object by the address one pointer before the address users
           // give, so one pointer length is subtracted. With 4-byte pointers, "dis obj 0x1000"
           // looks up 0xFFC. displayLocks, displayLockedObjects, displayObject and whatIs use the
           // same offset.
           if (checkForKnownObject(theAddress - ptrLength )) {
           	 DvObject o = scanner.getObjectDetails( theAddress - ptrLength );
             showObjects(o);
           }
           else {
             theOutput.add("@ 0x"+ Long.toHexString(theAddress) + " not the start of an object in the heap");
           }
           returnControl();
           DvUtils.writetoTrace("Exit:4 DvObjectsCommands.displayObjects");
           return ;
         } 
       }
       catch (NumberFormatException e){
         returnControl();
         DvUtils.writetoTrace("Exit:5 DvObjectsCommands.displayObjects The address is not valid hex");
         return;
       }
       catch (java.lang.StringIndexOutOfBoundsException e1) {
         returnControl();
         DvUtils.writetoTrace("Exit:6 DvObjectsCommands.displayObjects noStringIndexOutOfBoundsException:The address is not valid");
         return;
       }
       // Only strings that are not hex addresses reach this test. A leading digit ends the command
       // with a trace line and no output text.
       if (Character.isDigit(paramString.charAt(0))) {
         returnControl();
         DvUtils.writetoTrace("Exit:7 DvObjectsCommands.displayObjects Object names must start with letter");
         return;
       }
      
       StringTokenizer st = new StringTokenizer(paramString,",");
       while (st.hasMoreTokens()) {
         String token = st.nextToken().trim();
         
         // was it a wildcard request
         if (token.startsWith("*") || token.endsWith("*") || token.startsWith("!"))
         {
           bWildCards = true;
         }
         
         theFilters.add(token);
       }
     }

     // Without wildcards, each token is looked up directly as a class name. A name with no
     // instances returns null and prints nothing.
     if (theFilters.size() > 0 && !bWildCards) 
     {
       for(int i = 0;i<theFilters.size();i++) 
       {
         String f = (String) theFilters.get(i);
         

         long objectList[] = namesIndexFile.getInstancesForClass(f);

         if (objectList != null ) 
         {
           // A "+" prefix prints only a "name : 0xaddress" line per instance. The lookup is made
           // with the token as typed, "+" included.
           if (! f.startsWith("+")) 
           {

             for(int j = 0; j<objectList.length ; j++) {
               DvObject o = scanner.getObjectDetails(objectList[j]);
               showObjects(o);
             }                   
           }
           else {

             for(int j = 0; j<objectList.length ; j++) {            	
               theOutput.add(f + " : 0x"+Long.toHexString(objectList[j]));
             }                   
           }
         }
       }
     } 
     else 
     {
     	// On the filter path, every class name in the index is tested, and all instances of each
     	// matching class are shown.
     	Vector v = namesIndexFile.getAllClassNames();
	
        for (int j=0;j<v.size();j++) {
          String name = (String) v.get(j);
            
          boolean bShowit = true;
 
          if (theFilters.size() != 0){
            bShowit = DvUtils.filtrate(name,theFilters );
          }

          if (bShowit == true){
            long objectList[] = namesIndexFile.getInstancesForClass(name);
 
            if (objectList != null ) 
            {
              for(int k = 0; k<objectList.length ; k++) 
              {
                DvObject o = scanner.getObjectDetails(objectList[k]);
                showObjects(o);
              }
            }
          }
        }
      }
      returnControl();	
      DvUtils.writetoTrace("Exit:8 DvObjectsCommands.displayObjects");
   }

   /**
    *     DISPLAY    OS  / DISPLAY  OBJECTSUMMARY
    *
    *     <pre>java objects,
    *          classes loader by each of them,
    *          numbers of object in each java class,
    *          total heap size and used within java heap(s)
    *      </pre>
    *  nongui todo add enhancers
    *  D OS
   */
   public void displayObjectSummary(){

     DvUtils.writetoTrace("Entry:DvObjectsCommands.displayObjectSummary (nongui) ");

     boolean bWildCards = false;
     new Vector();
     Vector output = new Vector();
     DvDump theDump = DvConsole.theDump ;
 	 
     displayObjectSummary(output, null );
     if ( output.size() != 0){
         for (int i=0;i<output.size();i++){
           theOutput.add(  output.get(i) );
         }
     }
     theOutput.add("Finished..");
     returnControl();

     DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayObjectSummary (nongui)");
     return ;
   }



   /**
  * This is the body for plugin as called from the DvObjectsCommands plugin <pre>displayObjectsSummary()</pre>   
  * and from the nongui javacore to display lock information.
  * 
  * @param <code>Vector output</code> Contains the information obtained.
  * @param <code>Object gui</code> If null no gui operation required - otherwise gui.
  */
 	
   public static boolean displayObjectSummary( Vector output, Object gui )
   {

     // Clears the caller's output first, then fills it in this order: locking data, thread
     // processing, heap summary, the suffix plugin's extra lines, and the class-name summary.
     DvUtils.writetoTrace("Entry:DvObjectsCommands.displayObjectSummary (joint) ");
     int   criterion = DvNamesIndexFile.SORT_BY_COUNT;
     boolean	 ascendingOrder = true;
     boolean	 bInvalidEnhancers = false;
     boolean bWildCards = false;
     new Vector();
     //see if user specified a sort enhancer
     
     output.clear();
     
     if (gui == null)
     {
         // Enhancers that are already set are kept. Otherwise they are taken from the
         // space-separated words of the parameter.
         if ((that.enhancers == null) && (that.paramString != null)){
           that.enhancers = DvUtils.splitIntoPieces(that.paramString," ");
         }
   
         if ( that.enhancers != null){
           int sortcount = 0;
           String validEnhancers[] = {"i","t","n","a","d"};
   
           if (that.enhancersCheck(validEnhancers))
           {
             // "i" takes precedence over "t", which takes precedence over "n". "a" takes
             // precedence over "d". The defaults are criterion 1 in ascending order, and they stay
             // if enhancersCheck returns false.
             if (that.enhancerIsPresent("i")){
               criterion = DvNamesIndexFile.SORT_BY_COUNT;//NumberInstances field
               }else if (that.enhancerIsPresent("t")){
                 criterion = DvNamesIndexFile.SORT_BY_TOTAL_SIZE;//Size field
                 }else if (that.enhancerIsPresent("n")){
                                                       criterion = DvNamesIndexFile.SORT_BY_NAME;
                 }
         
             if (that.enhancerIsPresent("a")){
               ascendingOrder = true;
               }else if (that.enhancerIsPresent("d")){
                 ascendingOrder = false;
               }
         
           }
         }
     }
    
     // The first call creates the repository. Later calls reset its static state instead.
     if ( DvMonitorsRepository.that == null)
     { 
       monitorsRepository = new DvMonitorsRepository(); 
       }
       else
       { 
       	 DvMonitorsRepository.reset();
       }
       
       if ( dvThreadDetails == null)
       {
       	 dvThreadDetails = new DvThreadDetails();
       }
       
 	     


     is64bit = DvUtils.is64BitSystem( DvConsole.theDump.getArchitecture() );
     isBigEndian = DvUtils.isBigEndian(DvConsole.theDump.getArchitecture());

     as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump,"A");
     
     //if not traversed do it now
     
     if (!heapsTraversed) 
     {
       objSummary=null;
       traverseAllHeaps(gui);

     }
    	   

         // A null result is treated as locking data being present. Any other value is the reason
         // it is not, and it is shown in place of the monitor listing.
         String lockDataAvailable = DvMonitorsRepository.checkLockingData();
         
         if( lockDataAvailable == null)
         {
         DvMonitorsRepository.processMonitors(output);
         }
         else if (lockDataAvailable != null)
         {
         output.add("\n" + lockDataAvailable + "\n");
         }
         
         DvThreadDetails.processThreads();



     output.add(scanner.getObjectSummary());

		      // Looked up once with an empty parameter list and kept for the life of the class,
		      // like the other reflected calls.
		      if (postDisOsCP == null) {
			      Vector v = DvUtils.findMethodForCurrentSuffix("postDisOsInfo", new Class []{});
			      postDisOsCP = (CommandPlugin) v.get(0);
			      postDisOsMethod = (Method) v.get(1);
		      }

		      try {
		        Vector extraOutput = (Vector) postDisOsMethod.invoke(postDisOsCP);
		        // The returned Vector is added as one element of output, not spread into it as
		        // addAll would do.
		        output.add(extraOutput);
		      } catch (Exception e) {

		        DvUtils.trace("*** Exception trying to find postDisOsInfo supporting " + DvUtils.getSuffix(),0,true);
		        output.add("*** Exception trying to find postDisOsInfo supporting " );
		        String s = e.toString();
		        output.add(s);
		        DvUtils.trace(s,0,true);
		      }

     output.add(namesIndexFile.summary(criterion,ascendingOrder));


     DvUtils.writetoTrace("Exit:DvObjectsCommands.displayObjectSummary (joint) ");
     return true;
   }
   

   /**
    * Display Locks<br>
    *             DISPLAY/DISP  LOCK/LOC   object-name<br>
    *     or      DISPLAY/DISP  LOCK/LOC   object-name,object-name,...<br>
    *     or      DISPLAY/DISP  LOCK/LOC   address     
   */
   public void displayLocks() {

   	 DvUtils.writetoTrace("Entry:DvObjectsCommands.displayLocks");

     boolean bWildCards = false;
     Vector theFilters = new Vector( );
     DvDump theDump = DvConsole.theDump;

     as = (DvAddressSpace) DvUtils.getAPT(theDump,"A");
     


     // if nothing specified you cannot do it !!
     if(paramString == null) {
       theOutput.add("This commands needs a parameter\n");
       returnControl();
       DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayLocks");
       return ;
     }
     
     // build filters
     //FIXME need to sort out when caseelements differ
     try {
       	 //for hex direct to address
         if(paramString.charAt(0) == '0' && (paramString.charAt(1)=='x' || paramString.charAt(1)=='X')) {         	
           long theAddress = Long.parseLong(paramString.substring(2),16);
           
           if (!DvUtils.checkAddressInDump(as.createAddress(theAddress),as)) 
           {
             theOutput.add("Not a valid address");
             returnControl();
             DvUtils.writetoTrace("Exit:3 DvObjectsCommands.displayLocks");
             return ;	
           } 
           
           
           if (checkForKnownObject(theAddress - ptrLength )) 
           {
             DvObject o = scanner.getObjectDetails( theAddress - ptrLength );
             showLocks(o);
           }
           else {
             theOutput.add("@ 0x"+ Long.toHexString(theAddress) + " not the start of an object in the heap");
            }
           returnControl();
           DvUtils.writetoTrace("Exit:4 DvObjectsCommands.displayLocks");
           return ;
          } 
       }
       catch (NumberFormatException e){
         returnControl();
         DvUtils.writetoTrace("Exit:5 DvObjectsCommands.displayLocks The address is not valid hex");
         return;
       }
       catch (java.lang.StringIndexOutOfBoundsException e1) {
         returnControl();
         DvUtils.writetoTrace("Exit:6 DvObjectsCommands.displayLocks StringIndexOutOfBoundsException:The address is not valid");
         return;
       }
       
       if (Character.isDigit(paramString.charAt(0))) {
         returnControl();
         DvUtils.writetoTrace("Exit:7 DvObjectsCommands.displayLocks Object names must start with letter");
         return;
       }
      
       StringTokenizer st = new StringTokenizer(paramString,",");
       while (st.hasMoreTokens()) {
         String token = st.nextToken().trim();
         
         // was it a wildcard request
         if (token.startsWith("*") || token.endsWith("*") || token.startsWith("!"))
         {
           bWildCards = true;
         }
         
         theFilters.add(token);
       }
     

     as = (DvAddressSpace) DvUtils.getAPT(theDump,"A");

     if (theFilters.size() > 0 && !bWildCards) 
     {
       for(int i = 0;i<theFilters.size();i++) 
       {
         String f = (String) theFilters.get(i);
         long objectList[] = namesIndexFile.getInstancesForClass(f);
         if (objectList != null ) 
         {
            for(int j = 0; j<objectList.length ; j++) {

              DvObject o = scanner.getObjectDetails(objectList[j]);
              showLocks(o);
            }                   
         }
       }
     } 
     else 
     {
       Vector v = namesIndexFile.getAllClassNames();
     
       for (int j=0;j<v.size();j++) 
       {     
         String name = (String) v.get(j);
         
         boolean bShowit = true;
     
         if (theFilters.size() != 0){
           bShowit = DvUtils.filtrate(name,theFilters );
         }
         if (bShowit == true)
         {
            long objectList[] = namesIndexFile.getInstancesForClass(name); 
            if (objectList != null)
            { 
              for(int k = 0; k<objectList.length ; k++) 
              {
                DvObject o = scanner.getObjectDetails(objectList[k]);                   
                showLocks(o);
              }
            } 
         }
       }
      }
     returnControl();
     DvUtils.writetoTrace("Exit:8 DvObjectsCommands.displayLocks");
   }

   /**
    * Display LOCKSUMMARY<br>
    * Display all locking information
   */
   public void displayLockSummary() {

     DvUtils.writetoTrace("Entry:DvObjectsCommands.displayLockSummary");
     DvDump theDump = DvConsole.theDump ;
     
     is64bit = DvUtils.is64BitSystem( theDump.getArchitecture() );
     isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());

     theOutput.add("");
     theOutput.add("");
     theOutput.add("LOCKING INFORMATION:");
     theOutput.add("");
     
     String lockDataAvailable = DvMonitorsRepository.checkLockingData();
     
     if( lockDataAvailable == null)
     {
       theOutput.addAll(DvMonitorsRepository.displayMonitorPoolDump("dis ls", null));
       theOutput.addAll(DvMonitorsRepository.displaySysMonitorDump("dis ls"));
     }
     else if (lockDataAvailable != null)
     {
     	theOutput.add("\n" + lockDataAvailable + "\n");
        DvUtils.writetoTrace("Continue:1 DvObjectsCommands.displayLockSummary No locking global pointer displayMonitorPoolDump(\"dis ls\")");
     }
     
     theOutput.addAll(displayThreadIdent("dis ls"));
     theOutput.addAll(DvMonitorsRepository.displayJavaObjMonDump("dis ls"));
     
     // Everything queued so far is flushed inside findDeadlock.
     findDeadlock();
     
     theOutput.add("Finished..");
     returnControl();
     DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayLockSummary");
   }

   /** 
    *  private find a DvThread instance either by String id
    *  @param String containing the threads ID
    *  @return the DvThread instance.
   */
   private DvThread getDvThread(String threadID)
   {
     DvUtils.writetoTrace("Entry:DvObjectsCommands.getDvThread");
     
     DvProcess p = (DvProcess) DvUtils.getAPT(DvConsole.theDump,"P");
     DvThread[] threads = p.getThreads();
     for (int j=0;j<threads.length;j++) 
     { 
     	 
         if (threads[j].isJava())      
         { 
         	 if (threadID == threads[j].id()){
         	 	 DvUtils.writetoTrace("Exit:1 DvObjectsCommands.getDvThread");
 				 return threads[j];}
         }
     }
   
     DvUtils.writetoTrace("Exit:2 DvObjectsCommands.getDvThread");
     return null;
     } 


    /**
   	 * Private method fetches all the java threads from the threads chain
   	 * and formats them as this is also called by javacore. 
   	 * @param <code>String whoIsCalling</code> String containing who is calling
   	 * @return <code>Vector</code> reurned containing information requested.
   	*/
    
    private Vector displayThreadIdent(String whoIsCalling)
    {
    	// The format depends on whoIsCalling. "javacore" gives tagged lines (1LKFLATMONDUMP,
    	// 2LKFLATMON, NULL), "dis ls" gives plain lines, and any other value gives an empty
    	// Vector.
    	DvUtils.writetoTrace("Entry:DvObjectsCommands.displayThreadIdent");
    	
    	
    	   // Threads are processed first so that the count and positions read below match.
    	   DvThreadDetails.processThreads();
    
           Vector retInfo = new Vector(); 
           
           if (whoIsCalling.equals(new String("javacore")))
           {
             retInfo.add("1LKFLATMONDUMP");
             retInfo.add("Thread identifiers (as used in flat monitors)");
           }
           if (whoIsCalling.equals(new String("dis ls")))
           {
             retInfo.add("");
             retInfo.add("Thread Identifiers:");
             retInfo.add("");	
           }
           
           for (int threadNo = 0; threadNo < DvThreadDetails.getThreadCount(); threadNo++)
           {
             Object refObj = DvThreadDetails.getThreadDetailsByPosition(threadNo);
             
             if (whoIsCalling.equals(new String("javacore")))
             {
               retInfo.add("2LKFLATMON");
               retInfo.add("    ident 0x" + Long.toHexString(DvThreadDetails.getThreadIdent(refObj))
                                      + " \"" + DvThreadDetails.getThreadName(refObj)
                                      + "\" (0x" + Long.toHexString(DvThreadDetails.getSysThr(refObj)) + ") "
                                      + "ee 0x" + Long.toHexString(DvThreadDetails.getEE(refObj)));
             }
             if (whoIsCalling.equals(new String("dis ls")))
             {
               retInfo.add(DvThreadDetails.getThreadID(refObj) + " " 
                                      + " \"" + DvThreadDetails.getThreadName(refObj) + "\"");
               retInfo.add("");
             }
           }
           if (whoIsCalling.equals(new String("javacore")))
           {
             retInfo.add("NULL");
             retInfo.add("");  
           }
           
           if (whoIsCalling.equals(new String("dis ls")))
           {
             retInfo.add("");
           }

	       DvUtils.writetoTrace("Exit:3 DvObjectsCommands.displayThreadIdent unexpected exception");
	       return retInfo;
    }


/**
  * displayObject(long theAddress) throws DvAddressException<pre>Method used by other plugins i.e.<br>
  *
     *  see if the object resides @ given address and if so display it<br>   *
  * @param long - the address in the dump</pre>
    * @return boolean
*/
   public boolean displayObject(long theAddress) throws DvAddressException{

     DvUtils.writetoTrace("Entry:DvObjectsCommands.displayObject(long)");
     
     DvDump theDump = DvConsole.theDump;
     as = (DvAddressSpace) DvUtils.getAPT(theDump, "A"); 
     
     if (!DvUtils.checkAddressInDump(as.createAddress(theAddress),as)) {
       DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayObject(long) throw(Unable to comply as not a valid address)");
       throw(new DvAddressException("Unable to comply as not a valid address"));
     }
     
     if (checkForKnownObject(theAddress - ptrLength )) {
     	  DvObject o = scanner.getObjectDetails( theAddress - ptrLength );
          showObjects(o);
     }
     else {
          theOutput.add("@ 0x"+ Long.toHexString(theAddress) + " not the start of an object in the heap");
     }
     
     DvUtils.writetoTrace("Exit:3 DvObjectsCommands.displayObject(long)");
     // The result is false whether or not an object was shown. An address outside the dump is
     // reported only through the exception.
     return false;	
   }


   /**
  * displayObject(String theName)<pre>used by other plugins i.e.<br> 
  *
  *   see if the object with the give name is in the dump and if so display it<br>
  *   and will return false if its empty<br>
  *   public boolean displayObject(String theName)<br>
  *
  * @param <code>String theName</code> containing the objects name</pre>
  * @return boolean true or false depending on success
  */
   public boolean displayObject(String theName) throws DvAddressException{
 
   DvUtils.writetoTrace("Entry:DvObjectsCommands.displayObject(String)");

   DvDump theDump = DvConsole.theDump ;
   as = (DvAddressSpace) DvUtils.getAPT(theDump, "A");
 

   // now just display the objects concerned
   long objectList[] = namesIndexFile.getInstancesForClass(theName);
 
   if (objectList != null ){
         // Returns true after showing the first instance. Returns false when the index has no
         // instances for the name.
         for(int j=0;j<objectList.length;j++){
           DvObject o = scanner.getObjectDetails(objectList[j]);
           showObjects(o);

           DvUtils.writetoTrace("Exit:1 DvObjectsCommands.displayObject(String)");
           return true;
         }
   }
   DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayObject(String)");
   return false;
   }

   /**
    * Display Locked Objects<br>
    *             DISPLAY/DISP  LOCKEDOBJECTS/LO   object-name<br>
    *     or      DISPLAY/DISP  LOCKEDOBJECTS/LO   object-name,object-name,...<br>
    *     or      DISPLAY/DISP  LOCKEDOBJECTS/LO   address     
   */
   public void	displayLockedObjects() {
 
   	 DvUtils.writetoTrace("Entry:DvObjectsCommands.displayLockedObjects()");


     boolean bWildCards = false;
     Vector theFilters = new Vector( );
     DvDump theDump = DvConsole.theDump ;
     is64bit = DvUtils.is64BitSystem( theDump.getArchitecture() );
     isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());

     as = (DvAddressSpace) DvUtils.getAPT(theDump,"A");
     
     // With no parameter, every locked object is shown through the "*" filter.
     if ( paramString == null ){
       paramString = "*";
       }
     
     // build filters
     if(paramString != null) {
       //FIXME need to sort out when case elements differ
       try {
       	 //for hex direct to address
         if(paramString.charAt(0) == '0' && (paramString.charAt(1)=='x' || paramString.charAt(1)=='X')) {         	
           long theAddress = Long.parseLong(paramString.substring(2),16);
           if (!DvUtils.checkAddressInDump(as.createAddress(theAddress),as)) 
           {
             theOutput.add("Not a valid address");
             returnControl();
             DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayLockedObjects()");
             return;	
           } 
           if (checkForKnownObject(theAddress - ptrLength )) {
           	   
               DvObject o = scanner.getObjectDetails( theAddress - ptrLength );
               
               // For an address whose object is not locked, a message is shown instead of lock
               // details.
               if ( o.lock == true){
                 showLocks(o);}
                 else{
                 theOutput.add("Object is not locked");
                 }
           }
           else {
               theOutput.add("@ 0x"+ Long.toHexString(theAddress) + " not the start of an object in the heap");
           }
           returnControl();
           DvUtils.writetoTrace("Exit:3 DvObjectsCommands.displayLockedObjects()");
           return ;
         } 
       }
       catch (NumberFormatException e){
         theOutput.add("The address is not valid hex");
         returnControl();
         DvUtils.writetoTrace("Exit:4 DvObjectsCommands.displayLockedObjects() the address is not valid hex");
         return;
       }
       catch (java.lang.StringIndexOutOfBoundsException e1) {
       theOutput.add("The address is not valid     StringIndexOutOfBoundsException:");
       returnControl();
       DvUtils.writetoTrace("Exit:5 DvObjectsCommands.displayLockedObjects() StringIndexOutOfBoundsException: The address is not valid");
       return;
       }
       if (Character.isDigit(paramString.charAt(0))) {
         theOutput.add("Object names must start with letter");
         returnControl();
         DvUtils.writetoTrace("Exit:6 DvObjectsCommands.displayLockedObjects() Object names must start with letter");
         return;
       }
      
       StringTokenizer st = new StringTokenizer(paramString,",");
       while (st.hasMoreTokens()) {
         String token = st.nextToken().trim();
         
         // was it a wildcard request
         if (token.startsWith("*") || token.endsWith("*") || token.startsWith("!"))
         {
           bWildCards = true;
         }
         
         theFilters.add(token);
       }
     }
     
     as = (DvAddressSpace) DvUtils.getAPT(theDump,"A");
     if (theFilters.size() > 0 && !bWildCards) 
     {
       for(int i = 0;i<theFilters.size();i++) 
       {
         String f = (String) theFilters.get(i);
                 
         Vector lockedObjects = DvGeneralSov.getLockedObjectsVector();
         
         for (int j=0; j < lockedObjects.size(); j++)
         {  
            long objAddress = ((Long) lockedObjects.get(j)).longValue();
            DvObject o = scanner.getObjectDetails(objAddress);
         
            // The token must equal the stored objectName exactly.
            if ( f.equals(o.objectName))
            { 
              showLocks(o);
            }
         }
       }
     } 
     else 
     {
       Vector lockedObjects = DvGeneralSov.getLockedObjectsVector();
         
       for (int k=0;k<lockedObjects.size();k++)
       {  
         long objAddress = ((Long) lockedObjects.get(k)).longValue();
         DvObject o = scanner.getObjectDetails(objAddress);
         
         // This starts false, so a parameter made only of commas leaves no filters and shows
         // nothing.
         boolean bShowit = false;
             
         if (theFilters.size() != 0){
           bShowit = DvUtils.filtrate(o.objectName,theFilters );
           }
                     
         if (bShowit == true){
           showLocks(o);
         }
       }
      } 
     returnControl();
     DvUtils.writetoTrace("Exit:7 DvObjectsCommands.displayLockedObjects()");
   }

   /**
    * displayThreads<br> DISPLAY THREADLOCKS
    * <pre>
    *      DISPLAY/DISP THREADLOCKS/LT            threadname
    *     or DISPLAY/DISP THREADLOCKS/LT            threadname,threadname,...
    *     or DISPLAY/DISP THREADLOCKS/LT         thread_id
    * </pre>   
   */
   public void	displayThreads() {
     DvUtils.writetoTrace("Entry:DvObjectsCommands.displayThreads");

     boolean bWildCards = false;
     Vector theFilters = new Vector( );
     DvDump theDump = DvConsole.theDump ;
     is64bit = DvUtils.is64BitSystem( theDump.getArchitecture() );
     isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());

     as = (DvAddressSpace) DvUtils.getAPT(theDump,"A");
     
     //If no param then output all the threads
     if(paramString == null) 
     {  
         
         DvThreadDetails.processThreads();
         for (int threadNo = 0; threadNo < DvThreadDetails.getThreadCount(); threadNo++)
         {
           Object retObj = DvThreadDetails.getThreadDetailsByPosition(threadNo);
           showThread(retObj);
         }
                  
         theOutput.add("Finished..");
         returnControl();
         DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayThreads");
         return;        
     }    
   

     if(paramString != null) 
     {             
       StringTokenizer st = new StringTokenizer(paramString,",");
       while (st.hasMoreTokens()) 
       {
         String token = st.nextToken().trim();
         // was it a wildcard request
         if ( token.startsWith("*") || token.endsWith("*") || token.startsWith("!"))
         {bWildCards = true;}
         
         theFilters.add(token);
       }
     }
     
     
     DvThreadDetails.processThreads();
     
     // A parameter made only of commas leaves no filters, so nothing is shown.
     if (theFilters.size() > 0 ) 
     {
       for(int threadNo = 0;threadNo < DvThreadDetails.getThreadCount() ;threadNo++) 
       {
         Object refObj = DvThreadDetails.getThreadDetailsByPosition(threadNo);
         String name =  DvThreadDetails.getThreadName(refObj);
         String no  =  DvThreadDetails.getThreadID(refObj);
         boolean bShowit = true;
     
         if (theFilters.size() != 0)
         {
           // A thread is shown when either its name or its bare-hex ID matches any filter.
           bShowit = (DvUtils.filtrate(name,theFilters ) || DvUtils.filtrate(no,theFilters ) );
         }
         
         if (bShowit)
         {
           showThread(refObj);
         }
       }
     } 
          
     returnControl();
     DvUtils.writetoTrace("Exit:8 DvObjectsCommands.displayThreads");
   }



   /**
    * displayReg<br>DISPLAY LOCKEDREGISTERS (registered monitors)<br>
    * <pre>
    *      DISPLAY/DISP LOCKEDREGISTERS/LR            registeredname
    *     or DISPLAY/DISP LOCKEDREGISTERS/LR            registeredname,registeredname,...
    *     or DISPLAY/DISP LOCKEDREGISTERS/LR         0xaddressofregistered
    * </pre>
    */
   public void displayLockedReg(){

     DvUtils.writetoTrace("Entry:DvObjectsCommands.displayReg");
     boolean bWildCards = false;
     Vector theFilters = new Vector( );
     if (DvConsole.theDump == null ) {
       theOutput.add("Unable to comply as no Dump opened yet\n");
       returnControl();
       DvUtils.writetoTrace("Exit:1 DvObjectsCommands.displayReg");
       return;
     }
     is64bit = DvUtils.is64BitSystem( DvConsole.theDump.getArchitecture() );
     isBigEndian = DvUtils.isBigEndian(DvConsole.theDump.getArchitecture());
     as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump,"A");
     
     //If no param then output all the regged monitors
     if(paramString == null) {
       // processMonitors fills the registered list before it is read and may add lines to
       // theOutput.
       DvMonitorsRepository.processMonitors( theOutput );
       Vector regMonList = DvMonitorsRepository.getRegMonListVector();
       for (int regNo = 0; regNo < regMonList.size(); regNo++)
       {
         Object theReg = regMonList.elementAt(regNo);
         theOutput.add(DvMonitorsRepository.showReg(theReg));
         theOutput.add("");

       }
       theOutput.add("Finished..");
       returnControl();
       DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayReg");
       return;
     }
       
     if(paramString != null) {
       
      StringTokenizer st = new StringTokenizer(paramString,",");
       while (st.hasMoreTokens()) {
         String token = st.nextToken().trim();
         // was it a wildcard request
         if ( token.startsWith("*") || token.endsWith("*") || token.startsWith("!"))
         {bWildCards = true;}
           theFilters.add(token);
       }
     }
     
     DvMonitorsRepository.processMonitors( theOutput );
      if (theFilters.size() > 0 ) 
      {
         Vector regMonList = DvMonitorsRepository.getRegMonListVector();
         for (int regNo = 0; regNo < regMonList.size(); regNo++)
         {
           DvMonitor theReg = (DvMonitor) regMonList.elementAt(regNo);
           String name = theReg.getName();
           // The address form is "0x" plus lower-case hex, so an address filter has to be written
           // the same way.
           String no  = "0x"+Long.toHexString(theReg.getAddress());
           boolean bShowit = true;
           if (theFilters.size() != 0){
             bShowit = (DvUtils.filtrate(name,theFilters ) || DvUtils.filtrate(no,theFilters ) );
             }
           if (bShowit)
             {
               theOutput.add(DvMonitorsRepository.showReg(theReg));
               theOutput.add("");
               }
           }
      } 
     
     theOutput.add("Finished..");
     returnControl();
     DvUtils.writetoTrace("Exit:8 DvObjectsCommands.displayReg");
   }

   /**
	* findDeadLock<br> - search e.g raw sysmons for anything that looks like a deadlock <br> 
   * verbose version
	*/
	public void findDeadlockVerbose()
	{
 		DvUtils.writetoTrace("Entry:DvObjectsCommands.findDeadlockVerbose");
 		findDeadlock(true);
 		returnControl();
 		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.findDeadlockVerbose");
	}

   /**
	* findDeadLock<br> - search e.g raw sysmons for anything that looks like a deadlock <br> 
	*/
	public void findDeadlock()
	{
 		DvUtils.writetoTrace("Entry:DvObjectsCommands.findDeadlock");
 		findDeadlock(false);
 		returnControl();
 		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.findDeadlock");
	}

   /**
	* findDeadlock
	* @param boolean - verbose toggle
	* */ 
	public void findDeadlock(boolean verbose)
	{
 		DvUtils.writetoTrace("Entry:DvObjectsCommands.findDeadlock");

 		if (DvConsole.theDump == null )
 		{
  			theOutput.add("Unable to comply as no Dump opened yet\n");
  			returnControl();
  			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.findDeadlock");
  			return;
 		}
		
 		// processMonitors runs before the deadlock list is read, and it may add its own lines to
 		// theOutput.
 		DvMonitorsRepository.processMonitors( theOutput);
 		Vector deadlocks = DvMonitorsRepository.getDeadlocksVector();
 		if (deadlocks.size() != 0)
 		{
  			theOutput.add("\n\nDeadlock(s) detected !!!\n");
  			DvMonitorsRepository.displayDeadlockChain(verbose,theOutput);
 		}
 		else
 		{
  			theOutput.add("\nNo deadlocks detected\n");
 		}
 		
    	// This flushes theOutput. In displayLockSummary, "Finished.." therefore goes out in a
    	// later flush, and the no-argument wrappers then call returnControl again with an empty
    	// queue.
    	returnControl();
    	DvUtils.writetoTrace("Exit:2 DvObjectsCommands.findDeadlock");
	}

   /** 
    *  Method called by javacore to get the lock information
    *  @return Vector containing the locks information
   */
   public static Vector lkDumpRoutine(){

     DvUtils.writetoTrace("Entry:DvObjectsCommands.lkDumpRoutine()");
 	    
     // Builds the javacore locking section in a fixed order: pool info, then the pool and system
     // monitor dumps only when locking data is present, then thread identifiers, then Java object
     // monitors.
     Vector theLkInfo = new Vector();
     // displayThreadIdent is an instance method, so this needs the last constructed instance.
     DvObjectsCommands DvObj = DvObjectsCommands.getCurrentInstance();
     
 	 theLkInfo.addAll(DvMonitorsRepository.displayMonitorPoolInfo("javacore"));
 	 
 	 String lockDataAvailable = DvMonitorsRepository.checkLockingData();
 	 
 	 if( lockDataAvailable == null)
     {
 	 theLkInfo.addAll(DvMonitorsRepository.displayMonitorPoolDump("javacore",null));
 	 theLkInfo.addAll(DvMonitorsRepository.displaySysMonitorDump("javacore") );
 	 }
 	 else if (lockDataAvailable != null)
 	 {
       theLkInfo.add("\n" + lockDataAvailable + "\n");
       DvUtils.writetoTrace("Continue:1 DvObjectsCommands.lkDumpRoutine() No locking global pointer displayMonitorPoolDump(\"dis ls\",null)");
 	 }
 	 
 	 theLkInfo.addAll(DvObj.displayThreadIdent("javacore"));
 	 theLkInfo.addAll(DvMonitorsRepository.displayJavaObjMonDump("javacore"));

 	 
 	 DvUtils.writetoTrace("Exit:1 DvObjectsCommands.lkDumpRoutine()");
 	 return theLkInfo;
   }



   /** 
    *  Internal method used be lock / object methods to display details of the object to the terminal output
    * @param <code>ObjectDetails o</code> instance to be output
   */
   private void showObjects( DvObject o ) {
     DvUtils.writetoTrace("Entry:DvObjectsCommands.showObjects(ObjectDetails)");

     // A separator precedes every object, and the object itself is queued even when it is null.
     theOutput.add(oSeperator);
     theOutput.add(o);
     if (o != null ) {
       theOutput.add(  DvClassCommands.getInstanceValues(o.address,o.objectName,DvConsole.theDump,theOutput));
     }
     else {
       theOutput.add(" ---- Null or invalid object ---- ");
     }
     // Output is flushed after each object, so long listings appear while they are produced.
     cpr.output(theOutput);
     theOutput.clear();
     
     DvUtils.writetoTrace("Exit:1 DvObjectsCommands.showObjects(ObjectDetails)");
   }
   

   /** 
    *  Show locking information - address, name etc
    *  @param <code>ObjectDetails o</code> Object instance providing objects details to be displayed
   */
   private void showLocks(DvObject o ) {
     DvUtils.writetoTrace("Entry:DvObjectsCommands.showLocks(ObjectDetails)");
 	  	  
     String cn = "";
     // A null className prints as empty.
     if ( o.className != null)
     {
     	cn=o.className;
     }

     
      // An unlocked object prints one summary line. For a locked object, shapeBit 0 is handled
      // here as a flat lock owned by o.threadId; any other value goes to the monitor-pool display.
      if (o.lock) {
        if ( 0 == o.shapeBit){
         
          DvThreadDetails.processThreads();
          // Threads are keyed by the bare hex of the id, with no "0x". When no thread matches, the
          // owner lines are skipped, but waiters are still listed.
          Object theThread = DvThreadDetails.getThreadDetailsById(Long.toHexString(o.threadId));
          if ( theThread != null)
          {
          theOutput.add("");              
          theOutput.add("    (0x" +Long.toHexString(o.address)+") " +o.objectName+ " ");
          theOutput.add("        flat locked by " + DvThreadDetails.getThreadID(theThread) +" \"" 
                                                   + DvThreadDetails.getThreadName(theThread) + "\", entry count " 
                                                   + o.entryCount + " " + cn);
          }   
            
          DvMonitorsRepository.processMonitors( theOutput );
          
          Vector inflMonList = DvMonitorsRepository.getInflMonListVector();
          
          for (int inflMonNo = 0; inflMonNo < inflMonList.size(); inflMonNo++)
          {
          	   DvMonitor theInflMon = (DvMonitor) inflMonList.elementAt(inflMonNo);
          	   long obj = theInflMon.getObjectAddress();
          	   
          	   // Waiters are taken from each inflated monitor whose object address equals this
          	   // object's address.
          	   if ( obj == o.address)
 		       {
         	   	  if (0 < theInflMon.getWaiterSize())
             	  {
                  theOutput.add("            Waiting to be notified:");
                  for (int index=0; index < theInflMon.getWaiterSize(); index++)
                  {   
                      theOutput.add("               "
                      + DvUtils.rJustify(theInflMon.getWaiterThreadID(index),
                      10) + " \"" + theInflMon.getWaiterName(index) + "\" ");
                  }
             	  }
          	   }
          } 
        }
        else 
        {
         theOutput.add("");
         theOutput.addAll(DvMonitorsRepository.displayMonitorPoolDump("dis lo",o));
        }

      }
       else {
	        theOutput.add("@ 0x"+Long.toHexString(o.address) + " (" + o.objectName + ") "+cn+
 	                  "          type:" + o.type); 
       }       

     DvUtils.writetoTrace("Exit:1 DvObjectsCommands.showLocks(ObjectDetails)");
   }

   /** 
    *  Shows (displays information to output Vector) a thread with given details.
    *  @param <code>Object refObj</code> Instance specifying the object details to be displayed
   */
   private void showThread(Object refObj)  
   {

	  DvUtils.writetoTrace("Entry:DvObjectsCommands.showThread(ThreadDetails)");
	   
	  theOutput.add( DvThreadDetails.getThreadID(refObj) 
                                      + " \"" + DvThreadDetails.getThreadName(refObj) + "\"");
          
      DvMonitorsRepository.processMonitors( theOutput );
          
      as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump,"A");
      boolean doOnce = false;
      // The thread's sys thread address is the key matched against waiter and owner addresses
      // below.
      long sysT = DvThreadDetails.getSysThr(refObj);

      Vector inflMonList = DvMonitorsRepository.getInflMonListVector();
      
      for (int inflMonNo=0; inflMonNo < inflMonList.size(); inflMonNo++)
      {
     	  DvMonitor theInflMon = (DvMonitor) inflMonList.elementAt(inflMonNo);
     	  
     	  if (0 < theInflMon.getWaiterSize())
     	  {
     	  	  for (int index = 0; index < theInflMon.getWaiterSize(); index++)
     	  	  { 
          		// Every monitor that lists this thread among its waiters adds a line.
          		if (theInflMon.getWaiterAddress(index) == sysT)
           		{
                  theOutput.add("    waiting on: (0x" + Long.toHexString(theInflMon.getObjectAddress())
                  	  + ") " + theInflMon.getObjectName());
                  doOnce = true;
           		}
     	  	  }
     	  }
      }

      // "Owns Objects:" is shared by inflated and flat locks, so it prints once for both. The flag
      // is reset before the registered monitors, which get their own header.
      boolean ownersHeader = false;

      for (int inflMonNo=0; inflMonNo < inflMonList.size(); inflMonNo++)
      {
     	  DvMonitor theInflMon = (DvMonitor) inflMonList.elementAt(inflMonNo);

          if (theInflMon.getOwnerAddress() == sysT)
     	  {
         	  long entry_count;
         	  // System type 4 reads the count from the sys_mon field monitor_usecount. Every other
         	  // type reads it from entry_count.
         	  if (DvDump.SYSTEM_IS_OS390 == DvConsole.theDump.getSystemType())
         	  {
            	entry_count = DvUtils.getControlBlockFieldInt ("sys_mon", "monitor_usecount", 
                		theInflMon.getSysMon(),as);
         	  }
             else
             {
                entry_count = DvUtils.getControlBlockFieldInt ("sys_mon", "entry_count", 
                		theInflMon.getSysMon(),as);
             }
         	  
        	  if (!ownersHeader)
        	  {
       		        theOutput.add("        Owns Objects:");
      		        ownersHeader = true;
        	  }
         	  theOutput.add("                infl lock on (0x" + 
                    Long.toHexString(theInflMon.getObjectAddress()) + 
                    ") " + theInflMon.getObjectName() + " " +
                    ", entry count " + entry_count);
         	  doOnce = true;
      	  }
      }
    
      long tid = DvThreadDetails.getThreadIdent(refObj);

      Hashtable lockedObjectsByAddr = DvMonitorsRepository.getLockedObjectsByAddrHashTable();
          
      Vector lockedObjects = DvGeneralSov.getLockedObjectsVector();
          
      // Locked-object details are cached by address. An empty repository table is filled here and
      // kept. When the repository has no table, a table local to this call is filled instead.
      boolean bStoreODs = false;
      if (lockedObjectsByAddr == null)
      {
          bStoreODs = true;
          lockedObjectsByAddr = new Hashtable();
      }
      else if (lockedObjectsByAddr.size() == 0)
      {
          bStoreODs = true;
      }
          
      for (int i=0; i < lockedObjects.size(); i++)
      {  
          Long objAddressL = (Long) lockedObjects.get(i);
          long objAddress = objAddressL.longValue();
          DvObject o = null;
          if (bStoreODs)
          {
              o = scanner.getObjectDetails(objAddress);
              lockedObjectsByAddr.put(objAddressL, o);
          }
          else
          {
              o = (DvObject) lockedObjectsByAddr.get(objAddressL);
          }
          
          // A flat lock is counted when the object is locked, has shapeBit 0 and is owned by the
          // thread ident tid, not sysT.
          if (o.lock && 0L == o.shapeBit && o.threadId == tid )
          {    
           	   if (!ownersHeader)
        	   {
            	   theOutput.add("        Owns Objects:");
          	       ownersHeader = true;
        	   }
            	   
               theOutput.add("          flat lock on (0x" + 
                        Long.toHexString(o.address) + ") " + o.objectName +
                        " " + ", entry count " + o.entryCount + " ");
               doOnce = true;
           }
      }
        ownersHeader = false;

        Vector regMonList = DvMonitorsRepository.getRegMonListVector();
         
        for (int regMonNo = 0; regMonNo < regMonList.size(); regMonNo++)
        {
           DvMonitor regMon = (DvMonitor) regMonList.elementAt(regMonNo);
	       if (regMon.getOwnerAddress() == sysT)
     	   {

         	  long entry_count ;
         	  if (DvDump.SYSTEM_IS_OS390 == DvConsole.theDump.getSystemType())
         	  {
            	 entry_count = DvUtils.getControlBlockFieldInt ("sys_mon", "monitor_usecount", 
                		regMon.getSysMon(),as);
         	  }
         	  else
         	  {
            	 entry_count = DvUtils.getControlBlockFieldInt ("sys_mon", "entry_count", 
                		regMon.getSysMon(),as);
         	  }
         	  // doOnce records that an earlier section printed something, so one blank line
         	  // separates it from the registered monitors.
         	  if (doOnce)
         	  {
            	  theOutput.add("");
            	  doOnce = false;
         	  }
         	  if (!ownersHeader)
        	  {
       		        theOutput.add("        Owns Registered Monitors:");
      		        ownersHeader = true;
        	  }
         	  theOutput.add("                lock on (0x" + 
                    Long.toHexString(regMon.getAddress()) + ") " + regMon.getName() +
                    " " + ", entry count " + entry_count);
      	   }
        }
        theOutput.add("");
      
      DvUtils.writetoTrace("Exit:1 DvObjectsCommands.showThread(ThreadDetails)");
   }

   /** 
    *  Invoke to scan through the heap(s) <br>
    *  initiated at start and used by commands - displayObject etc.
   */
   public static void traverseAllHeaps(Object gui) 
   {
     DvUtils.writetoTrace("Entry:DvObjectsCommands.traverseAllHeaps()");
 
     // The names index must be open before scanning, because the successful branch below commits
     // it. heapsNeedRetraversal sets it to null so the next traversal reopens it.
     if (namesIndexFile == null) {
       openNamesIndexFile();
     }
 
     // This flag is still true on return. Only heapsNeedRetraversal clears it.
     DvConsole.bHeapTraversalInprogress = true;

     boolean bScanWorked = false;
     // The scanner is created once and kept through reset() and heapsNeedRetraversal.
     if ( scanner == null) scanner  = new DvHeap();
     if (scanner != null) {bScanWorked = scanner.doScan(that.cpr);}
     // Only a successful scan sets heapsTraversed, commits the index and marks both indexes built.
     // After a failure the flags stay false, so the next command that needs the heap scans again.
     if (bScanWorked) {
         heapsTraversed = true;
     	 // write out the namelookup table we just created
     	 if (namesIndexFile != null) namesIndexFile.commit();
         names_index_built = true;
         address_index_built = true;
     }
     else {
     	  theOutput.add("\n********\nScan of the heap(s) failed!\n*********\n");
     }
     
     DvUtils.writetoTrace("Exit:1 DvObjectsCommands.traverseAllHeaps()");
     return;
   }


   /** 
    *  Used to establish info about an objects monitor
    *  @param <code>ObjectDetails o obejct reference</code>
    *  @return long containg the index
   */
   private static long processMonitorIndex(DvObject o){
     DvUtils.writetoTrace("Entry:DvObjectsCommands.processMonitorIndex(ObjectDetails)");

     // Drops the low 8 flag bits and keeps the next 23 bits as the monitor index. For example,
     // locknflags 0x00012345 gives 0x123. The largest index this can yield is 0x7FFFFF (8388607).
     long retValue = (o.locknflags >> 8) & 0x7fffff;
     
     DvUtils.writetoTrace("Exit:2 DvObjectsCommands.processMonitorIndex(ObjectDetails)");
     return retValue;
   }
   /** 
    *  Used to get inflated monitor information - address etc
    *  @param <code>ObjectDetails o</code> to determine monitor of
    *  @return long containing address of the monitor
   */
   private static long processInflMon(DvObject o) {

     DvUtils.writetoTrace("Entry:DvObjectsCommands.processInflMon(ObjectDetails)");      
 	  
	 as = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump, "A");

     long lkGlPtrAddr = 0L;
     long dgGlPtrAddr = 0L;
     
     // Both hints are parsed as base-16 digits with no 0x prefix. This parsing happens before the
     // try, so a hint that does not parse leaves the method by exception instead of reaching the
     // catch below.
     lkGlPtrAddr =  Long.parseLong(DvUtils.getJVMHint(as, "LKGLOBALPTR"), 16);
     dgGlPtrAddr =  Long.parseLong(DvUtils.getJVMHint(as, "DGGLOBALPTR"), 16);
 	  
     // When both hints parse to the same address, the table is not read and 0 is returned. That is
     // the same value returned when any read below fails.
     if (lkGlPtrAddr == dgGlPtrAddr)
     {
       DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processInflMon(ObjectDetails) lk:dataP==dg:dataP");
       return 0;
     }

     long objAddr = o.address;

     long inflMon = 0;
     try
     {
         long micbAddr = DvUtils.getControlBlockField ("_lkgldata", "micb", lkGlPtrAddr, as);
         long micbcount = DvUtils.getControlBlockFieldInt ("monitor_index_cb_t", "count", micbAddr, as);
         long micbsize = DvUtils.getControlBlockFieldInt ("monitor_index_cb_t", "size", micbAddr, as);
         long tableAddr = DvUtils.getControlBlockField ("monitor_index_cb_t", "table", micbAddr, as);
         // Each table slot is one pointer wide, so the slot for index n sits n pointers past the
         // table start. For example, table 0x5000 with 8-byte pointers and index 3 gives 0x5018.
         // The slot holds a pointer; if reading it gives null, the result stays 0.
         long inflMonAddr = tableAddr + ptrLength * o.monitorIndex;
         DvAddress temp = as.createAddress( inflMonAddr );
         temp = as.readPointer(temp);
         if (temp != null)
         {
         inflMon = temp.getAddressAsLong();
         }
     }
     catch (DvAddressException e)
     {
        theOutput.add("DvAddressException in processInflMon");
        DvUtils.writetoTrace("Contine:1 DvObjectsCommands.processInflMon(ObjectDetails) DvAddressException");
     }
     catch (NumberFormatException e)
     {
        theOutput.add("DvNumberFormatException in processInflMon");
        theOutput.add("Possible cause by not having hints setup properly");
        DvUtils.writetoTrace("Contine:2 DvObjectsCommands.processInflMon(ObjectDetails) NumberFormatException");
     }

     DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processInflMon(ObjectDetails)");

	 return inflMon;
   }

   /** 
    *  Analyse locking structure in an objectDetails instance
    *  @param <code>ObjectDetails o</code> instance to be analysed
    *  @return <code>boolean</code> trye or false depending on success
   */
   private static boolean processLock(DvObject o) {
     
     DvUtils.writetoTrace("Entry:DvObjectsCommands.processLocks(ObjectDetails)");
 	  
     // An object whose thread id, entry count and monitor index are all zero is reported as
     // unlocked.
     if ( 0 == o.threadId && 0 == o.entryCount && 0 == o.monitorIndex) {
       DvUtils.writetoTrace("Exit:2 DvObjectsCommands.processLocks(ObjectDetails)");
       return false;
       }
     
     DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processLocks(ObjectDetails)");
     return true;
   }
   

    /**
      * Common convenient instance getter
      * @return DvObjectsCommands instance - used by other plugins 
     */
  protected static DvObjectsCommands getCurrentInstance() {
     DvUtils.writetoTrace("Entry/Exit:DvObjectsCommands.getCurrentInstance()");
     return that;
  }
  

   /**
  * Tells other plugins (and us) if we have done a  heap traversal<br>
  * - use if doing a "dis for" after "dis os"<br>

  * @return boolean true or false depending on success
     */
  public static boolean heapsAlreadyTraversed() {
     return heapsTraversed;
  }

  /** 
    *  Tells other plugins that heap needs to be retraversed - ie. we are about to load a new dump ....
   */
  public static void heapsNeedRetraversal() {
     DvUtils.writetoTrace("Entry: DvObjectsCommands.heapsNeedRetraversal()");
     // Clears the traversal state and drops the names index for the next dump. ptrLength and the
     // scanner are kept.
     DvConsole.bHeapTraversalInprogress = false;
     heapsTraversed = false;
     namesIndexFile = null;
     lockedAllocBits = null;
     startOfMHeap = 0;
     endOfMHeap = 0;
     startOfTransHeap = 0;
     endOfTransHeap = 0;
     DvUtils.writetoTrace("Exit: DvObjectsCommands.heapsNeedRetraversal()");
    }

  

  
   /**
    * Internal method called by other  methods<br>
    * <br>
    * - used by other plugins tofind object name at given address<br>
    * 
    * @param <code>long addr</code> 
    * @return <code>String</code> containing found name of the object at given address
   */
  protected String getObjectNameAtAddress(long addr) {
	  DvUtils.writetoTrace("Entry:DvObjectsCommands.getObjectNameAtAddress(long)");
      // If the heap has not been traversed, "Traversing Heaps!" is flushed first so the notice
      // appears before the scan runs.
      if (!heapsTraversed) 
      {
      	  //inform user where we are all pending a button press.
          theOutput.add("Traversing Heaps!");
          cpr.output(theOutput);
          theOutput.clear();
          traverseAllHeaps(null);
      }
      
      DvUtils.writetoTrace("Exit:1 DvObjectsCommands.getObjectNameAtAddress(long)");
      return DvGeneralSov.processObjectName(addr,as,null,new ReaderProxy(as));
   }
   /**
    * Internal method called by other  plugins<br>
    * - used by other plugins to Class name at given address<br> 
    * 
    * @param addr 
    * @return String containig name 
   */
   protected String getClassNameAtAddress(long addr) {
     DvUtils.writetoTrace("Entry:DvObjectsCommands.getClassNameAtAddress(long)");
    
     if (!heapsTraversed) 
     {
         //inform user where we are all pending a button press.
      	 theOutput.add("Traversing Heaps!");
         cpr.output(theOutput);
         theOutput.clear();
         traverseAllHeaps(null);
     }
     // The address is wrapped as a java/lang/Class object so that processClassName reads it as a
     // class.
     DvObject o = new DvObject();
     o.address = addr;
     o.objectName = "java/lang/Class" ;
     
     DvUtils.writetoTrace("Exit:1 DvObjectsCommands.getClassNameAtAddress(long)"); 
     return DvGeneralSov.processClassName(o);
   }
   
   /** 
    *  Internal method return control - used by most methods<br>
     */
   private void returnControl() {
   // Sends the queued lines to cpr, empties the queue and sets forcedEnd. A second call sends an
   // empty queue.
   cpr.output(theOutput);
   theOutput.clear();
   unknownSystem = false;
   super.forcedEnd = true;
	 
   }
 /**
  * General help overriding cpr return cpr.outputs
  * @return Vector of the help lines
  */
  public static Object getGenericHelp() {
     DvUtils.writetoTrace("Entry:DvObjectCommands.getGenericHelp");
     Vector v = DvUtils.getMultiplePropertyValues("GeneralHelp", "DvObjectsCommands.properties");
     DvUtils.writetoTrace("Exit:1 DvObjectCommands.getGenericHelp");     
   return v ;
   }

    /**
      * Object help<br>
      *  - overrides cpr set
     */
  public void doObjectHelp() {
      // The help lines go straight to cpr rather than through theOutput.
      Vector helpLines = DvUtils.getMultiplePropertyValues("OBJHelp","DvObjectsCommands.properties");
      cpr.output(helpLines);
      super.forcedEnd = true;
  }  
   
   // ---------------------------------------------------------------------------------
   
   /**
    *  initialise class name repository for this dump
   */
  public static void openNamesIndexFile(){

     DvUtils.writetoTrace("Entry:DvObjectsCommands.openNamesIndexFile()");

     DvThread t = (DvThread)DvUtils.getAPT(DvConsole.theDump,"T");
     long jvmAsLong = DvUtils.jvmFromThreadId(t.id());
     String hint = DvUtils.getJVMHint(jvmAsLong,"JVM");
     // The index file name is the Dump setting followed by the JVM hint. When WorkDir is set, only
     // the file-name part is kept and WorkDir is prefixed by plain concatenation, so WorkDir must
     // end with a separator.
     String namefile = DvUtils.getValue("Dump") +  hint;
     String workingDir = DvUtils.getValue("WorkDir");
     if (workingDir != null){
         namefile = DvUtils.stripToFileName(namefile);
         namefile = workingDir + namefile;
       }

     try {
 		// open the namefile
 		int checkSum = 0;
 		namesIndexFile = new DvNamesIndexFile(namefile,checkSum);

	    // names_index_built follows the file's own isComplete flag. traverseAllHeaps still scans
	    // afterwards and sets the flag true on success.
	    names_index_built = namesIndexFile.isComplete;
 	} catch (IOException e) {
 		// On IOException, namesIndexFile keeps its previous value, which is null when called from
 		// traverseAllHeaps.
 		System.err.println("JFOR003: Error creating NamesIndex");
 		e.printStackTrace();
 	}	
	
	// if complete is false here - it's a sign that the mapfile was missing, out-of-date or corrupted
    if (!names_index_built)
    {	
      theOutput.add("Invalid or non-existent class names index file - scanning the dump");
      that.cpr.output(theOutput);
      theOutput.clear();

    }
    
     DvUtils.writetoTrace("Exit:1 DvObjectsCommands.openNamesIndexFile()");
   }


  /**
    * analysis of specific object instance - FIXME currently unimplemented
   */
  public void objectAnalyze() {
     DvUtils.writetoTrace("Entry:DvObjectsCommands.objectAnalyze()");
     DvUtils.writetoTrace("Exit:1 DvObjectsCommands.objectAnalyze()");
    return;
  }


 /**
   * checkForKnownObject
   * @param addr
   * @return boolean containing true or false depending if this address is known object
  */
  public static boolean checkForKnownObject(long addr)
  {
   // Forwards to the checkForKnownObject(Long) of whichever plugin
   // DvUtils.findMethodForCurrentSuffix returns. That plugin and its Method are found on the first
   // call and kept in ckoCP and ckoMethod for every later call until reset() clears them.
   // heapsNeedRetraversal does not clear them.
   DvUtils.writetoTrace("Entry:DvObjectsCommands.checkForKnownObject(long)");
   boolean bRet = false;

   //get the command plugin we are running on
   if ( ckoCP == null) {
     Class[] cs = new Class[1];
     // longClass is shared with getObjectLength. The lookup asks for a method taking
     // java.lang.Long, not the primitive long.
     Class c = longClass;
     if ( c == null) {
     try {
      c = Class.forName("java.lang.Long");
     }
     catch ( ClassNotFoundException e){
       throw new NoClassDefFoundError(e.getMessage());
     }

     longClass = c;
    }

  cs[0] = c;

  Vector v = DvUtils.findMethodForCurrentSuffix("checkForKnownObject", cs);
  ckoCP     = (CommandPlugin) v.get(0);
  ckoMethod = (Method)        v.get(1);
  }

  try {
    Long tempLong = new Long (addr);
    // Any exception from this call, including a cast failure on the result, is traced, and bRet
    // stays false.
    Boolean tRetBoolean = (Boolean) ckoMethod.invoke(ckoCP,tempLong);
    bRet = tRetBoolean.booleanValue();
  }
  catch (Exception e) {
    DvUtils.trace("*** Exception using checkForKnownObject supporting " + DvUtils.getSuffix(),0,true);
    String s = e.toString();
    DvUtils.trace(s,0,true);
  }
   DvUtils.writetoTrace("Exit:1 DvObjectsCommands.checkForKnownObject(long)");

  return bRet;
  }

 /**
   * Determines if address in question is part of an object (or covered by an object)
   * Summary of how it works:
   * <pre>
   * For the case of checking to see if our address is a field of an object. We look backwards
   * in even 8 byte blocks from our address for a known object. If at preceding address X we
   * find a known object, we move forward by the length of the object to see if we land beyond
   * the address in question (A). If so, A is covered by the object that starts at X.
   *</pre>
   * It also reports registered monitors, inflated monitors and threads at the address.
   * 
   * @param <code>DvAddress addr</code> - address in question
   * @param <code>String key</code> - a copy of the address thats been analysed eg "0x10000250"
   * @param <code>DvDump dump</code> - the dump itself - used to access the dump architecture
   * @return <code>String</code> - summary containg answer
  */

  public String whatIs(DvAddress addr, String key,DvDump dump){

    DvUtils.writetoTrace("Entry:DvObjectsCommands.whatIs(DvAddress, String, DvDump)");

    String retString = null;

    // A null address returns null, not a message.
    if (addr == null) 
    {
    }
    else 
    {
        // Before a traversal only this notice is returned. The heap, monitor and thread checks
        // below all sit in the other branch.
        if (!heapsTraversed) 
        {
          retString = "  DvObjectsCommands: Unable to establish if " +key + " is an object in a heap ...\n"
          			+ "    as heaps not yet traversed (run \"dis os\" and retry)";
         }
        else 
        {
          boolean bDetermineObject = false;
          retString="";
		
		  long x = addr.getAddressAsLong();
		  
    	  // is the address within a heap
          String heapName = scanner.establishHeapName(x) ;
          if (heapName != null) {
            retString = retString =  retString  + "  \"" + key + "\" is in heap \"" + heapName + "\"";
            bDetermineObject = true;
          }
          else {
            retString = retString =  retString + "  \"" + key + "\" is not within a heap ";
          }

    	  // if we found a heap - find an object covering this heap location
          if (bDetermineObject) 
          {  

		    // some initialisations ...
            boolean bItsAnObject = false;
            boolean bItsAnObjectLength = false;
            boolean bItsAnOffsetIntoAnObject = false;

            // heap addresses must be at 8-byte boundries - so check for these first
            if (0 == x % 8) 
            {
              if ( checkForKnownObject(x-ptrLength) )	{ 
                retString = retString + "\n Its a known object (use \"dis obj ";
		        if (!key.startsWith("0x") ) { retString = retString + "0x";}
		        retString = retString + key + "\" to view it)";
		        bItsAnObject = true;
		      }
              // Here x itself is the lookup key, so x is the length field and the body starts one
              // pointer later. For example, x 0x2000 with 8-byte pointers suggests "dis obj
              // 0x2008".
              if ( checkForKnownObject(x) )	{ 
                retString = retString + "\n It addresses length field of known object (use \"dis obj " 
                			+ "0x"+Long.toHexString(x+ptrLength) + "\" to view it)";
		        bItsAnObjectLength = true;
              }
            }
            else if (0 == x % 4) 
            {
              // On 32-bit dumps, a 4-aligned address between 8-byte boundaries is tested as a
              // length field. With 4-byte pointers, (x+4)-ptrLength equals x, so x 0x1004 is
              // looked up as 0x1004 and its body is shown at 0x1008.
              if (!DvUtils.is64BitSystem( dump.getArchitecture() ))	
              {
                if ( checkForKnownObject((x+4)-ptrLength) )	{
                  retString = retString + "\n It addresses length field of known object (use \"dis obj " 
                			+ " 0x"+Long.toHexString(x+4)+ "\" to view it)";
                  bItsAnObjectLength = true;
		        }
              }
            }

            if (bItsAnObjectLength || bItsAnObject) 
            {
              //  its all accounted for
            }
            else 
            {
              // we need to find an object covering this location ...
		      long searchAddress = x - x % 8;
		      boolean bFoundOne = false;
		      // The walk stops after 4096 steps, that is 32768 bytes below the start point. An
		      // object that starts further back is reported as not found.
		      for(int i=0;i<4096 && !bFoundOne ;i++) 
		      {
		        if (checkForKnownObject(searchAddress-ptrLength)) 
		        {
                    bFoundOne = true;
		        } 
		        else 
		        {
                    searchAddress-=8;
		        }
		      }
		      
		      if (bFoundOne){
		          DvObject o = scanner.getObjectDetails(searchAddress - ptrLength );
		          // The object starts at searchAddress - ptrLength and covers x only if start plus
		          // length lies beyond x. For example, start 0xFF8 with length 0x20 ends at
		          // 0x1018, so 0x1010 is covered at offset 0x10 from searchAddress.
		          if ( (searchAddress - ptrLength + o.length) > x) 
		          {
				    retString=retString                   + "\n found object (" + o.objectName + ")"  
				                                          + " at " + Long.toHexString(searchAddress) 
				                                          + " (length:"+o.length+")"
				                                          + "\n\t....that covers this address (offset 0x" + Long.toHexString(x-searchAddress) + ")";
		   		  }
		   		  else 
		   		  {
				    retString=retString                   + "\n nearest object (" + o.objectName + ")"  
				                                          + " at " + Long.toHexString(searchAddress)
				                                          + " (length:"+o.length+")" 
				                                          + "\n\t....but it does not cover this address";
		   		  }
		      } 
		      else 
		      {		
                retString = retString  + "\n Couldn't find an object covering " + "\"" + key + "\"";
		      }
	        }       
	      }
	      // Registered monitors, inflated monitors and threads are matched whether or not the
	      // address lies in a heap.
	      Vector regMonList = DvMonitorsRepository.getRegMonListVector();
	            
	      if (regMonList.size() != 0){

          for (int regMonNo = 0; regMonNo < regMonList.size(); regMonNo++)
          {           
            DvMonitor regMonDetails = (DvMonitor) regMonList.elementAt(regMonNo);
            if (addr.getAddressAsLong() == regMonDetails.getAddress())
            { 
              retString = retString + "\n Its an registered Monitor"+ "\n";
              retString = retString + "    name    " +regMonDetails.getName()+ "\n";
              retString = retString + "    to view registered monitor use \"dis lr 0x" + 
                                                Long.toHexString(regMonDetails.getAddress()) + "\"" + "\n";
              retString = retString + "    to view sys_mon use \"for 0x" + 
                                                Long.toHexString(regMonDetails.getSysMon()) + " as sys_mon\"" + "\n";
              if ( 0 != regMonDetails.getOwnerAddress())
              {
                  retString = retString + "    locked by thread \"" + regMonDetails.getOwnerName()+ "\"" + "\n";
              }
		      if (0 < regMonDetails.getWaiterSize())
             	  {
                	  retString = retString + "    Waiting to be notified:"+ "\n";
                  	 for (int index = 0; index < regMonDetails.getWaiterSize(); index++)
                  	 {   
                  	   retString = retString + "         \"" + regMonDetails.getWaiterName(index) + "\"" + "\n";
                  	 }
             	  }
		     }
       }
	   }
	   Vector inflMonList = DvMonitorsRepository.getInflMonListVector();
	            
       if (inflMonList.size() != 0){

        for (int inflMonNo = 0; inflMonNo < inflMonList.size(); inflMonNo++)
        {           
          DvMonitor theInflMonDetails = (DvMonitor) inflMonList.elementAt(inflMonNo);
          if (addr.getAddressAsLong() == theInflMonDetails.getAddress())
          { 
            retString = retString + "\n Its an inflated Monitor"+ "\n";
            retString = retString + "    object    " +theInflMonDetails.getObjectName()+ "\n";
            retString = retString + "    to view infl_mon use \"for 0x" + 
                                                Long.toHexString(theInflMonDetails.getAddress()) + " as infl_mon\"" + "\n";
            retString = retString + "    to view sys_mon use \"for 0x" + 
                                                Long.toHexString(theInflMonDetails.getSysMon()) + " as sys_mon\"" + "\n";
            if ( 0 != theInflMonDetails.getOwnerAddress())
            {
              retString = retString + "    inflated locked by thread \"" + theInflMonDetails.getOwnerName()+ "\"" + "\n";
            }
            else
            {
              retString = retString + "    WARNING will not show flat locks!! because it is a inflated monitor" + "\n";
            }
            if (0 < theInflMonDetails.getWaiterSize())
           	  {
              	  retString = retString + "    Waiting to be notified:"+ "\n";
                  for (int index = 0; index < theInflMonDetails.getWaiterSize(); index++)
                  {
                    retString = retString + "         \"" + theInflMonDetails.getWaiterName(index) + "\"" + "\n";
                  }
           	  }
		   }
       }
}


        int numThreads = DvThreadDetails.getThreadCount();
            
        if (numThreads != 0){

           for (int threadNo = 0; threadNo < numThreads; threadNo++)
           {
             Object theThread = DvThreadDetails.getThreadDetailsByPosition(threadNo);
             // Thread IDs are compared as bare lower-case hex, without "0x".
             if ( DvThreadDetails.getThreadID(theThread).equals(Long.toHexString(addr.getAddressAsLong())))
             { 
               retString = retString + "\n Its a thread"+ "\n";
               retString = retString + "    name    " +DvThreadDetails.getThreadName(theThread)+ "\n";
               retString = retString + "    to view thread use \"dis thread "
               					+ DvThreadDetails.getThreadID(theThread) + "\"\n";            
              }
            }
        }

     }
    }


     DvUtils.writetoTrace("Exit:1 DvObjectsCommands.whatIs(DvAddress, String, DvDump)");
     return retString;

   }

   /**
    * used by the javacore class to get information for an address<br>
     * @param objAddress
     * @return String
    */
  public static String getObjectDetailsAsString(long objAddress){

    DvObject o = scanner.getObjectDetails(objAddress);
    StringBuffer sb = new StringBuffer(o.toString());

    // Unlike showObjects, no output Vector is passed to getInstanceValues here.
    sb.append(DvClassCommands.getInstanceValues(o.address,o.objectName,DvConsole.theDump,null));

    return sb.toString();
   }

   /**
     * return the length of the object as recorded in the dump
     * @param objAddress
     * @return long - length of object
     */
  public static long getObjectLength(long objAddress){

    // Same cached-lookup pattern as checkForKnownObject. Any failure in the call leaves the result
    // 0, so a length of 0 cannot be told apart from a failed call.
    long objLength = 0L;

    //get the command plugin we are running on
    if ( golCP == null) {
      Class[] cs = new Class[1];
      Class c = longClass;
      if ( c == null) {
      try {
        c = Class.forName("java.lang.Long");
      }
      catch ( ClassNotFoundException e){
        throw new NoClassDefFoundError(e.getMessage());
      }
      longClass = c;
      }

      cs[0] = c;

      Vector v = DvUtils.findMethodForCurrentSuffix("getObjectLength", cs);
      golCP     = (CommandPlugin) v.get(0);
      golMethod = (Method)        v.get(1);
    }

    try {
      Long tempLong = new Long (objAddress);
      Long tRetLong = (Long) golMethod.invoke(golCP,tempLong);
      objLength = tRetLong.longValue();
    }
    catch (Exception e) {
      DvUtils.trace("*** Exception trying to find getObjectLength supporting " + DvUtils.getSuffix(),0,true);
      String s = e.toString();
      DvUtils.trace(s,0,true);
    }

    return objLength;

  }
   
}
