/*
 * Reports fixed JMS 1.1 and provider 3.5 version data, where each string form must agree with its
 * major and minor numbers. It advertises no JMSX properties and returns an empty enumeration for
 * them.
 */
package progress.message.jclient;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The JMS version and provider of a connection.
 */
public class ConnectionMetaData implements javax.jms.ConnectionMetaData
{
    public String getJMSVersion() { return "1.1"; }
    public int getJMSMajorVersion() { return 1; }
    public int getJMSMinorVersion() { return 1; }
    public String getJMSProviderName() { return "progress.message.jclient"; }
    public String getProviderVersion() { return "3.5"; }
    public int getProviderMajorVersion() { return 3; }
    public int getProviderMinorVersion() { return 5; }
    public Enumeration getJMSXPropertyNames() { return new Vector().elements(); }
}
