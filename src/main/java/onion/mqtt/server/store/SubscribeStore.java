/*
 * Pairs a client id with one topic filter; SubscribeManager keeps these and matches them against
 * published topics, and no QoS is stored with them.
 */
package onion.mqtt.server.store;

/**
 * 订阅：客户端与主题过滤器
 */
public class SubscribeStore {

    private String clientId;

    private String topic;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
