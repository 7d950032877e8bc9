/*
 * Robolectric tests for the runtime's action nodes. Each test builds an object tree with the stub
 * ImageWriter, launches the Main activity with those nodes as its features, and reads results from
 * the global scope or from events fired afterwards. Scripts are pushed as numbered asset files and
 * wrapped in ScriptFile nodes. The helpers share the writer w, the last launched main and the file
 * counter n, so a test that starts over must replace w before it builds new nodes.
 */
package com.norteren.easy;

import static org.junit.Assert.*;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Variable;
import com.norteren.builder.ImageWriter;
import com.norteren.builder.ImageWriter.Obj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    /**
     * Replaced by fail and by the persistence test, so that each launch gets an image built only
     * from nodes made after the reset.
     */
    private ImageWriter w = new ImageWriter();
    private Apps.Main main;
    /**
     * Counts pushed scripts; the pre-increment gives the names t1.js, t2.js and so on, unique
     * within one test.
     */
    private int n;

    /**
     * Lets fail build a tree only after it has swapped in a new writer.
     */
    interface Maker { Obj make() throws Exception; }

    /**
     * Reads f as name/value pairs. String values are wrapped with w.str, and anything else, such
     * as nodes or wrapped numbers, is set as given; an odd-length f throws when the missing value
     * is read.
     */
    private Obj o(String type, Object... f) {
        Obj x = w.object(type);
        for (int i = 0; i < f.length; i += 2)
            x.set((String) f[i], f[i + 1] instanceof String ? w.str((String) f[i + 1]) : f[i + 1]);
        return x;
    }

    private Obj js(String code) throws Exception {
        Apps.push("t" + ++n + ".js", code);
        return o("ScriptFile", "file", o("AssetFile", "name", "t" + n + ".js"));
    }

    private Obj set(String name, Object value) {
        return o("local_variable.Set", "name", name, "value", value);
    }

    private Obj get(String name) {
        return o("local_variable.Get", "name", name);
    }

    /**
     * Returns the global scope's result, which these tests read as the value of the last feature
     * or of a Return.
     */
    private Object run(Obj... f) throws Exception {
        main = Apps.run(w, f);
        return g().result();
    }

    private Scope g() {
        return main.getEasy().getGlobal();
    }

    private Object g(String name) {
        return g().get(name);
    }

    /**
     * Any Throwable from the launch counts, and its message is returned so it can be compared with
     * the runtime's error text.
     */
    private String fail(Maker m) throws Exception {
        w = new ImageWriter();
        Obj x = m.make();
        return assertThrows(Throwable.class, () -> Apps.run(w, x)).getMessage();
    }

    @Test
    public void logicActionsComputeTruth() throws Exception {
        // The And is true only if the nested Or is, and with a false first operand the Or depends
        // on the Not alone.
        assertEquals(true, run(o("And", "a", w.bool(true), "b", o("Or", "a", w.bool(false), "b", o("Not", "value", "")))));
    }

    @Test
    public void logicShortCircuitsAndChecksArguments() throws Exception {
        // And with a false first operand and Or with a true one never run their second operands,
        // so x stays unset. Not returns true for a missing value, for undefined and for 0, and
        // returns false for a non-empty string.
        run(o("And", "a", w.bool(false), "b", set("x", "and")), o("Or", "a", w.bool(true), "b", set("x", "or")),
                set("n", o("Not")), set("u", o("Not", "value", js("undefined"))), set("z", o("Not", "value", w.integer(0))),
                set("s", o("Not", "value", "s")));
        assertNull(g("x"));
        assertEquals(true, g("n"));
        assertEquals(true, g("u"));
        assertEquals(true, g("z"));
        assertEquals(false, g("s"));
        // Non-boolean operands are refused: an integer a for And, and a string b for Or that is
        // reached after a false a.
        assertEquals("Invalid argument", fail(() -> o("And", "a", w.integer(1))));
        assertEquals("Invalid argument", fail(() -> o("Or", "a", w.bool(false), "b", "t")));
    }

    @Test
    public void compareFiresHandlers() throws Exception {
        // An Integer and a Double compare by number, so 2 against 2.5 gives -1 and only onLess
        // fires.
        assertEquals(-1, run(o("Compare", "a", w.integer(2), "b", w.dbl(2.5), "onLess", set("l", "y"), "onGreater", set("g", "y"))));
        assertEquals("y", g("l"));
        assertNull(g("g"));
    }

    @Test
    public void compareEqualStringsCaseAndTypes() throws Exception {
        // Equal strings fire onEqual, onLessOrEqual and onGreaterOrEqual but not onNotEqual. "a"
        // against "B" is positive when case counts ('a' comes after 'B' in code order) and
        // negative with ignoreCase. A string built in JavaScript equals the Java string (0), and
        // Integer against String fires onWrongType.
        run(o("Compare", "a", "x", "b", "x", "onEqual", set("e", "y"), "onLessOrEqual", set("le", "y"),
                        "onGreaterOrEqual", set("ge", "y"), "onNotEqual", set("ne", "y")),
                set("cs", o("Compare", "a", "a", "b", "B")),
                set("ci", o("Compare", "a", "a", "b", "B", "ignoreCase", w.bool(true))),
                js("j = 'a'; j = j + 'b'"), set("js", o("Compare", "a", get("j"), "b", "ab")),
                o("Compare", "a", w.integer(1), "b", "1", "onWrongType", set("wt", "y")));
        assertEquals("y", g("wt"));
        assertEquals("yyy", "" + g("e") + g("le") + g("ge"));
        assertNull(g("ne"));
        assertTrue((Integer) g("cs") > 0);
        assertTrue((Integer) g("ci") < 0);
        assertEquals(0, g("js"));
        // Without onWrongType, the same mismatch stops the launch with this message.
        assertEquals("Cannot compare these types: java.lang.Integer and java.lang.String",
                fail(() -> o("Compare", "a", w.integer(1), "b", "1")));
    }

    @Test
    public void checkValueFiresMatchingHandlers() throws Exception {
        // With 0, both onZero and onNonNegative run, and a handler reads the checked value as the
        // local "value". onPositive stays silent, and onOther does not run when another handler
        // did.
        run(o("CheckValue", "value", w.integer(0), "onZero", set("z", "y"), "onNonNegative", set("nn", get("value")),
                "onPositive", set("p", "y"), "onOther", set("o", "y")));
        assertEquals("y", g("z"));
        assertEquals(0, g("nn"));
        assertNull(g("p"));
        assertNull(g("o"));
    }

    @Test
    public void checkValueFallsToOnOther() throws Exception {
        // A string matches none of the numeric handlers, so onOther runs with it as value;
        // undefined goes to onNullOrUndefined.
        run(o("CheckValue", "value", "x", "onZero", set("z", "y"), "onOther", set("o", get("value"))),
                o("CheckValue", "value", js("undefined"), "onNullOrUndefined", set("u", "y")));
        assertNull(g("z"));
        assertEquals("x", g("o"));
        assertEquals("y", g("u"));
    }

    @Test
    public void tryHandsErrorToOnErrorAndRunsOnDone() throws Exception {
        // The thrown JavaScript value reaches onError as a Throwable under the local name error,
        // and onDone runs afterwards.
        run(o("Try", "body", js("throw 'bad'"), "onError", set("e", get("error")), "onDone", set("d", "y")));
        assertTrue(((Throwable) g("e")).getMessage().startsWith("bad"));
        assertEquals("y", g("d"));
    }

    @Test
    public void returnPassesThroughTryAndEndsTheOuterExecution() throws Exception {
        // A Return inside the Try skips onError, still runs onDone, and ends the enclosing
        // Compare, so onLessOrEqual never runs and run yields 7.
        Obj t = o("Try", "body", o("Return", "value", w.integer(7)), "onError", set("e", "y"), "onDone", set("d", "y"));
        assertEquals(7, run(o("Compare", "a", w.integer(1), "b", w.integer(1), "onEqual", t, "onLessOrEqual", set("le", "y"))));
        assertEquals("y", g("d"));
        assertNull(g("e"));
        assertNull(g("le"));
    }

    @Test
    public void localVariablesLiveInScopes() throws Exception {
        // LocalVariable v is visible to the Set that follows it. Inside the event handler, the Set
        // stores the string "3" and the handler returns it, but the global v stays the integer 3.
        run(o("LocalVariable", "name", "v", "init", w.integer(3)), set("r", get("v")),
                o("OnEvent", "eventName", "ev", "action", set("v", o("ToString", "value", get("v")))));
        assertEquals(3, g("r"));
        assertEquals("3", Apps.fire(main, "ev"));
        assertEquals(3, g("v"));
        // Name checks: an empty Get name and a Set without a name share one message, and a
        // LocalVariable without a name has its own.
        assertEquals("The name is null or empty", fail(() -> get("")));
        assertEquals("The name is null or empty", fail(() -> o("local_variable.Set", "value", "x")));
        assertEquals("Missing name", fail(() -> o("LocalVariable", "init", "x")));
    }

    @Test
    public void valueNodesMakeTheirValues() throws Exception {
        // Actions nested inside values are evaluated, so the array's second item is the string
        // from ToString(1.5).
        Obj kv = o("KeyValue", "key", "k", "value", w.integer(2));
        run(set("a", o("Array", "items", w.list("List", w.integer(1), o("ToString", "value", w.dbl(1.5))))),
                set("o", o("AnObject", "fields", w.list("List", kv))),
                set("c", o("Color", "color_", 0xff00ff00)), set("s", o("ToString")),
                set("u1", o("URL", "url", "i.html")), set("u2", o("URL", "url", "/sd/i.html")),
                set("u3", o("URL", "url", "http://x/i.html")), set("sl", o("StateListColor")));
        Scriptable a = (Scriptable) g("a");
        assertEquals("1|1.5", a.get(0, a) + "|" + a.get(1, a));
        Scriptable ob = (Scriptable) g("o");
        assertEquals(2, ob.get("k", ob));
        assertEquals(0xff00ff00, g("c"));
        assertEquals("null", g("s"));
        assertEquals("file:///assets/i.html", g("u1"));
        assertEquals("file:///sd/i.html", g("u2"));
        assertEquals("http://x/i.html", g("u3"));
        // A StateListColor with no fields still yields a generated color resource id.
        assertEquals(R.color._gen33, g("sl"));
    }

    @Test
    public void cachePreparesEachKeyOnce() throws Exception {
        // onPrepare runs once per key. c.a gives "a1" (n becomes 1), c.b gives "b2", c.a again
        // gives "a1" from the cache, and c[1] gives "13", so that key arrives as the string "1"
        // and is joined to n = 3.
        run(o("LocalVariable", "name", "c", "init", o("Cache", "onPrepare", js("n++; key + n"))),
                js("var n = 0; r = c.a + c.b + c.a + c[1];"));
        assertEquals("a1b2a113", "" + g("r"));
    }

    @Test
    public void timeParsesDatesTimesAndZones() throws Exception {
        // The 12-hour and 24-hour forms, with ISO and month-name dates, must give the same instant
        // in UTC. For c, 9PM in Paris, one hour ahead of UTC in March, is 90 minutes (5,400,000
        // ms) before 21:30 UTC.
        run(set("a", o("Time", "date", "2024-03-05", "time", "9:30pm", "zone", "UTC")),
                set("b", o("Time", "date", "Mar 5, 2024", "time", "21:30", "zone", "UTC")),
                set("c", o("Time", "date", "2024-03-05", "time", "9PM", "zone", "Europe/Paris")));
        assertEquals(1709674200000L, g("a"));
        assertEquals(g("a"), g("b"));
        assertEquals(1709668800000L, g("c"));
    }

    @Test
    public void errorInTryWithoutOnErrorStillRunsOnDone() throws Exception {
        // A Try without onError rethrows the script error out of the event dispatch, but onDone
        // has already run and left "d" in log.
        run(js("var log = []"), o("OnEvent", "eventName", "t", "action",
                o("Try", "body", js("throw new Error('x')"), "onDone", js("log.push('d')"))));
        assertTrue(assertThrows(Throwable.class, () -> Apps.fire(main, "t")).getMessage().startsWith("Error: x"));
        assertEquals("d", g().evaluate("log.join()", "t"));
    }

    @Test
    public void variableIsAGlobalThatReportsChanges() throws Exception {
        // The Variable is global: onChange sees 2 from v = v + 1, "s" from a Set action, and then
        // each event's data[0].
        Obj v = o("Variable", "name", "v", "init", w.integer(1), "onChange", js("log.push(value)"));
        run(v, o("OnEvent", "eventName", "set", "action", js("v = data[0]")), js("var log = []; v = v + 1"), set("v", "s"));
        // An observer added after launch hears only the two changes made by the later events.
        int[] heard = {0};
        ((Variable) main.getEasy().nodeManager.getExistingNode(v.id)).observe(x -> heard[0]++, g());
        Apps.fire(main, "set", "x");
        Apps.fire(main, "set", "y");
        assertEquals("2,s,x,y", g().evaluate("log.join()", "t"));
        assertEquals(2, heard[0]);
    }

    @Test
    public void persistedVariableSurvivesANewStart() throws Exception {
        // A Maker, so that the same node can be rebuilt in each fresh writer.
        Maker v = () -> o("Variable", "name", "p", "persist", w.bool(true), "init", w.integer(1));
        run(v.make(), js("p = p + 41"));
        w = new ImageWriter();
        // On a new start, the stored value replaces init 1; the JavaScript sum was kept as the
        // double 42.0.
        assertEquals(42.0, run(v.make(), js("p")));
        w = new ImageWriter();
        // removePersistedValue drops the stored value, so init 5 applies and storage no longer
        // holds p.
        run(o("Variable", "name", "p", "persist", w.bool(true), "removePersistedValue", w.bool(true), "init", w.integer(5)), js("p"));
        assertEquals(5, g().result());
        assertFalse(main.getEasy().storage.has("p"));
    }

    @Test
    public void onEventAnswersScriptsAndSenders() throws Exception {
        // The handler sees name and data, and a Return inside a Try becomes dispatchEvent's result
        // (here 7), also when the event is dispatched from a script.
        run(o("OnEvent", "eventName", "ev", "action", js("[name, data[0]].join()")),
                o("OnEvent", "eventName", "ret", "action", o("Try", "body", o("Return", "value", w.integer(7)))),
                js("a = String(easy.events.dispatchEvent('ev', 'x')) + easy.events.dispatchEvent('ret')"),
                o("OnEvent", "eventName", "inc", "action", js("n = n + 1")), js("var n = 0"));
        assertEquals("ev,x7", "" + g("a"));
        Apps.fire(main, "inc");
        Apps.fire(main, "inc");
        assertEquals(2, ((Number) g("n")).intValue());
        // Apps.fire hands Java arguments through as data, so 2 is joined as "ev,2".
        assertEquals("ev,2", Apps.fire(main, "ev", 2));
        assertEquals(7, Apps.fire(main, "ret"));
    }

    @Test
    public void scriptFileRunsInItsScope() throws Exception {
        // The script sees the local x, and 6 * 7 comes back as the double 42.0.
        assertEquals(42.0, run(o("LocalVariable", "name", "x", "init", w.integer(6)), js("x * 7")));
        assertEquals("No script file in assets: no.js", fail(() -> o("ScriptFile", "file", o("AssetFile", "name", "no.js"))));
    }
}
