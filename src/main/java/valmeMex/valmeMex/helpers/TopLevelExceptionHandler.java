/*
 * On any uncaught exception, logs it with its stack trace, flushes the log file, and exits the
 * process.
 */
package valmeMex.valmeMex.helpers;

public class TopLevelExceptionHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Logger.logDebugException("top level exception caught, logging it and aborting", ex);
        Logger.flushLogFile();
        System.exit(-1);
    }
}
