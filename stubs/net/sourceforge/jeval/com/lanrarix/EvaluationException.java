/*
 * Stand-in (stubs/): the checked exception of the forked JEval expression evaluator that
 * FieldParser was written against; that fork is not used. It carries the message of the public
 * JEval 0.9.4 exception (net.sourceforge.jeval.EvaluationException) that the stand-in Evaluator
 * meets.
 */
package net.sourceforge.jeval.com.lanrarix;

public class EvaluationException extends Exception {

    public EvaluationException(String message) {
        super(message);
    }

    public EvaluationException(String message, Exception cause) {
        super(message, cause);
    }
}
