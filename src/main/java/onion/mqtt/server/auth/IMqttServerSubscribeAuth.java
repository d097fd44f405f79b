package onion.mqtt.server.auth;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * 订阅权限
 */
public interface IMqttServerSubscribeAuth {
    /**
     * 校验客户端能否订阅该主题过滤器，返回 false 时该订阅失败
     */
    boolean verifyPermission(Channel channel, String clientId, String topic, MqttQoS qoS);
}
