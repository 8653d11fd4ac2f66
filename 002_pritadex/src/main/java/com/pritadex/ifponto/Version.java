/*
 * Holds the build's version text, revision number and build timestamp, with getFormatedText
 * joining them as "text (date)".
 */
package com.pritadex.ifponto;

public class Version
{
    public static final String text="7.24.2-r19788";
    public static final int revision=19788;
    public static final String date="06/03/2024 17:45:47";
    
    public static String getFormatedText()
    {
        return(text+" ("+date+")");
    } 
    public static int getRevision()
    {
        return(revision);
    }
    public static String getText()
    {
        return(text);
    }
    public static String getDate()
    {
        return(date);
    }
}
