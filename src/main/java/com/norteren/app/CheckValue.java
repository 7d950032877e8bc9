/*
 * Evaluates one value and runs every bound handler whose condition that value meets, so a single
 * value can fire several handlers. setup turns each non-null handler field into a runner with its
 * own test and stores the runners in ops, in the order the tests appear in setup. execute needs
 * setup to have run first: it evaluates value, publishes it in the scope as "value" and as the
 * result, then offers it to each runner in that order. The catch-all onOther runs only when no
 * runner matched, and execute returns whatever the scope's result is after the handlers ran.
 */
package com.norteren.app;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

import java.util.ArrayList;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Checks the value.
 * Fires events based on conditions.
 */
public class CheckValue extends AppObject implements Action {
    /**
     * Evaluated through executeIfAction on each execute call: the LazyField is unwrapped and, when
     * it holds an Action, that action runs in the caller's scope and its result becomes the tested
     * value; otherwise the unwrapped object itself is tested.
     */
    private LazyField<Action> value;
    /**
     * Each handler stays null unless initField sets it; setup builds a runner only for the
     * non-null ones from onTrue through onFunction, while onOther never goes into ops and is run
     * directly by execute.
     */
    private LazyField<Action> onTrue,
            onFalse,
            onNull,
            onNonNull,
            onUndefined,
            onNullOrUndefined,
            onZero, // valid only for numbers
            onNonZero, // valid only for numbers
            onNegative, // valid only for numbers
            onPositive, // valid only for numbers
            onNonNegative, // valid only for numbers
            onNonPositive, // valid only for numbers
            onEmptyString, // valid only for String
            onNonEmptyString, // valid only for String
            onObject, // valid only for object
            onFunction, // valid only for Function
            onOther; // doesn't match
    /**
     * Filled once by setup; execute iterates over it, so calling execute before setup fails on a
     * null array. An empty array is valid and sends every value to onOther.
     */
    private OpRunner[] ops;

    @Override
    public void setup(Easy easy) {
        super.setup(easy);
        // The order of the checks below is the order in which matching handlers fire.
        ArrayList<OpRunner> runners = new ArrayList<OpRunner>();
        if (onTrue != null)
            runners.add(new OpRunner(onTrue) {
                boolean check(Object value) {
                    // Only a Boolean true matches; a truthy value such as 1 or a non-empty String
                    // fires neither onTrue nor onFalse.
                    return value instanceof Boolean && (Boolean)value;
                }
            });
        if (onFalse != null)
            runners.add(new OpRunner(onFalse) {
                boolean check(Object value) {
                    return value instanceof Boolean && !(Boolean)value;
                }
            });
        if (onNull != null)
            runners.add(new OpRunner(onNull) {
                boolean check(Object value) {
                    // isNull accepts both Java null and Rhino's UniqueTag.NULL_VALUE, so either
                    // one fires onNull.
                    return isNull(value);
                }
            });
        if (onNonNull != null)
            runners.add(new OpRunner(onNonNull) {
                boolean check(Object value) {
                    return !isNull(value);
                }
            });
        if (onUndefined != null)
            runners.add(new OpRunner(onUndefined) {
                boolean check(Object value) {
                    // Only Undefined instances match here; UniqueTag.NOT_FOUND fails this test but
                    // still fires onNullOrUndefined, because isDefined treats it as undefined.
                    return value instanceof Undefined;
                }
            });
        if (onNullOrUndefined != null)
            runners.add(new OpRunner(onNullOrUndefined) {
                boolean check(Object value) {
                    return isNull(value) || !isDefined(value);
                }
            });
        if (onZero != null)
            runners.add(new OpRunner(onZero) {
                boolean check(Object value) {
                    // Every numeric test compares doubleValue, so Integer 0 and Double -0.0 both
                    // count as zero. NaN fails every comparison except !=, so it fires onNonZero
                    // but none of the sign handlers.
                    return value instanceof Number && ((Number)value).doubleValue() == 0;
                }
            });
        if (onNonZero != null)
            runners.add(new OpRunner(onNonZero) {
                boolean check(Object value) {
                    return value instanceof Number && ((Number)value).doubleValue() != 0;
                }
            });
        if (onNegative != null)
            runners.add(new OpRunner(onNegative) {
                boolean check(Object value) {
                    return value instanceof Number && ((Number)value).doubleValue() < 0;
                }
            });
        if (onPositive != null)
            runners.add(new OpRunner(onPositive) {
                boolean check(Object value) {
                    return value instanceof Number && ((Number)value).doubleValue() > 0;
                }
            });
        if (onNonNegative != null)
            runners.add(new OpRunner(onNonNegative) {
                boolean check(Object value) {
                    // The inclusive tests overlap the others: a value of 0 fires onZero,
                    // onNonNegative and onNonPositive together, and 5 fires onNonZero, onPositive
                    // and onNonNegative.
                    return value instanceof Number && ((Number)value).doubleValue() >= 0;
                }
            });
        if (onNonPositive != null)
            runners.add(new OpRunner(onNonPositive) {
                boolean check(Object value) {
                    return value instanceof Number && ((Number)value).doubleValue() <= 0;
                }
            });
        if (onEmptyString != null)
            runners.add(new OpRunner(onEmptyString) {
                boolean check(Object value) {
                    // Only java.lang.String instances match, so other CharSequence types fire
                    // neither string handler.
                    return value instanceof String && value.toString().length() == 0;
                }
            });
        if (onNonEmptyString != null)
            runners.add(new OpRunner(onNonEmptyString) {
                boolean check(Object value) {
                    return value instanceof String && value.toString().length() != 0;
                }
            });
        if (onObject != null)
            runners.add(new OpRunner(onObject) {
                boolean check(Object value) {
                    // Rhino functions also implement Scriptable, so a function value fires both
                    // onObject and onFunction when both are bound.
                    return value instanceof Scriptable;
                }
            });
        if (onFunction != null)
            runners.add(new OpRunner(onFunction) {
                boolean check(Object value) {
                    return value instanceof org.mozilla.javascript.Function;
                }
            });
        ops = new OpRunner[runners.size()];
        runners.toArray(ops);
    }

    public Object execute(Scope scope) {
        Object val = executeIfAction(value, scope);
        // Stored under "value" and as the result before any handler runs, so handlers executing in
        // this same scope can read it.
        scope.put("value", val);
        scope.putResult(val);
        boolean matched = false;
        for (int i = 0; i < ops.length; i++) {
            // The compound |= always evaluates its right side, so every runner is tested and can
            // fire even after an earlier one matched.
            matched |= ops[i].execute(scope, val);
        }
        // Also reached when ops is empty, because then matched stays false for every value.
        if (!matched && onOther != null) easy.execute(onOther, scope);
        if (debug()) debug("val="+val+", type="+(val == null ? "null" : val.getClass().getName())+", matched="+matched+", result="+scope.result());
        // Returns the scope's current result, which stays val unless a handler running in this
        // scope replaced it.
        return scope.result();
    }

    /**
     * Non-static inner class so execute can reach the outer easy; each anonymous subclass supplies
     * only the condition.
     */
    private abstract class OpRunner {
        LazyField<Action> action;

        OpRunner(LazyField<Action> action) {
            this.action = action;
        }

        /**
         * Runs the bound action in the shared scope when check passes and reports whether it did;
         * the outer execute ORs this into matched.
         */
        boolean execute(Scope scope, Object value) {
            if (check(value)) {
                easy.execute(action, scope);
                return true;
            }
            return false;
        }

        abstract boolean check(Object value);
    }
}
