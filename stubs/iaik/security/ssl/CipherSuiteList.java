// Stands for IAIK's CipherSuiteList: the list of every suite (whatever the kind asked for).
package iaik.security.ssl;

public class CipherSuiteList
{
    public CipherSuiteList(int kind)
    {
    }

    public CipherSuite[] toArray()
    {
        return (CipherSuite[]) CipherSuite.ALL.toArray(new CipherSuite[0]);
    }
}
