/* Stand-in for the v2rayNG engine (not served by any registry): the imported server share links. */
package v2ray.ang.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AngConfigManager {

    public static final AngConfigManager INSTANCE = new AngConfigManager();
    private static final Pattern SHARE_LINK = Pattern.compile("[a-z][a-z0-9+.-]*://\\S+");
    private final List<String> servers = new ArrayList<>();

    private AngConfigManager() {
    }

    // Keeps every share link (scheme://...) in the text and returns how many there were.
    public synchronized int importBatchConfig(String text, String subscriptionId, boolean append) {
        if (!append) {
            servers.clear();
        }
        int count = 0;
        Matcher matcher = SHARE_LINK.matcher(text == null ? "" : text);
        while (matcher.find()) {
            servers.add(matcher.group());
            count++;
        }
        return count;
    }

    public synchronized List<String> servers() {
        return new ArrayList<>(servers);
    }

    public synchronized void removeAll() {
        servers.clear();
    }
}
