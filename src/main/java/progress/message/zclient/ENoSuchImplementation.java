package progress.message.zclient;

import progress.message.client.ESecuritySemanticsViolation;

/**
 *
 * Broker refuses to AUTHENTICATE the user because it cannot
 * find the requested client identity implementation.
 */
public class ENoSuchImplementation extends ESecuritySemanticsViolation
{
   /**
    * Both constructors use code 10; only the message differs.
    */
   public ENoSuchImplementation()
   {
      super(10, SecurityConfig.ERRMSG_NOSUCH_IMPLEMENTATION);
   }

   public ENoSuchImplementation(String s)
   {
      super(10, s);
   }
}
