/*
 * Holds one saved message, such as a will or a retained message, as plain mutable fields: the
 * client and node it came from, its topic, QoS, retain flag, payload bytes and a timestamp. It
 * carries no behaviour of its own.
 */
package onion.mqtt.server.store;

/**
 * 保存的消息（遗嘱消息、保留消息）
 */
public class MessageStore {

    private String clientId;

    private String topic;

    /**
     * Kept as a plain int level rather than Netty's MqttQoS enum.
     */
    private int qoS;

    private boolean retain;

    /**
     * Raw bytes, so a payload that is not valid text is kept byte for byte; the getter and setter
     * pass the same array, not a copy.
     */
    private byte[] payload;

    private long timestamp;

    private String nodeId;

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

    public int getQoS() {
        return qoS;
    }

    public void setQoS(int qoS) {
        this.qoS = qoS;
    }

    public boolean isRetain() {
        return retain;
    }

    public void setRetain(boolean retain) {
        this.retain = retain;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }
}
