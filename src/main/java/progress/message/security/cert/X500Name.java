package progress.message.security.cert;

import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * A distinguished name, read by its parts.
 */
public class X500Name
{
    // the attribute types of getRDN(1) .. getRDN(7)
    private static final String[] TYPES = { "CN", "OU", "O", "L", "ST", "C", "EMAILADDRESS" };

    private final List rdns;

    /**
     * @param name a distinguished name such as "CN=broker, OU=dev, O=example, C=US"
     */
    public X500Name(String name) throws InvalidNameException
    {
        // LdapName lists the RDNs from right to left. So with "OU=a, OU=b", getRDN(2) finds "b"
        // first.
        rdns = new LdapName(name).getRdns();
    }

    /**
     * @param i 1 common name, 2 organizational unit, 3 organization, 4 locality, 5 state or
     *   province, 6 country, 7 email address
     * @return that part, or null when the name has none
     */
    public String getRDN(int i)
    {
        for (int j = 0; j < rdns.size(); j++)
        {
            Rdn rdn = (Rdn) rdns.get(j);
            // Types match ignoring case, so "cn=" counts as CN. An i outside 1..7 throws
            // ArrayIndexOutOfBoundsException.
            if (rdn.getType().equalsIgnoreCase(TYPES[i - 1]))
                return rdn.getValue().toString();
        }
        return null;
    }
}
