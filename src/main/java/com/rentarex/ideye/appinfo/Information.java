/*
 * Plain field holder for a titled notice with a URL and comment.
 */
package com.rentarex.ideye.appinfo;

public class Information {
    public int valid;
    public String title;
    public String url;
    public String comment;
}
