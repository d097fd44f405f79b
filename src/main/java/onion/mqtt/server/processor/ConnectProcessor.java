/*
 * Handles a CONNECT packet. Blank client ids and failed authentication get a refusing CONNACK and
 * a close. Otherwise the client id is stored on the channel, any earlier session for that id is
 * resolved, the idle handler is tuned from the keep-alive, a new session is registered, the
 * client's will message is replaced, and CONNACK accepted is sent, with the online listener called
 * last off the I/O thread. sessionPresent must be read after old sessions are cleaned up and
 * before the new one is added, or it would not reflect a surviving session.
 */
package onion.mqtt.server.processor;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectPayload;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.AttributeKey;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import onion.mqtt.server.MqttServerCreator;
import onion.mqtt.server.MqttServerConfig;
import onion.mqtt.server.MqttServerConst;
import onion.mqtt.server.auth.IMqttServerConnectAuth;
import onion.mqtt.server.event.IMqttConnectStatusEvent;
import onion.mqtt.server.manager.MessageManager;
import onion.mqtt.server.manager.SessionManager;
import onion.mqtt.server.manager.SubscribeManager;
import onion.mqtt.server.store.MessageStore;
import onion.mqtt.server.store.SessionStore;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectProcessor extends AbstractMqttServerProcessor<MqttConnectMessage> {

    // 调试打印
    static final Logger log = LoggerFactory.getLogger(ConnectProcessor.class);
    private final MqttServerConfig config;
    private final IMqttServerConnectAuth connectAuth;
    private final IMqttConnectStatusEvent connectStatusListener;


    public ConnectProcessor(MqttServerCreator serverBuilder) {
        this.config = serverBuilder.getConfig();
        this.connectAuth = serverBuilder.getConnectAuth();
        this.connectStatusListener = serverBuilder.getConnectStatusListener();
    }


    @Override
    public void process(Channel channel, MqttConnectMessage message) {
        MqttConnectPayload payload = message.payload();
        String clientId = payload.clientIdentifier();
        // client id为空
        if (StringUtils.isBlank(clientId)) {
            writeAndFlush(channel, MqttMessageBuilders.connAck()
                    .returnCode(MqttConnectReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED)
                    .sessionPresent(false).build());
            // 断开连接
            close(channel);
            // Returning here leaves no attribute, session or will behind for the refused client.
            return;
        }
        // 用户名 密码
        String username = payload.userName();
        // The password bytes become a String in the platform default charset before reaching the
        // auth hook; with no hook configured, every login is accepted.
        byte[] password = payload.passwordInBytes();

        // 用户权限控制
        if (connectAuth != null && !connectAuth.verifyAuthenticate(channel, clientId, username,
                password == null ? null : new String(password))) {
            writeAndFlush(channel, MqttMessageBuilders.connAck()
                    .returnCode(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD)
                    .sessionPresent(false).build());
            // 断开连接
            close(channel);
            return;
        }
        // Set before any session work so getClientId and the retained dispatch can find this
        // client on later packets.
        channel.attr(AttributeKey.valueOf(MqttServerConst.CLIENT_ID)).set(clientId);
        // 已经存在客户端
        if (SessionManager.getInstance().hasSession(clientId)) {

            SessionStore sessionStore = SessionManager.getInstance().getSession(clientId);
            if (sessionStore != null) {

                // The previous channel for this client id is closed; its session is removed only
                // when either side asked for a clean session.
                sessionStore.getChannel().close();
                // 旧会话或本次连接要求清除会话
                if (sessionStore.isCleanSession() || message.variableHeader().isCleanSession()) {
                    // 清空订阅
                    SubscribeManager.getInstance().clearSubscribeByClient(clientId);
                    // 清空session
                    SessionManager.getInstance().removeSession(clientId);
                }
            }
        } else {
            // With no session on record, subscriptions still stored under this id are dropped, so
            // a new connection does not inherit them.
            SubscribeManager.getInstance().clearSubscribeByClient(clientId);
        }
        // 保留下来的旧会话
        boolean sessionPresent = SessionManager.getInstance().hasSession(clientId);
        // 设置心跳时长
        int expire = 0;
        // The idle handler is replaced only when keep-alive is positive and the pipeline already
        // has a handler named "idle"; otherwise expire stays 0.
        if (message.variableHeader().keepAliveTimeSeconds() > 0 && channel.pipeline().names().contains("idle")) {
            channel.pipeline().remove("idle");
            // Reader idle time is 1.5 times keep-alive, rounded: 60 gives 90 seconds, and 5 gives
            // 7.5, rounded to 8. Writer and all-idle times come from the server config.
            expire = Math.round(message.variableHeader().keepAliveTimeSeconds() * 1.5f);
            log.info("clientId: {}，idle time {} second.", clientId, expire);
            channel.pipeline().addFirst("idle", new IdleStateHandler(expire, config.getKeepAlive(),
                    config.getKeepAlive(), TimeUnit.SECONDS));
        }
        // session
        SessionStore sessionStore = new SessionStore();
        sessionStore.setClientId(clientId);
        sessionStore.setChannel(channel);
        sessionStore.setExpire(expire);
        sessionStore.setCleanSession(message.variableHeader().isCleanSession());
        SessionManager.getInstance().addSession(sessionStore);

        // Earlier wills of this client are dropped first, so a reconnect without the will flag
        // leaves none stored and one with it leaves only the new will.
        MessageManager.getInstance().removeWillMessageByClient(clientId);
        if (message.variableHeader().isWillFlag()) {
            MessageStore willMessage = new MessageStore();
            willMessage.setClientId(clientId);
            willMessage.setTopic(payload.willTopic());
            willMessage.setQoS(message.variableHeader().willQos());
            willMessage.setRetain(message.variableHeader().isWillRetain());
            if (message.payload().willMessageInBytes() != null) {
                willMessage.setPayload(message.payload().willMessageInBytes());
            }
            willMessage.setTimestamp(System.currentTimeMillis());
            willMessage.setNodeId(config.getNodeId());
            MessageManager.getInstance().addWillMessage(willMessage);
        }

        writeAndFlush(channel, MqttMessageBuilders.connAck()
                .returnCode(MqttConnectReturnCode.CONNECTION_ACCEPTED)
                .sessionPresent(sessionPresent).build());
        // Runs on the common ForkJoin pool, so the listener cannot delay the CONNACK queued above;
        // its exceptions are logged by client id only.
        CompletableFuture.runAsync(() -> {
            try {
                if (connectStatusListener != null) {
                    connectStatusListener.online(channel, clientId);
                }

            } catch (Throwable e) {
                log.error("connect publishEvent error clientId: {}", clientId);
            }
        });
    }


}
