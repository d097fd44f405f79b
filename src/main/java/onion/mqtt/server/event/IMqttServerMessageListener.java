package onion.mqtt.server.event;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * @Description 消息的监听
 */
public interface IMqttServerMessageListener {

    //接收来自客户端的消息
    void onMessage(Channel channel, String serialNumber, String topicName, MqttQoS mqttQoS, String message);

}
