package progress.message.util;

import java.util.Hashtable;
import java.util.StringTokenizer;

import progress.message.zclient.DebugMasks;

/**
 * The debug flags of named objects, set from a spec such as "ClientSender,MessageSorter:0x81".
 */
public class DebugState {
    /**
     * Turned on by a spec that names an object.
     */
    public static boolean GLOBAL_DEBUG_ON = false;

    private static Hashtable flags = new Hashtable();
    private static int diagnosticLevel = 0;
    private static boolean debugThreadName = false;

    /**
     * The flags given to name, or'ed with the diagnostic level.
     */
    public static int getDiagnosticFlags(String name) {
	Integer f = (Integer)flags.get(name);
	// The level applies to every name, listed or not.
	return diagnosticLevel | (f == null ? 0 : f.intValue());
    }

    public static void setDiagnosticLevel(int level) {
	diagnosticLevel = level;
    }

    /**
     * Reads comma separated entries name[:flags]; a name without flags gets DIAG_LEVEL2. A null
     * spec sets nothing.
     */
    public static void parse(String spec) {
	if (spec == null)
	    return;
	// Commas and spaces both split entries, so "a b" names two objects.
	StringTokenizer st = new StringTokenizer(spec, ", ");
	while (st.hasMoreTokens()) {
	    String entry = st.nextToken();
	    int colon = entry.indexOf(':');
	    int f = DebugMasks.DIAG_LEVEL2;
	    if (colon >= 0) {
		// Integer.decode takes 0x, # and leading-0 octal forms; a bad number throws out of parse,
		// and earlier entries stay set.
		f = Integer.decode(entry.substring(colon + 1)).intValue();
		entry = entry.substring(0, colon);
	    }
	    // A later entry for the same name replaces the earlier flags.
	    flags.put(entry, Integer.valueOf(f));
	    // Nothing in this class turns it off again.
	    GLOBAL_DEBUG_ON = true;
	}
    }

    public static boolean getDebugThreadName() {
	return debugThreadName;
    }

    public static void setDebugThreadName(boolean on) {
	debugThreadName = on;
    }
}
