package onion.mqtt.server.event;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * 消息事件监听
 */
public interface IMqttMessageEvent {
    /**
     * 当收到客户端消息时
     */
    void onMessage(Channel channel, String client, String topic, MqttQoS qoS, MqttPublishMessage message);
}
