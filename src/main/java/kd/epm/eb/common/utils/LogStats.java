package kd.epm.eb.common.utils;

/**
 * One request's log record: messages, and steps with the milliseconds each took since the one
 * before; written at once through {@link #toString()}.
 */
public class LogStats {
    private final StringBuilder record;
    /**
     * The clock starts at construction, so the first step's time counts from when the record was
     * created.
     */
    private long last = System.currentTimeMillis();

    public LogStats(String prefix) {
        this.record = new StringBuilder(prefix);
    }

    /** A step, with the time it took since the previous step or message. */
    public void add(String step) {
        long now = System.currentTimeMillis();
        record.append(step).append('(').append(now - last).append("ms);");
        last = now;
    }

    public void addInfo(String message) {
        record.append(message).append(';');
        // Resets the clock without recording any time, so the wait before a message is not charged
        // to the next step.
        last = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return record.toString();
    }
}
