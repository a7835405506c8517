/*
 * Names the package and the activity classes of the twitter app as strings, so other code can
 * address them by name.
 */
package com.htc.plugin.twitter;

public interface TwitterConstants {
    public final static String AP_PACKAGE_NAME = "com.htc.htctwitter";

    public final static String AP_CLASS_NAME_MAIN = "com.htc.htctwitter.TwidroidSplash";
    public final static String AP_CLASS_NAME_SHOW_PROFILE = "com.htc.htctwitter.TwitterProfileTab";
    public final static String AP_CLASS_NAME_SEND_PRIVATE_MESSAGE = "com.htc.htctwitter.TweetDirectBox";
    public final static String AP_CLASS_NAME_REPLY = "com.htc.htctwitter.TweetInputBox";
    /**
     * Retweet and reply name the same activity.
     */
    public final static String AP_CLASS_NAME_RETWEET = "com.htc.htctwitter.TweetInputBox";
}
