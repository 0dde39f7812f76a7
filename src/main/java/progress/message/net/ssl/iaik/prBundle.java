/*
 * Supplies this package's texts as a ListResourceBundle. prAccessor loads it by name, and
 * getTranString returns an entry's text, in which the places {0} and {1} are for arguments.
 */
package progress.message.net.ssl.iaik;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources {
    double version = 1.0;
    Locale locale;
    public java.lang.Object[][] getContents() { return contents; };
    static final Object[][] contents = {
        {"STR001",
               new TranslatableString(/*p*/"Unable to install the chain verifier {0}: {1}",
                     /*tn*/"iaikSSLClientControl",
                     /*v*/60.0,
                     /*a*/"",
                     /*l*/true)},

    };
}//end of class
