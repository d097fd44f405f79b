package onion.mqtt.server.event;

import io.netty.channel.Channel;

/**
 * 连接状态事件处理
 */
public interface IMqttConnectStatusEvent {
    /**
     * 当客户端连接上了
     */
    void online(Channel channel, String clientId);

    /**
     * 当客户端断开时
     */
    void offline(Channel channel, String clientId);
}
