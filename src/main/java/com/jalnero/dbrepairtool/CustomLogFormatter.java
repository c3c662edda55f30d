package com.jalnero.dbrepairtool;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class CustomLogFormatter extends Formatter {

    /**
     * One line a record: "[yyyy-MM-dd HH:mm:ss] [LEVEL] message".
     */
    @Override
    public String format(LogRecord record) {
        return String.format("[%1$tF %1$tT] [%2$s] %3$s%n", record.getMillis(), record.getLevel().getName(), formatMessage(record));
    }
}
