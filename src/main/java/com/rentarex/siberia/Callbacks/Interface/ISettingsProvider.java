package com.rentarex.siberia.Callbacks.Interface;

public interface ISettingsProvider {
    /**
     *
     * @return path to working folder
     */
    String getWorkingFolder();

    /**
     * Method to get hardware description
     * @return hardware description
     */
    String getHardwareDescription();

    /**
     * Method to get UDID
     * @return UDID represented as a string
     */
    String getUDID();

    /**
     * Settings are addressed by a section plus a name; each getter takes the value to hand back as
     * its default.
     */
    int getIntegerSetting(String section, String name, int defaultValue);
    String getStringSetting(String section, String name, String defaultValue);

    /**
     * The setters and removeSetting report their outcome as a boolean.
     */
    boolean setIntegerSetting(String section, String name, int value);
    boolean setStringSetting(String section, String name, String value);

    boolean removeSetting(String section, String name);
}
