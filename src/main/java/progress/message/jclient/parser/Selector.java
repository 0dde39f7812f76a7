/*
 * Parses a message selector expression into a tree of nodes, with one public method per grammar
 * rule and MessageSelector as the entry point and root. Tokens come on demand from token_source
 * and stay linked through Token.next, so tokens read during a lookahead are reused when they are
 * later consumed. Most choices peek one token kind, cached in nextTokenKind. Harder choices run a
 * lookahead that walks the scan methods without consuming tokens or building nodes. Every node is
 * opened and closed on the shared nodeScope, a failed consumeToken builds a ParseException listing
 * the expected tokens, and ReInit resets this shared state before another input.
 */
package progress.message.jclient.parser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Parser for message selector expressions; builds a syntax tree while parsing.
 */

public class Selector
    implements SelectorTreeConstants, SelectorConstants
{
  /**
   * Shared by all rule methods. Each method opens its node here before parsing its parts and
   * afterwards closes, clears or pops it, so the order of these calls shapes the tree.
   */
  protected TreeState nodeScope = new TreeState();
  /**
   * Source of tokens. It is read only when the token chain has no next token, by consumeToken,
   * getNextToken, getToken, peekKind and scanTokenKind.
   */
  public SelectorTokenManager token_source;
  /**
   * Character stream that the stream and reader constructors hand to the token manager; the
   * matching ReInit overloads reload it.
   */
  ASCII_UCodeESC_CharStream  charStream;
  /**
   * token is the last consumed token and the head of a chain linked by next. peekKind sets jj_nt
   * to the token after it when that token is already in the chain.
   */
  public Token token, jj_nt;
  /**
   * Kind of the token after token, or -1 when unknown. Rule methods read it instead of peeking
   * again, and every advance resets it to -1.
   */
  private int nextTokenKind;
  /**
   * Lookahead cursor: scanToken is the token being tested, and scanStart is the farthest token any
   * scan of the current lookahead has reached.
   */
  private Token scanToken, scanStart;
  /**
   * Remaining lookahead budget. It drops by one each time a scan moves past scanStart. A scan that
   * hits 0 while standing at scanStart counts as a match.
   */
  private int scanDepth;
  /**
   * When true, getToken counts from scanToken instead of from token.
   */
  public boolean lookingAhead = false;
  private boolean unusedFlag;
  /**
   * Count of tokens consumed so far. It is the position stamp for choiceIndices and for lookahead
   * records.
   */
  private int tokenIndex;
  /**
   * For each of the 26 choice points, the tokenIndex at which parsing last took its default
   * branch, or -1 before that. A point adds to an error message only if it was left at the failing
   * position.
   */
  private final int[] choiceIndices = new int[26];
  // Expected-token bitmasks per choice point (kinds 0-31 and 32-63), used for error reporting.
  private final int[] firstSetMasks = {
    2048,
    1024,
    6291456,
    6291456,
    -402259072,
    384,
    Integer.MIN_VALUE,
    -402259968,
    6291456,
    132120576,
    6291456,
    -2013265920,
    512,
    512,
    0,
    512,
    16384,
    512,
    393216,
    393216,
    1572864,
    1572864,
    -536477696,
    -536870912,
    -2013265920,
    384,
  };
  /**
   * generateParseException reads bit k here as kind 32+k. Index i in both mask arrays belongs to
   * choice point i in choiceIndices.
   */
  private final int[] secondSetMasks = {
    0,
    0,
    0,
    0,
    4,
    0,
    0,
    4,
    0,
    0,
    0,
    0,
    0,
    0,
    16,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    4,
    4,
    0,
    0,
  };
  /**
   * One chain of records per lookahead method, indexed 0 to 7 in the order of the lookahead
   * methods below, so rescanTokens can replay each scan from its starting token.
   */
  private final LookaheadCall[] lookaheadCalls = new LookaheadCall[8];
  /**
   * True only while rescanTokens runs; it makes scanTokenKind log every kind it tests.
   */
  private boolean rescanning;
  /**
   * Counts successful consumeToken calls; once past 100 it triggers clearing of stale lookahead
   * records.
   */
  private int gcCounter;
  /**
   * Expected token sequences for the next error message, each an int array of kinds.
   */
  private Vector expectedEntries;
  private int[] expectedEntry;
  /**
   * The kind that a failed consumeToken asked for, or -1. generateParseException adds it once and
   * resets it.
   */
  private int expectedKind;
  /**
   * The sequence of kinds built during a replay, up to 100 positions long; endPosition holds its
   * current length.
   */
  private int[] lastExpected;
  private int endPosition;

  // setup the error handler and scanner token stream
  public Selector(InputStream stream) {
    rescanning = false;
    gcCounter = 0;
    expectedEntries = new Vector();
    expectedKind = -1;
    // Fixed at 100 slots; addErrorToken ignores positions of 100 or more, so this buffer never
    // overflows.
    lastExpected = new int[100];
    charStream = new ASCII_UCodeESC_CharStream(stream, 1, 1);
    token_source = new SelectorTokenManager(charStream);
    token = new Token();
    // -1 makes the first rule method peek instead of trusting a cached kind.
    nextTokenKind = -1;
    tokenIndex = 0;
    // -1 never equals a tokenIndex, which starts at 0 and only grows, so no choice point is
    // reported before it has been visited.
    for (int i = 0; i < 26; i++) choiceIndices[i] = -1;
    // Each chain starts with one record, so saveLookahead and rescanTokens can read the head's
    // validUntil without checking for null.
    for (int i = 0; i < lookaheadCalls.length; i++) lookaheadCalls[i] = new LookaheadCall();
  }
  /**
   * Same setup as the stream constructor, but characters come from a Reader.
   */
  public Selector(Reader reader) {
    rescanning = false;
    gcCounter = 0;
    expectedEntries = new Vector();
    expectedKind = -1;
    lastExpected = new int[100];
    charStream = new ASCII_UCodeESC_CharStream(reader, 1, 1);
    token_source = new SelectorTokenManager(charStream);
    token = new Token();
    nextTokenKind = -1;
    tokenIndex = 0;
    for (int i = 0; i < 26; i++) choiceIndices[i] = -1;
    for (int i = 0; i < lookaheadCalls.length; i++) lookaheadCalls[i] = new LookaheadCall();
  }
  /**
   * Parses tokens from a token manager the caller has already set up, instead of building one over
   * a character stream.
   */
  public Selector(SelectorTokenManager token_source) {
    rescanning = false;
    gcCounter = 0;
    expectedEntries = new Vector();
    expectedKind = -1;
    lastExpected = new int[100];
    this.token_source = token_source;
    token = new Token();
    nextTokenKind = -1;
    tokenIndex = 0;
    for (int i = 0; i < 26; i++) choiceIndices[i] = -1;
    for (int i = 0; i < lookaheadCalls.length; i++) lookaheadCalls[i] = new LookaheadCall();
  }

  /**
   * Consumes one kind 30 token and converts its text to a Double, which is stored on the node and
   * returned.
   */
  public final Double ApproxNumericLiteral() throws ParseException {
  ApproxNumericLiteral jjtn001 = new ApproxNumericLiteral(25);
  boolean jjtc001 = true;
  nodeScope.openNodeScope(jjtn001);
  Token t = null;
  try {
    t = consumeToken(30);
    // The node is closed before the conversion and the flag is cleared, so the finally block does
    // not close it a second time.
    nodeScope.closeNodeScope(jjtn001, true);
    jjtc001 = false;
    try {
      // new Double(String) parses the image as Double.parseDouble would, and throws
      // NumberFormatException for text it cannot read.
      return (jjtn001.value = new Double(t.image));
    } catch (NumberFormatException e) {
      // Reported as a ParseException carrying the conversion message; the node is already closed
      // by this point.
      throw new ParseException(e.getMessage());
    }
  } finally {
    // Reached with the flag still set only when consumeToken threw, so the node is also closed on
    // that error path.
    if (jjtc001) {
      nodeScope.closeNodeScope(jjtn001, true);
    }
  }
}

  /**
   * Parses a numeric expression, an optional kind 9 token that sets negated, kind 12, then two
   * numeric expressions separated by kind 10, all inside one BetweenPredicate scope.
   */
  public final void BetweenPredicate() throws ParseException {
  BetweenPredicate jjtn001 = new BetweenPredicate(10);
  boolean jjtc001 = true;
  nodeScope.openNodeScope(jjtn001);
  try {
    NumericExpression();
    switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
    case 9:
      consumeToken(9);
      jjtn001.negated = true;
      break;
    default:
      // Stamps this optional choice as skipped at the current token, so an error at the same
      // position includes this point's mask among the expected kinds.
      choiceIndices[12] = tokenIndex;
    }
    consumeToken(12);
    NumericExpression();
    consumeToken(10);
    NumericExpression();
  } catch (Throwable jjte001) {
    if (jjtc001) {
      nodeScope.clearNodeScope(jjtn001);
      jjtc001 = false;
    } else {
      nodeScope.popNode();
    }
    // Rethrown with its own type. ParseException is checked first so it stays a checked exception,
    // then unchecked exceptions, then anything else as an Error.
    if (jjte001 instanceof ParseException) {
      throw (ParseException)jjte001;
    }
    if (jjte001 instanceof RuntimeException) {
      throw (RuntimeException)jjte001;
    }
    throw (Error)jjte001;
  } finally {
    // Closes the node after a normal finish; on the error path the catch block has already cleared
    // the flag.
    if (jjtc001) {
      nodeScope.closeNodeScope(jjtn001, true);
    }
  }
}

// BooleanExpression ::= BooleanTerm [ "OR" BooleanTerm ]*
  public final void BooleanExpression() throws ParseException {
    // Parses the first term, then loops while the next token is kind 11. For three terms joined by
    // two kind 11 tokens the loop runs twice, and each pass builds one OrTerm.
    BooleanTerm();
    label_1:
    while (true) {
      switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
      case 11:
        ;
        break;
      default:
        // Leaving the loop is stamped as a choice point, so an error right after the expression
        // can list this point's expected kinds.
        choiceIndices[0] = tokenIndex;
        break label_1;
      }
      consumeToken(11);
      // The OrTerm is opened only after the left operand is complete and the operator is consumed,
      // so only the right term is parsed inside its scope.
      OrTerm jjtn001 = new OrTerm(3);
      boolean jjtc001 = true;
      nodeScope.openNodeScope(jjtn001);
      try {
        BooleanTerm();
      } catch (Throwable jjte001) {
        if (jjtc001) {
          nodeScope.clearNodeScope(jjtn001);
          jjtc001 = false;
        } else {
          nodeScope.popNode();
        }
        if (jjte001 instanceof ParseException) {
          throw (ParseException)jjte001;
        }
        if (jjte001 instanceof RuntimeException) {
          throw (RuntimeException)jjte001;
        }
        throw (Error)jjte001;
      } finally {
        if (jjtc001) {
          // Closed with arity 2: one operand is the term parsed in this scope, and the other is
          // the node completed before the loop or in the previous pass, which nests the chain from
          // the left.
          nodeScope.closeNodeScopeWithArity(jjtn001, 2);
        }
      }
    }
  }

// BooleanFactor ::= [ "NOT" ] BooleanPrimary
  public final void BooleanFactor() throws ParseException {
    // Chooses by one peeked kind. The kinds that can start a primary go straight to
    // BooleanPrimary; kind 9 is consumed and the primary after it is wrapped in a
    // NotUnaryExpression.
    switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
    case 7:
    case 8:
    case 17:
    case 18:
    case 27:
    case 29:
    case 30:
    case 31:
    case 34:
      BooleanPrimary();
      break;
    case 9:
      consumeToken(9);
        NotUnaryExpression jjtn001 = new NotUnaryExpression(5);
  boolean jjtc001 = true;
  nodeScope.openNodeScope(jjtn001);
      try {
        BooleanPrimary();
      } catch (Throwable jjte001) {
    if (jjtc001) {
      nodeScope.clearNodeScope(jjtn001);
      jjtc001 = false;
    } else {
      nodeScope.popNode();
    }
        if (jjte001 instanceof ParseException) {
          throw (ParseException)jjte001;
        }
        if (jjte001 instanceof RuntimeException) {
          throw (RuntimeException)jjte001;
        }
        throw (Error)jjte001;
      } finally {
    if (jjtc001) {
      // Arity 1: the NotUnaryExpression covers only the single primary parsed after kind 9.
      nodeScope.closeNodeScopeWithArity(jjtn001, 1);
    }
      }
      break;
    default:
      // No branch fits. The choice point is stamped and consumeToken(-1) runs the normal error
      // path, so the message lists this point's kinds; the throw below covers the case where that
      // call returns.
      choiceIndices[4] = tokenIndex;
      consumeToken(-1);
      throw new ParseException();
    }
  }

  /**
   * Consumes kind 7 or kind 8 and returns true or false respectively; the value is also stored on
   * the node.
   */
  public final Boolean BooleanLiteral() throws ParseException {
  BooleanLiteral jjtn001 = new BooleanLiteral(26);
  boolean jjtc001 = true;
  nodeScope.openNodeScope(jjtn001);
  try {
    switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
    case 7:
      consumeToken(7);
      nodeScope.closeNodeScope(jjtn001, true);
      jjtc001 = false;
      return (jjtn001.value = new Boolean(true));
    case 8:
      consumeToken(8);
      nodeScope.closeNodeScope(jjtn001, true);
      jjtc001 = false;
      return (jjtn001.value = new Boolean(false));
    default:
      choiceIndices[25] = tokenIndex;
      consumeToken(-1);
      throw new ParseException();
    }
  } finally {
    if (jjtc001) {
      nodeScope.closeNodeScope(jjtn001, true);
    }
  }
}

// BooleanPrimary ::= ( "(" BooleanExpression ")" | BooleanLiteral | Predicate |
// Identifier )
  public final void BooleanPrimary() throws ParseException {
    // Kind 34 can also open a parenthesized numeric expression inside a predicate, so a
    // full-length scan decides first. For a parenthesized sum of an identifier and a number, the
    // scan accepts the identifier as a boolean primary, then fails where kind 35 should follow, so
    // control falls through to Predicate.
    if (lookaheadParenBoolean(2147483647)) {
      consumeToken(34);
      BooleanExpression();
      consumeToken(35);
    } else {
      switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
      case 7:
      case 8:
        BooleanLiteral();
        break;
      default:
        choiceIndices[5] = tokenIndex;
        // Tried before the lone-identifier branch because a predicate can also begin with kind 31.
        // Only when no predicate prefix matches does kind 31 become a BooleanIdentifier.
        if (lookaheadPredicate(2147483647)) {
          Predicate();
        } else {
          switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
          case 31:
            BooleanIdentifier jjtn001 = new BooleanIdentifier(6);
            boolean jjtc001 = true;
            nodeScope.openNodeScope(jjtn001);
            try {
              Identifier();
            } catch (Throwable jjte001) {
              if (jjtc001) {
                nodeScope.clearNodeScope(jjtn001);
                jjtc001 = false;
              } else {
                nodeScope.popNode();
              }
              if (jjte001 instanceof ParseException) {
                throw (ParseException)jjte001;
              }
              if (jjte001 instanceof RuntimeException) {
                throw (RuntimeException)jjte001;
              }
              throw (Error)jjte001;
            } finally {
              if (jjtc001) {
                nodeScope.closeNodeScopeWithArity(jjtn001, 1);
              }
            }
            break;
          default:
            choiceIndices[6] = tokenIndex;
            consumeToken(-1);
            throw new ParseException();
          }
        }
      }
    }
  }

// BooleanTerm ::= BooleanTest [ "AND" BooleanTest ]*
  public final void BooleanTerm() throws ParseException {
    // Same shape as BooleanExpression, with kind 10 between tests and AndTerm nodes. Because
    // BooleanExpression calls this method for each operand, kind 10 groups more tightly than kind
    // 11.
    BooleanTest();
    label_2:
    while (true) {
      switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
      case 10:
        ;
        break;
      default:
        choiceIndices[1] = tokenIndex;
        break label_2;
      }
      consumeToken(10);
      AndTerm jjtn001 = new AndTerm(4);
      boolean jjtc001 = true;
      nodeScope.openNodeScope(jjtn001);
      try {
        BooleanTest();
      } catch (Throwable jjte001) {
        if (jjtc001) {
          nodeScope.clearNodeScope(jjtn001);
          jjtc001 = false;
        } else {
          nodeScope.popNode();
        }
        if (jjte001 instanceof ParseException) {
          throw (ParseException)jjte001;
        }
        if (jjte001 instanceof RuntimeException) {
          throw (RuntimeException)jjte001;
        }
        throw (Error)jjte001;
      } finally {
        if (jjtc001) {
          nodeScope.closeNodeScopeWithArity(jjtn001, 2);
        }
      }
    }
  }

// BooleanTest ::= BooleanFactor [ comparison operator BooleanFactor ]
  public final void BooleanTest() throws ParseException {
    // Unlike the term loops, at most one comparison of kind 21 or 22 follows the first factor. A
    // second operator ends the test and is left to the caller.
    BooleanFactor();
    switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
    case 21:
    case 22:
      // Opened after the left factor is complete and closed with arity 2; the operator token
      // consumed below is kept on the node.
      BooleanComparison jjtn001 = new BooleanComparison(2);
  boolean jjtc001 = true;
  nodeScope.openNodeScope(jjtn001);
      try {
        switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
        case 21:
          jjtn001.operator = consumeToken(21);
          break;
        case 22:
          jjtn001.operator = consumeToken(22);
          break;
        default:
          choiceIndices[2] = tokenIndex;
          consumeToken(-1);
          throw new ParseException();
        }
        BooleanFactor();
      } catch (Throwable jjte001) {
    if (jjtc001) {
      nodeScope.clearNodeScope(jjtn001);
      jjtc001 = false;
    } else {
      nodeScope.popNode();
    }
        if (jjte001 instanceof ParseException) {
          throw (ParseException)jjte001;
        }
        if (jjte001 instanceof RuntimeException) {
          throw (RuntimeException)jjte001;
        }
        throw (Error)jjte001;
      } finally {
    if (jjtc001) {
      nodeScope.closeNodeScopeWithArity(jjtn001, 2);
    }
      }
      break;
    default:
      choiceIndices[3] = tokenIndex;
    }
  }

  /**
   * Consumes a kind 27 token and returns the single character between the image's first and last
   * characters.
   */
  public final Character CharacterLiteral() throws ParseException {
  CharacterLiteral jjtn001 = new CharacterLiteral(23);
  boolean jjtc001 = true;
  nodeScope.openNodeScope(jjtn001);
  Token t = null;
  try {
    t = consumeToken(27);
    // Only an image of exactly three characters is accepted. A quoted image 'x' has length 3 and
    // yields x at index 1; an image of length 2 or 4 throws.
    if (t.image.length() != 3) {
      throw new ParseException();
    }
    nodeScope.closeNodeScope(jjtn001, true);
    jjtc001 = false;
    return (jjtn001.value = new Character(t.image.charAt(1)));
  } finally {
    if (jjtc001) {
      nodeScope.closeNodeScope(jjtn001, true);
    }
  }
}

  /**
   * Tries three forms in order: identifier comparison, numeric comparison, string comparison. Each
   * builds its own node and keeps the operator token on it.
   */
  public final void ComparisonPredicate() throws ParseException {
    // Checked first with a full scan, because the numeric and string forms can also begin with
    // kind 31. The sequence kind 31, an operator of kind 21 or 22, then kind 31 again becomes a
    // GenericComparison.
    if (lookaheadGenericComparison(2147483647)) {
  GenericComparison jjtn001 = new GenericComparison(7);
  boolean jjtc001 = true;
  nodeScope.openNodeScope(jjtn001);
  try {
    Identifier();
    switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
    case 21:
      jjtn001.operator = consumeToken(21);
      break;
    case 22:
      jjtn001.operator = consumeToken(22);
      break;
    default:
      choiceIndices[8] = tokenIndex;
      consumeToken(-1);
      throw new ParseException();
    }
    Identifier();
  } catch (Throwable jjte001) {
    if (jjtc001) {
      nodeScope.clearNodeScope(jjtn001);
      jjtc001 = false;
    } else {
      nodeScope.popNode();
    }
    if (jjte001 instanceof ParseException) {
      throw (ParseException)jjte001;
    }
    if (jjte001 instanceof RuntimeException) {
      throw (RuntimeException)jjte001;
    }
    throw (Error)jjte001;
  } finally {
    if (jjtc001) {
      nodeScope.closeNodeScopeWithArity(jjtn001, 2);
    }
  }
    } else if (lookaheadNumericComparison(3)) {
  // Reached through a depth-3 scan that succeeds once three tokens match a numeric comparison. For
  // kinds 31, 21, 27, the scan matches two tokens, finds no numeric primary at the third and
  // fails, so the string branch below handles that input.
  NumericComparison jjtn001 = new NumericComparison(8);
  boolean jjtc001 = true;
  nodeScope.openNodeScope(jjtn001);
  try {
    NumericExpression();
    switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
    case 21:
      jjtn001.operator = consumeToken(21);
      break;
    case 22:
      jjtn001.operator = consumeToken(22);
      break;
    case 23:
      jjtn001.operator = consumeToken(23);
      break;
    case 24:
      jjtn001.operator = consumeToken(24);
      break;
    case 25:
      jjtn001.operator = consumeToken(25);
      break;
    case 26:
      jjtn001.operator = consumeToken(26);
      break;
    default:
      choiceIndices[9] = tokenIndex;
      consumeToken(-1);
      throw new ParseException();
    }
    NumericExpression();
  } catch (Throwable jjte001) {
    if (jjtc001) {
      nodeScope.clearNodeScope(jjtn001);
      jjtc001 = false;
    } else {
      nodeScope.popNode();
    }
    if (jjte001 instanceof ParseException) {
      throw (ParseException)jjte001;
    }
    if (jjte001 instanceof RuntimeException) {
      throw (RuntimeException)jjte001;
    }
    throw (Error)jjte001;
  } finally {
    if (jjtc001) {
      nodeScope.closeNodeScopeWithArity(jjtn001, 2);
    }
  }
    } else {
      // Reached when neither scan matched. Only kinds 27 and 31 can start a string comparison; any
      // other kind is an error here.
      switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
      case 27:
      case 31:
  StringComparison jjtn001 = new StringComparison(9);
  boolean jjtc001 = true;
  nodeScope.openNodeScope(jjtn001);
  try {
    StringExpression();
    switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
    case 21:
      jjtn001.operator = consumeToken(21);
      break;
    case 22:
      jjtn001.operator = consumeToken(22);
      break;
    default:
      choiceIndices[10] = tokenIndex;
      consumeToken(-1);
      throw new ParseException();
    }
    StringExpression();
  } catch (Throwable jjte001) {
    if (jjtc001) {
      nodeScope.clearNodeScope(jjtn001);
      jjtc001 = false;
    } else {
      nodeScope.popNode();
    }
    if (jjte001 instanceof ParseException) {
      throw (ParseException)jjte001;
    }
    if (jjte001 instanceof RuntimeException) {
      throw (RuntimeException)jjte001;
    }
    throw (Error)jjte001;
  } finally {
    if (jjtc001) {
      nodeScope.closeNodeScopeWithArity(jjtn001, 2);
    }
  }
        break;
      default:
        choiceIndices[11] = tokenIndex;
        consumeToken(-1);
        throw new ParseException();
      }
    }
  }

  /**
   * Consumes a kind 29 token and parses it with Long.parseLong. Text beyond the long range, such
   * as 9223372036854775808, raises NumberFormatException, which is reported as a ParseException.
   */
  public final Long ExactNumericLiteral() throws ParseException {
  ExactNumericLiteral jjtn001 = new ExactNumericLiteral(24);
  boolean jjtc001 = true;
  nodeScope.openNodeScope(jjtn001);
  Token t = null;
  try {
    t = consumeToken(29);
    nodeScope.closeNodeScope(jjtn001, true);
    jjtc001 = false;
    try {
      return (jjtn001.value = new Long(Long.parseLong(t.image)));
    } catch (NumberFormatException e) {
      throw new ParseException(e.getMessage());
    }
  } finally {
    if (jjtc001) {
      nodeScope.closeNodeScope(jjtn001, true);
    }
  }
}

// Factor ::= [ "+" | "-" ] NumericPrimary
  public final void Factor() throws ParseException {
    // Kind 17 is consumed and adds no node, so a leading plus leaves the primary as it is. Kind 18
    // wraps the primary in a NegativeUnaryExpression of arity 1.
    switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
    case 17:
      consumeToken(17);
      NumericPrimary();
      break;
    case 18:
      consumeToken(18);
        NegativeUnaryExpression jjtn001 = new NegativeUnaryExpression(19);
  boolean jjtc001 = true;
  nodeScope.openNodeScope(jjtn001);
      try {
        NumericPrimary();
      } catch (Throwable jjte001) {
    if (jjtc001) {
      nodeScope.clearNodeScope(jjtn001);
      jjtc001 = false;
    } else {
      nodeScope.popNode();
    }
        if (jjte001 instanceof ParseException) {
          throw (ParseException)jjte001;
        }
        if (jjte001 instanceof RuntimeException) {
          throw (RuntimeException)jjte001;
        }
        throw (Error)jjte001;
      } finally {
    if (jjtc001) {
      nodeScope.closeNodeScopeWithArity(jjtn001, 1);
    }
      }
      break;
    // Without a sign the primary is parsed directly; these are the starting kinds that
    // NumericPrimary accepts.
    case 29:
    case 30:
    case 31:
    case 34:
      NumericPrimary();
      break;
    default:
      choiceIndices[22] = tokenIndex;
      consumeToken(-1);
      throw new ParseException();
    }
  }

  /**
   * Consumes one kind 31 token and copies its image to identifierName. Wrapper nodes such as
   * StringIdentifier or NumericIdentifier are opened by the callers around this call.
   */
  public final void Identifier() throws ParseException {
  Identifier jjtn001 = new Identifier(21);
  boolean jjtc001 = true;
  nodeScope.openNodeScope(jjtn001);
  Token t = null;
  try {
    t = consumeToken(31);
    nodeScope.closeNodeScope(jjtn001, true);
    jjtc001 = false;
    jjtn001.identifierName = t.image;
  } finally {
    if (jjtc001) {
      nodeScope.closeNodeScope(jjtn001, true);
    }
  }
}

  /**
   * Parses an identifier, an optional kind 9 that sets negated, kinds 15 and 34, one or more
   * string literals separated by kind 36, then kind 35. The list cannot be empty because the first
   * StringLiteral is mandatory.
   */
  public final void InPredicate() throws ParseException {
  InPredicate jjtn001 = new InPredicate(11);
  boolean jjtc001 = true;
  nodeScope.openNodeScope(jjtn001);
  try {
    // The identifier gets its own StringIdentifier node of arity 1, nested inside the InPredicate
    // scope.
    StringIdentifier jjtn002 = new StringIdentifier(12);
  boolean jjtc002 = true;
  nodeScope.openNodeScope(jjtn002);
    try {
      Identifier();
    } catch (Throwable jjte002) {
        if (jjtc002) {
          nodeScope.clearNodeScope(jjtn002);
          jjtc002 = false;
        } else {
          nodeScope.popNode();
        }
      if (jjte002 instanceof ParseException) {
        throw (ParseException)jjte002;
      }
      if (jjte002 instanceof RuntimeException) {
        throw (RuntimeException)jjte002;
      }
      throw (Error)jjte002;
    } finally {
        if (jjtc002) {
          nodeScope.closeNodeScopeWithArity(jjtn002, 1);
        }
    }
    switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
    case 9:
      consumeToken(9);
      jjtn001.negated = true;
      break;
    default:
      choiceIndices[13] = tokenIndex;
    }
    consumeToken(15);
    consumeToken(34);
    StringLiteral();
    // Repeats while the next token is kind 36; each pass parses one more StringLiteral inside the
    // InPredicate scope.
    label_5:
    while (true) {
      switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
      case 36:
        ;
        break;
      default:
        choiceIndices[14] = tokenIndex;
        break label_5;
      }
      consumeToken(36);
      StringLiteral();
    }
    consumeToken(35);
  } catch (Throwable jjte001) {
    if (jjtc001) {
      nodeScope.clearNodeScope(jjtn001);
      jjtc001 = false;
    } else {
      nodeScope.popNode();
    }
    if (jjte001 instanceof ParseException) {
      throw (ParseException)jjte001;
    }
    if (jjte001 instanceof RuntimeException) {
      throw (RuntimeException)jjte001;
    }
    throw (Error)jjte001;
  } finally {
    if (jjtc001) {
      nodeScope.closeNodeScope(jjtn001, true);
    }
  }
}

  /**
   * Same identifier handling as InPredicate, then an optional kind 9, kind 13 and a StringLiteral
   * pattern, followed by an optional kind 14 and a CharacterLiteral.
   */
  public final void LikePredicate() throws ParseException {
  LikePredicate jjtn001 = new LikePredicate(13);
  boolean jjtc001 = true;
  nodeScope.openNodeScope(jjtn001);
  try {
    StringIdentifier jjtn002 = new StringIdentifier(12);
  boolean jjtc002 = true;
  nodeScope.openNodeScope(jjtn002);
    try {
      Identifier();
    } catch (Throwable jjte002) {
        if (jjtc002) {
          nodeScope.clearNodeScope(jjtn002);
          jjtc002 = false;
        } else {
          nodeScope.popNode();
        }
      if (jjte002 instanceof ParseException) {
        throw (ParseException)jjte002;
      }
      if (jjte002 instanceof RuntimeException) {
        throw (RuntimeException)jjte002;
      }
      throw (Error)jjte002;
    } finally {
        if (jjtc002) {
          nodeScope.closeNodeScopeWithArity(jjtn002, 1);
        }
    }
    switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
    case 9:
      consumeToken(9);
      jjtn001.negated = true;
      break;
    default:
      choiceIndices[15] = tokenIndex;
    }
    consumeToken(13);
    StringLiteral();
    // The optional clause is parsed by CharacterLiteral, so its token must be kind 27 with a
    // three-character image.
    switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
    case 14:
      consumeToken(14);
      CharacterLiteral();
      break;
    default:
      choiceIndices[16] = tokenIndex;
    }
  } catch (Throwable jjte001) {
    if (jjtc001) {
      nodeScope.clearNodeScope(jjtn001);
      jjtc001 = false;
    } else {
      nodeScope.popNode();
    }
    if (jjte001 instanceof ParseException) {
      throw (ParseException)jjte001;
    }
    if (jjte001 instanceof RuntimeException) {
      throw (RuntimeException)jjte001;
    }
    throw (Error)jjte001;
  } finally {
    if (jjtc001) {
      nodeScope.closeNodeScope(jjtn001, true);
    }
  }
}

  // Selector entry point
  public final MessageSelector MessageSelector() throws ParseException {
  // Entry point: parses one boolean expression and returns the root node. Call it once per input,
  // after construction or after ReInit.
  MessageSelector jjtn000 = new MessageSelector(0);
  boolean jjtc000 = true;
  nodeScope.openNodeScope(jjtn000);
  try {
    BooleanExpression();
    // Requires kind 0 right after the expression, so any leftover token makes the parse fail
    // instead of being ignored.
    consumeToken(0);
    nodeScope.closeNodeScope(jjtn000, true);
    jjtc000 = false;
    return jjtn000;
  } catch (Throwable jjte000) {
        if (jjtc000) {
          nodeScope.clearNodeScope(jjtn000);
          jjtc000 = false;
        } else {
          nodeScope.popNode();
        }
      if (jjte000 instanceof ParseException) {
        throw (ParseException)jjte000;
      }
      if (jjte000 instanceof RuntimeException) {
        throw (RuntimeException)jjte000;
      }
      throw (Error)jjte000;
  } finally {
    if (jjtc000) {
      nodeScope.closeNodeScope(jjtn000, true);
    }
  }
}

  /**
   * Parses kind 31, kind 16, an optional kind 9 that sets negated, then kind 6. Unlike InPredicate
   * and LikePredicate, the identifier is not wrapped in a StringIdentifier node.
   */
  public final void NullPredicate() throws ParseException {
  NullPredicate jjtn001 = new NullPredicate(14);
  boolean jjtc001 = true;
  nodeScope.openNodeScope(jjtn001);
  try {
    Identifier();
    consumeToken(16);
    switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
    case 9:
      consumeToken(9);
      jjtn001.negated = true;
      break;
    default:
      choiceIndices[17] = tokenIndex;
    }
    consumeToken(6);
  } catch (Throwable jjte001) {
    if (jjtc001) {
      nodeScope.clearNodeScope(jjtn001);
      jjtc001 = false;
    } else {
      nodeScope.popNode();
    }
    if (jjte001 instanceof ParseException) {
      throw (ParseException)jjte001;
    }
    if (jjte001 instanceof RuntimeException) {
      throw (RuntimeException)jjte001;
    }
    throw (Error)jjte001;
  } finally {
    if (jjtc001) {
      nodeScope.closeNodeScope(jjtn001, true);
    }
  }
}

// NumericExpression ::= Term [ ( "+" | "-" ) Term ]*
  public final void NumericExpression() throws ParseException {
    // Left-associative: each kind 17 or 18 adds an AddTerm or SubtractTerm of arity 2 over the
    // running result and the next Term. Term's kind 19 and 20 operators therefore bind more
    // tightly.
    Term();
    label_3:
    while (true) {
      switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
      case 17:
      case 18:
        ;
        break;
      default:
        choiceIndices[18] = tokenIndex;
        break label_3;
      }
      // A second switch on the same cached kind picks the node type; the loop test above has
      // already narrowed it to the two operator kinds.
      switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
      case 17:
        consumeToken(17);
        AddTerm jjtn002 = new AddTerm(15);
  boolean jjtc002 = true;
  nodeScope.openNodeScope(jjtn002);
        try {
          Term();
        } catch (Throwable jjte002) {
    if (jjtc002) {
      nodeScope.clearNodeScope(jjtn002);
      jjtc002 = false;
    } else {
      nodeScope.popNode();
    }
          if (jjte002 instanceof ParseException) {
            throw (ParseException)jjte002;
          }
          if (jjte002 instanceof RuntimeException) {
            throw (RuntimeException)jjte002;
          }
          throw (Error)jjte002;
        } finally {
    if (jjtc002) {
      nodeScope.closeNodeScopeWithArity(jjtn002, 2);
    }
        }
        break;
      case 18:
        consumeToken(18);
        SubtractTerm jjtn003 = new SubtractTerm(16);
  boolean jjtc003 = true;
  nodeScope.openNodeScope(jjtn003);
        try {
          Term();
        } catch (Throwable jjte003) {
    if (jjtc003) {
      nodeScope.clearNodeScope(jjtn003);
      jjtc003 = false;
    } else {
      nodeScope.popNode();
    }
          if (jjte003 instanceof ParseException) {
            throw (ParseException)jjte003;
          }
          if (jjte003 instanceof RuntimeException) {
            throw (RuntimeException)jjte003;
          }
          throw (Error)jjte003;
        } finally {
    if (jjtc003) {
      nodeScope.closeNodeScopeWithArity(jjtn003, 2);
    }
        }
        break;
      default:
        choiceIndices[19] = tokenIndex;
        consumeToken(-1);
        throw new ParseException();
      }
    }
  }

// NumericPrimary ::= ( ExactNumericLiteral | ApproxNumericLiteral | Identifier |
// "(" NumericExpression ")" )
  public final void NumericPrimary() throws ParseException {
    // Picks by one kind. 29 and 30 become literal nodes, 31 becomes an Identifier wrapped in
    // NumericIdentifier, and 34 becomes a nested NumericExpression whose parentheses add no node.
    switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
    case 29:
      ExactNumericLiteral();
      break;
    case 30:
      ApproxNumericLiteral();
      break;
    case 31:
        NumericIdentifier jjtn001 = new NumericIdentifier(20);
  boolean jjtc001 = true;
  nodeScope.openNodeScope(jjtn001);
      try {
        Identifier();
      } catch (Throwable jjte001) {
        if (jjtc001) {
          nodeScope.clearNodeScope(jjtn001);
          jjtc001 = false;
        } else {
          nodeScope.popNode();
        }
        if (jjte001 instanceof ParseException) {
          throw (ParseException)jjte001;
        }
        if (jjte001 instanceof RuntimeException) {
          throw (RuntimeException)jjte001;
        }
        throw (Error)jjte001;
      } finally {
        if (jjtc001) {
          nodeScope.closeNodeScopeWithArity(jjtn001, 1);
        }
      }
      break;
    case 34:
      consumeToken(34);
      NumericExpression();
      consumeToken(35);
      break;
    default:
      choiceIndices[23] = tokenIndex;
      consumeToken(-1);
      throw new ParseException();
    }
  }

  /**
   * Four prefix scans decide the form, in this order. Each scan reads only far enough to see the
   * kind that marks its form, so the chosen method can still fail later in the input.
   */
  public final void Predicate() throws ParseException {
    // Matches a numeric expression, an optional kind 9, then kind 12.
    if (lookaheadBetween(2147483647)) {
      BetweenPredicate();
    } else if (lookaheadIn(2147483647)) {
      // Chosen when kind 31 is followed, after an optional kind 9, by kind 15.
      InPredicate();
    } else if (lookaheadLike(2147483647)) {
      // Chosen when kind 31 is followed, after an optional kind 9, by kind 13.
      LikePredicate();
    } else if (lookaheadNull(2147483647)) {
      // Chosen when kind 31 is followed directly by kind 16.
      NullPredicate();
    } else {
      // No prefix matched. Any of these starting kinds goes to ComparisonPredicate, which makes
      // its own finer choice.
      switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
      case 17:
      case 18:
      case 27:
      case 29:
      case 30:
      case 31:
      case 34:
        ComparisonPredicate();
        break;
      default:
        choiceIndices[7] = tokenIndex;
        consumeToken(-1);
        throw new ParseException();
      }
    }
  }

  /**
   * Restarts on a new byte stream using the existing character stream and token manager. It drops
   * the old token chain, node stack, choice stamps and lookahead records.
   */
  public void ReInit(InputStream stream) {
    charStream.ReInit(stream, 1, 1);
    token_source.ReInit(charStream);
    token = new Token();
    nextTokenKind = -1;
    nodeScope.reset();
    tokenIndex = 0;
    for (int i = 0; i < 26; i++) choiceIndices[i] = -1;
    for (int i = 0; i < lookaheadCalls.length; i++) lookaheadCalls[i] = new LookaheadCall();
  }

  /**
   * Same reset as the stream overload, with characters read from a Reader.
   */
  public void ReInit(Reader reader) {
    charStream.ReInit(reader, 1, 1);
    token_source.ReInit(charStream);
    token = new Token();
    nextTokenKind = -1;
    nodeScope.reset();
    tokenIndex = 0;
    for (int i = 0; i < 26; i++) choiceIndices[i] = -1;
    for (int i = 0; i < lookaheadCalls.length; i++) lookaheadCalls[i] = new LookaheadCall();
  }

  /**
   * Switches to another token manager and resets the same parse state as the other overloads.
   */
  public void ReInit(SelectorTokenManager token_source) {
    this.token_source = token_source;
    token = new Token();
    nextTokenKind = -1;
    nodeScope.reset();
    tokenIndex = 0;
    for (int i = 0; i < 26; i++) choiceIndices[i] = -1;
    for (int i = 0; i < lookaheadCalls.length; i++) lookaheadCalls[i] = new LookaheadCall();
  }

// StringExpression ::= ( StringLiteral | Identifier )
  public final void StringExpression() throws ParseException {
    // Kind 27 yields a StringLiteral node; kind 31 yields an Identifier wrapped in
    // StringIdentifier.
    switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
    case 27:
      StringLiteral();
      break;
    case 31:
        StringIdentifier jjtn001 = new StringIdentifier(12);
  boolean jjtc001 = true;
  nodeScope.openNodeScope(jjtn001);
      try {
        Identifier();
      } catch (Throwable jjte001) {
        if (jjtc001) {
          nodeScope.clearNodeScope(jjtn001);
          jjtc001 = false;
        } else {
          nodeScope.popNode();
        }
        if (jjte001 instanceof ParseException) {
          throw (ParseException)jjte001;
        }
        if (jjte001 instanceof RuntimeException) {
          throw (RuntimeException)jjte001;
        }
        throw (Error)jjte001;
      } finally {
        if (jjtc001) {
          nodeScope.closeNodeScopeWithArity(jjtn001, 1);
        }
      }
      break;
    default:
      choiceIndices[24] = tokenIndex;
      consumeToken(-1);
      throw new ParseException();
    }
  }

  /**
   * Consumes a kind 27 token and returns its text with the outer quote characters removed and each
   * doubled quote inside reduced to one.
   */
  public final String StringLiteral() throws ParseException {
  StringLiteral jjtn001 = new StringLiteral(22);
  boolean jjtc001 = true;
  nodeScope.openNodeScope(jjtn001);
  Token t = null;
  try {
                     String s;
                     int i;
    t = consumeToken(27);
                     nodeScope.closeNodeScope(jjtn001, true);
                     jjtc001 = false;
                     s = t.image;

                     // Drop the enclosing quotes and collapse each doubled
                     // quote inside the literal into a single one.

                     StringBuffer newstr = new StringBuffer();
                     // For the seven-character image 'it''s': the quote at 0 is dropped, i and t
                     // are copied, the quote at 3 sees a quote at 4, so one quote is appended and
                     // index 4 skipped, s is copied, and the quote at 6 is dropped because 8 is
                     // not below 7. The result is it's.
                     for (i = 0; i < s.length(); i++) {
                         switch (s.charAt(i)) {
                           case '\'':
                             // Requiring i + 2 below the length counts a quote pair only when a
                             // character, the closing quote, still follows it. For the empty
                             // literal '' both quotes are dropped and the result is empty.
                             if ((i + 2 < s.length()) &&
                                 (s.charAt(i+1) == '\'')) {
                                 newstr.append(s.charAt(i++));
                             }
                             break;
                           default:
                             newstr.append(s.charAt(i));
                             break;
                         }
                     }
                     return (jjtn001.value = newstr.toString());
  } finally {
    if (jjtc001) {
      nodeScope.closeNodeScope(jjtn001, true);
    }
  }
}

// Term ::= Factor [ ( "*" | "/" ) Factor ]*
  public final void Term() throws ParseException {
    // Parses Factors joined by kind 19 or 20, building a MultipyTerm or DivideTerm of arity 2 for
    // each, left-associative like NumericExpression.
    Factor();
    label_4:
    while (true) {
      switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
      case 19:
      case 20:
        ;
        break;
      default:
        choiceIndices[20] = tokenIndex;
        break label_4;
      }
      switch ((nextTokenKind == -1) ? peekKind() : nextTokenKind) {
      case 19:
        consumeToken(19);
        MultipyTerm jjtn002 = new MultipyTerm(17);
  boolean jjtc002 = true;
  nodeScope.openNodeScope(jjtn002);
        try {
          Factor();
        } catch (Throwable jjte002) {
    if (jjtc002) {
      nodeScope.clearNodeScope(jjtn002);
      jjtc002 = false;
    } else {
      nodeScope.popNode();
    }
          if (jjte002 instanceof ParseException) {
            throw (ParseException)jjte002;
          }
          if (jjte002 instanceof RuntimeException) {
            throw (RuntimeException)jjte002;
          }
          throw (Error)jjte002;
        } finally {
    if (jjtc002) {
      nodeScope.closeNodeScopeWithArity(jjtn002, 2);
    }
        }
        break;
      case 20:
        consumeToken(20);
        DivideTerm jjtn003 = new DivideTerm(18);
  boolean jjtc003 = true;
  nodeScope.openNodeScope(jjtn003);
        try {
          Factor();
        } catch (Throwable jjte003) {
    if (jjtc003) {
      nodeScope.clearNodeScope(jjtn003);
      jjtc003 = false;
    } else {
      nodeScope.popNode();
    }
          if (jjte003 instanceof ParseException) {
            throw (ParseException)jjte003;
          }
          if (jjte003 instanceof RuntimeException) {
            throw (RuntimeException)jjte003;
          }
          throw (Error)jjte003;
        } finally {
    if (jjtc003) {
      nodeScope.closeNodeScopeWithArity(jjtn003, 2);
    }
        }
        break;
      default:
        choiceIndices[21] = tokenIndex;
        consumeToken(-1);
        throw new ParseException();
      }
    }
  }

  /**
   * Has no body; calling it changes nothing.
   */
  public final void disable_tracing() {
  }

  /**
   * Has no body; calling it changes nothing.
   */
  public final void enable_tracing() {
  }

  /**
   * Builds the error for a failed consumeToken. A 37-slot table of kinds is filled from
   * expectedKind and from each choice point stamped at the current tokenIndex. Each marked kind
   * becomes a one-element sequence, and then the recorded lookaheads are replayed to add longer
   * sequences.
   */
  public final ParseException generateParseException() {
    expectedEntries.removeAllElements();
    boolean[] la1Tokens = new boolean[37];
    for (int tokenId = 0; tokenId < 37; tokenId++) {
      la1Tokens[tokenId] = false;
    }
    // Reset after use so a later error does not repeat a kind from this one.
    if (expectedKind >= 0) {
      la1Tokens[expectedKind] = true;
      expectedKind = -1;
    }
    // Only choice points left at the failing token count. For such a point, bit k of its first
    // mask marks kind k and bit k of its second mask marks kind 32+k, so a first mask of 6 would
    // mark kinds 1 and 2.
    for (int i = 0; i < 26; i++) {
      if (choiceIndices[i] == tokenIndex) {
        for (int tokenId = 0; tokenId < 32; tokenId++) {
          if ((firstSetMasks[i] & (1<<tokenId)) != 0) {
            la1Tokens[tokenId] = true;
          }
          if ((secondSetMasks[i] & (1<<tokenId)) != 0) {
            la1Tokens[32+tokenId] = true;
          }
        }
      }
    }
    for (int i = 0; i < 37; i++) {
      if (la1Tokens[i]) {
        expectedEntry = new int[1];
        expectedEntry[0] = i;
        expectedEntries.addElement(expectedEntry);
      }
    }
    // Starts with an empty sequence and replays the lookaheads; addErrorToken(0, 0) then stores
    // whatever sequence the replay left in lastExpected.
    endPosition = 0;
    rescanTokens();
    addErrorToken(0, 0);
    int[][] exptokseq = new int[expectedEntries.size()][];
    for (int i = 0; i < expectedEntries.size(); i++) {
      exptokseq[i] = (int[])expectedEntries.elementAt(i);
    }
    // The exception receives the last consumed token, all sequences in insertion order, and the
    // kind images from SelectorConstants.
    return new ParseException(
      token, exptokseq, SelectorConstants.tokenImage);
  }

  /**
   * Advances one token without checking its kind. It reuses a token already fetched by lookahead
   * when the chain has one.
   */
  public final Token getNextToken() {
    if (token.next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    nextTokenKind = -1;
    tokenIndex++;
    return token;
  }

  /**
   * Returns the token index places ahead of the current position, where 0 gives the current token
   * itself, fetching and linking tokens when the chain runs out.
   */
  public final Token getToken(int index) {
    Token t = lookingAhead ? scanToken : token;
    for (int i = 0; i < index; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = token_source.getNextToken();
    }
    return t;
  }

  // Syntactic lookahead entry points: each returns true when the scan succeeds.
  private final boolean lookaheadParenBoolean(int xla) {
    // All eight lookahead methods share this shape: reset the budget and cursor to the current
    // token, run one scan, then record the attempt. token and tokenIndex are untouched; at most,
    // new tokens are appended to the chain.
    scanDepth = xla;
    scanStart = scanToken = this.token;
    boolean success = !scanParenBooleanExpression();
    // Recorded before returning, so rescanTokens can replay this scan if an error follows within
    // the tokens it reached.
    saveLookahead(0, xla);
    return success;
  }

  /**
   * The full-predicate scan used by BooleanPrimary, run with an unlimited budget.
   */
  private final boolean lookaheadPredicate(int xla) {
    scanDepth = xla;
    scanStart = scanToken = this.token;
    boolean success = !scanPredicate();
    saveLookahead(1, xla);
    return success;
  }

  private final boolean lookaheadBetween(int xla) {
    scanDepth = xla;
    scanStart = scanToken = this.token;
    boolean success = !scanBetweenPredicate();
    saveLookahead(2, xla);
    return success;
  }

  private final boolean lookaheadIn(int xla) {
    scanDepth = xla;
    scanStart = scanToken = this.token;
    boolean success = !scanInPredicate();
    saveLookahead(3, xla);
    return success;
  }

  private final boolean lookaheadLike(int xla) {
    scanDepth = xla;
    scanStart = scanToken = this.token;
    boolean success = !scanLikePredicate();
    saveLookahead(4, xla);
    return success;
  }

  private final boolean lookaheadNull(int xla) {
    scanDepth = xla;
    scanStart = scanToken = this.token;
    boolean success = !scanNullPredicate();
    saveLookahead(5, xla);
    return success;
  }

  private final boolean lookaheadGenericComparison(int xla) {
    scanDepth = xla;
    scanStart = scanToken = this.token;
    boolean success = !scanGenericComparison();
    saveLookahead(6, xla);
    return success;
  }

  /**
   * Called with depth 3 from ComparisonPredicate; the other lookahead methods are called with
   * Integer.MAX_VALUE.
   */
  private final boolean lookaheadNumericComparison(int xla) {
    scanDepth = xla;
    scanStart = scanToken = this.token;
    boolean success = !scanNumericComparison();
    saveLookahead(7, xla);
    return success;
  }

  // The scan methods below return true when the scanned input does NOT match.
  private final boolean scanIdentifier() {
    if (scanTokenKind(31)) return true;
    // Every scan method follows this pattern. A token or sub-scan mismatch returns true at once.
    // After each match, once the budget is spent at the farthest token, the scan returns false
    // early, and every caller does the same, so the whole lookahead ends as a match.
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanNotBeforeIn() {
    if (scanTokenKind(9)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanNotBeforeLike() {
    if (scanTokenKind(9)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanEqualOperator() {
    if (scanTokenKind(21)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanNotEqualOperator() {
    if (scanTokenKind(22)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanEqualToken() {
    if (scanTokenKind(21)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanNotEqualToken() {
    if (scanTokenKind(22)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanLessThanToken() {
    if (scanTokenKind(23)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanLessEqualToken() {
    if (scanTokenKind(24)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanGreaterThanToken() {
    if (scanTokenKind(25)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanGreaterEqualToken() {
    if (scanTokenKind(26)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  /**
   * Zero or more repetitions: each pass saves the cursor in xsp, and when scanAndTerm fails the
   * cursor returns to xsp, so a partly matched repetition does not count.
   */
  private final boolean scanBooleanTerm() {
    if (scanBooleanTest()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    Token xsp;
    while (true) {
      xsp = scanToken;
      if (scanAndTerm()) { scanToken = xsp; break; }
      if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    }
    return false;
  }

  private final boolean scanOrTerm() {
    if (scanTokenKind(11)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanBooleanTerm()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanBetweenBody() {
    if (scanBetweenTail()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanInBody() {
    if (scanInTail()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanLikeBody() {
    if (scanLikeTail()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanNullBody() {
    if (scanNullTail()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanComparisonBody() {
    if (scanComparisonTail()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanTerm() {
    if (scanFactor()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    Token xsp;
    while (true) {
      xsp = scanToken;
      if (scanTermTail()) { scanToken = xsp; break; }
      if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    }
    return false;
  }

  /**
   * Alternation: scanMinusTerm is tried from the same saved position only when scanPlusTerm fails,
   * and the method fails only when both do.
   */
  private final boolean scanAdditiveTail() {
    Token xsp;
    xsp = scanToken;
    if (scanPlusTerm()) {
      scanToken = xsp;
      if (scanMinusTerm()) return true;
      if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  /**
   * Optional part: a failed comparison tail restores the cursor, and the test still matches with
   * the factor alone.
   */
  private final boolean scanBooleanTest() {
    if (scanBooleanFactor()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    Token xsp;
    xsp = scanToken;
    if (scanBooleanComparisonTail()) scanToken = xsp;
    else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanAndTerm() {
    if (scanTokenKind(10)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanBooleanTest()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  /**
   * Scans a complete between form, unlike scanBetweenPredicate, which stops at kind 12. It is
   * needed wherever a predicate must match in full inside a larger scan.
   */
  private final boolean scanBetweenTail() {
    if (scanNumericExpression()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    Token xsp;
    xsp = scanToken;
    if (scanBetweenNot()) scanToken = xsp;
    else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanTokenKind(12)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanNumericExpression()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanTokenKind(10)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanNumericExpression()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  /**
   * Full in form: identifier, optional kind 9, kinds 15 and 34, a string literal, any number of
   * kind 36 and literal pairs, then kind 35.
   */
  private final boolean scanInTail() {
    if (scanIdentifier()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    Token xsp;
    xsp = scanToken;
    if (scanInNot()) scanToken = xsp;
    else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanTokenKind(15)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanTokenKind(34)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanStringLiteral()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    while (true) {
      xsp = scanToken;
      if (scanListItem()) { scanToken = xsp; break; }
      if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    }
    if (scanTokenKind(35)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  /**
   * Full like form: identifier, optional kind 9, kind 13, a string literal and an optional escape
   * clause.
   */
  private final boolean scanLikeTail() {
    if (scanIdentifier()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    Token xsp;
    xsp = scanToken;
    if (scanLikeNot()) scanToken = xsp;
    else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanTokenKind(13)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanStringLiteral()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    xsp = scanToken;
    if (scanEscapeClause()) scanToken = xsp;
    else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  /**
   * Full null form: identifier, kind 16, optional kind 9, then kind 6.
   */
  private final boolean scanNullTail() {
    if (scanIdentifier()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanTokenKind(16)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    Token xsp;
    xsp = scanToken;
    if (scanNullNot()) scanToken = xsp;
    else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanTokenKind(6)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  /**
   * Tries identifier, numeric and string comparisons from the same saved position, in the same
   * order as ComparisonPredicate.
   */
  private final boolean scanComparisonTail() {
    Token xsp;
    xsp = scanToken;
    if (scanIdentifierComparison()) {
      scanToken = xsp;
      if (scanNumericComparison()) {
        scanToken = xsp;
        if (scanStringComparison()) return true;
        if ((scanDepth == 0) && (scanToken == scanStart)) return false;
      } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  /**
   * Negative, positive and unsigned factors are tried from one saved position, and the first to
   * match wins.
   */
  private final boolean scanFactor() {
    Token xsp;
    xsp = scanToken;
    if (scanNegativeFactor()) {
      scanToken = xsp;
      if (scanPositiveFactor()) {
        scanToken = xsp;
        if (scanPlainFactor()) return true;
        if ((scanDepth == 0) && (scanToken == scanStart)) return false;
      } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanTermTail() {
    Token xsp;
    xsp = scanToken;
    if (scanMultiplyTail()) {
      scanToken = xsp;
      if (scanDivideTail()) return true;
      if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanPlusTerm() {
    if (scanTokenKind(17)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanTerm()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanMinusTerm() {
    if (scanTokenKind(18)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanTerm()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  /**
   * A kind 9 prefix is tried first; without it, the factor is a plain boolean primary.
   */
  private final boolean scanBooleanFactor() {
    Token xsp;
    xsp = scanToken;
    if (scanNotFactor()) {
      scanToken = xsp;
      if (scanBooleanFactorValue()) return true;
      if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  /**
   * An operator of kind 21 or 22, then a second boolean factor; scanBooleanTest treats the whole
   * tail as optional.
   */
  private final boolean scanBooleanComparisonTail() {
    Token xsp;
    xsp = scanToken;
    if (scanBooleanEqual()) {
      scanToken = xsp;
      if (scanBooleanNotEqual()) return true;
      if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanBooleanFactor()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanBetweenNot() {
    if (scanTokenKind(9)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanInNot() {
    if (scanTokenKind(9)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanStringLiteral() {
    if (scanTokenKind(27)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanListItem() {
    if (scanTokenKind(36)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanStringLiteral()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanLikeNot() {
    if (scanTokenKind(9)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanEscapeClause() {
    if (scanTokenKind(14)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanEscapeCharacter()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanNullNot() {
    if (scanTokenKind(9)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  /**
   * Identifier, kind 21 or 22, identifier: the shape that ComparisonPredicate turns into a
   * GenericComparison.
   */
  private final boolean scanIdentifierComparison() {
    if (scanIdentifier()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    Token xsp;
    xsp = scanToken;
    if (scanIdentifierEqual()) {
      scanToken = xsp;
      if (scanIdentifierNotEqual()) return true;
      if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanIdentifier()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanStringComparison() {
    if (scanStringExpression()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    Token xsp;
    xsp = scanToken;
    if (scanStringEqual()) {
      scanToken = xsp;
      if (scanStringNotEqual()) return true;
      if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanStringExpression()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanNegativeFactor() {
    if (scanTokenKind(18)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanNumericPrimary()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanPositiveFactor() {
    if (scanTokenKind(17)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanNumericPrimary()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanPlainFactor() {
    if (scanNumericPrimary()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanMultiplyTail() {
    if (scanTokenKind(19)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanFactor()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanDivideTail() {
    if (scanTokenKind(20)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanFactor()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanNotFactor() {
    if (scanTokenKind(9)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanBooleanPrimary()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanBooleanFactorValue() {
    if (scanBooleanPrimary()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanBooleanEqual() {
    if (scanTokenKind(21)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  /**
   * Mirrors BooleanExpression: one term, then any number of kind 11 and term pairs, restoring the
   * cursor after the first pair that fails.
   */
  private final boolean scanBooleanExpression() {
    if (scanBooleanTerm()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    Token xsp;
    while (true) {
      xsp = scanToken;
      if (scanOrTerm()) { scanToken = xsp; break; }
      if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    }
    return false;
  }

  private final boolean scanBooleanNotEqual() {
    if (scanTokenKind(22)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanEscapeCharacter() {
    if (scanTokenKind(28)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanIdentifierEqual() {
    if (scanTokenKind(21)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanIdentifierNotEqual() {
    if (scanTokenKind(22)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanStringExpression() {
    Token xsp;
    xsp = scanToken;
    if (scanStringExpressionLiteral()) {
      scanToken = xsp;
      if (scanStringExpressionIdentifier()) return true;
      if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanStringEqual() {
    if (scanTokenKind(21)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanStringNotEqual() {
    if (scanTokenKind(22)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  /**
   * Exact, approximate, identifier and parenthesized forms, tried in the same order as the switch
   * in NumericPrimary.
   */
  private final boolean scanNumericPrimary() {
    Token xsp;
    xsp = scanToken;
    if (scanExactLiteral()) {
      scanToken = xsp;
      if (scanApproxLiteral()) {
        scanToken = xsp;
        if (scanNumericIdentifier()) {
          scanToken = xsp;
          if (scanParenthesized()) return true;
          if ((scanDepth == 0) && (scanToken == scanStart)) return false;
        } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
      } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  /**
   * Tried in the order BooleanPrimary uses: parenthesized expression, literal, full predicate,
   * identifier.
   */
  private final boolean scanBooleanPrimary() {
    Token xsp;
    xsp = scanToken;
    if (scanParenthesizedBoolean()) {
      scanToken = xsp;
      if (scanBooleanLiteral()) {
        scanToken = xsp;
        if (scanPredicateValue()) {
          scanToken = xsp;
          if (scanBooleanIdentifier()) return true;
          if ((scanDepth == 0) && (scanToken == scanStart)) return false;
        } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
      } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanStringExpressionLiteral() {
    if (scanStringLiteral()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  /**
   * Tries between, in, like, null and comparison in the order Predicate uses, but here each form
   * must match completely rather than by its prefix.
   */
  private final boolean scanAnyPredicate() {
    Token xsp;
    xsp = scanToken;
    if (scanBetweenBody()) {
      scanToken = xsp;
      if (scanInBody()) {
        scanToken = xsp;
        if (scanLikeBody()) {
          scanToken = xsp;
          if (scanNullBody()) {
            scanToken = xsp;
            if (scanComparisonBody()) return true;
            if ((scanDepth == 0) && (scanToken == scanStart)) return false;
          } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
        } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
      } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanStringExpressionIdentifier() {
    if (scanIdentifier()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanExactLiteral() {
    if (scanExactNumeric()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanApproxLiteral() {
    if (scanApproxNumeric()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanNumericIdentifier() {
    if (scanIdentifier()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanParenthesized() {
    if (scanTokenKind(34)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanNumericExpression()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanTokenKind(35)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanParenthesizedBoolean() {
    if (scanTokenKind(34)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanBooleanExpression()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanTokenKind(35)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanBooleanLiteral() {
    if (scanTrueOrFalse()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanPredicateValue() {
    if (scanAnyPredicate()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanBooleanIdentifier() {
    if (scanIdentifier()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanExactNumeric() {
    if (scanTokenKind(29)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  /**
   * Mirrors NumericExpression: one term, then any number of kind 17 or 18 tails, with the cursor
   * restored after the first tail that fails.
   */
  private final boolean scanNumericExpression() {
    if (scanTerm()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    Token xsp;
    while (true) {
      xsp = scanToken;
      if (scanAdditiveTail()) { scanToken = xsp; break; }
      if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    }
    return false;
  }

  private final boolean scanApproxNumeric() {
    if (scanTokenKind(30)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanTrueOrFalse() {
    Token xsp;
    xsp = scanToken;
    if (scanTrueToken()) {
      scanToken = xsp;
      if (scanFalseToken()) return true;
      if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanTrueToken() {
    if (scanTokenKind(7)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanFalseToken() {
    if (scanTokenKind(8)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanNotToken() {
    if (scanTokenKind(9)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  /**
   * Kind 34, a full boolean expression, then kind 35; this is the scan behind
   * lookaheadParenBoolean.
   */
  private final boolean scanParenBooleanExpression() {
    if (scanTokenKind(34)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanBooleanExpression()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanTokenKind(35)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  private final boolean scanPredicate() {
    if (scanAnyPredicate()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  /**
   * Prefix only: the scan stops after kind 12, so lookaheadBetween can succeed while the rest of
   * the form is wrong; BetweenPredicate then raises the error while parsing.
   */
  private final boolean scanBetweenPredicate() {
    if (scanNumericExpression()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    Token xsp;
    xsp = scanToken;
    if (scanNotToken()) scanToken = xsp;
    else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanTokenKind(12)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  /**
   * Prefix up to kind 15, skipping an optional kind 9 after the identifier.
   */
  private final boolean scanInPredicate() {
    if (scanIdentifier()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    Token xsp;
    xsp = scanToken;
    if (scanNotBeforeIn()) scanToken = xsp;
    else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanTokenKind(15)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  /**
   * Prefix up to kind 13, skipping an optional kind 9 after the identifier.
   */
  private final boolean scanLikePredicate() {
    if (scanIdentifier()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    Token xsp;
    xsp = scanToken;
    if (scanNotBeforeLike()) scanToken = xsp;
    else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanTokenKind(13)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  /**
   * Identifier, then kind 16; nothing further is checked before NullPredicate runs.
   */
  private final boolean scanNullPredicate() {
    if (scanIdentifier()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanTokenKind(16)) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  /**
   * Scanned in full, so GenericComparison is chosen only when the token after the operator is also
   * kind 31.
   */
  private final boolean scanGenericComparison() {
    if (scanIdentifier()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    Token xsp;
    xsp = scanToken;
    if (scanEqualOperator()) {
      scanToken = xsp;
      if (scanNotEqualOperator()) return true;
      if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanIdentifier()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

  /**
   * Numeric expression, one of six operator kinds 21 to 26, then another numeric expression. With
   * the depth of 3 passed by lookaheadNumericComparison, the scan ends once three tokens have
   * matched.
   */
  private final boolean scanNumericComparison() {
    if (scanNumericExpression()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    Token xsp;
    xsp = scanToken;
    if (scanEqualToken()) {
      scanToken = xsp;
      if (scanNotEqualToken()) {
        scanToken = xsp;
        if (scanLessThanToken()) {
          scanToken = xsp;
          if (scanLessEqualToken()) {
            scanToken = xsp;
            if (scanGreaterThanToken()) {
              scanToken = xsp;
              if (scanGreaterEqualToken()) return true;
              if ((scanDepth == 0) && (scanToken == scanStart)) return false;
            } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
          } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
        } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
      } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    } else if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    if (scanNumericExpression()) return true;
    if ((scanDepth == 0) && (scanToken == scanStart)) return false;
    return false;
  }

/**
 *  Adds an error token to the specified position.  Duplicates are
 *  not added.
 */
private void addErrorToken(int kind, int pos) {
  // Builds expected sequences from replayed scan positions. Kinds tested at positions 1 and 2 give
  // lastExpected [a, b] with endPosition 2. A later kind c at position 1 stores [a, b] and
  // restarts the buffer as [c] with endPosition 1. Positions of 100 or more are dropped.
  if (pos >= 100) return;
  // The next position in order simply extends the sequence.
  if (pos == endPosition + 1) {
    lastExpected[endPosition++] = kind;
  } else if (endPosition != 0) {
    // Out of order: the current sequence is copied and compared element by element with each
    // stored one, then the buffer is cut back to pos with kind at its end.
    expectedEntry = new int[endPosition];
    for (int i = 0; i < endPosition; i++) {
      expectedEntry[i] = lastExpected[i];
    }

    Enumeration entries = expectedEntries.elements();
    boolean exists = false;
    while(entries.hasMoreElements()) {
      int[] oldEntry = (int[])entries.nextElement();
      if (oldEntry.length == expectedEntry.length) {
        exists = true;
        for (int i = 0; i < expectedEntry.length; i++) {
          if (oldEntry[i] != expectedEntry[i]) {
            exists = false; break;
          }
        }
        if (exists) break;
      }
    }
    if (!exists) expectedEntries.addElement(expectedEntry);
    // pos 0 only stores the sequence; this is how the final call in generateParseException saves
    // the last sequence without starting a new one.
    if (pos != 0) {
      lastExpected[(endPosition = pos) - 1] = kind;
    }
  }
}

  /**
   * Consume the next token, which must be of the given kind. */
  private final Token consumeToken(int kind)
      throws ParseException {
    // Advances to the next token and checks its kind. On success tokenIndex grows. On a mismatch,
    // token is restored so the error points at the last good token.
    Token oldToken;
    if ((oldToken = token).next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    nextTokenKind = -1;
    if (token.kind == kind) {
      tokenIndex++;
      // On every 101st successful call, lookahead records whose reach ended before the current
      // position drop their token reference. With tokenIndex 150, a record valid until 140 loses
      // firstToken and one valid until 160 keeps it.
      if (++gcCounter > 100) {
        gcCounter = 0;
        for (int i = 0; i < lookaheadCalls.length; i++) {
          for (LookaheadCall call = lookaheadCalls[i]; call != null; call = call.next) {
            if (call.validUntil < tokenIndex) call.firstToken = null;
          }
        }
      }
      return token;
    }
    token = oldToken;
    // Kept for generateParseException, which lists this kind as expected.
    expectedKind = kind;
    throw generateParseException();
  }

  /**
   * Get the next Token's kind. */
  private final int peekKind() {
    // Looks at the token after token without consuming it, fetching it into the chain if needed,
    // and caches its kind in nextTokenKind.
    if ((jj_nt = token.next) == null)
      return nextTokenKind = (token.next=token_source.getNextToken()).kind;
    return nextTokenKind = jj_nt.kind;
  }

  // Replays the saved lookahead scans to collect expected tokens for an error message.
  private final void rescanTokens() {
    // Replays each record whose reach extends past tokenIndex from its first token with its
    // original budget. rescanning makes scanTokenKind log every tested kind with its distance from
    // token.
    rescanning = true;
    for (int i = 0; i < 8; i++) {
      LookaheadCall call = lookaheadCalls[i];
      do {
        if (call.validUntil > tokenIndex) {
          scanDepth = call.lookahead;
          switch (i) {
            case 0:
              {
                scanStart = scanToken = call.firstToken;
                scanParenBooleanExpression();
                break;
              }
            case 1:
              {
                scanStart = scanToken = call.firstToken;
                scanPredicate();
                break;
              }
            case 2:
              {
                scanStart = scanToken = call.firstToken;
                scanBetweenPredicate();
                break;
              }
            case 3:
              {
                scanStart = scanToken = call.firstToken;
                scanInPredicate();
                break;
              }
            case 4:
              {
                scanStart = scanToken = call.firstToken;
                scanLikePredicate();
                break;
              }
            case 5:
              {
                scanStart = scanToken = call.firstToken;
                scanNullPredicate();
                break;
              }
            case 6:
              {
                scanStart = scanToken = call.firstToken;
                scanGenericComparison();
                break;
              }
            case 7:
              {
                scanStart = scanToken = call.firstToken;
                scanNumericComparison();
                break;
              }
          }
        }
        call = call.next;
      } while (call != null);
    }
    rescanning = false;
  }
  /**
   * Reuses the first record in the chain whose validUntil is not above tokenIndex, or appends a
   * new one when all are still live, then stamps it.
   */
  private final void saveLookahead(int index, int lookAheadNeeded) {
    LookaheadCall call = lookaheadCalls[index];
    while (call.validUntil > tokenIndex) {
      if (call.next == null) {
        call = call.next = new LookaheadCall(); break;
      }
      call = call.next;
    }
    // tokenIndex plus the number of tokens the scan reached, which is the budget minus what is
    // left. With tokenIndex 5, budget 3 and 1 left, validUntil is 7. With Integer.MAX_VALUE the
    // sum overflows first, but the subtraction wraps back, so 5 plus 4 scanned tokens still gives
    // 9.
    call.validUntil = tokenIndex + lookAheadNeeded - scanDepth;
    // The current token, where every scan of this lookahead starts.
    call.firstToken = token;
    call.lookahead = lookAheadNeeded;
  }
  // Advances the lookahead position; returns true if the token there is not of the given kind.
  private final boolean scanTokenKind(int kind) {
    // Moving past scanStart reaches a token no scan in this lookahead has seen yet, so the budget
    // drops by one and scanStart advances with the cursor, fetching the token if the chain ends
    // there.
    if (scanToken == scanStart) {
      scanDepth--;
      if (scanToken.next == null) {
        scanToken = scanStart = scanToken.next = token_source.getNextToken();
      } else {
        scanStart = scanToken = scanToken.next;
      }
    } else {
      // Behind the farthest point, after a backtrack, the cursor just follows the existing chain
      // without touching the budget.
      scanToken = scanToken.next;
    }
    // During replay, the tested kind is logged at its distance from token, which is 1 for the
    // token right after it. Tokens that cannot be reached forward from token are not logged.
    if (rescanning) {
      int i = 0; Token tok = token;
      while (tok != null && tok != scanToken) {
        i++; tok = tok.next;
      }
      if (tok != null) addErrorToken(kind, i);
    }
    return (scanToken.kind != kind);
  }

  /**
   * Command-line use: parses the file named by the first argument and calls dump with an empty
   * prefix on the resulting root. Parse and token errors print a stack trace.
   */
  public static void main(String[] args) {
    if (args.length < 1) {
      System.out.println("Usage: Selector <filename>");
      System.exit(1);
    }

    try {
      FileInputStream fis= new FileInputStream(args[0]);
      Selector p = new Selector(fis);

      MessageSelector n= p.MessageSelector();
      n.dump("");
    }

    catch(FileNotFoundException e) {
      System.out.println("File \"" + args[0] + "\" not found.");
    }

    catch(ParseException e) {
      e.printStackTrace();
    }

    catch(TokenMgrError e) {
      e.printStackTrace();
    }
  }

}
