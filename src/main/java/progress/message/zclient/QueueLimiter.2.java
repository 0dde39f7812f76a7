/*
 * Keeps a running total of item sizes against a fixed limit; callers add positive or negative
 * sizes, ask whether more fits, and reset the total to zero.
 */
package progress.message.zclient;

import progress.message.util.EAssertFailure;

      /**
       * Limiting the total size of the items in a queue
       */
public final
class QueueLimiter
{
  public final int m_limit;
  public int m_size;

	public
  QueueLimiter(int limit)
  {
    m_limit = limit;
  }

	public
  void add(int num_to_add)
  {
    m_size += num_to_add;
    // A negative total means more was removed than was ever added.
    if (m_size < 0) 
      throw new EAssertFailure(prAccessor.getString("STR083"));
  }

	public
  boolean hasRoom(int min_size)
  {
    // An empty total always has room; otherwise, with limit 100 and size 60, a minimum of 40
    // reaches 100 and gets false.
    return m_size == 0 || m_size + min_size < m_limit;
  }

	public
  void reset() { m_size = 0; }


}
