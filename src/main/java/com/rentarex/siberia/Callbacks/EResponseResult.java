/*
 * States the handlers record; Stage marks download progress, Undefined no result yet.
 */
package com.rentarex.siberia.Callbacks;

public enum EResponseResult {
    Success,
    Failure,
    Stage,
    Undefined
}
