// Stand-in for the host platform's log factory: every logger writes to stderr.
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void write(String level, String message, Object[] args, Throwable e) {
                StringBuilder sb = new StringBuilder(String.valueOf(message));
                if (args != null) {
                    for (Object arg : args) {
                        int i = sb.indexOf("{}");
                        if (i >= 0) {
                            sb.replace(i, i + 2, String.valueOf(arg));
                        } else {
                            sb.append(' ').append(arg);
                        }
                    }
                }
                System.err.println(level + " " + name + " - " + sb);
                if (e != null) {
                    e.printStackTrace();
                }
            }

            public void info(String message, Object... args) {
                write("INFO", message, args, null);
            }

            public void warn(String message, Object... args) {
                write("WARN", message, args, null);
            }

            public void error(String message, Object... args) {
                write("ERROR", message, args, null);
            }

            public void error(String message, Throwable e) {
                write("ERROR", message, null, e);
            }

            public void error(Throwable e) {
                write("ERROR", String.valueOf(e), null, e);
            }
        };
    }
}
