/*
 * Text payload, used only when text_available is exactly 1.
 */
package com.rentarex.ideye.beacon.model;

import com.google.gson.annotations.SerializedName;

public class TextInfo {

    @SerializedName("text_available")
    public int available;
    public String text;

}
