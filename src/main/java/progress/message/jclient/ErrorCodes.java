/*
 * Defines distinct negative integer error codes, from -1 down to -23, and a test that parses a
 * JMSException's string error code as a decimal int and compares it with one of these codes.
 */
package progress.message.jclient;

import javax.jms.JMSException;

/**
 * Error codes.
 */
public final class ErrorCodes
{
    /**
     * Each code is one lower than the one before it, so a new code placed after the last one would
     * take -24.
     */
    public static final int ERROR = -1;    
    public static final int ERR_PRIVACY_FAILED= -2 ;                
    public static final int ERR_INTEGRITY_FAILED= -3 ;          
    public static final int ERR_NONREPUDIATION_FAILED= -4 ;     
    public static final int ERR_CONNECTION_DROPPED= -5 ;                         
    public static final int ERR_PUBLISH_NOT_AUTHORIZED= -6 ;                     
    public static final int ERR_SUBSCRIBE_NOT_AUTHORIZED= -7 ;                 
    public static final int ERR_GUARANTEE_NOT_AUTHORIZED= -8 ;                 
    public static final int ERR_WRONG_SUBJECT_ADDR= -9 ;                         
    public static final int ERR_GENERAL_SECURITY_ERR= -10 ;                     
    public static final int ERR_TXN_NOT_FOUND   = -11;
    public static final int ERR_TXN_ACCESS_VIOLATION   = -12;        
    public static final int ERR_TXN_SEQUENCE_ERR= -13;            
    public static final int ERR_REQUEST_NOSUB_FOR_SUBJECT= -14 ;                 
    public static final int ERR_MESSAGELISTENER_RUNTIME_EXCEPTION= -15 ;        
    public static final int ERR_FLOW_CONTROL_EXCEPTION= -16 ;                     
    public static final int ERR_TOO_LARGE_FOR_QUEUE= -17 ;                         
    public static final int TXN_INDEX_ALREADY_EXISTS = -18;
    public final static int TXN_DATABASE_EXCEPTION = -19;
    public final static int TXN_INVALID_DATA = -20;
    public final static int TXN_INDICES_NOT_SUPPORTED = -21;
    public final static int ERR_JMS_OBJECT_CLOSED = -22;
    public final static int ERR_TXN_IDLE_TIMEOUT = -23;

  /**
   * Tests a JMSException to see if it has an error code which equals a
   * particular value.
   *
   * @param err     JMSException to test.
   * @param code    error code to compare against.
   * @return true if error matches the specified error code.
   */
  public static final boolean testException(JMSException err, int code) {
      try {
          // JMSException stores its error code as a String, so it must be parsed before comparing;
          // for example "-5" matches ERR_CONNECTION_DROPPED.
          String s = err.getErrorCode();
          if (s != null) {
              return (Integer.parseInt(s) == code);
          }
      } catch (NumberFormatException exc) { }
      // A null error code also ends up here and gives false.
      return false;
  }
}
