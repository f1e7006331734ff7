// Stand-in for com.mapbox.mapboxsdk.style.expressions.Expression of the Mapbox Maps SDK for Android (not served here).
// Only the builders the app calls. An expression is kept as its operator and arguments and is not
// evaluated; toArray() and toString() give its style-specification form, e.g. ["get", "azimuth"].
package com.mapbox.mapboxsdk.style.expressions;

import java.util.ArrayList;
import java.util.List;

public class Expression {

    private final String operator;
    private final Expression[] arguments;

    public Expression(String operator, Expression... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    /**
     * Only the Number form exists here; the real Expression also has literal overloads for
     * strings, booleans and other objects.
     */
    public static Expression literal(Number number) {
        return new ExpressionLiteral(number);
    }

    public static Expression get(String key) {
        return new Expression("get", new ExpressionLiteral(key));
    }

    public static Expression zoom() {
        return new Expression("zoom");
    }

    public static Interpolator exponential(Number base) {
        return new Interpolator("exponential", literal(base));
    }

    public static Stop stop(Object stop, Object value) {
        return new Stop(stop, value);
    }

    public static Expression interpolate(Interpolator interpolation, Expression number, Stop... stops) {
        List<Expression> args = new ArrayList<>();
        args.add(interpolation);
        args.add(number);
        for (Stop stop : stops) {
            args.add(toExpression(stop.value));
            args.add(toExpression(stop.output));
        }
        return new Expression("interpolate", args.toArray(new Expression[0]));
    }

    private static Expression toExpression(Object value) {
        return value instanceof Expression ? (Expression) value : new ExpressionLiteral(value);
    }

    public Object[] toArray() {
        Object[] array = new Object[arguments.length + 1];
        array[0] = operator;
        for (int i = 0; i < arguments.length; i++) {
            array[i + 1] = arguments[i] instanceof ExpressionLiteral
                    ? ((ExpressionLiteral) arguments[i]).literal : arguments[i].toArray();
        }
        return array;
    }

    @Override
    public String toString() {
        return format(toArray());
    }

    private static String format(Object value) {
        if (value instanceof Object[]) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (Object[]) value) {
                if (sb.length() > 1) sb.append(", ");
                sb.append(format(item));
            }
            return sb.append(']').toString();
        }
        return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
    }

    /** A constant: its array form is the value itself. */
    private static class ExpressionLiteral extends Expression {

        private final Object literal;

        ExpressionLiteral(Object literal) {
            super("literal");
            this.literal = literal;
        }

        @Override
        public Object[] toArray() {
            return new Object[] {"literal", literal};
        }

        @Override
        public String toString() {
            return format(literal);
        }
    }

    public static class Interpolator extends Expression {

        Interpolator(String operator, Expression... arguments) {
            super(operator, arguments);
        }
    }

    public static class Stop {

        private final Object value;
        private final Object output;

        public Stop(Object value, Object output) {
            this.value = value;
            this.output = output;
        }
    }
}
