/*
 * Holds the SSL layer's message table as a static array of key and TranslatableString pairs, which
 * getContents exposes to the ProgressResources base class and which prAccessor reads through
 * getTranString. Each entry gives the message text, followed by a socket or factory class name, a
 * number, an empty string and true. Texts containing {0} take one argument when passed through
 * MessageFormat.
 */
package progress.message.net.ssl;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources {
    double version = 1.0;
    Locale locale;
    /**
     * Returns the shared static array itself, so a change made through it affects every instance.
     */
    public java.lang.Object[][] getContents() { return contents; };
    /**
     * Callers look up entries by these exact key strings, such as STR001 in iaikSSLClientControl,
     * so renaming a key means callers still using the old name no longer find its text.
     */
    static final Object[][] contents = {
        {"STR001",
               new TranslatableString(/*p*/"Unable to register trusted CA certificate(s) or trust decider to verify the broker certificate",
                     /*tn*/"ProgressSslSocket",
                     /*v*/124.0,
                     /*a*/"",
                     /*l*/true)},

        {"STR002",
               new TranslatableString(/*p*/"Unable to locate SSL Provider class ",
                     /*tn*/"ProgressSslSocketFactory",
                     /*v*/60.0,
                     /*a*/"",
                     /*l*/true)},

        {"STR003",
               new TranslatableString(/*p*/"Caught exception: {0}",
                     /*tn*/"ProgressSslSocketFactory",
                     /*v*/41.0,
                     /*a*/"",
                     /*l*/true)},

        {"STR004",
               new TranslatableString(/*p*/"Unable to load SSL provider class {0}",
                     /*tn*/"ProgressSslSocketFactory",
                     /*v*/62.0,
                     /*a*/"",
                     /*l*/true)},

        {"STR005",
               new TranslatableString(/*p*/"SSL Provider class {0} has been loaded successfully",
                     /*tn*/"ProgressSslSocketFactory",
                     /*v*/74.0,
                     /*a*/"",
                     /*l*/true)},

        {"STR006",
               new TranslatableString(/*p*/"Unable to install trusted CAs for client authentication",
                     /*tn*/"ProgressSslServerSocket",
                     /*v*/124.0,
                     /*a*/"",
                     /*l*/true)},

        {"STR007",
               new TranslatableString(/*p*/"Unable to install certificate or private key",
                     /*tn*/"ProgressSslServerSocket",
                     /*v*/60.0,
                     /*a*/"",
                     /*l*/true)},

        {"STR008",
               new TranslatableString(/*p*/"Unable to install cipher suites: ",
                     /*tn*/"ProgressSslServerSocket",
                     /*v*/60.0,
                     /*a*/"",
                     /*l*/true)},

        {"STR009",
               new TranslatableString(/*p*/"Invalid proxy port: ",
                     /*tn*/"ProgressSslSocket",
                     /*v*/24.0,
                     /*a*/"",
                     /*l*/true)},

        {"STR010",
               new TranslatableString(/*p*/"Unable to accept new connection to the SSL Server Socket: ",
                     /*tn*/"ProgressSslSocket",
                     /*v*/59.0,
                     /*a*/"",
                     /*l*/true)},

    };
}//end of class
