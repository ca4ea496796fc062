/*
 * Holds the version parts as constants and joins them into a dotted string, which here gives
 * 2.1.3.
 */
package com.ys.trgback;

public class VERSION {

    public static final int MajorVersion = 2;
    public static final int MinorVersion = 1;
    public static final int RevisionVersion = 3;

    public static String getVersionNumber(){
        return MajorVersion + "." + MinorVersion + "."
                + RevisionVersion;
    }

}
