// Stand-in for the host platform's transactions: required joins the current one, requiresNew opens its own.
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle(false);
    }

    public static TXHandle required(String name) {
        return new TXHandle(false);
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle(true);
    }
}
