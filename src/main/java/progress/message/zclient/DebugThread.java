/*
 * A thread base class that gives worker threads the same name-keyed diagnostics as DebugObject and
 * wraps their work so that failures are logged. Subclasses put their work in threadMain. The final
 * run method calls it, logs any Exception or EAssertFailure, and handles OutOfMemoryError
 * according to whether the code runs inside the broker. The state constants and field are declared
 * for subclasses; this class neither reads nor writes them.
 */
package progress.message.zclient;

import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;

public abstract class DebugThread extends Thread
{
   protected static final int STATE_INIT = 0;
   protected static final int STATE_READY = 1;
   protected static final int STATE_ACTIVE = 2;
   protected static final int STATE_DONE = 3;

   protected int state;

   /**
    * Set by debug(boolean) or from LEVEL2 after the flag lookup; within this class it only gates
    * the extra OutOfMemoryError detail in run.
    */
   public boolean DEBUG = false;
   protected String name;
   public int debugFlags = 0;

   public boolean checkDebugFlags(int diag_mask)
   {
      return ((debugFlags & diag_mask) > 0);
   } 
   
   /**
    * Unlike DebugObject, neither class_debug form nor debug(String) ever prefixes the current
    * thread's name.
    */
   public static void class_debug(String name, int level, String msg)
   {
      if (DebugState.GLOBAL_DEBUG_ON
          && (DebugState.getDiagnosticFlags(name) & level) > 0)
      {
         SessionConfig.logln(name + ": " + msg);
      }
   }

   public static void class_debug(String name, String msg)
   {
      if (DebugState.GLOBAL_DEBUG_ON
          && (DebugState.getDiagnosticFlags(name) & DebugMasks.DIAG_LEVEL2) > 0)
      {
         SessionConfig.logln(name + ": " + msg);
      }
   }
   
   /**
    * Prints whenever any flag is set; DEBUG is not consulted.
    */
   public void debug(String msg)
   {
      if (debugFlags > 0)
      {
         SessionConfig.logln(name + ": " + msg);
      }
   }

   public DebugThread(String name)
   {
      // The same string becomes both the Thread name and the key for DebugState lookups.
      super(name);
      this.name = name;

      if(DebugState.GLOBAL_DEBUG_ON)
      {
         updateDebugFlags();
      }
   }

   public void debug(boolean onOff)
   {
      DEBUG = onOff;
   } // debug(boolean)

   /**
    * Changes only the diagnostic name; the Thread's own name, set in the constructor, stays
    * unchanged.
    */
   public void debugName(String debugname)
   {
      this.name = debugname;
      if (DebugState.GLOBAL_DEBUG_ON)
      {
         updateDebugFlags();
      }
   } // debugName(String)


   /**
    * Unlike DebugObject, there is no null check here; the flags are looked up for whatever name is
    * currently set.
    */
   private void updateDebugFlags()
   {
      /* Set the debug level from the diagnostic flags registered
       * for this thread's name.
       */

      this.debugFlags = DebugState.getDiagnosticFlags(this.name);
      this.debugFlags = DebugMasks.propagateLevels(this.debugFlags);
      DEBUG = (debugFlags & DebugMasks.DIAG_LEVEL2) > 0;
   }


   /**
    * Final, so every subclass goes through this handling. After an Exception or EAssertFailure is
    * logged, the thread simply ends; neither is rethrown.
    */
   public final void run()
   {
      try
      {
         threadMain();
      }
      catch(Exception e)
      {
         SessionConfig.logln(prMessageFormat.format(
                                                prAccessor.getString("STR029"),
                                                new Object[] {name,
                                                              e.toString()}));

         e.printStackTrace();
      }
      catch(EAssertFailure e)
      {
         // EAssertFailure must not be an Exception subclass, since Java would reject this catch as
         // unreachable after catch(Exception). It gets its own message text.
         SessionConfig.logln(prMessageFormat.format(
                                                prAccessor.getString("STR030"),
                                                new Object[] {name,
                                                              e.toString()}));

         e.printStackTrace();
      }
      catch(OutOfMemoryError err)
      {
         // Inside the broker the process exits with status -1 after logging. In a client both
         // messages are logged and the error is rethrown.
         if (SessionConfig.IN_BROKER)
         {
            if(DEBUG)
            {
               debug("OutOfMemoryError in thread "
                     + name + ": " + err);
               err.printStackTrace();
            }
            // Inside the broker, log and shut down at this point.
            SessionConfig.logln(prAccessor.getString("STR180"));
            System.exit(-1);
         }
         else
         {
            SessionConfig.logln(prMessageFormat.format(
                                prAccessor.getString("STR182"), new Object[] {name}));
            SessionConfig.logln(prAccessor.getString("STR181"));
         }
            
         // Reached only outside the broker, because System.exit does not return normally;
         // rethrowing lets the error end the thread.
         throw err;
      }
   } // run()

   abstract public void threadMain() throws Exception;

   public String toString()
   {
      return name;
   }

} // class DebugThread
