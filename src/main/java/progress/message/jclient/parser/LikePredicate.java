/*
 * Implements a LIKE test by translating the second child's pattern into a regular expression and
 * matching the first child's value against it with gnu.regexp. An optional third child gives the
 * escape character, and a null tested value yields null.
 */
package progress.message.jclient.parser;

import gnu.regexp.RE;
import gnu.regexp.REException;

import javax.jms.JMSException;
import javax.jms.Message;

public class LikePredicate  extends SimpleNode   {

    boolean negated = false;

    public LikePredicate(int id) {
	super(id);
    }

    public LikePredicate(Selector s, int id) {
	super(s, id);
    }


    public Object eval(Message msg) throws JMSException {
	Object obj;

	obj = ((SimpleNode)children[0]).eval(msg);

	if (obj == null)
	    return null;

        String s = (String)((SimpleNode)children[1]).eval(msg);
        Character escape = null;
        if (children.length > 2) {
            escape = (Character) ((SimpleNode)children[2]).eval(msg);
        }

        StringBuffer sb = new StringBuffer();
        // Each pattern character maps to regex text: % becomes .*, _ becomes ., and any other
        // character is copied, preceded by a backslash if it is a regex metacharacter; for
        // example, a%b_ becomes a.*b.
        for (int i=0; i<s.length(); ++i) {
            switch (s.charAt(i)) {
                case '%':
                    sb.append('.');
                    sb.append('*');
                    break;
                case '_':
                    sb.append('.');
                    break;
                default:
                    // An escape character directly before % or _ is skipped and the wildcard is
                    // copied as a literal character, so with escape ! the pattern 10!% builds 10%.
                    // Before any other character, the escape character itself is copied.
                    if (escape != null &&
                        s.charAt(i) == escape.charValue() &&
                        (s.charAt(i+1) == '%' ||
                         s.charAt(i+1) == '_'))
                        ++i;
                    if ("\\^$.|?*+()[]{}".indexOf(s.charAt(i)) >= 0)
                        sb.append('\\');
                    sb.append(s.charAt(i));
            }
        }
        try {
            // Other regex metacharacters in the pattern are escaped, so they match literally.
            RE re = new RE(sb);
            if (negated)
                return new Boolean(!re.isMatch(obj));
            else
                return new Boolean(re.isMatch(obj));
        } catch (REException err) {
            // A pattern that gnu.regexp rejects surfaces as a JMSException, so callers only have
            // to handle one exception type.
            throw new JMSException("Invalid Pattern.");
        }
    }

    public String toString() {
        return SelectorTreeConstants.jjtNodeName[id] + " : "+ (negated?"not like ":"like ");
    }


}
