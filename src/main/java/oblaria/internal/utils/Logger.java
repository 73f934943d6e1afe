/*
 * Writes Android log lines tagged with the calling class and prefixed with the calling method and
 * line, all gated by isEnabled. Each public method gets a tag and prefix pair from
 * getLoggingAttributes, formats the message through format, and passes both to the
 * android.util.Log method it calls. While isEnabled is false nothing is written except by
 * e(Exception), which skips the check and gets the pair "Unknown", "Unknown".
 */
package oblaria.internal.utils;

import android.util.Log;

public final class Logger {

	/**
	 * Static and read by every call; while false, the gated methods return at once and
	 * getLoggingAttributes returns the "Unknown" pair.
	 */
	private static boolean isEnabled = false;
	
    private static String[] getLoggingAttributes() {
    	if(isEnabled) {
    		final Exception whoCalledMe = new Exception();
	    	final StackTraceElement[] darthVaderStack = whoCalledMe.getStackTrace();
	    	if(darthVaderStack != null && darthVaderStack.length >= 2) {
	    		//here we are in outside world
	    		String methodName = darthVaderStack[2].getMethodName();
	    		// Frame 0 is this method and frame 1 the public Logger method, so frame 2 is the
	    		// code that called the Logger.
	    		final String whoCalledMyMethod = darthVaderStack[2].getClassName();
	    		String[] classNameTokens = whoCalledMyMethod.split("\\.");
	    		// Keeps the simple class name: "a.b.Foo" splits into a, b, Foo, giving the tag
	    		// "{Foo}"; a nested class keeps its suffix, as "Foo$Bar".
	    		String className = classNameTokens[classNameTokens.length - 1];
	    		int lineNumber = darthVaderStack[2].getLineNumber();
	    		return new String[]{ '{' + className + '}', 
	    				methodName + '(' + lineNumber + "): " };
	    	}
    	}
		return new String[]{ "Unknown", "Unknown" };
    }
    
    private static String format(final String message, final Object... params) {
    	// With no arguments the message is returned as is, so a % in it is not parsed; otherwise
    	// "x=%d" with 5 gives "x=5".
    	return (params.length != 0) ? String.format(message + "", params) : message;
    }
    
    public static void v(final String message, final Object... params) {
    	if(isEnabled) {
	    	final String[] attributes = getLoggingAttributes();
	        Log.v(attributes[0], attributes[1] + format(message, params));
    	}
    }
    
    public static void d(final String message, final Object... params) {
    	if(isEnabled) {
	    	final String[] attributes = getLoggingAttributes();
	        Log.d(attributes[0], attributes[1] + format(message, params));
    	}
    }
    
    public static void i(final String message, final Object... params) {
    	if(isEnabled) {
	    	final String[] attributes = getLoggingAttributes();
	        Log.i(attributes[0], attributes[1] + format(message, params));
    	}
    }

    public static void w(final String message, final Object... params) {
    	if(isEnabled) {
	    	final String[] attributes = getLoggingAttributes();
	        Log.w(attributes[0], attributes[1] + format(message, params));
    	}
    }
    
    public static void e(final String message, final Object... params) {
    	if(isEnabled) {
	    	final String[] attributes = getLoggingAttributes();
	        Log.e(attributes[0], attributes[1] + format(message, params));
    	}
    }
    
    public static void v() {
    	if(isEnabled) {
	    	final String[] attributes = getLoggingAttributes();
	        Log.v(attributes[0], attributes[1] + "Called.");
    	}
    }
    
    public static void i() {
    	if(isEnabled) {
	        final String[] attributes = getLoggingAttributes();
	        Log.e(attributes[0], attributes[1] + "Called.");
    	}
    }
    
    public static void w() {
		if(isEnabled) {
	        final String[] attributes = getLoggingAttributes();
	        Log.e(attributes[0], attributes[1] + "Warning detected.");
		}
    }
    
    public static void e() {
    	if(isEnabled) {
	        final String[] attributes = getLoggingAttributes();
	        Log.e(attributes[0], attributes[1] + "Error detected.");
    	}
    }
    
    public static void unimplemented() {
    	if(isEnabled) {
	        final String[] attributes = getLoggingAttributes();
	        Log.e(attributes[0], attributes[1] + "Not implemented!");
    	}
    }
    
    /**
     * Not gated by isEnabled; only the exception's message is logged, not its stack trace.
     */
    public static void e(final Exception e) {
        final String[] attributes = getLoggingAttributes();
        Log.e(attributes[0], attributes[1] + e.getMessage());
    }
    
    public static void e(final Throwable exception) {
        // Goes through e(String, Object...) with no arguments, so the message is written
        // unformatted and only while isEnabled is set.
        e(exception.getMessage());
    }

}
