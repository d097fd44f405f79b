package onion.mqtt.server.store;

import io.netty.channel.Channel;

/**
 * 客户端会话
 */
public class SessionStore {

    private String clientId;

    private Channel channel;

    // 心跳超时秒数，0 表示未设置
    private int expire;

    private boolean cleanSession;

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
}
