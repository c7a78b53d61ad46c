/*
 * Stand-in (stubs/): the forked JEval expression evaluator that FieldParser was written against;
 * that fork is not used. This class hands the parsing to the public JEval 0.9.4
 * (net.sourceforge.jeval.Evaluator) and offers only what FieldParser calls: parse(String) and
 * getOperands(), the operands of the parsed expression from left to right.
 *
 * Where it differs from plain JEval, as the fork must have: a single '=' is equality (JEval
 * knows only "=="), and a method call such as "items.size()" or "f('a')" is one operand (JEval
 * would reject it as an unknown function). The operands are read from the parse result that
 * JEval keeps in its private operand stack.
 */
package net.sourceforge.jeval.com.lanrarix;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.jeval.ExpressionOperand;
import net.sourceforge.jeval.ExpressionOperator;
import net.sourceforge.jeval.ExpressionTree;
import net.sourceforge.jeval.ParsedFunction;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionResult;

public class Evaluator {

    private static final Pattern METHOD_CALL = Pattern.compile("([\\w$][\\w$.\\[\\]]*)\\s*\\(");

    private final net.sourceforge.jeval.Evaluator evaluator;
    private LanrarixOperand[] operands = new LanrarixOperand[0];

    /**
     * The same settings as JEval's own constructor.
     */
    public Evaluator(char quoteCharacter, boolean loadMathVariables, boolean loadMathFunctions,
            boolean loadStringFunctions, boolean processNestedFunctions) {
        evaluator = new net.sourceforge.jeval.Evaluator(quoteCharacter, loadMathVariables, loadMathFunctions,
                loadStringFunctions, processNestedFunctions);
    }

    /**
     * Parses the expression; afterwards getOperands() gives its operands. Throws when JEval
     * cannot parse it or when it is incomplete, such as "(a" or "a >".
     */
    public void parse(String expression) throws EvaluationException {
        String text = singleEqualsAsEquality(expression);
        addMethodNamesAsFunctions(text);
        Stack operandStack;
        Stack operatorStack;
        try {
            evaluator.parse(text);
            operandStack = (Stack) readParseResult("previousOperandStack");
            operatorStack = (Stack) readParseResult("previousOperatorStack");
        } catch (net.sourceforge.jeval.EvaluationException e) {
            throw new EvaluationException(e.getMessage(), e);
        }
        int binaryOperators = 0;
        for (int i = 0; i < operatorStack.size(); i++) {
            ExpressionOperator operator = (ExpressionOperator) operatorStack.get(i);
            if ("(".equals(operator.getOperator().getSymbol())) {
                throw new EvaluationException("Expression \"" + expression + "\" has an unclosed '('.");
            }
            binaryOperators++;
        }
        if (operandStack.size() != binaryOperators + 1) {
            throw new EvaluationException("Expression \"" + expression + "\" is incomplete.");
        }
        List found = new ArrayList();
        for (int i = 0; i < operandStack.size(); i++) {
            collectOperands(operandStack.get(i), found);
        }
        operands = (LanrarixOperand[]) found.toArray(new LanrarixOperand[found.size()]);
    }

    public LanrarixOperand[] getOperands() {
        return operands;
    }

    /**
     * One operand of a parsed expression, as written: a name, a literal or a method call.
     */
    public static class LanrarixOperand {
        private final String value;

        LanrarixOperand(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private Object readParseResult(String fieldName) throws EvaluationException {
        try {
            Field field = net.sourceforge.jeval.Evaluator.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(evaluator);
        } catch (ReflectiveOperationException e) {
            throw new EvaluationException("The JEval parse result cannot be read: " + e, e);
        }
    }

    private static void collectOperands(Object node, List found) {
        if (node instanceof ExpressionTree) {
            collectOperands(((ExpressionTree) node).getLeftOperand(), found);
            collectOperands(((ExpressionTree) node).getRightOperand(), found);
        } else if (node instanceof ExpressionOperand) {
            found.add(new LanrarixOperand(((ExpressionOperand) node).getValue()));
        } else if (node instanceof ParsedFunction) {
            ParsedFunction function = (ParsedFunction) node;
            found.add(new LanrarixOperand(function.getFunction().getName() + "(" + function.getArguments() + ")"));
        }
    }

    /**
     * "a = 1" becomes "a == 1"; "==", "!=", "<=", ">=" and text in quotes are left alone.
     */
    private String singleEqualsAsEquality(String expression) {
        StringBuffer result = new StringBuffer();
        boolean inQuotes = false;
        for (int i = 0; i < expression.length(); i++) {
            char c = expression.charAt(i);
            if (c == evaluator.getQuoteCharacter()) {
                inQuotes = !inQuotes;
            }
            result.append(c);
            if (c == '=' && !inQuotes) {
                char before = i > 0 ? expression.charAt(i - 1) : ' ';
                char after = i < expression.length() - 1 ? expression.charAt(i + 1) : ' ';
                if ("=!<>".indexOf(before) == -1 && after != '=') {
                    result.append('=');
                }
            }
        }
        return result.toString();
    }

    /**
     * JEval parses "name(...)" only for a known function, so each name written before a '(' is
     * made known as one that is never run.
     */
    private void addMethodNamesAsFunctions(String text) {
        Matcher matcher = METHOD_CALL.matcher(text);
        while (matcher.find()) {
            final String name = matcher.group(1);
            try {
                evaluator.putFunction(new Function() {
                    public String getName() {
                        return name;
                    }

                    public FunctionResult execute(net.sourceforge.jeval.Evaluator evaluator, String arguments)
                            throws FunctionException {
                        throw new FunctionException("\"" + name + "\" is only parsed here, not run");
                    }
                });
            } catch (IllegalArgumentException e) {
                // not a name JEval accepts; JEval reports the call when it parses it
            }
        }
    }
}
