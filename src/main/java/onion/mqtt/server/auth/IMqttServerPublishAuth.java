package onion.mqtt.server.auth;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * 发布权限
 */
public interface IMqttServerPublishAuth {
    /**
     * 校验客户端能否向该主题发布，返回 false 时丢弃消息
     */
    boolean verifyPermission(Channel channel, String clientId, String topic, MqttQoS qoS, boolean retain);
}
