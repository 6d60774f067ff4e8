/*
 * An uncaught-exception handler that writes each stack frame of the failing throwable to the error
 * log. It then passes the same thread and throwable on to the handler it wraps.
 */
package androiddemo.app.service;

import com.voipswitch.util.Logger;

public final class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler{
    private Thread.UncaughtExceptionHandler defaultHandler;

    final SipService service;

    public LoggingExceptionHandler(SipService service, Thread.UncaughtExceptionHandler defaultHandler){
        this.service = service;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable exceptionInfo) {
        if(exceptionInfo != null){
            StackTraceElement stack[] = exceptionInfo.getStackTrace();
            if(stack != null){
                for(StackTraceElement frame: stack){
                    // Writes one line per frame as class:method (file:line). An unknown file
                    // prints as null and an unknown line as a negative number.
                    Logger.error(String.format("%s:%s (%s:%d)",
                        frame.getClassName(),
                        frame.getMethodName(),
                        frame.getFileName(),
                        frame.getLineNumber()));
                }
            }
        }

        // With no wrapped handler, the exception is only logged.
        if(defaultHandler != null){
            defaultHandler.uncaughtException(thread, exceptionInfo);
        }
    }
}
