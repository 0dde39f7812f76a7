/*
 * Fixed texts for security error messages.
 */
package progress.message.zclient;

/**
 * Messages of the security exceptions.
 */
public final class SecurityConfig
{
    public static final String ERRMSG_LOGIN_DISABLED = "Login disabled";
    public static final String ERRMSG_NOSUCH_IMPLEMENTATION = "No such client identity implementation";
    /**
     * Ends with a space, which keeps it apart from any text appended after it.
     */
    public static final String ERRMSG_NO_PUBLISH_PERM = "Not authorized to publish to ";
}
