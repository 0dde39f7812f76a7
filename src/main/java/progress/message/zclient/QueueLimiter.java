package progress.message.zclient;

import progress.message.util.EAssertFailure;

//
// This keeps track of the sum of the body sizes of messages that are
// in a queue. The queue has room while it is empty or while the sum
// stays below the limit given to the constructor.
//

public final class QueueLimiter
{
   public int m_size;
   public final int m_limit;

   //-----------------------------------------------------------------
   // Constructor.
   //
   public QueueLimiter(int limit)
   {
      m_limit = limit;
   }

   //-----------------------------------------------------------------
   public void add(int sizeDelta)
   {
      m_size += sizeDelta;

      // m_size is already updated when this throws, so a delta that drives it negative leaves it
      // negative.
      if( m_size < 0 )
      {
         throw new EAssertFailure( prAccessor.getString("STR083") );
      }
   }

   //-----------------------------------------------------------------
   public boolean hasRoom(int sizeDelta)
   {
      // An empty queue always has room, so one message larger than the limit can still enter.
      // Otherwise the check is strict: with limit 100 and size 60, a delta of 39 fits but 40 does
      // not.
      if( (m_size == 0) || (m_size+sizeDelta) < m_limit )
      {
         return( true );
      }
      else
      {
         return( false );
      }
   }

   //-----------------------------------------------------------------
   public void reset()
   {
      // Clears only the running size; the limit stays fixed.
      m_size = 0;
   }

}
