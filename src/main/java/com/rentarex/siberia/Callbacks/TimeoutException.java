/*
 * Thrown by the handlers' waitComplete when no result arrives in time.
 */
package com.rentarex.siberia.Callbacks;

public class TimeoutException extends java.lang.Exception
{
    private static final long serialVersionUID = 1L;

    public TimeoutException() {

        super("Timeout error");
    }
}
