/*
 * String keys under which the security buffer, secure input stream, message protection, client
 * security context and mgram status listener go into the table given to a converter.
 */
package progress.message.msg;

/**
 * Keys of the table given to IMgramConverter.initializeConverter.
 */
public interface MgramConstants
{
  public static final String SECURITY_BUFFER = "securityBuffer";
  public static final String SECURE_INPUT_STREAM = "secureInputStream";
  public static final String MESSAGE_PROTECTION = "messageProtection";
  public static final String CLIENT_SECURITY_CONTEXT = "clientSecurityContext";
  public static final String MGRAM_STATUS_LISTENER = "mgramStatusListener";
}
