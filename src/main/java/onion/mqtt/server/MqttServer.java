/*
 * Runs a Netty-based MQTT broker and lets application code push messages to subscribed clients.
 * start() builds the boss and worker event loops and hands MqttServerInboundHandler to each
 * connection through MqttServerChannelInitializer. It then binds the configured address and blocks
 * until the listening channel closes, and stop() tears the loops down. The two publish methods
 * look up matching subscriptions in the shared SubscribeManager. For each one they fetch the
 * subscriber's live session from SessionManager and write a newly built PUBLISH on that session's
 * channel.
 */
package onion.mqtt.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.nio.charset.StandardCharsets;
import java.util.List;

import onion.mqtt.server.manager.SessionManager;
import onion.mqtt.server.manager.SubscribeManager;
import onion.mqtt.server.store.SessionStore;
import onion.mqtt.server.store.SubscribeStore;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttServer {

    static final Logger log = LoggerFactory.getLogger(MqttServer.class);

    /**
     * The listening server channel, set once the bind has finished and cleared by stop().
     */
    private Channel channel;

    /**
     * The boss group accepts connections and the work group runs per-connection I/O; both are
     * created in start() and set to null in stop(), so a second stop() skips them.
     */
    private EventLoopGroup bossGroup;
    private EventLoopGroup workGroup;

    private final MqttServerConfig config;
    private final MqttServerCreator serverBuilder;

    private final SubscribeManager subscribeManager;
    private final SessionManager sessionManager;

    /**
     * The config is read from the creator once, and the same creator is passed on to the inbound
     * handler in start().
     */
    public MqttServer(MqttServerCreator serverBuilder) {
        this.serverBuilder = serverBuilder;
        this.config = serverBuilder.getConfig();

        // Both managers are process-wide singletons, so publishes from here see the same
        // subscriptions and sessions that the protocol processors update.
        subscribeManager = SubscribeManager.getInstance();
        sessionManager = SessionManager.getInstance();
    }

    /**
     * 推送消息
     *
     * @param topic      主题
     * @param payload    消息内容
     * @param qos        服务质量
     * @param isRetained 保留消息标识
     * @return 是否成功
     */
    public boolean publish(final String topic, final String payload, final MqttQoS qos, boolean isRetained) {
        // Returns false only when something throws while matching, building or queueing; a write
        // that fails later on a channel still yields true and shows only in the debug log.
        try {
            List<SubscribeStore> subscribeStores = subscribeManager.searchSubscribe(topic);
            // Subscriptions whose client has no registered session are skipped without notice.
            subscribeStores.forEach(subscribeStore -> {
                SessionStore sessionStore = sessionManager.getSession(subscribeStore.getClientId());
                if (sessionStore != null) {
                    // A new buffer and message id are made for each subscriber, since each message
                    // is consumed by its own channel write and ids are drawn from that
                    // subscriber's session.
                    MqttPublishMessage publishMessage = MqttMessageBuilders.publish().topicName(topic)
                            .qos(qos).payload(Unpooled.buffer().writeBytes(payload.getBytes(StandardCharsets.UTF_8)))
                            .retained(isRetained)
                            .messageId(sessionStore.nextMessageId())
                            .build();
                    // writeAndFlush returns at once; the listener logs the outcome when the write
                    // completes.
                    sessionStore.getChannel().writeAndFlush(publishMessage)
                            .addListener(future -> log.debug("publish topic: {}, clientId: {}, result: {}", topic, subscribeStore.getClientId(), future.isSuccess()));
                }
            });
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 推送消息
     *
     * @param clientId   客户端ID
     * @param topic      主题
     * @param payload    消息内容
     * @param qos        服务质量
     * @param isRetained 保留消息标识
     * @return 是否成功
     */
    public boolean publish(final String clientId, final String topic, final String payload, final MqttQoS qos, boolean isRetained) {
        try {
            List<SubscribeStore> subscribeStores = subscribeManager.searchSubscribe(topic);
            subscribeStores.forEach(subscribeStore -> {
                // Same lookup as the broadcast overload, but only subscriptions owned by clientId
                // are delivered, so a client with no matching subscription gets nothing and the
                // call still returns true; a null clientId throws here once any subscription
                // matches, which is reported as false.
                if (clientId.equals(subscribeStore.getClientId())) {
                    SessionStore sessionStore = sessionManager.getSession(clientId);
                    if (sessionStore != null) {
                        MqttPublishMessage publishMessage = MqttMessageBuilders.publish().topicName(topic)
                                .qos(qos).payload(Unpooled.buffer().writeBytes(payload.getBytes(StandardCharsets.UTF_8)))
                                .retained(isRetained)
                                .messageId(sessionStore.nextMessageId())
                                .build();
                        sessionStore.getChannel().writeAndFlush(publishMessage)
                                .addListener(future -> log.debug("publish topic: {}, clientId: {}, result: {}", topic, subscribeStore.getClientId(), future.isSuccess()));
                    }
                }
            });
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * MQTT服务器启动
     */
    public void start() {
        // Thread counts come straight from config, and Netty treats 0 as its default count.
        bossGroup = new NioEventLoopGroup(config.getBossThread());
        workGroup = new NioEventLoopGroup(config.getWorkThread());

        // One handler instance serves every connection, which is why that class is marked
        // sharable.
        MqttServerInboundHandler handler = new MqttServerInboundHandler(serverBuilder);
        MqttServerChannelInitializer channelInitializer = new MqttServerChannelInitializer(serverBuilder.getConfig(), handler);

        try {
            ServerBootstrap bootstrap = new ServerBootstrap();
            bootstrap.group(bossGroup, workGroup)
                    .channel(NioServerSocketChannel.class)
                    .childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                    .childOption(ChannelOption.SO_REUSEADDR, true)
                    .childOption(ChannelOption.SO_KEEPALIVE, true)
                    .childOption(ChannelOption.TCP_NODELAY, true)
                    .childHandler(channelInitializer);

            ChannelFuture channelFuture;
            // A non-blank host binds that address only; otherwise the port is bound on all local
            // addresses.
            if (StringUtils.isNoneBlank(config.getHost())) {
                // sync() waits for the bind and rethrows a bind failure, which lands in the catch
                // block and then in stop().
                channelFuture = bootstrap.bind(config.getHost(), config.getPort()).sync();
            } else {
                channelFuture = bootstrap.bind(config.getPort()).sync();
            }

            if (channelFuture != null) {
                // The bind has already finished after sync(), so this listener runs as soon as it
                // is added.
                channelFuture.addListener(future -> {
                    if (!future.isSuccess()) {
                        log.error("=== mqtt server start fail ===");
                        stop();
                    } else {
                        log.info("=== mqtt server start success ===");
                    }
                });

                channel = channelFuture.channel();
                // Blocks the calling thread until the listening channel closes, so start() returns
                // only after shutdown; a caller that must go on should run it on its own thread.
                channel.closeFuture().sync();
            }
        } catch (Exception e) {
            log.error("=== mqtt server start error: {} ===", e.getMessage());
        } finally {
            // Runs on every exit from start(), so the event loops are released after normal
            // shutdown or an exception; stop() can be called again because of its null checks.
            stop();
        }
    }

    /**
     * 停止MQTT服务器
     */
    public void stop() {
        // shutdownGracefully only starts the shutdown and returns, and each field is cleared so a
        // later call skips it.
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
            bossGroup = null;
        }
        if (workGroup != null) {
            workGroup.shutdownGracefully();
            workGroup = null;
        }
        // Waits, ignoring interrupts, until the server channel has closed before dropping the
        // reference.
        if (channel != null) {
            channel.closeFuture().syncUninterruptibly();
            channel = null;
        }
        log.error("mqtt server stopped");
    }
}
