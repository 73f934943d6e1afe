package com.rentarex.siberia;

import java.util.Date;

/** License file fast wrapper */
public final class License
{
    /** load license from specified file */
    public License(String path) {
        m_handle = initN(path);
    }
    /** closes this license freeing resources */
    public void close() {
        // The handle is zeroed after closing, so isValid reports false afterwards. Other calls
        // still pass that 0 handle to native code.
        closeN(m_handle);
        m_handle = 0;
    }
    /** true if license loaded succesfully */
    public boolean isValid() {
        return m_handle != 0;
    }
    /** check if this license contains provided feature */
    public boolean checkFeature(String feature) {
        return checkFeatureN(m_handle, feature);
    }
    /** get expiration date of this license */
    public Date getExpirationDate() {
        // Computed once and cached, so later calls never re-query the handle, even after close.
        if (m_expirationDate == null) {
            long timeStamp = getExpirationDateN(m_handle);
            // The native value is in seconds and Date takes milliseconds, for example 1000 becomes
            // 1000000 ms.
            m_expirationDate = new java.util.Date(timeStamp * 1000);
        }
        return m_expirationDate;
    }
    /** get modification date of this license */
    public Date getModificationDate() {
        if (m_modificationDate == null) {
            long timeStamp = getModificationDateN(m_handle);
            m_modificationDate = new java.util.Date(timeStamp * 1000);
        }
        return m_modificationDate;
    }
    /** version of the license */
    public int getVersion() {
        return getVersionN(m_handle);
    }
    /** application id */
    public String getAppId() {
        return getAppIdN(m_handle);
    }
    /** is this license is for production */
    public boolean isProduction() {
        return isProductionN(m_handle);
    }
    
    private long m_handle;
    private Date m_expirationDate;
    private Date m_modificationDate;
    
    private static native long initN(String filePath);
    private static native void closeN(long handle);
    private static native boolean checkFeatureN(long handle, String feature);
    private static native long getExpirationDateN(long handle);
    private static native long getModificationDateN(long handle);
    private static native int getVersionN(long handle);
    private static native String getAppIdN(long handle);
    private static native boolean isProductionN(long handle);
}
