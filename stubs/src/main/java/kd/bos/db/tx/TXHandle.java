// Stand-in for the host platform's transaction handle: a JDBC transaction that commits on close,
// unless markRollback was called. A handle joined to an outer one hands the rollback on to it.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.impl.Database;

public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private final TXHandle outer;
    private final Connection connection;
    private boolean rollback;

    TXHandle(boolean requiresNew) {
        TXHandle top = current();
        this.outer = requiresNew ? null : top;
        try {
            if (outer == null) {
                connection = Database.open();
                connection.setAutoCommit(false);
            } else {
                connection = outer.connection;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        STACK.get().push(this);
    }

    public static TXHandle current() {
        return STACK.get().peek();
    }

    public Connection connection() {
        return connection;
    }

    public void markRollback() {
        rollback = true;
        if (outer != null) {
            outer.markRollback();
        }
    }

    @Override
    public void close() {
        STACK.get().remove(this);
        if (outer != null) {
            return;
        }
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
