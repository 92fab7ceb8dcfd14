// Stand-in for the host ORB's logger (initial reference "VBLogger"), which no registry serves:
// it writes each message to standard error.
package com.mivotro.vbroker.Logging;

import org.omg.CORBA.LocalObject;

public class SimpleLogger extends LocalObject {

    public void log(int level, Object source, String msg, Object[] args, Throwable t) {
        System.err.println("[" + level + "] " + msg);
        if (t != null)
            t.printStackTrace();
    }

    public void debug(String msg) {
        log(LogUtil.DEBUG, null, msg, null, null);
    }

    public void debug(String msg, Throwable t) {
        log(LogUtil.DEBUG, null, msg, null, t);
    }

    public void info(Object source, String msg) {
        log(LogUtil.INFO, source, msg, null, null);
    }

    public void notice(Object source, String msg) {
        log(LogUtil.NOTICE, source, msg, null, null);
    }

    public void warning(Object source, String msg) {
        log(LogUtil.WARNING, source, msg, null, null);
    }

    public void warning(Object source, String msg, Object[] args, Throwable t) {
        log(LogUtil.WARNING, source, msg, args, t);
    }
}
