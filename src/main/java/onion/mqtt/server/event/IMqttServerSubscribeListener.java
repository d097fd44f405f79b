package onion.mqtt.server.event;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * @Description 订阅状态事件监听
 */
public interface IMqttServerSubscribeListener {

    //订阅事件
    void onSubscribe(Channel channel, String serialNumber, String topicName, MqttQoS qoS);

    //取消订阅事件
    void onUnsubscribe(Channel channel, String serialNumber, String topicName);

}
