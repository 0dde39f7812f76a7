/*
 * Base for objects that log diagnostics under a name. When global debugging is on, the constructor
 * and debugName look up the flags registered for the name in DebugState, expand the level bits
 * with DebugMasks.propagateLevels, and set debugOn when LEVEL2 is present. The static class_debug
 * methods query DebugState on every call instead of using cached flags. All output goes to
 * SessionConfig.logln, prefixed with the current thread's name when DebugState asks for it.
 */
package progress.message.zclient;

import progress.message.util.DebugState;

public class DebugObject
{
   protected DebugObject() {}

   /**
    * Can be set directly through debug(boolean), independently of debugFlags; debug(String) never
    * reads it.
    */
   protected boolean debugOn = false;
   String name;
   public int debugFlags = 0;

   public boolean checkDebugFlags(int diag_mask)
   {
      // True when any bit of the mask is set, so a mask combining several categories passes if one
      // of them matches.
      return ((debugFlags & diag_mask) > 0);
   } 
   
   /**
    * The level mask is tested against the raw registered flags without calling propagateLevels.
    */
   public static void class_debug(String name, int level, String msg)
   {
      if (DebugState.GLOBAL_DEBUG_ON
          && (DebugState.getDiagnosticFlags(name) & level) > 0)
      {
         if(DebugState.getDebugThreadName())
         {
            SessionConfig.logln
               (Thread.currentThread().getName() + ": " + name + ": " + msg);
         }
         else
         {
            SessionConfig.logln(name + ": " + msg);
         }
      }
   }

   /**
    * Same as the three-argument form with the level fixed at DIAG_LEVEL2.
    */
   public static void class_debug(String name, String msg)
   {
      if (DebugState.GLOBAL_DEBUG_ON
          && (DebugState.getDiagnosticFlags(name) & DebugMasks.DIAG_LEVEL2) > 0)
      {
         if(DebugState.getDebugThreadName())
         {
            SessionConfig.logln
               (Thread.currentThread().getName() + ": "+ name + ": " + msg);
         }
         else
         {
            SessionConfig.logln(name + ": " + msg);
         }
      }
   }
   
   public void debug(String msg)
   {
      // Any nonzero flag enables output, whatever the category and regardless of debugOn.
      if (debugFlags > 0)
      {
         if(DebugState.getDebugThreadName())
         {
            SessionConfig.logln
               (Thread.currentThread().getName() + ": " + name + ": " + msg);
         }
         else
         {
            SessionConfig.logln(name + ": " + msg);
         }
      }
   }

   public DebugObject(String debugname)
   {
      this.name = debugname;

      // With global debugging off, debugFlags stays 0 and debug(String) never logs.
      if (DebugState.GLOBAL_DEBUG_ON)
      {
         updateDebugFlags();
      }
   }

   private void updateDebugFlags()
   {
      /* Set the debug level from the diagnostic flags registered
       * for this object's name.
       */
      debugOn = false;

      // With a null name, debugFlags keeps its previous value and only debugOn is cleared.
      if(this.name != null)
      {
         this.debugFlags = DebugState.getDiagnosticFlags(this.name);
         this.debugFlags = DebugMasks.propagateLevels(this.debugFlags);
         debugOn = (debugFlags & DebugMasks.DIAG_LEVEL2) > 0;
      }
   }
   public void debug(boolean onOff)
   {
      debugOn = onOff;
   }

   /**
    * Flags are recomputed only while global debugging is on; otherwise the old flags stay with the
    * new name.
    */
   public void debugName(String debugName)
   {
      this.name = debugName;
      if (DebugState.GLOBAL_DEBUG_ON)
      {
         updateDebugFlags();
      }
   }
   public boolean getDebug()
   {
      return debugOn;
   }
   public String toString()
   {
      if (this.name == null)
      {
         return "";
      }
      else
      {
         return this.name;
      }
   }
}
