/*
 * Backs the javax.rmi.CORBA.Util facade for RMI-IIOP: it turns CORBA system exceptions into RMI
 * remote exceptions, reads and writes anys and remote or abstract references, tracks which Tie
 * serves each exported target, caches class codebases, and copies call arguments and results.
 * Exported targets live in the shared static exportedServants table, which registerTarget,
 * unexportObject and getTie touch only while holding that target's lock. A keep-alive thread is
 * started when a new target is registered and none is running, and is stopped when unexporting
 * empties the table. Copies are made by writing values to an ORB output stream and reading them
 * back in the same order, while references, exceptions and immutable values are handled apart from
 * the stream. The static copy helpers reach the instance hook passByReference through the most
 * recently constructed instance.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jvm.ExtendedSystem;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.MPIdentityHashtable;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.rmi.AccessException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.rmi.UnexpectedException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.UtilDelegate;
import javax.rmi.CORBA.ValueHandler;
import javax.transaction.InvalidTransactionException;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.DynamicImplementation;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSACTION_REQUIRED;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableServer.Servant;

public class UtilDelegateImpl implements UtilDelegate {
   /**
    * Used as the trace source by the static helpers, which have no this to pass to the logger.
    */
   static final String thisClassName = "com.ibm.CORBA.iiop.UtilDelegateImpl";
   /**
    * Non-null only between startKeepAliveThread and stopKeepAliveThread; registerTarget starts the
    * thread when this is null, and unexportObject stops it once the last target is removed.
    */
   private static KeepAlive keepAlive = null;
   /**
    * Maps each exported target to its Tie; every access in this class goes through
    * lock(target)/unlock(target) on the same key, so register, unexport and lookup of one target
    * do not interleave.
    */
   private static MPIdentityHashtable exportedServants = new MPIdentityHashtable(31);
   /**
    * Maps a class to its codebase string, or to NULL_OBJECT for a class with none, because a
    * Hashtable cannot hold null values; the first answer stored for a class is returned for it
    * from then on.
    */
   private static Hashtable codeBaseCache = new Hashtable();
   // marks classes without a codebase in codeBaseCache
   private static Object NULL_OBJECT = new Object();
   /**
    * Set by each constructor call, so the last instance built is the one whose passByReference the
    * static copy methods consult; while it is null they copy.
    */
   private static UtilDelegateImpl utilDelegate = null;
   /**
    * Class objects for the types used in identity checks below, resolved lazily by class$ on first
    * use and then reused.
    */
   static Class objectClass;
   static Class stringClass;
   static Class integerClass;
   static Class longClass;
   static Class booleanClass;
   static Class byteClass;
   static Class characterClass;
   static Class floatClass;
   static Class doubleClass;
   static Class shortClass;

   /**
    * Registers this instance as utilDelegate; constructing another one replaces it.
    */
   public UtilDelegateImpl() {
      utilDelegate = this;
   }

   /**
    * Unwraps UnknownException by the type of the exception it carries; any other system exception
    * becomes a message of its short class name, hex minor code and completion status, mapped to
    * the RemoteException subtype matching its CORBA type.
    */
   public final RemoteException mapSystemException(SystemException detail) {
      RemoteException remoteEx = null;
      if (detail instanceof UnknownException) {
         Throwable originalEx = ((UnknownException)detail).originalEx;
         if (originalEx instanceof Error) {
            return new ServerError("Error occurred in server thread", (Error)originalEx);
         } else if (originalEx instanceof RemoteException) {
            return new ServerException("RemoteException occurred in server thread", (Exception)originalEx);
         } else if (originalEx instanceof RuntimeException) {
            // A server-side RuntimeException is rethrown to the caller rather than wrapped, with
            // its stack trace refilled first so it records the point of rethrow in this thread.
            originalEx.fillInStackTrace();
            throw (RuntimeException)originalEx;
         } else return originalEx instanceof Exception ? new UnexpectedException("Exception occurred in server thread", (Exception)originalEx) : new RemoteException("Throwable occurred in server thread", originalEx);
      } else {
         String name = detail.getClass().getName();
         // Keeps only the simple class name, e.g. org.omg.CORBA.MARSHAL becomes MARSHAL.
         name = name.substring(name.lastIndexOf(46) + 1);
         String completion;
         // CompletionStatus values 0 and 1 read as Yes and No; anything else reads as Maybe.
         switch(detail.completed.value()) {
         case 0:
            completion = "Yes";
            break;
         case 1:
            completion = "No";
            break;
         default:
            completion = "Maybe";
         }

         // For a MARSHAL with minor 0x10 and status value 1 this gives "CORBA MARSHAL 0x10 No".
         String message = "CORBA " + name + " 0x" + Integer.toHexString(detail.minor) + " " + completion;
         if (detail instanceof COMM_FAILURE) {
            return new MarshalException(message, detail);
         } else if (detail instanceof INV_OBJREF) {
            // NoSuchObjectException and the transaction exceptions below take only a message, so
            // the system exception is attached through the public detail field instead of a
            // constructor.
            remoteEx = new NoSuchObjectException(message);
            remoteEx.detail = detail;
            return remoteEx;
         } else if (detail instanceof NO_PERMISSION) {
            return new AccessException(message, detail);
         } else if (detail instanceof MARSHAL) {
            return new MarshalException(message, detail);
         } else if (detail instanceof OBJECT_NOT_EXIST) {
            remoteEx = new NoSuchObjectException(message);
            remoteEx.detail = detail;
            return remoteEx;
         } else if (detail instanceof TRANSACTION_REQUIRED) {
            remoteEx = new TransactionRequiredException(message);
            remoteEx.detail = detail;
            return remoteEx;
         } else if (detail instanceof TRANSACTION_ROLLEDBACK) {
            remoteEx = new TransactionRolledbackException(message);
            remoteEx.detail = detail;
            return remoteEx;
         } else if (detail instanceof INVALID_TRANSACTION) {
            remoteEx = new InvalidTransactionException(message);
            remoteEx.detail = detail;
            return remoteEx;
         } else {
            // BAD_PARAM is reported as a MarshalException whose cause is either the system
            // exception itself or, for the minor code noted below, a NotSerializableException
            // carrying its message.
            if (detail instanceof BAD_PARAM) {
               Exception cause = detail;
               // OMG standard minor code 6 is reported as a NotSerializableException
               if (detail.minor == 1330446342) {
                  cause = new NotSerializableException(detail.getMessage());
               }

               cause = new MarshalException(message, cause);
               return (RemoteException)cause;
            } else {
               // Types not matched above go through the mapSystemExceptionExtra hook; a failure
               // inside it is traced and ignored, except ThreadDeath, which keeps propagating so
               // the thread can end.
               try {
                  remoteEx = this.mapSystemExceptionExtra(message, detail);
               } catch (Throwable t) {
                  if (t instanceof ThreadDeath) {
                     throw (ThreadDeath)t;
                  }

                  if (t instanceof Exception) {
                     ORBRas.orbTrcLogger.exception(4104L, this, "mapSystemException:244", (Exception)t);
                  } else {
                     ORBRas.orbTrcLogger.trace(4104L, this, "mapSystemException:248", t.getMessage(), t);
                  }
               }

               // With no hook result the fallback is a plain RemoteException; a hook result gets
               // the original exception as its detail.
               if (remoteEx == null) {
                  remoteEx = new RemoteException(message, detail);
               } else {
                  remoteEx.detail = detail;
               }

               return remoteEx;
            }
         }
      }
   }

   /**
    * Returns null here, which sends every unmatched system exception to the plain RemoteException
    * fallback; being protected, it can be overridden to return a more specific type.
    */
   protected RemoteException mapSystemExceptionExtra(String message, SystemException detail) {
      return null;
   }

   /**
    * CDR streams write the value directly; any other stream gets an Any whose contents are chosen
    * by the type of the Utility.autoConnect result.
    */
   public final void writeAny(OutputStream stream, Object obj) {
      if (stream instanceof CDROutputStream) {
         ((CDROutputStream)stream).writeAnyOpt(obj);
      } else {
         org.omg.CORBA.ORB orb = stream.orb();
         Any any = orb.create_any();
         Object connected = Utility.autoConnect(obj, orb, false);
         // A null result is written as an Any carrying only the abstract base TypeCode and no
         // value.
         if (connected == null) {
            any.type(CDROutputStream.abstractBaseTC);
         } else if (connected instanceof org.omg.CORBA.Object) {
            any.insert_Object((org.omg.CORBA.Object)connected);
         } else if (connected instanceof Serializable) {
            any.insert_Value((Serializable)connected);
         } else {
            // Anything that is neither a CORBA object nor Serializable is passed by class name to
            // Utility.throwNotSerializableForCorba before the Any is written.
            Utility.throwNotSerializableForCorba(obj.getClass().getName());
         }
         stream.write_any(any);
      }
   }

   /**
    * Mirrors writeAny: CDR streams decode directly; otherwise an object-reference Any yields a
    * CORBA object and any other kind is extracted as a value.
    */
   public final Object readAny(InputStream stream) {
      if (stream instanceof CDRInputStream) {
         return ((CDRInputStream)stream).readAnyOpt();
      } else {
         Any any = stream.read_any();
         // 14 is TCKind tk_objref
         if (any.type().kind().value() == 14) {
            return any.extract_Object();
         } else {
            return any.extract_Value();
         }
      }
   }

   public final void writeRemoteObject(OutputStream stream, Object obj) {
      // The autoConnect result is cast to a CORBA object, so a result of any other type fails with
      // ClassCastException here.
      stream.write_Object((org.omg.CORBA.Object)Utility.autoConnect(obj, stream.orb(), false));
   }

   /**
    * The connected result is handed to write_abstract_interface, so it may be a reference or a
    * value; the stream must be a CORBA 2.3 portable OutputStream for the cast to succeed.
    */
   public final void writeAbstractObject(OutputStream stream, Object obj) {
      org.omg.CORBA.ORB orb = stream.orb();
      Object connected = Utility.autoConnect(obj, orb, false);
      ((org.omg.CORBA_2_3.portable.OutputStream)stream).write_abstract_interface(connected);
   }

   /**
    * Records the tie for target only when no tie is found for it yet; a second call for the same
    * target leaves the first tie in place and does not call setTarget on the new one.
    */
   public final void registerTarget(Tie tie, Remote target) {
      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.entry(4100L, this, "registerTarget:412", tie != null ? tie.getClass() : null, target != null ? target.getClass() : null);
      }

      exportedServants.lock(target);
      if (this.lookupTie(target) == null) {
         exportedServants.put(target, tie);
         tie.setTarget(target);
         // The first registration, or the first after the table emptied and the thread was
         // stopped, starts the keep-alive thread.
         if (keepAlive == null) {
            this.startKeepAliveThread();
         }
      }

      exportedServants.unlock(target);
      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.exit(4100L, this, "registerTarget:441");
      }

   }

   /**
    * Removes target's tie, detaches and deactivates it, and stops the keep-alive thread once no
    * targets remain; a target never registered just releases the lock and returns.
    */
   public final void unexportObject(Remote target) {
      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.entry(4100L, this, "unexportObject:459", target != null ? target.getClass() : null);
      }

      exportedServants.lock(target);
      // The tie is looked up before removal because remove's return value is used only to tell
      // whether anything was registered.
      Tie tie = this.lookupTie(target);
      Object removed = exportedServants.remove(target);
      if (removed == null) {
         exportedServants.unlock(target);
         if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "unexportObject:471");
         }

      } else {
         try {
            // The listed CORBA and RMI exceptions from detaching or deactivating are dropped, so
            // unexporting still completes, checks for an empty table and releases the lock.
            tie.setTarget((Remote)null);
            tie.deactivate();
         } catch (BAD_OPERATION e) {
         } catch (BAD_INV_ORDER e) {
         } catch (OBJ_ADAPTER e) {
         } catch (OBJECT_NOT_EXIST e) {
         } catch (NoSuchObjectException e) {
         }

         if (exportedServants.isEmpty()) {
            this.stopKeepAliveThread();
         }

         exportedServants.unlock(target);
         if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "unexportObject:497");
         }

      }
   }

   /**
    * Reads under the target's lock so it sees a registration or removal either fully done or not
    * started; the finally releases the lock even if the lookup throws.
    */
   public final Tie getTie(Remote target) {
      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.entry(4100L, this, "getTie:512", target != null ? target.getClass() : null);
      }

      exportedServants.lock(target);
      try {
         return this.lookupTie(target);
      } finally {
         exportedServants.unlock(target);
         if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "getTie:527");
         }
      }
   }

   /**
    * Callers hold target's lock. A direct hit by key wins; otherwise a Tie passed in place of its
    * target resolves to itself when the table reports containing it, and null means not exported.
    */
   private Tie lookupTie(Remote target) {
      Tie tie = (Tie)exportedServants.get(target);
      if (tie == null) {
         if (target instanceof Tie) {
            if (exportedServants.contains(target)) {
               tie = (Tie)target;
            }
         }
      }

      return tie;
   }

   public final ValueHandler createValueHandler() {
      return ValueHandlerPool.createValueHandler();
   }

   /**
    * JDKBridge is asked every time, but for a non-null class a cached answer overrides its result,
    * so the first codebase seen for a class, or the lack of one, sticks; a null class bypasses the
    * cache.
    */
   public final String getCodebase(Class clazz) {
      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.entry(4100L, this, "getCodebase:568", clazz);
      }

      String codebase = JDKBridge.getCodebase(clazz);
      if (clazz != null) {
         Object cached = codeBaseCache.get(clazz);
         if (cached != null) {
            // NULL_OBJECT stands for a cached null, since get returning null already means no
            // entry.
            if (cached == NULL_OBJECT) {
               codebase = null;
            } else {
               codebase = (String)cached;
            }
         } else if (codebase == null) {
            codeBaseCache.put(clazz, NULL_OBJECT);
         } else {
            codeBaseCache.put(clazz, codebase);
         }
      }

      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.exit(4100L, this, "getCodebase:592", codebase);
      }

      return codebase;
   }

   /**
    * Delegates class resolution, including any use of remoteCodebase and loader, to JDKBridge;
    * only entry is traced.
    */
   public Class loadClass(String className, String remoteCodebase, ClassLoader loader) throws ClassNotFoundException {
      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.entry(4100L, this, "loadClass:620", className, remoteCodebase);
      }

      return JDKBridge.loadClass(className, remoteCodebase, loader);
   }

   /**
    * Asks the stub itself; a system exception raised by the check is traced and rethrown as the
    * matching RemoteException through the Util facade.
    */
   public final boolean isLocal(Stub stub) throws RemoteException {
      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.entry(4100L, this, "isLocal:644", stub != null ? stub.getClass() : null);
      }

      try {
         boolean local = stub._is_local();
         if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "isLocal:653", String.valueOf(local));
         }

         return local;
      } catch (SystemException e) {
         ORBRas.orbTrcLogger.exception(4104L, this, "isLocal:661", e);
         throw Util.mapSystemException(e);
      }
   }

   /**
    * SystemException is tested before RuntimeException because it is a subclass of it; other
    * RuntimeExceptions are rethrown unwrapped, and remaining checked exceptions become
    * UnexpectedException holding only the text of orig.
    */
   public final RemoteException wrapException(Throwable orig) {
      if (orig instanceof SystemException) {
         return this.mapSystemException((SystemException)orig);
      } else if (orig instanceof Error) {
         return new ServerError("Error occurred in server thread", (Error)orig);
      } else if (orig instanceof RemoteException) {
         return new ServerException("RemoteException occurred in server thread", (Exception)orig);
      } else if (orig instanceof RuntimeException) {
         throw (RuntimeException)orig;
      } else {
         return new UnexpectedException(orig.toString());
      }
   }

   /**
    * A null array or ORB throws NullPointerException. When the ORB is a com.ibm.rmi.corba.ORB with
    * its copy-object proxy flag set, the same array is returned uncopied; otherwise
    * copyObjectsByProxy copies with no loader, types or holders.
    */
   public final Object[] copyObjects(Object[] objects, org.omg.CORBA.ORB orb) throws RemoteException {
      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.entry(4100L, this, "copyObjects:719");
      }

      if (objects != null && orb != null) {
         boolean copyByProxy = false;
         if (orb instanceof com.ibm.rmi.corba.ORB) {
            copyByProxy = ((com.ibm.rmi.corba.ORB)orb).getCopyObjectProxyFlag();
         }

         if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "copyObjects:732", "copyByProxy=" + copyByProxy);
         }

         return copyByProxy ? objects : copyObjectsByProxy(objects, orb, (ClassLoader)null, (Class[])null, (Object[])null);
      } else {
         throw new NullPointerException("Null reference encountered in copyObjects (1)");
      }
   }

   /**
    * Same rules as copyObjects for one value, except that a null obj is allowed and comes back
    * null from copyObjectByProxy; only a null ORB throws.
    */
   public final Object copyObject(Object obj, org.omg.CORBA.ORB orb) throws RemoteException {
      if (ORBRas.isTrcLogging) {
         ORBRas.orbTrcLogger.entry(4100L, this, "copyObject:762", obj != null ? obj.getClass() : null);
      }

      if (orb == null) {
         throw new NullPointerException("Null reference encountered in copyObjects (2)");
      } else {
         boolean copyByProxy = false;
         if (orb instanceof com.ibm.rmi.corba.ORB) {
            copyByProxy = ((com.ibm.rmi.corba.ORB)orb).getCopyObjectProxyFlag();
         }

         if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "copyObject:776", "copyByProxy=" + copyByProxy);
         }

         return copyByProxy ? obj : copyObjectByProxy(obj, orb, (ClassLoader)null, (Class)null, (Streamable)null);
      }
   }

   /**
    * Hook for the copy methods: returning true lets a value that is not a reference, exception or
    * immutable type skip copying when no loader is given; here it returns false, so such values
    * are copied.
    */
   protected boolean passByReference(Object obj, org.omg.CORBA.ORB orb) {
      return false;
   }

   /**
    * Synchronized with the null check so concurrent first registrations start one thread;
    * doPrivileged makes the construction run with this class's permissions rather than the
    * caller's.
    */
   protected synchronized void startKeepAliveThread() {
      if (keepAlive == null) {
         keepAlive = (KeepAlive)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
               return new KeepAlive();
            }
         });
         keepAlive.start();
      }

   }

   /**
    * Clearing the field lets a later registerTarget start a fresh thread.
    */
   protected synchronized void stopKeepAliveThread() {
      if (keepAlive != null) {
         keepAlive.quit();
         keepAlive = null;
      }

   }

   /**
    * Routes the static copy helpers to the instance hook; with no instance constructed yet the
    * answer is false, so values are copied.
    */
   private static boolean doPassByReference(Object obj, org.omg.CORBA.ORB orb) {
      int unused = 1;
      return utilDelegate != null ? utilDelegate.passByReference(obj, orb) : false;
   }

   // true if the holder's public "value" field is null
   private static boolean hasNullValue(final Object holder) throws Exception {
      // Reads the public field named value reflectively under doPrivileged; a holder without such
      // a field throws, and the copy methods turn that into a MarshalException.
      Object value = AccessController.doPrivileged(new PrivilegedExceptionAction() {
         public Object run() throws Exception {
            Class holderClass = holder.getClass();
            Field valueField = holderClass.getField("value");
            return valueField.get(holder);
         }
      });
      return value == null;
   }

   /**
    * Builds a stub of the same class name as resolved through loader and gives it the original's
    * delegate, so both stubs refer to the same remote object.
    */
   private static Object copyStubObject(Object stub, ClassLoader loader, Class type) throws Exception {
      Object copy = null;

      try {
         String stubClassName = stub.getClass().getName();
         copy = Class.forName(stubClassName, false, loader).newInstance();
      } catch (ClassNotFoundException e) {
         // If loader cannot find that class name, the stub class name is derived from the
         // repository ID for type instead, so type must be non-null on this path.
         String stubName = Utility.stubNameFromRepID(RepositoryId.createForAnyType(type));
         copy = Class.forName(stubName, false, loader).newInstance();
      }

      try {
         ((ObjectImpl)copy)._set_delegate(((ObjectImpl)stub)._get_delegate());
      } catch (BAD_OPERATION e) {
         // A stub with no delegate raises BAD_OPERATION; the copy is then returned without one.
         if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exception(4104L, thisClassName, "copyStubObject:896", e);
         }
      }

      return copy;
   }

   /**
    * Servant-side objects are first connected to the ORB if reading their delegate throws
    * BAD_OPERATION, then replaced by a loaded stub, so what gets copied into loader is a stub.
    */
   private static Object copyCORBAObject(Object obj, org.omg.CORBA.ORB orb, ClassLoader loader, Class type) throws Exception {
      if (obj instanceof InvokeHandler || obj instanceof DynamicImplementation || obj instanceof Servant) {
         try {
            ((ObjectImpl)obj)._get_delegate();
         } catch (BAD_OPERATION e) {
            if (orb instanceof com.ibm.rmi.corba.ORB) {
               ((com.ibm.rmi.corba.ORB)orb).internalConnect((org.omg.CORBA.Object)obj);
            } else {
               orb.connect((org.omg.CORBA.Object)obj);
            }
         }

         // A missing stub class ends the copy with ClassNotFoundException, which the callers
         // report as a MarshalException.
         Object stub = Utility.loadStub(obj, null, null, null, true);
         if (stub == null) {
            throw new ClassNotFoundException("Can't load stub for " + obj.getClass().getName());
         }
         obj = stub;
      }

      return copyStubObject(obj, loader, type);
   }

   /**
    * Copies elements in place and returns the array. Exceptions are rebuilt, references are
    * connected and, when loader is given, re-created as stubs visible to loader using
    * types[index], and strings are only flagged. Other values are written to one shared stream in
    * a first pass and read back in a second pass that applies the same tests in the same order, so
    * each read consumes exactly what its element wrote; holders[index], when present, receives the
    * data. With loader null, types is never read.
    */
   public static Object[] copyObjectsByProxy(Object[] objects, org.omg.CORBA.ORB orb, ClassLoader loader, Class[] types, Object[] holders) throws RemoteException {
      if (objects == null) {
         return objects;
      } else {
         boolean hasStrings = false;
         org.omg.CORBA_2_3.portable.OutputStream out = null;
         try {
            if (objectClass == null) {
               objectClass = class$("java.lang.Object");
            }

            // An array whose component type is not Object is replaced by a new Object array
            // holding the same elements, so copies are stored there and the caller's typed array
            // is left untouched; an Object array is itself overwritten.
            if (objects.getClass().getComponentType() != objectClass) {
               Object[] original = objects;
               if (objectClass == null) {
                  objectClass = class$("java.lang.Object");
               }

               objects = (Object[])ExtendedSystem.newArray(objectClass, original.length, original);
               System.arraycopy(original, 0, objects, 0, objects.length);
            }

            int index;
            for(index = 0; index < objects.length; ++index) {
               Object obj = objects[index];
               if (obj != null) {
                  if (obj instanceof SystemException) {
                     if (obj instanceof UnknownException) {
                        // The copy of an UnknownException wraps the same originalEx object.
                        objects[index] = new UnknownException(((UnknownException)obj).originalEx);
                     } else {
                        try {
                           // Other system exceptions are rebuilt through their public String
                           // constructor and given the same minor code and completion status; a
                           // class without that constructor fails here.
                           SystemException original = (SystemException)obj;
                           Class[] paramTypes = new Class[]{stringClass == null ? (stringClass = class$("java.lang.String")) : stringClass};
                           Constructor constructor = original.getClass().getConstructor(paramTypes);
                           SystemException copy = (SystemException)constructor.newInstance(original.getMessage());
                           copy.minor = original.minor;
                           copy.completed = original.completed;
                           objects[index] = copy;
                        } catch (Exception e) {
                           ORBRas.orbTrcLogger.exception(4104L, thisClassName, "copyObjectsByProxy:988", e);
                           throw new UnexpectedException(obj.toString());
                        }
                     }
                  } else if (obj instanceof Remote) {
                     // Remote objects are passed as connected references rather than by value.
                     obj = Utility.autoConnect(obj, orb, true);
                     if (loader != null) {
                        obj = copyStubObject(obj, loader, types[index]);
                     }

                     objects[index] = obj;
                  } else if (obj instanceof String) {
                     // Strings are left in place for now and handled after the loop.
                     hasStrings = true;
                  } else if (obj instanceof org.omg.CORBA.Object) {
                     if (loader != null) {
                        objects[index] = copyCORBAObject(obj, orb, loader, types[index]);
                     }
                  } else if (loader != null || !doPassByReference(obj, orb)) {
                     // The stream is created only when the first value needs it, so an array
                     // holding only references, exceptions, strings and nulls never creates one.
                     if (out == null) {
                        out = (org.omg.CORBA_2_3.portable.OutputStream)orb.create_output_stream();
                        if (out instanceof CDROutputStream) {
                           ((CDROutputStream)out).setCodeSets(((ORB)orb).getCharEncoding(), ((ORB)orb).getWCharEncoding());
                        }
                     }

                     // A non-Serializable value is treated as a Streamable holder, and its
                     // contents are written only when its value field is non-null.
                     if (obj instanceof Serializable) {
                        out.write_value((Serializable)obj);
                     } else if (!hasNullValue(obj)) {
                        ((Streamable)obj)._write(out);
                     }
                  }
               }
            }

            if (out != null) {
               // strings are written after all other values
               if (hasStrings) {
                  for(index = 0; index < objects.length; ++index) {
                     if (objects[index] instanceof String) {
                        out.write_value((String)objects[index]);
                     }
                  }
               }

               // The input stream reads the bytes just written; for a CDR stream the loader set
               // here decides which classes decoded values use.
               org.omg.CORBA_2_3.portable.InputStream in = (org.omg.CORBA_2_3.portable.InputStream)out.create_input_stream();
               if (in instanceof CDRInputStream) {
                  ((CDRInputStream)in).setCodeSets(((ORB)orb).getCharEncoding(), ((ORB)orb).getWCharEncoding());
                  ((CDRInputStream)in).setClassLoader(loader);
               }

               for(index = 0; index < objects.length; ++index) {
                  Object value = objects[index];
                  // Nulls, rebuilt exceptions, references and strings were not written, so they
                  // are kept; the rest must match the first pass test for test, including the
                  // passByReference answer.
                  if (value != null && !(value instanceof SystemException)) {
                     if (!(value instanceof Remote) && !(value instanceof String) && !(value instanceof org.omg.CORBA.Object)) {
                        if (loader != null || !doPassByReference(value, orb)) {
                           Object copy = null;
                           if (value instanceof Serializable) {
                              copy = in.read_value();
                           } else if (holders != null && index < holders.length && holders[index] != null) {
                              if (!hasNullValue(value)) {
                                 ((Streamable)holders[index])._read(in);
                                 copy = holders[index];
                              }
                           } else {
                              // Without a holder, a new instance of the same class, looked up by
                              // name through loader if given, is made with its no-argument
                              // constructor and filled unless the original held null.
                              Class valueClass = value.getClass();
                              if (loader != null) {
                                 valueClass = Class.forName(valueClass.getName(), false, loader);
                              }

                              copy = valueClass.newInstance();
                              if (!hasNullValue(value)) {
                                 ((Streamable)copy)._read(in);
                              }
                           }

                           objects[index] = copy;
                        }
                     } else {
                        objects[index] = value;
                     }
                  } else {
                     objects[index] = value;
                  }
               }

               // Strings are read back in the order written, after all other values: for {"a", 5,
               // "b"} the stream holds 5, "a", "b", so index 1 gets 5, then indexes 0 and 2 get
               // "a" and "b".
               if (hasStrings) {
                  for(index = 0; index < objects.length; ++index) {
                     if (objects[index] instanceof String) {
                        objects[index] = in.read_value();
                     }
                  }
               }

               if (out instanceof CDROutputStream) {
                  ((CDROutputStream)out).releaseBuffer();
               }
            }

            return objects;
         } catch (SystemException e) {
            // CORBA failures during copying are traced and mapped to the matching RemoteException.
            ORBRas.orbTrcLogger.exception(4104L, thisClassName, "copyObjectsByProxy:1111", e);
            throw Util.mapSystemException(e);
         } catch (Exception e) {
            // Any other failure, such as a missing class, constructor or value field, is traced
            // and reported as a MarshalException around a new NotSerializableException.
            ORBRas.orbTrcLogger.exception(4104L, thisClassName, "copyObjectsByProxy:1118", e);
            throw new MarshalException("Exception occurred in server thread", new NotSerializableException());
         }
      }
   }

   /**
    * Single-value form of copyObjectsByProxy with the same rules, plus two shortcuts: String and
    * the eight wrapper types come back as the same object, and primitive arrays are cloned instead
    * of streamed. A given holder receives the data and is returned, but if the original holder's
    * value was null the result is null.
    */
   public static Object copyObjectByProxy(Object obj, org.omg.CORBA.ORB orb, ClassLoader loader, Class type, Streamable holder) throws RemoteException {
      if (obj == null) {
         return obj;
      } else {
         if (obj instanceof SystemException) {
            if (!(obj instanceof UnknownException)) {
               try {
                  SystemException original = (SystemException)obj;
                  Class[] paramTypes = new Class[]{stringClass == null ? (stringClass = class$("java.lang.String")) : stringClass};
                  Constructor constructor = original.getClass().getConstructor(paramTypes);
                  SystemException copy = (SystemException)constructor.newInstance(original.getMessage());
                  copy.minor = original.minor;
                  copy.completed = original.completed;
                  return copy;
               } catch (Exception e) {
                  ORBRas.orbTrcLogger.exception(4104L, thisClassName, "copyObjectByProxy:1174", e);
                  throw new UnexpectedException(obj.toString());
               }
            }

            return new UnknownException(((UnknownException)obj).originalEx);
         }

         // immutable wrapper types are returned as they are
         Class objClass = obj.getClass();
         // The exact-class checks are enough because these types are final, so no subclass can
         // pass them.
         if (!(objClass == (stringClass == null ? (stringClass = class$("java.lang.String")) : stringClass))) {
            if (!(objClass == (integerClass == null ? (integerClass = class$("java.lang.Integer")) : integerClass))) {
               if (!(objClass == (longClass == null ? (longClass = class$("java.lang.Long")) : longClass))) {
                  if (!(objClass == (booleanClass == null ? (booleanClass = class$("java.lang.Boolean")) : booleanClass))) {
                     if (!(objClass == (byteClass == null ? (byteClass = class$("java.lang.Byte")) : byteClass))) {
                        if (!(objClass == (characterClass == null ? (characterClass = class$("java.lang.Character")) : characterClass))) {
                           if (!(objClass == (floatClass == null ? (floatClass = class$("java.lang.Float")) : floatClass))) {
                              if (!(objClass == (doubleClass == null ? (doubleClass = class$("java.lang.Double")) : doubleClass))) {
                                 if (!(objClass == (shortClass == null ? (shortClass = class$("java.lang.Short")) : shortClass))) {
                                    try {
                                       org.omg.CORBA_2_3.portable.OutputStream out;
                                       if (obj instanceof Remote) {
                                          obj = Utility.autoConnect(obj, orb, true);
                                          if (loader != null) {
                                             obj = copyStubObject(obj, loader, type);
                                          }

                                          return obj;
                                       } else if (obj instanceof org.omg.CORBA.Object) {
                                          if (loader != null) {
                                             obj = copyCORBAObject(obj, orb, loader, type);
                                          }

                                          return obj;
                                       } else {
                                          // With no loader and a true passByReference answer the
                                          // object itself is returned uncopied.
                                          if (loader != null || !doPassByReference(obj, orb)) {
                                             Class componentType = objClass.getComponentType();
                                             // A shallow clone fully copies a primitive array
                                             // since its elements hold no references; arrays of
                                             // objects go through the stream below.
                                             if (componentType != null && componentType.isPrimitive()) {
                                                if (componentType == Boolean.TYPE) {
                                                   return ((boolean[])obj).clone();
                                                }

                                                if (componentType == Byte.TYPE) {
                                                   return ((byte[])obj).clone();
                                                }

                                                if (componentType == Character.TYPE) {
                                                   return ((char[])obj).clone();
                                                }

                                                if (componentType == Short.TYPE) {
                                                   return ((short[])obj).clone();
                                                }

                                                if (componentType == Integer.TYPE) {
                                                   return ((int[])obj).clone();
                                                }

                                                if (componentType == Long.TYPE) {
                                                   return ((long[])obj).clone();
                                                }

                                                if (componentType == Float.TYPE) {
                                                   return ((float[])obj).clone();
                                                }

                                                if (componentType == Double.TYPE) {
                                                   return ((double[])obj).clone();
                                                }
                                             }

                                             Object copy = null;
                                             // A fresh stream per call; for CDR streams the ORB's
                                             // char and wide-char code sets are set on both output
                                             // and input so both sides agree.
                                             out = (org.omg.CORBA_2_3.portable.OutputStream)orb.create_output_stream();
                                             if (out instanceof CDROutputStream) {
                                                ((CDROutputStream)out).setCodeSets(((ORB)orb).getCharEncoding(), ((ORB)orb).getWCharEncoding());
                                             }

                                             boolean nullValue = false;
                                             if (obj instanceof Serializable) {
                                                out.write_value((Serializable)obj);
                                             } else {
                                                // nullValue is kept so the read side skips reading
                                                // exactly when the write side skipped writing.
                                                nullValue = hasNullValue((Streamable)obj);
                                                if (!nullValue) {
                                                   ((Streamable)obj)._write(out);
                                                }
                                             }

                                             org.omg.CORBA_2_3.portable.InputStream in = (org.omg.CORBA_2_3.portable.InputStream)out.create_input_stream();
                                             if (in instanceof CDRInputStream) {
                                                ((CDRInputStream)in).setCodeSets(((ORB)orb).getCharEncoding(), ((ORB)orb).getWCharEncoding());
                                                ((CDRInputStream)in).setClassLoader(loader);
                                             }

                                             if (obj instanceof Serializable) {
                                                copy = in.read_value();
                                             } else if (holder != null) {
                                                if (!nullValue) {
                                                   holder._read(in);
                                                   copy = holder;
                                                }
                                             } else {
                                                // Without a holder the copy is a new instance from
                                                // the no-argument constructor, loaded through loader
                                                // when one is given, and left unfilled when the
                                                // original held null.
                                                Class copyClass = obj.getClass();
                                                if (loader != null) {
                                                   copyClass = Class.forName(copyClass.getName(), false, loader);
                                                }

                                                copy = copyClass.newInstance();
                                                if (!nullValue) {
                                                   ((Streamable)copy)._read(in);
                                                }
                                             }

                                             if (out instanceof CDROutputStream) {
                                                ((CDROutputStream)out).releaseBuffer();
                                             }

                                             return copy;
                                          }

                                          return obj;
                                       }
                                    } catch (SystemException e) {
                                       ORBRas.orbTrcLogger.exception(4104L, thisClassName, "copyObjectByProxy:1305", e);
                                       throw Util.mapSystemException(e);
                                    } catch (Exception e) {
                                       ORBRas.orbTrcLogger.exception(4104L, thisClassName, "copyObjectByProxy:1312", e);
                                       throw new MarshalException("Exception occurred in server thread", new NotSerializableException());
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

         // Reached only for String and the eight wrapper classes, since every other path above
         // returns or throws.
         return obj;
      }
   }

   /**
    * Resolves a class by name for the lazily filled static Class fields; a missing class is
    * rethrown as NoClassDefFoundError with the lookup's message.
    */
   static Class class$(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
