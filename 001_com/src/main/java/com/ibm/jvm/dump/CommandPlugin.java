/*
 * Runs one dump-viewer command on its own thread. A subclass is set up through the setters with
 * its verb, modifier, parameters, optional enhancer words and a reflective Method, and run invokes
 * that Method on the plugin itself. Observers registered through addObserverToResponse receive
 * output via the shared CommandPluginResponse. After the Method returns, the thread keeps polling
 * until setForcedEnd(true) is called, and getInProgress turns false only after that.
 */
package com.ibm.jvm.dump;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;

abstract class CommandPlugin extends Thread
{
  protected String    verb = null ;               // What verb do we use to invoke
  protected String    verbModifier = null ;       // Verb modifier (or second part)

  /**
   * This is built only when setParamString ran before setVerbModifier. It holds the untrimmed
   * modifier, a space, then the parameters.
   */
  protected String    verbModifierForFind = null ;// Verb modifier (for find only!)

  protected String    seperator = null ;
  protected String    paramString ;               // Unparsed Parameters
  protected Method    method ;                    // Method in plugin class
  protected Vector    enhancers = null ;          // Enhancer names

  /**
   * Both flags are volatile because other threads set forcedEnd and poll cpInProgress while run
   * executes.
   */
  protected volatile boolean forcedEnd = false ;    // Set true if we want to kill thread.
  protected volatile boolean cpInProgress = true ;  // Set false if the command is completed
  protected CommandPluginResponse cpr ;
  protected DvDump    theDump = null ;

  public  CommandPlugin ( ){ cpr  = new CommandPluginResponse() ; }

  public void addObserverToResponse( Observer o ) { cpr.addObserver( o ); }
  public void setTheDump( DvDump dump ) { theDump = dump ; }

  public void setVerb( String theVerb ) { verb = theVerb; }

  public void setVerbModifier ( String theModifier )
  {
    if ( null != theModifier )
    {
      // Order matters: modifier "objects" after parameters "0x10" gives "objects 0x10". If the
      // parameters are still null, the find string keeps its earlier value.
      if (null != paramString) {
        verbModifierForFind = theModifier + " " + paramString ;
      }
      verbModifier = theModifier.trim();
    }
    else verbModifier = null ;
  }

  public void setSeperator ( String theSeperator )
  {
    if ( null != theSeperator ) seperator = theSeperator; else seperator = null;
  }


  public void setForcedEnd( boolean newState ) { forcedEnd = newState ; }

  public boolean getInProgress() { return cpInProgress; }

  public void  setMethod( Method theMethod ) { method = theMethod ; }

  public void setParamString ( String theString )
  {
    if ( null != theString ) paramString = theString.trim() ; else paramString = null ;
  }

  /**
   * Splits on whitespace, so "A b" yields two entries. Each non-null call replaces the list, and
   * null leaves the previous list untouched.
   */
  public void setEnhancers( String enhancerList )
  {
    if ( null != enhancerList )
    {
      enhancers = new Vector() ;
      StringTokenizer enhanceTokens = new StringTokenizer( enhancerList );
      int enhanceCount = enhanceTokens.countTokens() ;
      String thisToken ;

      for ( int i=0 ; i < enhanceCount ; i++ )
      {
        thisToken = enhanceTokens.nextToken() ;
        enhancers.add( thisToken ) ;
      }
    }
  }


  public abstract String pluginName() ;
  public abstract String [] getSyntax() ;
  public abstract String [] guiPopupSyntax() ;

  public String help() {return "No help: method help not overidden in " + pluginName() ; }

  public String help( String subject )
  { return "No help: method help not overidden in " + pluginName() ; }


  /**
   * Returns false once any configured enhancer is missing from enhanceChars, comparing trimmed
   * upper-case text. For example, enhancers "x" and "Y" pass against {"X","y"} but fail against
   * {"x"}. A null array or an empty list yields true, and setEnhancers must have run first.
   */
  public boolean enhancersCheck( String [] enhanceChars )
  {
    boolean rc = true ;

    if ( null != enhanceChars )
      if ( 0 != enhancers.size() )
      {
        for ( int j=0 ; j < enhancers.size() ; j++ )
        {
          String thisEnhancer = ((String)enhancers.elementAt( j )).trim().toUpperCase() ;
          boolean enhanceMatch = false ;
          for ( int k=0 ; k < enhanceChars.length && false == enhanceMatch ; k++ )
            if ( enhanceChars[ k ].trim().toUpperCase().equals( thisEnhancer ) )
              enhanceMatch = true ;
          if ( false == enhanceMatch)
          {
            j = enhancers.size() ;
            rc = false ;
          }
        }
      }
    return rc ;
  }

  /**
   * This is a case-insensitive lookup where a null name yields false. Like enhancersCheck, it
   * needs setEnhancers to have run first.
   */
  public boolean enhancerIsPresent( String enhancerName )
  {
    boolean rc = false ;

    if ( null != enhancerName )
      if ( 0 != enhancers.size() )
      {
        for ( int j=0 ; j < enhancers.size() && false == rc ; j++ )
        {
          String thisEnhancer = ((String)enhancers.elementAt( j )).trim().toUpperCase() ;
          if ( enhancerName.trim().toUpperCase().equals( thisEnhancer ) )
            rc = true ;
        }
      }
    return rc ;
  }

  public void run()
  {
    forcedEnd = false ;
    cpInProgress = true ;

    try
    {
      // The null argument list means the Method must take no parameters. It is invoked on this
      // plugin, so it must belong to the subclass.
      method.invoke( this, null ) ;
    }
    catch ( IllegalAccessException e )
    {
      String im = e.getMessage();
      if ( null != im ) { System.err.println( im ) ;  e.printStackTrace( System.out ); };
      forcedEnd = true ;
    }
    catch ( InvocationTargetException itex )
    {
      System.err.println("InvocationTargetException!!! method = " + method ) ;
      System.err.println("Target stack trace:");
      itex.getTargetException().printStackTrace();
      String im = itex.getMessage();
      if ( null != im ) System.out.println( im ) ;
      System.err.println( "Our stack trace:" );
      itex.printStackTrace( System.out );
      forcedEnd = true ;
    }
    // Both error paths set forcedEnd, so this wait is skipped. Otherwise setForcedEnd(true) must
    // be called or the thread never finishes.
    while( false == forcedEnd ) try { Thread.sleep( 500 ); } catch( InterruptedException in ){ System.out.println("\nInterruptedException"); }

    forcedEnd    = false ;
    cpInProgress = false ;
  }

  public String toString()
  {
    String rc = "\n Method:" + method + "\n paramString:" +paramString + "\n verb:" + verb +
            "\n verbModifier:" + verbModifier + "\n seperator:" + seperator ;
    return rc ;
  }
}
