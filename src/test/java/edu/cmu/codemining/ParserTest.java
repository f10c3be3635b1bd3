/*
 * Tests pin down how Parser reads Java source: it labels text as a class, function, function list
 * or statement list and reprints it in a fixed layout without comments, trying looser readings
 * before giving null. Other tests cover the start-of-text checks, body extraction, return removal
 * and tokenizing.
 */
package edu.cmu.codemining;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ParserTest {

    private final Parser parser = new Parser();

    /**
     * Checks both the label and the text, so a parse that lands in the wrong category fails even
     * when the text matches.
     */
    private void assertParsed(String code, String type, String value) {
        Parser.ParsedCode parsed = parser.parseCodeWithMetaInfo(code);
        assertEquals(type, parsed.type);
        assertEquals(value, parsed.value);
    }

    @Test
    public void parseTellsEachType() {
        // Comments vanish, and the field follows a blank line with four-space indent.
        assertEquals("class A {\n\n    int f;\n}", parser.parse("// c\nclass A { /* x */ int f; }"));
        assertParsed("// c\nclass A { /* x */ int f; }", "class", "class A {\n\n    int f;\n}");
        assertParsed("void f() { return; }", "function", "void f() {\n    return;\n}");
        assertParsed("void f() {}\nvoid g() {}", "function_list", "void f() {\n}\nvoid g() {\n}");
        assertParsed("int f;", "statement_list", "int f;");
        assertParsed("int x = 1; // c\nfoo();", "statement_list", "int x = 1;\nfoo();");
    }

    @Test
    public void parseTriesLooserReadings() {
        // Input that parses only once a semicolon, brace or body is supplied still counts as a
        // statement list, and the output shows that addition.
        assertParsed("foo()", "statement_list", "foo();");
        assertParsed("int x = 1", "statement_list", "int x = 1;");
        assertParsed("if (x) {", "statement_list", "if (x) {\n}");
        assertParsed("while (x)", "statement_list", "while (x) {\n}");
    }

    @Test
    public void parseGivesNullWhenNothingIsRead() {
        assertNull(parser.parseCodeWithMetaInfo(""));
        // Unlike "int x = 1", no looser reading of "int x" parses, so the result is null.
        assertNull(parser.parseCodeWithMetaInfo("int x"));
        assertNull(parser.parse("a b c d"));
    }

    @Test
    public void startWithAssignAndImport() {
        assertTrue(parser.startWithAssign("int x = 1; foo();"));
        assertFalse(parser.startWithAssign("x = 1;"));
        assertFalse(parser.startWithAssign(""));
        assertTrue(parser.startWithImport("import a.b; class A {}"));
        // The import must come first, so a leading package line makes this false.
        assertFalse(parser.startWithImport("package p; import a.b;"));
        assertFalse(parser.startWithImport(""));
    }

    @Test
    public void getFunctionBodyDropsFinalReturn() {
        assertEquals("a();", parser.getFunctionBody("int f() { a(); return b; }"));
        assertEquals("return b;", parser.getFunctionBody("int f() { return b; }"));
        // Two functions give no single body, so this exact message is expected.
        try {
            parser.getFunctionBody("void f() {} void g() {}");
            throw new AssertionError("expected a failure");
        } catch (RuntimeException e) {
            assertEquals("not a single function", e.getMessage());
        }
    }

    @Test
    public void removeEndingReturnKeepsBareReturn() {
        assertEquals("a();", parser.removeEndingReturn("a();\nreturn b;"));
        // A bare return carries no value and is kept.
        assertEquals("a();\nreturn;", parser.removeEndingReturn("a();\nreturn;"));
    }

    @Test
    public void tokenizeSplitsJavaTokens() {
        // ">>" splits into two ">" tokens, and a string literal stays one token.
        assertEquals("int x = a > > 2 ; Map < String , List < Integer > > m = \"a b\" ;",
                parser.tokenize("int x = a>>2; // hi\n/* c */ Map<String, List<Integer>> m = \"a b\";"));
        assertEquals("if ( x ) {", parser.tokenize("if (x) {"));
        assertEquals("", parser.tokenize(""));
    }
}
