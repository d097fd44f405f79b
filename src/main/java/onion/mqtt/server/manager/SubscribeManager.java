/*
 * Keeps client subscriptions in a static map from a topic filter to the subscriptions made with
 * that exact filter string, reached through a lazily created singleton. Mutations are synchronized
 * on the instance. searchSubscribe is not synchronized; it walks the concurrent map and collects
 * every subscription whose filter matches a concrete topic, honoring the "+" and "#" wildcards.
 */
package onion.mqtt.server.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import onion.mqtt.server.store.SubscribeStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 订阅管理
 */
public class SubscribeManager {

    static final Logger log = LoggerFactory.getLogger(SubscribeManager.class);

    private static volatile SubscribeManager INSTANCE;

    /**
     * Keyed by the filter as written, so "a/+" and "a/b" are separate entries even though both
     * match topic "a/b".
     */
    private static final Map<String, List<SubscribeStore>> subscribeMap = new ConcurrentHashMap<>();

    private SubscribeManager() {
    }

    public static SubscribeManager getInstance() {
        if (INSTANCE == null) {
            synchronized (SubscribeManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new SubscribeManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * No de-duplication: subscribing the same client to the same filter twice stores two entries,
     * and search then returns both.
     */
    public synchronized void addSubscribe(SubscribeStore subscribeStore) {
        String topic = subscribeStore.getTopic();
        if (subscribeMap.containsKey(topic)) {
            subscribeMap.get(topic).add(subscribeStore);
        } else {
            List<SubscribeStore> subscribeStores = new CopyOnWriteArrayList<>();
            subscribeStores.add(subscribeStore);
            subscribeMap.put(topic, subscribeStores);
        }
        log.debug("client subscribe, clientId: {}, topic: {}, total: {}", subscribeStore.getClientId(), topic, subscribeMap.size());
    }

    /**
     * Drops the filter for every client, not just one.
     */
    public synchronized void removeSubscribe(String topic) {
        List<SubscribeStore> subscribeStores = subscribeMap.get(topic);
        if (subscribeStores != null) {
            subscribeStores.forEach(s ->
                    log.debug("client unSubscribe, clientId: {}, topic: {}, total: {}", s.getClientId(), topic, subscribeMap.size()));
        }
        subscribeMap.remove(topic);
    }

    /**
     * Leaves an empty list behind when the last client leaves; search adds nothing from it.
     */
    public synchronized void removeSubscribeByClient(String clientId, String topic) {
        if (!subscribeMap.containsKey(topic)) {
            return;
        }
        subscribeMap.get(topic).removeIf(s -> clientId.equals(s.getClientId()));
    }

    public synchronized void clearSubscribeByClient(String clientId) {
        subscribeMap.values().forEach(s -> s.removeIf(sb -> clientId.equals(sb.getClientId())));
    }

    public List<SubscribeStore> searchSubscribe(String topic) {
        return search(topic);
    }

    public void writeAndFlush(String topic) {

    }

    private List<SubscribeStore> search(String topic) {
        // 按 "+" 和 "#" 通配符将主题与每个订阅过滤器匹配
        ArrayList<SubscribeStore> subscribeStores = new ArrayList<>();
        // Level counts come from String.split, which drops trailing empty strings, so topic "a/"
        // is counted as the single level "a".
        subscribeMap.forEach((topicFilter, list) -> {
            // 层级更多的主题只匹配以 "#" 结尾的过滤器; "a/#" 也匹配 "a"
            if (topic.split("/").length < topicFilter.split("/").length - (topicFilter.endsWith("#") ? 1 : 0)
                    || !topicFilter.endsWith("#") && topic.split("/").length > topicFilter.split("/").length) {
            } else {
                // Rebuilds the filter from the topic: each literal filter level is replaced by the
                // topic's level at the same index, while "+" and "#" are kept, and "#" stops the
                // loop. The result equals the filter only when every literal level matched.
                // Example: filter "a/+/c" with topic "a/b/c" gives "a/+/c", a match; topic "a/b/d"
                // gives "a/+/d", no match; filter "a/#" with topic "a" gives "a/#", a match.
                String[] splitTopics = topic.split("/");
                String[] splitTopicsFilters = topicFilter.split("/");
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < splitTopicsFilters.length; i++) {
                    String s = splitTopicsFilters[i];
                    if ("+".equals(s)) {
                        sb.append("+/");
                    } else if ("#".equals(s)) {
                        sb.append("#/");
                        break;
                    } else {
                        sb.append(splitTopics[i]).append("/");
                    }
                }
                String endStr = sb.toString();
                // Strips the separator appended after the last level so the rebuilt string lines
                // up with the filter.
                if (endStr.endsWith("/")) {
                    endStr = endStr.substring(0, endStr.length() - 1);
                }
                if (topicFilter.equals(endStr)) {
                    subscribeStores.addAll(list);
                }
            }
        });
        return subscribeStores;
    }

}
