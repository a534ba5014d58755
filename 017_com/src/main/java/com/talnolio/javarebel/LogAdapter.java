/*
 * Adapts the host platform's Logger to the slf4j-style Log interface, using integer levels 0 to 4
 * for error, warn, info, debug and trace as the public methods use them. Each public call first
 * asks isEnabledAt, then formats placeholders with MessageFormatter and funnels into emit. emit
 * prefixes the text and routes it: levels 0 to 2 to echo and errorEcho, level 3 to log and error,
 * level 4 to trace and errorTrace.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;

public class LogAdapter extends AbstractLogger implements Log {

    private static final long serialVersionUID = 1L;

    /**
     * When non-null, prepended as "prefix: " to each non-null message.
     */
    private final String prefix;
    private final Logger logger;

    LogAdapter(Logger logger, String prefix) {
        this.logger = logger;
        this.prefix = prefix;
    }

    /**
     * For example, prefix "agent" and message "started" give "agent: started". A null message
     * stays null, so emit can skip the text and still log a throwable.
     */
    private String formatMessage(int level, String msg) {
        if (msg == null)
            return null;
        return prefix != null ? new StringBuffer().append(prefix).append(": ").append(msg).toString() : msg;
    }

    /**
     * The tuple carries the formatted text and, when present, a throwable; both go to emit so any
     * stack trace is logged right after the text.
     */
    private void logRecord(int level, FormattingTuple tuple) {
        Throwable t = tuple.getThrowable();
        emit(level, tuple.getMessage(), t);
    }

    /**
     * Levels 0 to 3 all read the wrapped logger's single enabled flag, so error through debug
     * switch on and off together; only trace has its own flag. Any other number throws
     * IllegalArgumentException.
     */
    private boolean isEnabledAt(int level) {
        switch (level) {
            case 0:
                return logger.isEnabled();
            case 1:
                return logger.isEnabled();
            case 2:
                return logger.isEnabled();
            case 3:
                return logger.isEnabled();
            case 4:
                return logger.isTraceEnabled();
            default:
                throw new IllegalArgumentException(new StringBuffer().append("unrecognized log level: ").append(level)
                        .toString());
        }
    }

    /**
     * Text and throwable are sent as two separate calls, text first, and either may be absent.
     * Levels outside 0 to 4 throw IllegalArgumentException, matching isEnabledAt.
     */
    private void emit(int level, String msg, Throwable t) {
        String msg1 = formatMessage(level, msg);
        switch (level) {
            case 0:
                if (msg1 != null) {
                    logger.echo(msg1);
                }
                if (t != null) {
                    logger.errorEcho(t);
                }
                break;
            case 1:
                if (msg1 != null) {
                    logger.echo(msg1);
                }
                if (t != null) {
                    logger.errorEcho(t);
                }
                break;
            case 2:
                if (msg1 != null) {
                    logger.echo(msg1);
                }
                if (t != null) {
                    logger.errorEcho(t);
                }
                break;
            case 3:
                if (msg1 != null) {
                    logger.log(msg1);
                }
                if (t != null) {
                    logger.error(t);
                }
                break;
            case 4:
                if (msg1 != null) {
                    logger.trace(msg1);
                }
                if (t != null) {
                    logger.errorTrace(t);
                }
                break;
            default:
                throw new IllegalArgumentException(new StringBuffer().append("unrecognized log level: ").append(level)
                        .toString());
        }
    }

    /**
     * The enabled check runs before emit, so a disabled level does no prefixing or output.
     */
    private void logAt(int level, String msg) {
        if (isEnabledAt(level)) {
            emit(level, msg, null);
        }
    }

    public boolean isTraceEnabled() {
        return this.isEnabledAt(4);
    }

    public void trace(String msg) {
        this.logAt(4, msg);
    }

    /**
     * Placeholder substitution happens only inside the enabled check, so a disabled trace costs no
     * formatting.
     */
    public void trace(String msg, Object paramObj) {
        if (this.isEnabledAt(4)) {
            this.logRecord(4, MessageFormatter.format(msg, paramObj));
        }
    }

    public void trace(String msg, Object paramObj1, Object paramObj2) {
        if (this.isEnabledAt(4)) {
            this.logRecord(4, MessageFormatter.format(msg, paramObj1, paramObj2));
        }
    }

    public void trace(String msg, Object[] objArr) {
        if (this.isEnabledAt(4)) {
            this.logRecord(4, MessageFormatter.arrayFormat(msg, objArr));
        }
    }

    public boolean isDebugEnabled() {
        return this.isEnabledAt(3);
    }

    public void debug(String msg) {
        this.logAt(3, msg);
    }

    public void debug(String msg, Object paramObj) {
        if (this.isEnabledAt(3)) {
            this.logRecord(3, MessageFormatter.format(msg, paramObj));
        }
    }

    public void debug(String msg, Object paramObj1, Object paramObj2) {
        if (this.isEnabledAt(3)) {
            this.logRecord(3, MessageFormatter.format(msg, paramObj1, paramObj2));
        }
    }

    public void debug(String msg, Object[] objArr) {
        if (this.isEnabledAt(3)) {
            this.logRecord(3, MessageFormatter.arrayFormat(msg, objArr));
        }
    }

    /**
     * Throwable overloads skip MessageFormatter: msg is logged literally, with no placeholder
     * substitution, followed by the throwable.
     */
    public void debug(String msg, Throwable paramThrowable) {
        if (this.isEnabledAt(3)) {
            this.emit(3, msg, paramThrowable);
        }
    }

    /**
     * The info overloads here all take arguments; each substitutes them and logs at level 2
     * through logRecord.
     */
    public void info(String msg, Object paramObj) {
        if (this.isEnabledAt(2)) {
            this.logRecord(2, MessageFormatter.format(msg, paramObj));
        }
    }

    public void info(String msg, Object paramObj1, Object paramObj2) {
        if (this.isEnabledAt(2)) {
            this.logRecord(2, MessageFormatter.format(msg, paramObj1, paramObj2));
        }
    }

    public void info(String msg, Object[] objArr) {
        if (this.isEnabledAt(2)) {
            this.logRecord(2, MessageFormatter.arrayFormat(msg, objArr));
        }
    }

    /**
     * Warn with two arguments follows the same path at level 1, which shares the enabled flag with
     * error, info and debug.
     */
    public void warn(String msg, Object paramObj1, Object paramObj2) {
        if (this.isEnabledAt(1)) {
            this.logRecord(1, MessageFormatter.format(msg, paramObj1, paramObj2));
        }
    }

    public void warn(String msg, Throwable paramThrowable) {
        if (this.isEnabledAt(1)) {
            this.emit(1, msg, paramThrowable);
        }
    }

    public void error(String msg, Object paramObj) {
        if (this.isEnabledAt(0)) {
            this.logRecord(0, MessageFormatter.format(msg, paramObj));
        }
    }

    public void error(String msg, Throwable paramThrowable) {
        if (this.isEnabledAt(0)) {
            this.emit(0, msg, paramThrowable);
        }
    }
}
