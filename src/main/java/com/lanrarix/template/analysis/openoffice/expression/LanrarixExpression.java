package com.lanrarix.template.analysis.openoffice.expression;

import net.sourceforge.jeval.com.lanrarix.Evaluator;

/**
 * Expressions in template fields ("{a > 1}").
 */
public class LanrarixExpression {

    /**
     * An evaluator that only parses: single quotes delimit literals, and no math variables, math
     * or string functions are loaded, so every name stays an operand.
     */
    public static Evaluator constructParsingEvaluator() {
        // Each call builds a new evaluator; none is shared between callers.
        return new Evaluator('\'', false, false, false, false);
    }
}
