/*
 * Parses a rule formula once into tokens and checks it, then evaluates the right side on demand by
 * recursive descent. The constructor records the distinct references after the '=' and rejects bad
 * shapes. It then runs a trial evaluation so that syntax errors surface when the rule is loaded.
 * sum, product and factor share the cursor pos, which lives on the instance, so evaluate is
 * synchronized.
 */
package kd.epm.eb.olap.impl.bizrule;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * A business rule's formula, "Dim.member = expression": the left member is the cell the rule writes;
 * the expression takes member references "Dim.member" (the member of one dimension, the other
 * dimensions those of the written cell), numbers, + - * / and parentheses.
 */
public class RuleFormula {
    /**
     * Each match is one token after optional spaces: a number such as 12 or 3.5; a reference such
     * as Account.A001, whose member part runs up to the next space, operator, parenthesis or '=';
     * or a single operator.
     */
    private static final Pattern TOKEN = Pattern.compile("\\s*(?:(\\d+(?:\\.\\d+)?)|([A-Za-z_]\\w*\\.[^\\s+\\-*/()=]+)|([-+*/()=]))");
    private final String text;
    private final List<String> tokens = new ArrayList<>();
    private final List<String[]> references = new ArrayList<>();
    private int pos;

    public RuleFormula(String text) {
        this.text = text == null ? "" : text.trim();
        Matcher m = TOKEN.matcher(this.text);
        int end = 0;
        // find(end) must start exactly at end, so any character that no alternative matches stops
        // the loop and leaves end short of the length, which the check below rejects.
        while (end < this.text.length() && m.find(end) && m.start() == end) {
            tokens.add(m.group().trim());
            // tokens.size() > 2 means the token just added sits after the left member and the '=',
            // so the written member is never listed as a reference; a repeated reference is kept
            // only once.
            if (m.group(2) != null && tokens.size() > 2 && !references.stream().anyMatch(r -> ref(r).equals(m.group(2)))) {
                references.add(split(m.group(2)));
            }
            end = m.end();
        }
        if (end < this.text.length() || tokens.size() < 3 || !tokens.get(0).contains(".") || !"=".equals(tokens.get(1))) {
            throw invalid();
        }
        // In this trial run every value is one, so no division by zero can occur and only
        // structural errors, such as a missing ')' or a trailing token, throw.
        evaluate(r -> BigDecimal.ONE);
    }

    /** The written cell's member: {dimension number, member number}. */
    public String[] getLeft() {
        return split(tokens.get(0));
    }

    /** The distinct member references of the expression, {dimension number, member number} each. */
    public List<String[]> getReferences() {
        return Collections.unmodifiableList(references);
    }

    /**
     * The expression's value, each reference's value given by the function (null: 0); null where it
     * divides by 0.
     */
    public synchronized BigDecimal evaluate(Function<String[], BigDecimal> value) {
        // Starts past the left member and the '='. If sum stops before the last token, for example
        // at a second '=', the formula is rejected.
        pos = 2;
        BigDecimal result = sum(value);
        if (pos != tokens.size()) {
            throw invalid();
        }
        return result;
    }

    private BigDecimal sum(Function<String[], BigDecimal> value) {
        BigDecimal result = product(value);
        while (pos < tokens.size() && ("+".equals(tokens.get(pos)) || "-".equals(tokens.get(pos)))) {
            boolean plus = "+".equals(tokens.get(pos++));
            BigDecimal right = product(value);
            result = result == null || right == null ? null : plus ? result.add(right) : result.subtract(right);
        }
        return result;
    }

    private BigDecimal product(Function<String[], BigDecimal> value) {
        BigDecimal result = factor(value);
        while (pos < tokens.size() && ("*".equals(tokens.get(pos)) || "/".equals(tokens.get(pos)))) {
            boolean times = "*".equals(tokens.get(pos++));
            BigDecimal right = factor(value);
            // A null operand or a zero divisor makes the product null, and that null then carries
            // through every later sum and product.
            if (result == null || right == null || !times && right.signum() == 0) {
                result = null;
            } else {
                // Division is rounded to DECIMAL64, which keeps 16 significant digits: 1/3 gives
                // 0.3333333333333333.
                result = times ? result.multiply(right) : result.divide(right, MathContext.DECIMAL64);
            }
        }
        return result;
    }

    private BigDecimal factor(Function<String[], BigDecimal> value) {
        // Past the end, the cursor yields ')', which matches no operand branch and so throws; this
        // rejects an expression that ends in an operator.
        String token = pos < tokens.size() ? tokens.get(pos++) : ")";
        if ("-".equals(token)) {
            BigDecimal v = factor(value);
            return v == null ? null : v.negate();
        }
        if ("(".equals(token)) {
            BigDecimal v = sum(value);
            if (pos >= tokens.size() || !")".equals(tokens.get(pos++))) {
                throw invalid();
            }
            return v;
        }
        if (Character.isDigit(token.charAt(0))) {
            return new BigDecimal(token);
        }
        if (token.contains(".")) {
            BigDecimal v = value.apply(split(token));
            // A reference with no value counts as zero, unlike division by zero, which yields
            // null.
            return v == null ? BigDecimal.ZERO : v;
        }
        throw invalid();
    }

    private KDBizException invalid() {
        return new KDBizException(ResManager.loadResFormat("规则公式“%1”无法解析。", "RuleFormula_0", "epm-eb-mservice", text));
    }

    private static String[] split(String reference) {
        int dot = reference.indexOf('.');
        return new String[]{reference.substring(0, dot), reference.substring(dot + 1)};
    }

    private static String ref(String[] reference) {
        return reference[0] + "." + reference[1];
    }

    @Override
    public String toString() {
        return text;
    }
}
