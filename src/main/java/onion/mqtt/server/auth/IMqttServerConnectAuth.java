package onion.mqtt.server.auth;

import io.netty.channel.Channel;

/**
 * 连接认证
 */
public interface IMqttServerConnectAuth {
    /**
     * 校验客户端的用户名和密码，返回 false 时拒绝连接
     */
    boolean verifyAuthenticate(Channel channel, String clientId, String username, String password);
}
