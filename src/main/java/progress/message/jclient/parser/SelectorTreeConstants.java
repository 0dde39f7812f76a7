package progress.message.jclient.parser;

/**
 * Names of the tree nodes, indexed by the node id the parser gives each node.
 */
public interface SelectorTreeConstants {

    /**
     * Indexed by node id. The order must match the ids the parser assigns, including "void" at 1.
     */
    String[] jjtNodeName = {
	"MessageSelector", "void", "BooleanComparison", "OrTerm", "AndTerm",
	"NotUnaryExpression", "BooleanIdentifier", "GenericComparison", "NumericComparison",
	"StringComparison", "BetweenPredicate", "InPredicate", "StringIdentifier",
	"LikePredicate", "NullPredicate", "AddTerm", "SubtractTerm", "MultipyTerm",
	"DivideTerm", "NegativeUnaryExpression", "NumericIdentifier", "Identifier",
	"StringLiteral", "CharacterLiteral", "ExactNumericLiteral", "ApproxNumericLiteral",
	"BooleanLiteral",
    };
}
