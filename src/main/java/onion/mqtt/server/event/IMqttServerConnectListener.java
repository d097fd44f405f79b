package onion.mqtt.server.event;

import io.netty.channel.Channel;

/**
 * @Description 客户端连接状态事件监听
 */
public interface IMqttServerConnectListener {

    //客户端上线
    void online(Channel channel, String clientId);

    //客户端下线
    void offline(Channel channel, String clientId);

}
