package onion.mqtt.server.event;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * 订阅事件处理接口
 */
public interface IMqttSubscribeEvent {
    /**
     * 订阅事件处理
     */
    void onSubscribe(Channel channel, String client, String topic, MqttQoS qoS);

    /**
     * 取消订阅事件处理
     */
    void onUnsubscribe(Channel channel, String client, String topic);
}
