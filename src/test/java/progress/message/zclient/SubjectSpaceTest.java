/*
 * Checks that a LargeSubjectSpace gives back, for a subject, exactly the local match objects and
 * global QOPs stored under its matching patterns, whether searched by subject text or by its match
 * vector. Each pattern gets one Local and one QOP, kept in maps so that checks can build the
 * expected sets and removals can hand back the same instances. The tests cover wildcard matching,
 * changes made after earlier searches, and first segments with equal String hash codes.
 */
package progress.message.zclient;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

import progress.message.util.ArrayUtil;

public class SubjectSpaceTest {

    static class Local implements ISubjectMatchObject {
        public boolean localEffect() { return true; }
        public void prefixMatch(SearchResults r) {}
        public void doneMatch(SearchResults r, boolean local) {}
    }

    /** Local values as handed over, global values as QOPs telling the results. */
    static class Found extends SearchResults {
        /**
         * Sets make the comparison ignore order and repeats; copyInto merges into another Found,
         * which the casts assume.
         */
        Set<Object> locals = new HashSet<>(), globals = new HashSet<>();
        public void setQOP(QOP qop) { globals.add(qop); }
        public void addLocalObjects(Vector v) { locals.addAll(v); }
        public void copyInto(SearchResults r) {
            ((Found) r).locals.addAll(locals);
            ((Found) r).globals.addAll(globals);
        }
        public SearchResults newResults() { return new Found(); }
    }

    static final String[] PATTERNS = {"a.b.c", "a.*.c", "a.#", "#", "x.y", "p.#.*.z"};
    LargeSubjectSpace space = new LargeSubjectSpace();
    Map<String, Local> locals = new HashMap<>();
    Map<String, QOP> globals = new HashMap<>();

    public SubjectSpaceTest() {
        // Pattern i gets QOP i, so "a.#" is stored with QOP(2).
        for (int i = 0; i < PATTERNS.length; i++)
            add(PATTERNS[i], i);
    }

    void add(String pattern, int qop) {
        locals.put(pattern, new Local());
        globals.put(pattern, new QOP(qop));
        // Both objects go under the same pattern; remove relies on the maps holding these same
        // instances.
        space.put(pattern, locals.get(pattern));
        space.put(pattern, globals.get(pattern));
    }

    void remove(String pattern) {
        space.removeSubjectObject(pattern, locals.remove(pattern));
        space.removeSubjectObject(pattern, globals.remove(pattern));
    }

    void check(String subject, String... patterns) {
        Set<Object> l = new HashSet<>(), g = new HashSet<>();
        for (String p : patterns) {
            l.add(locals.get(p));
            g.add(globals.get(p));
        }
        Found byText = new Found(), byAddr = new Found();
        space.get(subject, byText);
        // The same subject is also searched through its match vector in byte form, starting at
        // offset 0.
        space.getVar(ArrayUtil.IntToByte(SubjectUtil.computeMatchVector(subject)), 0, subject, byAddr);
        for (Found f : new Found[] {byText, byAddr}) {
            assertEquals(subject, l, f.locals);
            assertEquals(subject, g, f.globals);
        }
    }

    @Test
    public void matchesPatterns() {
        check("a.b.c", "a.b.c", "a.*.c", "a.#", "#");
        check("a.q.c", "a.*.c", "a.#", "#");
        check("a.b", "a.#", "#");
        check("x.y", "x.y", "#");
        check("z", "#");
        check("p.k.m.z", "p.#.*.z", "#");
    }

    @Test
    public void changesReachCachedResults() {
        check("a.b.c", "a.b.c", "a.*.c", "a.#", "#");
        remove("a.*.c");
        check("a.b.c", "a.b.c", "a.#", "#");
        check("a.q.c", "a.#", "#");
        add("a.b.*", 9);
        check("a.b.c", "a.b.c", "a.b.*", "a.#", "#");
        // Only the local object of "#" is removed, so its QOP must remain as its only global.
        space.removeSubjectObject("#", locals.get("#"));
        assertEquals(Collections.singletonList(globals.get("#")), space.getExactGlobals("#"));
        assertTrue(space.getExactLocals("#").isEmpty());
    }

    @Test
    public void collidingCodesStayApart() {
        // Equal hash codes make the two first segments collide, which the checks below must keep
        // apart.
        assertEquals("Aa".hashCode(), "BB".hashCode());
        add("Aa.x", 7);
        add("BB.x", 8);
        check("BB.x", "BB.x", "#");
        remove("Aa.x");
        check("BB.x", "BB.x", "#");
        check("Aa.x", "#");
    }
}
