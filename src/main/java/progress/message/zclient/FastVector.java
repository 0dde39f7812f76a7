package progress.message.zclient;

/**
 * A growable array whose count and data the callers read and reset directly.
 */
public class FastVector
{
   public int m_count = 0;
   public Object[] m_data = new Object[8];

   public void addElement(Object obj)
   {
      if (m_count == m_data.length)
         m_data = java.util.Arrays.copyOf(m_data, m_count * 2);
      m_data[m_count++] = obj;
   }
}
