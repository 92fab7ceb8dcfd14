// Stand-in for the host ORB's log-level helper, which no registry serves. Levels are syslog's.
package com.mivotro.vbroker.Logging;

public class LogUtil {

    public static final int EMERG = 0, ALERT = 1, CRIT = 2, ERR = 3, WARNING = 4, NOTICE = 5,
            INFO = 6, DEBUG = 7;

    private static final String[] NAMES =
            {"emerg", "alert", "crit", "err", "warning", "notice", "info", "debug"};

    /** A level from its number or its name; 0 for anything else. */
    public static int StringToNumber(String level) {
        if (level == null)
            return 0;
        level = level.trim();
        for (int i = 0; i < NAMES.length; i++)
            if (NAMES[i].equalsIgnoreCase(level))
                return i;
        try {
            return Integer.parseInt(level);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
