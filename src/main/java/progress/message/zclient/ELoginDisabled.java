/*
 * A security policy violation with code 106 and the login-disabled message from SecurityConfig.
 */
package progress.message.zclient;

import progress.message.client.ESecurityPolicyViolation;

public class ELoginDisabled extends ESecurityPolicyViolation
{
   public ELoginDisabled()
   {
      super(106, SecurityConfig.ERRMSG_LOGIN_DISABLED);
   }
}
