/*
 * Exercises the RMI-IIOP utility delegate through the static javax.rmi.CORBA.Util facade, using
 * one ORB that every test shares. The tests check how CORBA system exceptions map to RMI
 * exceptions, how arguments are copied for local calls, how ties are registered and unexported,
 * and how registered targets are written and copied as object references. They also cover class
 * loading, detection of local stubs, and marshalling of values as anys. TestTie is a minimal tie
 * that stores its target, connects itself when given an ORB, and refuses to deactivate. keepAlive
 * finds the non-daemon KeepAlive thread, which the tie test expects to run only while some tie is
 * registered.
 */
package com.ibm.CORBA.iiop;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.NotSerializableException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.transaction.TransactionRequiredException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_MEMORY;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TRANSACTION_REQUIRED;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;

/** Runs the delegate through javax.rmi.CORBA.Util; the pom sets javax.rmi.CORBA.UtilClass. */
public class UtilDelegateImplTest {
   /**
    * Created once by initOrb before any test, then used for copying, for output streams and for
    * connecting servants.
    */
   static ORB orb;

   @BeforeClass
   public static void initOrb() {
      // Empty arguments and null properties leave the choice of ORB implementation to the system's
      // defaults.
      orb = ORB.init(new String[0], null);
   }

   @Test
   public void mapsSystemExceptions() {
      // Minor code 0x1f with COMPLETED_NO, so the message asserted below is built from the name,
      // the minor code in hex and the completion word: "CORBA MARSHAL 0x1f No".
      MARSHAL marshal = new MARSHAL("bad", 0x1f, CompletionStatus.COMPLETED_NO);
      RemoteException e = Util.mapSystemException(marshal);
      assertTrue(e instanceof MarshalException);
      assertTrue(e.getMessage(), e.getMessage().startsWith("CORBA MARSHAL 0x1f No"));
      // The CORBA exception itself is kept as the RemoteException's detail.
      assertSame(marshal, e.detail);
      assertTrue(Util.mapSystemException(new TRANSACTION_REQUIRED()) instanceof TransactionRequiredException);
      // unexpected system exception: the generic RemoteException, completion Maybe
      RemoteException other = Util.mapSystemException(new NO_MEMORY(3, CompletionStatus.COMPLETED_MAYBE));
      // assertEquals on the class rules out every subclass: an unlisted system exception maps to
      // exactly RemoteException. For minor 3 and COMPLETED_MAYBE the message starts "CORBA
      // NO_MEMORY 0x3 Maybe".
      assertEquals(RemoteException.class, other.getClass());
      assertTrue(other.getMessage().startsWith("CORBA NO_MEMORY 0x3 Maybe"));
      IllegalStateException thrown = new IllegalStateException("server");
      // An UnknownException carrying a runtime exception is not mapped: the carried exception
      // itself is thrown, as assertSame checks.
      try {
         Util.mapSystemException(new UnknownException(thrown));
         fail();
      } catch (IllegalStateException ex) {
         assertSame(thrown, ex);
      }
      // A checked exception that is not a RemoteException comes back wrapped in
      // UnexpectedException, and the wrapper's message keeps the original text.
      RemoteException wrapped = Util.wrapException(new IOException("disk"));
      assertTrue(wrapped instanceof UnexpectedException);
      assertTrue(wrapped.getMessage().contains("disk"));
      try {
         Util.wrapException(null);
         fail();
      } catch (NullPointerException ex) {
      }
   }

   @Test
   public void copiesForLocalCalls() throws Exception {
      String s = "text";
      // A String is returned as the same instance rather than copied.
      assertSame(s, Util.copyObject(s, orb));
      int[] ints = {1, 2, 3};
      // An int array comes back as a distinct array with equal contents.
      int[] intCopy = (int[])Util.copyObject(ints, orb);
      assertNotSame(ints, intCopy);
      assertArrayEquals(ints, intCopy);
      // A mixed list of a String and an Integer is copied by value: equal, but not the same list.
      ArrayList list = new ArrayList(Arrays.asList("a", 7));
      Object listCopy = Util.copyObject(list, orb);
      assertNotSame(list, listCopy);
      assertEquals(list, listCopy);
      assertNull(Util.copyObject(null, orb));
   }

   @Test
   public void copiesArraysKeepingEachSlot() throws Exception {
      ArrayList list = new ArrayList(Arrays.asList(1L));
      // Slots keep their order, and each slot is copied on its own: the list in slot 1 becomes an
      // equal, separate list.
      Object[] copies = Util.copyObjects(new Object[] {"first", list, "third", new StringBuilder("x").toString()}, orb);
      assertEquals(Arrays.asList("first", list, "third", "x"), Arrays.asList(copies));
      assertNotSame(list, copies[1]);
      // a typed array comes back as a new Object[]
      assertEquals(Object[].class, Util.copyObjects(new String[] {"a"}, orb).getClass());
      try {
         // A null array is rejected with NullPointerException rather than returning null.
         Util.copyObjects(null, orb);
         fail();
      } catch (NullPointerException e) {
      }
   }

   /**
    * Scans every live thread the JVM reports and returns the first alive KeepAlive, or null if
    * there is none.
    */
   static Thread keepAlive() {
      for (Thread t : Thread.getAllStackTraces().keySet()) {
         if (t instanceof KeepAlive && t.isAlive()) {
            return t;
         }
      }
      return null;
   }

   @Test
   public void registersAndUnexportsTies() throws Exception {
      Remote a = new Remote() {};
      Remote b = new Remote() {};
      TestTie tieA = new TestTie();
      TestTie tieB = new TestTie();
      // Registering the first tie must start a non-daemon keep-alive thread, so the JVM does not
      // exit while ties are exported.
      Util.registerTarget(tieA, a);
      Thread thread = keepAlive();
      assertNotNull(thread);
      assertFalse(thread.isDaemon());
      Util.registerTarget(new TestTie(), a); // the first tie stays
      Util.registerTarget(tieB, b);
      // Registration gives the tie its target through setTarget, and getTie looks the tie up by
      // target.
      assertSame(tieA, Util.getTie(a));
      assertSame(a, tieA.getTarget());
      // Unexporting drops the registry entry and clears the tie's target.
      Util.unexportObject(a);
      assertNull(Util.getTie(a));
      assertNull(tieA.getTarget());
      // The thread stays alive while b is still registered. This test relies on no other tie being
      // registered, which holds because connectsRegisteredTargets unexports its target.
      assertTrue(thread.isAlive());
      Util.unexportObject(b); // deactivate throws NoSuchObjectException, ignored
      // The keep-alive ends after the last unexport, but not necessarily at once, so the test
      // waits up to five seconds before checking.
      thread.join(5000);
      assertFalse(thread.isAlive());
      // Unexporting a target that is no longer registered must not throw.
      Util.unexportObject(b);
   }

   public interface Echo extends Remote {
      String echo(String s) throws RemoteException;
   }

   static class EchoImpl implements Echo {
      public String echo(String s) {
         return s;
      }
   }

   @Test
   public void connectsRegisteredTargets() throws Exception {
      EchoImpl target = new EchoImpl();
      // The tie reports Echo's RMI repository ID, so the copy below can come back as a stub that
      // implements Echo.
      final String id = Util.createValueHandler().getRMIRepositoryID(Echo.class);
      TestTie tie = new TestTie() {
         public String[] _ids() {
            return new String[] {id};
         }
      };
      Util.registerTarget(tie, target);
      OutputStream out = orb.create_output_stream();
      Util.writeRemoteObject(out, target);
      Util.writeAbstractObject(out, target);
      // written and copied as references to the registered tie, which autoConnect connected
      org.omg.CORBA_2_3.portable.InputStream in = (org.omg.CORBA_2_3.portable.InputStream)out.create_input_stream();
      assertTrue(in.read_Object()._is_equivalent(tie));
      assertTrue(((org.omg.CORBA.Object)in.read_abstract_interface())._is_equivalent(tie));
      // Copying a registered target yields a stub for its tie, not a serialized copy of EchoImpl.
      Object copy = Util.copyObject(target, orb);
      assertTrue(copy instanceof Echo);
      assertTrue(((org.omg.CORBA.Object)copy)._is_equivalent(tie));
      // Unexporting leaves the registry empty for the other tests, which the keep-alive checks
      // depend on.
      Util.unexportObject(target);
   }

   @Test
   public void loadsClassesAndCodebases() throws Exception {
      // The test expects no codebase for String.
      assertNull(Util.getCodebase(String.class));
      // With no codebase and no loader, a JDK class is still found by name.
      assertEquals(ArrayList.class, Util.loadClass("java.util.ArrayList", null, null));
      try {
         Util.loadClass("no.such.Type", null, null);
         fail();
      } catch (ClassNotFoundException e) {
      }
      // String maps to the CORBA wide-string value type's repository ID, not to a Java class ID.
      assertEquals("IDL:omg.org/CORBA/WStringValue:1.0", Util.createValueHandler().getRMIRepositoryID(String.class));
   }

   @Test
   public void tellsLocalStubs() throws Exception {
      TestTie servant = new TestTie();
      // Connecting gives the servant a delegate; a stub that shares it belongs to the same ORB, so
      // it counts as local.
      orb.connect(servant);
      Stub stub = new Stub() {
         public String[] _ids() {
            return new String[] {"IDL:Test:1.0"};
         }
      };
      stub._set_delegate(servant._get_delegate());
      assertTrue(Util.isLocal(stub));
      // Without a delegate, isLocal fails, and the failure reaches the caller as a
      // RemoteException.
      stub._set_delegate(null);
      try {
         Util.isLocal(stub); // no delegate: BAD_OPERATION, mapped
         fail();
      } catch (RemoteException e) {
         assertTrue(e.getMessage(), e.getMessage().startsWith("CORBA BAD_OPERATION"));
      }
   }

   @Test
   public void writesAndReadsAnys() {
      OutputStream out = orb.create_output_stream();
      ArrayList list = new ArrayList(Arrays.asList("v", 2));
      // A serializable list goes into the any and is read back equal.
      Util.writeAny(out, list);
      InputStream in = out.create_input_stream();
      assertEquals(list, Util.readAny(in));
      try {
         // A plain Object is not serializable, so writeAny throws BAD_PARAM with the minor code
         // asserted below, and mapping that BAD_PARAM yields a MarshalException whose detail is a
         // NotSerializableException.
         Util.writeAny(orb.create_output_stream(), new Object());
         fail();
      } catch (BAD_PARAM e) {
         assertEquals(0x4F4D0006, e.minor);
         RemoteException mapped = Util.mapSystemException(e);
         assertTrue(mapped instanceof MarshalException);
         assertTrue(mapped.detail instanceof NotSerializableException);
      }
   }

   /**
    * A tie that is also its own CORBA object: thisObject returns this, and setTarget and getTarget
    * store the target in a plain field.
    */
   static class TestTie extends org.omg.CORBA_2_3.portable.ObjectImpl implements Tie {
      Remote target;

      public org.omg.CORBA.Object thisObject() {
         return this;
      }

      /**
       * Always throws, so unexportObject has to tolerate a tie that cannot be deactivated.
       */
      public void deactivate() throws NoSuchObjectException {
         throw new NoSuchObjectException("not active");
      }

      public ORB orb() {
         return _orb();
      }

      /**
       * Connecting sets this object's delegate, after which orb() returns the ORB through _orb().
       */
      public void orb(ORB o) {
         o.connect(this);
      }

      public void setTarget(Remote t) {
         target = t;
      }

      public Remote getTarget() {
         return target;
      }

      public String[] _ids() {
         return new String[] {"IDL:Test:1.0"};
      }

      public OutputStream _invoke(String method, InputStream in, ResponseHandler rh) {
         return null;
      }
   }
}
