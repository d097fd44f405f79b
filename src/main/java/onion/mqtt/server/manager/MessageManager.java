/*
 * Holds will and retained messages in memory in one lazily created, process-wide instance, with
 * each map keyed by topic. Every mutating method is synchronized on the instance, while readers
 * rely on ConcurrentHashMap and CopyOnWriteArrayList so they can iterate while a writer changes a
 * list. Will messages accumulate per topic from many clients and are looked up or removed by topic
 * or by client id; retained messages keep only the newest entry per topic.
 */
package onion.mqtt.server.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import onion.mqtt.server.store.MessageStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息管理
 */
public class MessageManager {

    static final Logger log = LoggerFactory.getLogger(MessageManager.class);

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile MessageManager INSTANCE;

    // 遗嘱消息
    private final Map<String, List<MessageStore>> willMessageMap = new ConcurrentHashMap<>();

    // 保留消息
    private final Map<String, List<MessageStore>> retainMessageMap = new ConcurrentHashMap<>();

    private MessageManager() {
    }

    public static MessageManager getInstance() {
        if (INSTANCE == null) {
            synchronized (MessageManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MessageManager();
                }
            }
        }
        return INSTANCE;
    }



    //遗嘱消息
    public synchronized void addWillMessage(MessageStore messageStore) {
        String topic = messageStore.getTopic();
        // The containsKey-then-get pair stays consistent only because every writer holds the
        // instance lock.
        if (willMessageMap.containsKey(topic)) {
            willMessageMap.get(topic).add(messageStore);
        } else {
            List<MessageStore> messageStores = new CopyOnWriteArrayList<>();
            messageStores.add(messageStore);
            willMessageMap.put(topic, messageStores);
        }
        // total counts topics, not messages.
        log.debug("client addWillMessage, clientId: {}, topic: {}, total: {}", messageStore.getClientId(), topic, willMessageMap.size());
    }

    //遗嘱消息
    public synchronized void removeWillMessage(String topic) {
        if (!willMessageMap.containsKey(topic)) {
            return;
        }
        willMessageMap.remove(topic);
    }

    /**
     * Empty lists stay in the map after their last message is removed, so getWillMessage may
     * return an empty stored list.
     */
    public synchronized void removeWillMessageByClient(String clientId) {
        willMessageMap.values().forEach(s -> s.removeIf(sb -> clientId.equals(sb.getClientId())));
    }

    /**
     * Returns the stored list itself, so changes made by the caller alter the stored wills; a
     * missing topic yields a new, detached empty list.
     */
    public List<MessageStore> getWillMessage(String topic) {
        return willMessageMap.get(topic) == null ? new ArrayList<>() : willMessageMap.get(topic);
    }

    public List<MessageStore> getWillMessageByClient(String clientId) {
        List<MessageStore> list = new ArrayList<>();
        willMessageMap.values().forEach(s -> {
            List<MessageStore> collect = s.stream()
                    .filter(sb -> clientId.equals(sb.getClientId()))
                    .collect(Collectors.toList());
            list.addAll(collect);
        });
        return list;
    }

    public synchronized void addRetainMessage(MessageStore messageStore) {
        String topic = messageStore.getTopic();
        // 每个主题只保留最新的一条
        List<MessageStore> messageStores = new CopyOnWriteArrayList<>();
        messageStores.add(messageStore);
        // put replaces any earlier list for the topic, so a second retained message on "a/b"
        // discards the first.
        retainMessageMap.put(topic, messageStores);
        log.debug("client addRetainMessage, clientId: {}, topic: {}, total: {}", messageStore.getClientId(), topic, retainMessageMap.size());
    }

    public synchronized void removeRetainMessage(String topic) {
        if (!retainMessageMap.containsKey(topic)) {
            return;
        }
        retainMessageMap.remove(topic);
    }

    /**
     * Same as getWillMessage: the stored list when present, otherwise a fresh empty one.
     */
    public List<MessageStore> getRetainMessage(String topic) {
        return retainMessageMap.get(topic) == null ? new ArrayList<>() : retainMessageMap.get(topic);
    }

    public List<MessageStore> getRetainMessageByClient(String clientId) {
        List<MessageStore> list = new ArrayList<>();
        retainMessageMap.values().forEach(s -> {
            List<MessageStore> collect = s.stream()
                    .filter(sb -> clientId.equals(sb.getClientId()))
                    .collect(Collectors.toList());
            list.addAll(collect);
        });
        return list;
    }

}
