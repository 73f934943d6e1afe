/*
 * Static helpers: a package-based caller check that returns or withholds an object, a SHA-256 hex
 * digest, a key-filtered JSON copy, and a root probe. protect depends on isSamePackage reading a
 * fixed depth of the call stack, so both must be called directly, in that order. Failures in the
 * hash and JSON helpers are logged through Logger and give an empty result or a skipped key.
 */
package oblaria.internal.utils;

import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class Utils {

    public enum Access {
        FromEverywhere,
        FromSdkOnly,
        FromClientOnly
    }
    private static boolean isSamePackage(final Class<?> callerClass) {
        final Exception whoCalledMe = new Exception();
        final StackTraceElement[] darthVaderStack = whoCalledMe.getStackTrace();
        String packageToCheck = "";
        String whoCalledMyPackage = "";
        if(darthVaderStack != null && darthVaderStack.length >= 3) {
//      we are in outside world
            whoCalledMyPackage = darthVaderStack[3].getClassName();
            // Frames are isSamePackage, protect, the method calling protect, and that method's
            // caller; the last one's class name minus its simple name is the package, so "a.b.Foo"
            // gives "a.b". With a shorter stack it stays "" and the check passes.
            packageToCheck = whoCalledMyPackage.subSequence(0, whoCalledMyPackage.lastIndexOf(".")).toString();
        }
        final String myPackage = callerClass.getPackage().getName();
        // A substring test, not equality: "a.b.c" contains "a.b", so a caller from a parent
        // package also counts as the same package.
        final boolean ok = myPackage.contains(packageToCheck);
        if(!ok) {
            Logger.w("Refused call from " + whoCalledMyPackage);
        }
        return ok;
    }

    /**
     * Returns the object itself or null, so callers using FromSdkOnly or FromClientOnly must
     * handle null; those two levels give opposite results for the same caller.
     */
    public static <T> T protect(final T classInstance, final Access level) {
        T injectedClassInstance = classInstance;
        switch(level) {
            case FromSdkOnly:
                if(!isSamePackage(classInstance.getClass())) {
                    injectedClassInstance = null;
                }
                break;

            case FromClientOnly:
                if(isSamePackage(classInstance.getClass())) {
                    injectedClassInstance = null;
                }
                break;

            case FromEverywhere:
                break;

            default:
                injectedClassInstance = null;
                break;
        }
        return injectedClassInstance;
    }

    /**
     * SHA-256 of the string's bytes in the platform default charset, written as hex, two digits a
     * byte (64 characters).
     * Returns "" if the algorithm is unavailable.
     */
    public static String getHashForString(final String string) {
        String hash;
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(string.getBytes());

            final byte[] mdbytes = md.digest();

            final StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < mdbytes.length; i++) {
                // Masking makes the byte unsigned before formatting: byte -1 becomes 255 and
                // prints "ff", so each byte gives exactly two digits.
                hexString.append(String.format("%02x", 0xFF & mdbytes[i]));
            }
            hash = hexString.toString();
        } catch (final NoSuchAlgorithmException e) {
            Logger.e(e);
            hash = "";
        }
        return hash;
    }

    public static JSONObject cloneJSON(final JSONObject original, final String[] keys) {
        final JSONObject cloned = new JSONObject();
        for(final String key : keys) {
            try {
                // Keys missing from the original are skipped, and a put that throws is logged and
                // its key left out, so the copy holds at most the listed keys.
                if(original.has(key)) {
                    cloned.put(key, original.opt(key));
                }
            } 
            catch (JSONException e) {
                Logger.e(e);
            }
        }
        return cloned;
    }
    
    public static boolean isRooted() {
        // Counted as rooted unless all three probes fail: starting su, the Superuser.apk file, and
        // "test-keys" in the build tags.
        boolean isRooted = true;
        try {
            // Only the process start is tested; the process is neither waited on nor read.
            Runtime.getRuntime().exec("su");
            Logger.i("SU got executed.");
        } catch (final IOException ex) {
            if((new File("/system/app/Superuser.apk")).exists()) {
                Logger.i("Super apk is detected.");
            } 
            else {
                final String tags = Build.TAGS;
                if ((tags != null) && (tags.contains("test-keys"))) {
                    Logger.i("Tag has a test key.");
                } 
                else {
                    isRooted = false;
                }
            }
        }
        return isRooted;
    }

}
