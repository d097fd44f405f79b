/*
 * Holds one client's session: its id, the channel it is on, its keep-alive expiry and
 * clean-session flag. It also keeps a thread-safe counter that hands out packet ids for messages
 * the server sends to the client.
 */
package onion.mqtt.server.store;

import io.netty.channel.Channel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 客户端会话
 */
public class SessionStore {

    private String clientId;

    private Channel channel;

    // 心跳超时秒数，0 表示未设置
    private int expire;

    private boolean cleanSession;

    // 发给该客户端的报文标识符
    private final AtomicInteger messageId = new AtomicInteger();

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public int getExpire() {
        return expire;
    }

    public void setExpire(int expire) {
        this.expire = expire;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public void setCleanSession(boolean cleanSession) {
        this.cleanSession = cleanSession;
    }

    /**
     * The packet id for the next QoS 1 or 2 message sent to this client: 1 to 65535, then 1 again.
     */
    public int nextMessageId() {
        // Worked through: 0 gives 1, 65534 gives 65535, and 65535 gives 65535 % 65535 + 1 = 1, so
        // 0 is never returned; updateAndGet gives each concurrent caller its own value.
        return messageId.updateAndGet(id -> id % 0xFFFF + 1);
    }
}
