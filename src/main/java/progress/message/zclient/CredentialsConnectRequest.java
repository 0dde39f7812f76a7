/*
 * A connect request that adds a password to the user and domain held by ConnectRequest; the
 * password is fixed at construction and is only read back.
 */
package progress.message.zclient;

public final class CredentialsConnectRequest extends ConnectRequest
{

   private final String password;

   public CredentialsConnectRequest(final String user, final String domain,
                                    final String password)
   {
      super(user, domain);
      this.password = password;
   }

   public String getPassword()
   {
      return this.password;
   }

}
