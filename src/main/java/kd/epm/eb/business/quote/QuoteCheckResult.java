/*
 * Holds the result of MemberQuote.checkQuoteResult as an immutable pair: whether any counted quote
 * was found, and the joined message.
 */
package kd.epm.eb.business.quote;

/**
 * The answer of a quote check: whether a member is quoted, and by what.
 */
public class QuoteCheckResult {
    private final boolean hasQuote;
    private final String msg;

    public QuoteCheckResult(boolean hasQuote, String msg) {
        this.hasQuote = hasQuote;
        this.msg = msg;
    }

    public boolean isHasQuote() {
        return hasQuote;
    }

    public String getMsg() {
        return msg;
    }
}
