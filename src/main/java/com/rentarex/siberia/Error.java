package com.rentarex.siberia;

/** Error codes supported by Siberia
 */
public enum Error {
    /**
     * Each constant carries the numeric code the native side reports; I2E matches on these values.
     */
    Unknown(             0),
    
    /** Unable to establish network connection */
    NetworkError(        1),
    /** Network timeout reached */
    NetworkTimeout(               2),
    /** Server is not responding */
    ServerIsNotResponding(        3),
    /** Server responded with error */
    BadResponse(                  4),
    /** User cancelled the operation */
    CancelledByUser(                  5),
    
    /** Internal error in SDK */
    Internal(                    50),
    /** Unable to write to file */
    FileWriteError(              51),
    
    /** Server internal error */
    ServerInternal(             101),
    /** Invalid parameter passed to server */
    InvalidParameter(           102),
    /** Secure SSL connection is required */
    SSLRequired(                103),
    /** No object with provided ID found on server */
    ItemNotFound(               104),
    AccessDenied(               105),
    
    /** Invalid session identifier */
    InvalidSessionId(           201),
    /** Unknown device */
    UnknownDevice(              202),
    /** Unknown device instance */
    UnknownInstance(            203),
    
    /** Username in registration request is too short */
    Regsitration_ShortUsername( 211),
    /** Password in registration request is too weak */
    Registration_WeakPassword(  212),
    /** Email in registration request is invalid */
    Registration_InvalidEmail(  213),
    /** User with provided username already registered */
    Registration_UsernameUsed(  214),
    /** User with provided email already registered */
    Registration_EmailUsed(     215),
    
    /** Invalid password and/or username */
    InvalidCredentials(         221),
    /** User already logged in */
    AlreadyLoggedIn(            222),
    /** New and old passwords are the same */
    SamePassword(               223),
    
    /** Facebook token was expired */
    FacebookTokenExpired(       231),
    /** Social network account is already used by another user */
    SocialAccountUsed(          232),
    /** Social network account can't be removed */
    SocialAccountCannotBeRemoved( 233),
    
    /** List or collection is last item in sequence */
    ListsLastItem(              250),
    
    /** Nothing is identified */
    NothingIsIdentified(        270),
    /** Reached limit by ban counter */
    BannLimitReached(           280);
    
    /**
     * Private, so codes are reachable from outside only through I2E.
     */
    private int value() {
		return value;
	}
    
    /** Maps a numeric error code to its constant; unknown codes map to BadResponse. */
    public static Error I2E(int code) {
    	// Linear scan over all constants. When two constants shared a value, the first declared
    	// one would win.
    	for (Error e : values()) {
    		if (e.value() == code)
    			return e;
    	}
    	// An unmatched code, for example 999, yields BadResponse rather than Unknown. Unknown is
    	// returned only for code 0.
    	return BadResponse;
    }

	private final int value;
	Error(int val){
		value = val;
	}
}
