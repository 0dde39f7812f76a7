package progress.message.jclient.xa;

import java.util.Hashtable;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import progress.message.client.ENetworkFailure;
import progress.message.client.ETransactionFailure;
import progress.message.client.EUnusableConnection;
import progress.message.jclient.UnacknowledgedMessagesQueue;
import progress.message.xa.TxnInfo;
import progress.message.xa.XidImpl;
import progress.message.zclient.Session;

/**
 * Keeps transaction branches keyed by XidImpl and tracks whether a branch is currently started;
 * the start/end pairing is kept per resource, not per Xid.
 */
public class XAResource extends progress.message.zclient.DebugObject
                        implements javax.transaction.xa.XAResource
{

   // member variables ----------------------------------------------------------------------------------------

   private transient Hashtable   branches = new Hashtable();
   
   private transient progress.message.jclient.xa.XASession    xaSession = null;
   private transient progress.message.zclient.Session zSession  = null;  // utility ZSession for base related uses
   private boolean started = false;
    
   /**
    * Takes the JMS session from the XA session's inner queue or topic session, which may create
    * it. Throws XAER_OUTSIDE once the resource has been closed.
    */
   progress.message.jclient.Session getJmsSession() throws XAException
   {
      if (null == xaSession)
      {
         throw new XAException(XAException.XAER_OUTSIDE); // outside of global tran
      }
      
      progress.message.jclient.Session jSession = null;

      try
      {
        if (xaSession instanceof javax.jms.XAQueueSession)
        {
          jSession = (progress.message.jclient.Session)(((javax.jms.XAQueueSession)xaSession).getQueueSession());
        }
        else if (xaSession instanceof javax.jms.XATopicSession)
        {
          jSession = (progress.message.jclient.Session)(((javax.jms.XATopicSession)xaSession).getTopicSession());
        }
        else
        {
          throw new XAException("m_xaSession is a wrong type: " + xaSession.getClass().getName() );
        }
      }
      catch ( javax.jms.JMSException jmse )
      {
        // The JMSException is not linked, so its cause is lost to the caller.
        throw new XAException("fail to get jSession because of the JMSException");
      }

      return jSession;
   }
   
   /**
    * Creates the resource for the given XA session.
    */
   XAResource(progress.message.jclient.xa.XASession pXASession) throws XAException
   {
      super(
        progress.message.util.DebugState.GLOBAL_DEBUG_ON ? "XAResource":null
      );
      xaSession = pXASession;
      // Made eagerly, because recover uses zSession to query the broker for prepared transactions.
      zSession  = createTransactedZSession(); // throws XAException
   }

   /** 
    * Removes the registration of the given branch.
    */
   private void discardBranch( XidImpl pXid )
   {
     removeBranch( pXid );
   }


  /**
   * Releases every branch and drops both sessions; after this, getJmsSession throws XAER_OUTSIDE.
   */
  void closeResource()
  {
    releaseBranches();
    clearZSession();
    xaSession = null;
  }

  private void clearZSession()
  {
    zSession = null;
  }


  private void releaseBranches()
  {
    if (branches == null) return;
    
    synchronized (branches) 
    {
      // Removing the current key while enumerating Hashtable keys is allowed, because a Hashtable
      // enumeration is not fail-fast.
      for ( java.util.Enumeration keys = branches.keys(); keys.hasMoreElements(); ) 
      {
        Xid xid = (Xid) keys.nextElement();
        ((XATransactionBranch) branches.get(xid)).release();
        branches.remove(xid);
      }
    }
  }


   // Transaction API ------------------------------------------------------------------------------------------

   /**
    * This call notifies to the Resource Manager to commit the work associated with Xid xid.
    * 
    * @param xid a quasi-universally unique identifier for the transaction
    * @param onePhase if true, the resource manager should use a one-phase commit protocol to commit the work 
    *                 done on behalf of xid.
    * @throws XAException generic
    * @see javax.transaction.xa.XAResource#commit(javax.transaction.xa.Xid, boolean)
    */
   public void commit(final Xid xid, final boolean onePhase) throws XAException
   {
         final XidImpl xidImpl = new XidImpl(xid);
         
         // An unknown Xid is rejected before any broker work is done.
         if (!this.hasBranch(xidImpl))
         {
           throw new XAException(XAException.XAER_NOTA); // unknown
         }
      
         try 
         {
            XATransactionBranch txnBranch = this.getBranch(xidImpl);
            
            if (txnBranch == null)
            {
              throw new XAException(XAException.XAER_PROTO);
            }
            
            txnBranch.commit(onePhase);
         }        
         catch(progress.message.client.EXAThereIsNoXidException theiException)
         { 
            if (debugOn)
            {
              theiException.printStackTrace();
            }
            throw new XAException(XAException.XAER_NOTA); // unknown
         }
         catch(XAException theXAException)
         {
           switch (theXAException.errorCode)
           {
           case XAException.XA_RBROLLBACK : // global transaction was rolled back
              // With one-phase commit a rollback ends the branch, so it is discarded. With
              // two-phase commit the branch is kept so the transaction manager can still roll it
              // back.
              if (onePhase)
              {
                discardBranch(xidImpl);
                if (debugOn)
                {
                  theXAException.printStackTrace();
                }
                throw theXAException;
              }
              else // this is a two-phase commit
              {
                if (debugOn)
                {
                  theXAException.printStackTrace();
                }
                throw theXAException;
              } // this is a two-phase commit
           // XA_RDONLY falls through to the discard below, as on a normal commit.
           case XAException.XA_RDONLY : // branch is done, treated as committed
              break;
              
           default :
              if (debugOn)
              {
                theXAException.printStackTrace();
              }
              throw theXAException;
           }  
         }

         // Reached only on success or XA_RDONLY; all other outcomes keep the branch registered.
         discardBranch(xidImpl);
   }


   private Session createTransactedZSession() throws XAException
   {
      try
      {
        return (xaSession.createTransactedZSession());
      }
      catch(javax.jms.JMSException jmse)
      {
         // The JMSException cause is dropped, and the caller sees only XAER_RMERR.
         throw new XAException(XAException.XAER_RMERR);
      }
   }

   private Session createZSession(int tran) throws XAException
   {
      try
      {
        return (xaSession.createZSession(tran));
      }
      catch(javax.jms.JMSException jmse)
      {
         throw new XAException(XAException.XAER_RMERR);
      }
   }

   /**
    * This function informs the Resource Manager to dissociate from work on behalf of the transaction branch xid. 
    * 
    * TMSUSPEND suspends the association, TMSUCCESS ends it and TMFAIL ends it as failed.
    * 
    * @param xid is a quasi-universally unique identifier for the transaction
    * @param flags TMSUSPEND, TMSUCCESS, TMFAIL
    * @throws XAException
    * @see javax.transaction.xa.XAResource#end(javax.transaction.xa.Xid, int)
    */
   public void end(final Xid xid, final int flags) throws XAException
   {
      final XidImpl xidImpl = new XidImpl(xid);
      if (!this.hasBranch(xidImpl))
      {
         throw new XAException(XAException.XAER_NOTA); // unknown
      }
      
      // end needs a prior start on this resource; the flag is shared across Xids.
      if (!started)
      {
         throw new XAException(XAException.XAER_PROTO);
      }
      
      XATransactionBranch txnBranch = this.getBranch(xidImpl);
      if (txnBranch == null)
      {
        throw new XAException(XAException.XAER_PROTO);
      }
      
      try
      {
         switch (flags)
         {
            case TMSUSPEND:
               txnBranch.suspend();
               break;
            case TMSUCCESS:
               txnBranch.end();
               break;
            case TMFAIL:
               txnBranch.endFailed();
               break;
            default:
               throw new XAException(XAException.XAER_INVAL);
         }
      } 
      catch(progress.message.client.EXAThereIsNoXidException theiException)
      { 
         if (debugOn)
         {
           theiException.printStackTrace();
         }
         throw new XAException(XAException.XAER_NOTA); // unknown
      }
      // Reached only when the branch accepted the flag; on any exception the resource stays
      // started.
      started = false;
   }

   /**
    * Forgetting a heuristically completed transaction branch is not supported; this always throws.
    * 
    * @param xid is a quasi-universally unique identifier for the heuristically completed transaction
    * @throws XAException always
    * @see javax.transaction.xa.XAResource#forget(javax.transaction.xa.Xid)
    */
   public void forget(final Xid xid) throws XAException
   {
      // Builds the XidImpl only so that its conversion runs on the argument; the result is not
      // used.
      new XidImpl(xid);
      throw new XAException("forget() not supported yet");
   }

   /**
    * Returns the flags of the transaction branch identified by Xid pXid.
    * 
    * @param pXid is a quasi-universally unique identifier for the transaction
    * @throws XAException
    */
   private int getBranchStatus(final XidImpl pXid) throws XAException
   {
     int flags = 0;
     
     XATransactionBranch txnBranch = this.getBranch(pXid);
     if (txnBranch == null)
     {
       throw new XAException("null txnBranch for existing xid");
     }
     
     flags = txnBranch.getFlags();
     
     return (flags);
   }
  
   /**
    * Returns the transaction timeout value for the resource manager.
    * 
    * @return <tt>0</tt> always
    * @throws XAException generic
    * @see javax.transaction.xa.XAResource#getTransactionTimeout()
    */
   public int getTransactionTimeout() throws XAException
   {
     // 0 means no resource-specific timeout; setTransactionTimeout always refuses a change.
     return (0);
   }
	   
   /**
    * returns a TransactionBranch object associated with the pXid passed in
    */
   private XATransactionBranch getBranch(final javax.transaction.xa.Xid pXid)
   {
     return (XATransactionBranch)branches.get(pXid);
   }

   /**
    * returns the unacknowledged messages associated with the pXid passed in
    */
   private UnacknowledgedMessagesQueue getUnacknowledgedMessages(final javax.transaction.xa.Xid pXid) throws XAException
   {
     UnacknowledgedMessagesQueue outMsgs = null;
     
     final XATransactionBranch txnBranch = this.getBranch(pXid);
     if (txnBranch == null)
     {
       throw new XAException("null txnBranch for existing xid");
     }
     
     outMsgs = txnBranch.getUnacknowledgedMessages();

     return (outMsgs);
   }

   private Session getBranchSession(final javax.transaction.xa.Xid pXid) throws XAException
   {
      final XATransactionBranch txnBranch = this.getBranch(pXid);
      if (txnBranch == null)
      {
         throw new XAException("null txnBranch for existing xid");
      }
      return txnBranch.getSession();
   }

   /**
    * Check to see that a previously created transaction branch exists; only the in-memory registry is searched.
    * 
    * @param pXid is a quasi-universally unique identifier for the transaction
    * @return <tt>true</tt> if there is the branch associated with the Xid, otherwise <tt>false</tt>
    * @throws XAException
    */
   private boolean hasBranch(final XidImpl pXid) throws XAException
   {
     return (branches.containsKey(pXid));
   }

   /**
    * This is called to determine if two XAResource instances belong to the same resource manager.
    * 
    * @param pXaRes the resource to compare with
    * @throws XAException
    * @see javax.transaction.xa.XAResource#isSameRM(javax.transaction.xa.XAResource)
    */
   public boolean isSameRM(final javax.transaction.xa.XAResource pXaRes) throws XAException
   {
     // Identity with this same resource only, so two resources on the same broker are still
     // treated as different RMs.
     return pXaRes.equals(this); 
   }

   /**
    * Ask the resource manager to prepare for a transaction commit of the transaction specified in xid.
    * 
    * @param pXid is a quasi-universally unique identifier for the transaction
    * @return an <tt>XA_RDONLY</tt> to indicate a response of read-only for this transaction branch; an <tt>XA_OK</tt> 
    *         for an occurrence of no problems in the prepare
    * @throws XAException 
    *           <tt>XAER_NOTA</tt> for an unknown XID
    * @see javax.transaction.xa.XAResource#prepare(javax.transaction.xa.Xid)
    */
   public int prepare(final javax.transaction.xa.Xid pXid) throws XAException
   {
     final XidImpl xidImpl = new XidImpl(pXid);

     if (!this.hasBranch(xidImpl))
     {
        throw new XAException(XAException.XAER_NOTA);
     }

     try   
     {
        XATransactionBranch txnBranch = this.getBranch(xidImpl);
        if (txnBranch == null)
        {
          throw new XAException(XAException.XAER_PROTO);
        }
        
        txnBranch.prepare();
     }
     catch(progress.message.client.EXAThereIsNoXidException theiException)
     { 
        if (debugOn)
        {
          theiException.printStackTrace();
        }
        throw new XAException(XAException.XAER_NOTA); // unknown
     }
     catch(XAException theXAException)
     {
       switch (theXAException.errorCode)
       {
       // A read-only branch needs no commit, so it is discarded now and XA_RDONLY is returned
       // instead of an exception.
       case XAException.XA_RDONLY : 
          if (debugOn)
          {
            theXAException.printStackTrace();
          }
          discardBranch(xidImpl);
          return XAResource.XA_RDONLY;
       default : 
          if (debugOn)
          {
            theXAException.printStackTrace();
          }
          throw theXAException;
       }
     }

     // if branch has successfully prepared
     return XA_OK;
   }
   
   static void printFlags(int flags)
   {
      switch(flags)
      {
         case XAResource.TMNOFLAGS :
            System.out.println("flag = TMNOFLAGS");
            break;
         case XAResource.TMJOIN :
            System.out.println("flag = TMJOIN");
            break;
         case XAResource.TMRESUME :
            System.out.println("flag = TMRESUME");
            break;
         case XAResource.TMSUCCESS :
            System.out.println("flag = TMSUCCESS");
            break;
         case XAResource.TMSUSPEND :
            System.out.println("flag = TMSUSPEND");
            break;
         case XAResource.TMFAIL :
            System.out.println("flag = TMFAIL");
            break;
         case XAResource.TMSTARTRSCAN :
            System.out.println("flag = TMSTARTRSCAN");
            break;
         case XAResource.TMONEPHASE :
            System.out.println("flag = TMONEPHASE");
            break;
         default :
            System.out.println("flag is unknown");
            break;
      }
   }
   
   static void printXid(Xid xid, String what)
   {
      // Uses the platform default charset, so non-text ids print garbled; this is only for debug
      // output.
      String gtid = new String(xid.getGlobalTransactionId());
      int glength = xid.getGlobalTransactionId().length;
      String bq = new String(xid.getBranchQualifier());
      int blength = xid.getBranchQualifier().length;
      String xidprint = "{Xid: formatID=" + xid.getFormatId() + ", "
         + "gtrid[" + glength + "] = " + gtid + ", "
         + "brid[" + blength + "] = " + bq + "}";

      System.out.println("========> " + what + " Xid = " + xidprint);
   }

   /**
    * This function gets a list of prepared transaction branches from the broker and registers a transaction 
    * branch for each one that is not known yet.
    * 
    * @param tmFlags the recovery scan flags
    * @return non-null array of Xids of the prepared transactions known to the resource manager
    * @throws XAException 
    *           <tt>XAER_RMERR</tt> for a transaction failure
    *           <tt>XAER_RMFAIL</tt> for an unusable connection or a network failure
    * @see javax.transaction.xa.XAResource#recover(int)
    */
   public javax.transaction.xa.Xid[] recover(final int tmFlags) throws XAException
   {
      java.util.Vector txnList = null;
      XATransactionBranch txnBranch = null;
      
      XidImpl[] returnXids;
      
      try
      {
        txnList = zSession.getPreparedGlobalTransactions();
      } 
      catch (ETransactionFailure tf)
      {
        if (debugOn)
        {
          tf.printStackTrace();
        }
        throw new XAException(XAException.XAER_RMERR);
        
      }
      catch (EUnusableConnection uc)
      {
        if (debugOn)
        {
          uc.printStackTrace();
        }
        throw new XAException(XAException.XAER_RMFAIL);
      }
      catch (ENetworkFailure nf)
      {
        if (debugOn)
        {
          nf.printStackTrace();
        }
        throw new XAException(XAException.XAER_RMFAIL);
        
      }

      // No prepared transactions gives an empty array, never null.
      if (txnList == null)
      {
        returnXids = new XidImpl[0];
        return (returnXids);
      }
      
       int numXids = txnList.size();

      // Called only for its checks: it throws XAER_OUTSIDE if the resource is closed before any
      // branch is built.
      getJmsSession();

      for (int x = 0; x < numXids; x++)
      {   
         TxnInfo ti = (TxnInfo)txnList.elementAt(x);
         // Relies on TxnInfo being an XidImpl, as registerBranch and copyInto below require. Known
         // Xids are skipped, so calling recover twice registers nothing new.
         if ( !this.hasBranch(ti) )
         {
            Session zSidm = createZSession(ti.getTid());

            txnBranch   = new XATransactionBranch( ti, tmFlags, zSidm, this );

            // Recovered branches start out prepared, so commit or rollback can follow without a
            // start.
            txnBranch.markPrepared(tmFlags);

            try
            {
               registerBranch(ti, txnBranch);
            }
            catch (progress.message.client.EXADuplicateXidException dup)
            {
              txnBranch.release();
              if (debugOn)
              {
                dup.printStackTrace();
              }
              throw new XAException(XAException.XAER_DUPID); // as exception says, dup of Xid
            }
         }
      }
      
      // Returns every prepared Xid from the broker, including ones already registered before this
      // call.
      returnXids = new XidImpl[numXids];
      txnList.copyInto(returnXids);
      return (returnXids);
   }
        
   /**
    * registers a transaction branch in the hash table
    */
   private void registerBranch(XidImpl xid, final XATransactionBranch pBranch) throws progress.message.client.EXADuplicateXidException
   {
     // Throws instead of overwriting, so a live branch is never replaced.
     if (branches.containsKey(xid))
     {
       throw new progress.message.client.EXADuplicateXidException("registerTxnBranch: " + xid.toString());
     }
     
     branches.put( xid, pBranch);

     if (debugOn)
     {
       System.out.println("txnBranch registry: " + branches.toString());
     }
   }
        
   /**
    * This function informs the resource manager represented by this XAResource to roll back the work done on behalf 
    * of the transaction branch identified by the Xid parameter, xid.
    * 
    * @param pXid is a quasi-universally unique identifier for the transaction
    * @throws XAException 
    *           <tt>XAER_NOTA</tt> for an unknown XID
    * @see javax.transaction.xa.XAResource#rollback(javax.transaction.xa.Xid)
    */
   public void rollback(final Xid pXid) throws XAException
   {
     final XidImpl xidImpl = new XidImpl(pXid);
     if (!this.hasBranch(xidImpl))
     {
        throw new XAException(XAException.XAER_NOTA); // unknown
     }
     
     final XATransactionBranch txnBranch = this.getBranch(xidImpl);
     
     if (txnBranch == null)
     {
       throw new XAException(XAException.XAER_PROTO);
     }
     
     try 
     {
        txnBranch.rollback();
        // The branch is discarded only after a successful rollback; on error it is handled below.
        discardBranch(xidImpl);
     }
     catch(progress.message.client.EXAThereIsNoXidException theiException )
     { 
        if (debugOn)
        {
          theiException.printStackTrace();
        }
        throw new XAException(XAException.XAER_NOTA); // unknown
     }
     catch(XAException theXAException)
     {
        if (debugOn)
        {
          theXAException.printStackTrace();
        }
        switch (theXAException.errorCode) 
        {
        // Read-only and already-rolled-back branches are finished, so they are discarded; other
        // errors keep the branch for a retry.
        case XAException.XA_RDONLY :
           discardBranch(xidImpl);
           break;

        case XAException.XA_RBROLLBACK : 
           discardBranch(xidImpl);
           throw theXAException;

        default: 
           throw theXAException;
        }
      } // XAException
   }

   /**
    * Transaction timeouts are not supported; this always returns false.
    */
   public boolean setTransactionTimeout(final int pSeconds) throws XAException
   {
     return (false);
   }

	/**
	* Starts work on behalf of the transaction branch identified by pXid.
	* With TMNOFLAGS a new branch is created; with TMJOIN or TMRESUME an existing branch is joined or resumed.
	*
	* @param pXid the quasi-universally unique transaction identifier
	* @param flags TMNOFLAGS, TMJOIN or TMRESUME
	* @throws XAException
	* @see javax.transaction.xa.XAResource#start(javax.transaction.xa.Xid, int)
	*/
	public void start(final Xid pXid, final int flags) throws XAException
   {
      if (debugOn)
      {
         this.printXid(pXid, "original");
         this.printFlags(flags);
      }
      final XidImpl xidImpl = new XidImpl(pXid);
      
      XATransactionBranch txnBranch = null;             // primary, convenience reference to association
      Session zSidm = null;
      
      // Only one branch can be started at a time per resource; a second start before end is a
      // protocol error.
      if (started)
      {
         throw new XAException(XAException.XAER_PROTO);
      }
   
      switch (flags)
      {
         case TMNOFLAGS:
            if (hasBranch(xidImpl))
            {
              throw new XAException(XAException.XAER_DUPID);
            }
            
            // Each new branch gets its own transacted z session.
            zSidm = createTransactedZSession();
            
            // Now declare the new transaction branch
            txnBranch = new XATransactionBranch( xidImpl, TMNOFLAGS, zSidm, this );
            try
            {                                             
              // The branch is started at the broker before it is registered; if registration finds
              // a duplicate the branch is released, so no orphan is left.
              txnBranch.start();                             
              registerBranch(xidImpl, txnBranch);
            }
            catch (progress.message.client.EXADuplicateXidException dup)
            {
               txnBranch.release();
               if (debugOn)
               {
                 dup.printStackTrace();
               }
               throw new XAException(XAException.XAER_DUPID); // as exception says, dup of Xid
            }
            
            break;
         case TMJOIN:
            if (!hasBranch(xidImpl))
            {
              throw new XAException(XAException.XAER_NOTA);
            }
            
            txnBranch = this.getBranch(xidImpl);
            if (txnBranch == null)
            {
               throw new XAException(XAException.XAER_PROTO);
            }

            try
            {
               txnBranch.join();                             
            }
            catch (progress.message.client.EXAThereIsNoXidException theiException)
            { 
              // On join or resume failure the branch is released but left in the registry.
              txnBranch.release();
              if (debugOn)
              {
                theiException.printStackTrace();
              }
              throw new XAException(XAException.XAER_NOTA);  // unknown
            }

            break;
         case TMRESUME:
            if (!hasBranch(xidImpl))
            {
              throw new XAException(XAException.XAER_NOTA);
            }

            txnBranch = this.getBranch(xidImpl);
            if (txnBranch == null)
            {
               throw new XAException(XAException.XAER_PROTO);
            }
            
            try
            {
               txnBranch.resume();                             
            }
            catch (progress.message.client.EXAThereIsNoXidException theiException)
            { 
              txnBranch.release();
              if (debugOn)
              {
                theiException.printStackTrace();
              }
              throw new XAException(XAException.XAER_NOTA);// unknown
            }
            
            break;
         default:
            throw new XAException(XAException.XAER_INVAL);
      }
      // Set only after a flag was accepted, so a failed start leaves the resource idle.
      started = true;
   }


   private void removeBranch(Xid xid) 
   {
     branches.remove(xid);
   }
 
}
