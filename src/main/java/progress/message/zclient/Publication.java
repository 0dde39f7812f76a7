/*
 * Tracks one published message until its outcome is reported. A Publication starts with status 1
 * and its destination name. Joining waits through Job, then throwForStatus turns the final status
 * into either a normal return (0) or a specific exception. cancel always throws ENotImplemented,
 * and start and suspend do nothing.
 */
package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotConnected;
import progress.message.client.ENotImplemented;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETimeout;
import progress.message.client.ETransactionFailure;
import progress.message.client.ETransactionRollbackByBroker;
import progress.message.client.EUnauthorizedClient;

/**
 * This class is used by an application to determine if the published
 * message made it to the broker.  Joining a publication waits for the
 * outcome and throws an exception matching the reported status.
 *
 * <p> <b> NOTE! </b> Cancelling a publication is not implemented.
 */
public class Publication extends Job
{
   private Connection connection;

   /**
    * Built once at class load from a throwaway instance with a null connection and destination;
    * only its Class is kept.
    */
   static Class publicationClass = (new Publication(null, null)).getClass();

   

   // Set in constructor, used by throwForStatus().

   private String destinationName = null;

   Publication(Connection connection, String destinationName)
   {
      super();

      // 1 matches no case in throwForStatus, so if the status were still 1 when converted, the
      // default branch would raise ENetworkFailure with 1 appended.
      this.status = 1;
      this.connection = connection;

      // Set in constructor, used by throwForStatus().

      this.destinationName = destinationName;
   }

   public synchronized void cancel()

   {
      throw new ENotImplemented("Publication.cancel()");
   } 

   /**
    * Zero returns normally, and each listed negative code maps to its own exception. Any other
    * value, positive ones included, raises ENetworkFailure 166 with the value appended; for
    * example, status -99 gives the unknown-code text followed by ": -99".
    */
   private void throwForStatus()
      throws ENoSubscribersFound,
             ENetworkFailure,
             ESecurityPolicyViolation,
             ETransactionFailure, EGeneralException
   {
      switch(this.status)
      {
         case 0:
         {
            // No error.
            return;
         }

         case -5:
         {
            throw new ENotConnected();
         }

         case -6:
         {
            // The destination is concatenated straight onto the permission message; with a null
            // destination the text ends in "null".
            throw new EUnauthorizedClient
               (SecurityConfig.ERRMSG_NO_PUBLISH_PERM + destinationName);
         }

         case -14:
         {
            throw new ENoSubscribersFound("");
         }
         case -10:
         {
            throw new ESecurityGeneralException(prAccessor.getString("STR082"));
         }
         case -11:
         {
            throw new ETransactionRollbackByBroker("");
         }
         case -12:
         {
            throw new ETransactionFailure(168, SessionConfig.ERRMSG_TXN_ACC_VIOL);
         }
         case -13:
         {
            throw new ETransactionFailure(169, SessionConfig.ERRMSG_TXN_SEQ_ERR);
         }
         case -15:
         {
            // Shares code 166 with the default branch and differs only in message text.
            throw new ENetworkFailure(166,SessionConfig.ERRMSG_QUEUE_NOT_FOUND);
         }
         case -16:
         {
            throw new EGeneralException(3004, SessionConfig.MSG_TOO_LARGE);
         }
         case -3:
         {
            throw new EIntegrityCompromised ();
         }
         case -18:
         {
            throw new EFlowControlException(311, prAccessor.getString("QUEUE_DEST_BLOCKED"));
         }
         case -17:
         {
            throw new EConnectionClosing();
         }
         default:
         {
            throw new ENetworkFailure(166,
                                      SessionConfig.UNKNOWN_CODE
                                      + ": "
                                      + this.status);
         }
      }
   }

   public Connection getConnection()
   {
      return this.connection;
   }

   /**
    * Waits in Job.join while holding this object's monitor, then converts the status; a normal
    * return means the status was 0.
    */
   public synchronized void join()
      throws EInterrupted,
             ENoSubscribersFound,
             ENetworkFailure,
             ESecurityPolicyViolation,
             ETransactionFailure,
             EGeneralException
   {
      super.join();
      throwForStatus();
   } 

   /**
    * Wait for the publication to complete, up to the given number of seconds.
    * 
    */

   public void join(int secondsToWait)
      throws EInterrupted,
             ETimeout,
             ENoSubscribersFound,
             ENetworkFailure,
             ESecurityPolicyViolation,
             ETransactionFailure,
             EGeneralException
   {
      // The multiplication happens in int before widening to long, so 10 becomes 10000 ms, but
      // inputs above 2,147,483 seconds wrap around.
      joinMillis(secondsToWait * 1000);
   }

   synchronized void joinMillis(long milliseconds)
      throws EInterrupted,
             ETimeout,
             ENoSubscribersFound,
             ENetworkFailure,
             ESecurityPolicyViolation,
             EGeneralException
   {
      // The status is converted only if Job.joinMillis returns normally; an exception from the
      // wait propagates before throwForStatus runs.
      super.joinMillis(milliseconds);
      throwForStatus();
   }

   /**
    * start and suspend have empty bodies, so calling them has no effect on the publication.
    */
   public synchronized void start()

   {
   } 

   public void suspend()

   {
   } 
}
// EOF
