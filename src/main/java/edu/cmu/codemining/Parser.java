/*
 * Normalizes Java source fragments with JavaParser by stripping comments and reprinting the code,
 * and labels each fragment as a whole compilation unit, one method, several members or a list of
 * statements. parseCodeWithMetaInfo tries looser and looser wrappers in turn: the raw text, the
 * text inside a class body, the text inside a method body, then the text with an added semicolon,
 * closing brace or empty block. It keeps the first attempt that parses. The helpers that use the
 * method-body wrapper reach the body through fixed child indices. A lexer-only tokenizer and a
 * function-body extractor work on the same kind of text.
 */
package edu.cmu.codemining;

import com.github.javaparser.GeneratedJavaParserConstants;
import com.github.javaparser.GeneratedJavaParserTokenManager;
import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseProblemException;
import com.github.javaparser.Providers;
import com.github.javaparser.SimpleCharStream;
import com.github.javaparser.Token;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.comments.BlockComment;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.comments.LineComment;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.Statement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class Parser {

    /**
     * Clears the attached comment and every orphan comment on each descendant, depth first, and
     * then detaches child nodes that are themselves comments. Removal waits for a second loop so
     * that the child list is not changed while it is being iterated.
     */
    static void removeComments(Node node) {
        List<Node> childToRemove = new ArrayList<>();
        for(Node child : node.getChildNodes()){
            child.setComment(null);
            List<Comment> orphanComments = child.getOrphanComments();
            for(Comment comment : orphanComments){
                child.removeOrphanComment(comment);
            }
            removeComments(child);
            if(child.getClass()==BlockComment.class || child.getClass()==LineComment.class){
                childToRemove.add(child);
            }
        }
        for(Node child: childToRemove) child.remove();
    }

    /**
     * Prints the parse result for a fragment that starts with a stray closing brace.
     */
    public static void main(String[] args) throws Exception {
        Parser parser = new Parser();
        System.out.println(parser.parse("}\n" +
                "\n" +
                "class SomeContainer<E> {"));
    }

    /**
     * The fragment starts on its own line inside a method body. The casts depend on the child
     * order JavaParser gives this exact wrapper, so changing the wrapper text, for example by
     * adding a field, would shift the indices.
     */
    static BlockStmt getBlockStmt(String code){
        String wrappedCode = "public class A { public void func() { \n"+code+"\n}}";
        CompilationUnit cu = JavaParser.parse(wrappedCode);
        removeComments(cu);
        return
                  (BlockStmt)
                    cu.getChildNodes().get(0)
                      .getChildNodes().get(1).getChildNodes().get(2);
    }

    /**
     * Reprints each top-level statement of the wrapped body on its own line, and an empty fragment
     * yields "". Invalid fragments raise ParseProblemException, which parseCodeWithMetaInfo
     * catches to move on to its next fallback.
     */
    static String getCode(String code){
        String wrappedCode = "public class A { public void func() { \n"+code+"\n}}";
        CompilationUnit cu = JavaParser.parse(wrappedCode);
        removeComments(cu);
        BlockStmt blockStmt =
                (BlockStmt)
                                cu.getChildNodes().get(0)
                        .getChildNodes().get(1).getChildNodes().get(2);
        String parsedCode = "";
        for(Node stmt: blockStmt.getChildNodes()) parsedCode+=stmt.toString()+"\n";
        return parsedCode;
    }

    public String parse(String code) {
        ParsedCode parsedCode = parseCodeWithMetaInfo(code);
        if (parsedCode != null) {
            return parsedCode.value;
        }
        return null;
    }

    /**
     * Only lexes the text and does not parse it, so unbalanced fragments such as "if (a) {" still
     * tokenize. The tokens are joined with single spaces.
     */
    public String tokenize(String code){
        GeneratedJavaParserTokenManager tokenManager =
                new GeneratedJavaParserTokenManager(new SimpleCharStream(Providers.provider(code)));
        List<String> tokens = new ArrayList<>();
        for(Token token = tokenManager.getNextToken(); token.kind != GeneratedJavaParserConstants.EOF;
            token = tokenManager.getNextToken()){
            // A GT token may still read ">>" or ">>>"; JavaParser itself takes each as ">".
            tokens.add(token.kind == GeneratedJavaParserConstants.GT ? ">" : token.image);
        }
        return String.join(" ", tokens);
    }

    /**
     * Returns true when the first child of the first statement is a variable declaration, as in
     * "int x = 1;". A plain "x = 1;" yields false, and so do an empty body and any parse failure,
     * because the exception is caught.
     */
    public boolean startWithAssign(String code) {
        String wrappedCode = "public class A { public void func() { \n"+code+"\n}}";
        try {
            CompilationUnit cu = JavaParser.parse(wrappedCode);
            BlockStmt blockStmt =
                    (BlockStmt)
                                    cu.getChildNodes().get(0)
                            .getChildNodes().get(1).getChildNodes().get(2);
            Statement stmt = blockStmt.getStatement(0);
            if(stmt.getChildNodes().get(0).getClass()!=VariableDeclarationExpr.class) return false;
            return true;
        } catch (Exception ex) {
            return false;
        }

    }

    /**
     * A leading package declaration, an empty unit and unparsable text all give false.
     */
    public boolean startWithImport(String code){
        try {
            CompilationUnit cu = JavaParser.parse(code);
            removeComments(cu);
            return cu.getChildNodes().get(0).getClass() == ImportDeclaration.class;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns null when every attempt fails or when the reprinted text is blank after trimming.
     */
    public ParsedCode parseCodeWithMetaInfo(String code) {
        CompilationUnit cu = null;
        String parsedCode = null;
        String codeType = null;

        try {
            cu = JavaParser.parse(code);
            removeComments(cu);
            parsedCode = cu.toString();
            codeType = "class";
        } catch (ParseProblemException e1) {

            // try to parse as function
            String wrappedCode = "public class A {\n" + code + "\n}";
            try {
                cu = JavaParser.parse(wrappedCode);
                removeComments(cu);
                // Child 0 of the class declaration is not a member, so the members are collected
                // from index 1.
                List<Node> funcList = cu.getChildNodes().get(0).getChildNodes();
                parsedCode = "";
                for (int i = 1; i < funcList.size(); i++) parsedCode += funcList.get(i).toString() + "\n";
                // If the wrapped class has no members, this get throws. The catch at the end then
                // leaves parsedCode as "", and the method returns null.
                if (funcList.get(1).getClass() == MethodDeclaration.class) {
                    if (funcList.size() == 2) codeType = "function";
                    else codeType = "function_list";

                } else codeType = "statement_list";
            } catch (ParseProblemException e2) {
                // Every fallback after this point reports "statement_list".
                codeType = "statement_list";

                /** add wrapper */
                try {
                    parsedCode = Parser.getCode(code);
                } catch (ParseProblemException e3) {
                    try {
                        // The added semicolon lets an unterminated expression such as "foo()"
                        // parse as a statement. With more than one resulting statement nothing is
                        // thrown, parsedCode stays null, and the method returns null.
                        BlockStmt stmt = Parser.getBlockStmt(code + ";");
                        removeComments(stmt);
                        if (stmt.getChildNodes().size() == 1) {
                            Node firstExpr = stmt.getChildNodes().get(0).getChildNodes().get(0);
                            Class exprClass = firstExpr.getClass();
                            // Only a call, an object creation or an assignment is accepted here.
                            // Any other lone expression throws a plain Exception so that control
                            // reaches the brace fallbacks.
                            if (exprClass == MethodCallExpr.class || exprClass == ObjectCreationExpr.class || exprClass == AssignExpr.class) {
                                parsedCode = stmt.getChildNodes().get(0).toString();
                            } else if (exprClass == VariableDeclarationExpr.class) {
                                // The first declarator decides the outcome: "int x = 1" is kept,
                                // while "int x" is rejected.
                                VariableDeclarator varDecl = (VariableDeclarator) firstExpr.getChildNodes().get(0);
                                if (varDecl.getInitializer().isPresent()) {
                                    parsedCode = stmt.getChildNodes().get(0).toString();
                                } else throw new Exception();
                            } else throw new Exception();
                        }
                    } catch (Exception e4) {
                        try {
                            // Closes a block the fragment opened, for example "while (ok) {".
                            parsedCode = Parser.getCode(code + "\n}");
                        } catch (ParseProblemException e5) {
                            try {
                                // Gives a body to a header that lacks one, for example "for
                                // (String s : list)".
                                parsedCode = Parser.getCode(code + "\n{}");
                            } catch (ParseProblemException e6) {
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // invalid code
            }
        }

        if (parsedCode != null) {
            parsedCode = parsedCode.trim();
            if (parsedCode.length() > 0) return new ParsedCode(codeType, parsedCode);
        }
        return null;
    }

    /**
     * The type field holds "class", "function", "function_list" or "statement_list", and value
     * holds the trimmed reprint. It is a non-static inner class, so each instance is tied to a
     * Parser.
     */
    public class ParsedCode {

        public String type;
        public String value;

        public ParsedCode(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * Throws RuntimeException unless the text wraps to exactly one member. getBody().get() also
     * throws for a method without a body. For example, the body "int x = 1; return x;" becomes
     * "int x = 1;", while a body made only of "return x;" is kept as it is.
     */
    public String getFunctionBody(String parsedCode){
        String wrappedCode = "public class A {\n" + parsedCode + "\n}";
        CompilationUnit cu = JavaParser.parse(wrappedCode);
        List<Node> funcList = cu.getChildNodes().get(0).getChildNodes();
        if(funcList.size()!=2) throw new RuntimeException("not a single function");
        MethodDeclaration method = (MethodDeclaration)funcList.get(1);
        BlockStmt blockStmt = method.getBody().get();
        String funcBody = "";
        for(Node stmt: blockStmt.getChildNodes()) funcBody+=stmt.toString()+"\n";
        funcBody = funcBody.trim();
        if(blockStmt.getChildNodes().size()>1) funcBody = removeEndingReturn(funcBody).trim();
        return funcBody;
    }

    /**
     * Only the last line is checked, and it must begin with "return ", so a bare "return;" is left
     * in place.
     */
    public String removeEndingReturn(String parsedCode){
        String[] lines = parsedCode.split("\n");
        if(lines[lines.length-1].startsWith("return ")){
            return Arrays.stream(lines).limit(lines.length-1)
            .collect(Collectors.joining("\n"));
        } else return parsedCode;
    }

}
