/*
 * Holds fixed channel names and builds a per-app channel name by prefixing the app guid, so "abc"
 * gives "app-abc".
 */
package valmeMex.valmeMex.notifications;

public class PubNubChannels {
    private PubNubChannels() {}

    public static final String CHANNEL_DEBUG = "debug";
    public static final String CHANNEL_ALL = "all";
    public static final String CHANNEL_ANDROID = "android";
    private static final String APP_GUID_CHANNEL_PREFIX = "app-";

    public static String getChannelForApp(String appGuid) {
        return APP_GUID_CHANNEL_PREFIX + appGuid;
    }
}
