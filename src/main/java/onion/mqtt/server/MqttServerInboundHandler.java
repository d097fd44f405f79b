/*
 * Receives decoded MQTT packets for every connection and routes each type to the matching
 * MqttServerProcessor method. Decoder failures get a refusing CONNACK or a plain close.
 * Reader-idle timeouts from the idle handler and pipeline exceptions lead to cleanup: the client's
 * will messages are dispatched, the optional connect-status listener is told, and the channel is
 * closed. The client id for that cleanup is read from a channel attribute keyed by
 * MqttServerConst.CLIENT_ID.
 */
package onion.mqtt.server;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttIdentifierRejectedException;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttUnacceptableProtocolVersionException;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.AttributeKey;

import java.util.List;

import onion.mqtt.server.dispatcher.IMqttMessageDispatcher;
import onion.mqtt.server.dispatcher.MqttMessageDispatcher;
import onion.mqtt.server.event.IMqttConnectStatusEvent;
import onion.mqtt.server.manager.MessageManager;
import onion.mqtt.server.manager.SessionManager;
import onion.mqtt.server.store.MessageStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sharable is required because MqttServer installs this one instance in every connection's
 * pipeline, so the fields below are built once and shared by all connections.
 */
@ChannelHandler.Sharable
public class MqttServerInboundHandler extends SimpleChannelInboundHandler<MqttMessage> {

    static final Logger log = LoggerFactory.getLogger(MqttServerInboundHandler.class);

    private final MqttServerProcessor processor;

    private final IMqttMessageDispatcher messageDispatcher;

    /**
     * May be null; its one use is guarded.
     */
    private final IMqttConnectStatusEvent connectStatusListener;

    public MqttServerInboundHandler(MqttServerCreator serverBuilder) {
        processor = new MqttServerProcessor(serverBuilder);
        messageDispatcher = new MqttMessageDispatcher();
        connectStatusListener = serverBuilder.getConnectStatusListener();
    }

    /**
     * SimpleChannelInboundHandler releases the message after this returns, so processors must
     * finish with its buffers before returning or retain them.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, MqttMessage message) throws Exception {
        log.debug("channelRead0: {}", message);

        // Only the two listed causes get a CONNACK with a reason code; any other decode failure,
        // such as an oversized or malformed packet, just closes the connection.
        if (message.decoderResult().isFailure()) {
            if (message.decoderResult().cause() instanceof MqttUnacceptableProtocolVersionException) {
                log.debug("decode fail, unacceptable protocol version.");

                ctx.writeAndFlush(MqttMessageBuilders.connAck()
                        .returnCode(MqttConnectReturnCode.CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION).build());
            }
            if (message.decoderResult().cause() instanceof MqttIdentifierRejectedException) {
                log.debug("decode fail, identifier rejected.");

                ctx.writeAndFlush(MqttMessageBuilders.connAck()
                        .returnCode(MqttConnectReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED).build());
            }
            ctx.close();
            return;
        }

        // Packet types without a case, such as CONNACK, SUBACK or UNSUBACK sent by a client, are
        // dropped without a reply.
        switch (message.fixedHeader().messageType()) {
            case CONNECT:
                processor.connect(ctx.channel(), (MqttConnectMessage) message);
                break;
            case DISCONNECT:
                processor.disconnect(ctx.channel());
                break;
            case PINGREQ:
                processor.pingReq(ctx.channel());
                break;
            case SUBSCRIBE:
                processor.subscribe(ctx.channel(), (MqttSubscribeMessage) message);
                break;
            case UNSUBSCRIBE:
                processor.unsubscribe(ctx.channel(), (MqttUnsubscribeMessage) message);
                break;
            case PUBLISH:
                processor.publish(ctx.channel(), (MqttPublishMessage) message);
                break;
            case PUBACK:
                processor.pubAck(ctx.channel(), message);
                break;
            case PUBREC:
                processor.pubRec(ctx.channel(), message);
                break;
            case PUBREL:
                processor.pubRel(ctx.channel(), message);
                break;
            case PUBCOMP:
                processor.pubComp(ctx.channel(), message);
                break;
            case PINGRESP:
                processor.pingRes(ctx.channel());
                break;
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Null when nothing has been stored under the client id key for this channel.
        String clientId = (String) ctx.channel().attr(AttributeKey.valueOf(MqttServerConst.CLIENT_ID)).get();
        log.debug("clientId: {}, userEventTriggered: {}", clientId, evt);

        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            // Only reader idle counts, meaning no packet from the client, including PINGREQ,
            // within the keep-alive seconds; with keep-alive 30 and a client silent for 30 s, its
            // session is removed and the channel closed, while writer-idle events are ignored.
            if (event.state() == IdleState.READER_IDLE) {
                log.debug("idle state event, reader idle");
                // The session is removed before closing here, whereas the exception path below
                // leaves it registered.
                SessionManager.getInstance().removeSession(clientId);
                invokeCloseChannel(ctx.channel(), clientId);
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // The exception is not passed further along the pipeline; the connection is closed
        // instead.
        String clientId = (String) ctx.channel().attr(AttributeKey.valueOf(MqttServerConst.CLIENT_ID)).get();
        log.debug("clientId: {}, ExceptionCaught", clientId);

        invokeCloseChannel(ctx.channel(), clientId);
    }

    private void invokeCloseChannel(Channel channel, final String clientId) {
        // Will messages go out before the listener hears that the client is offline and before the
        // channel is closed.
        List<MessageStore> willMessage = MessageManager.getInstance().getWillMessageByClient(clientId);
        messageDispatcher.dispatchWillMsg(channel, willMessage);
        if (connectStatusListener != null) {
            connectStatusListener.offline(channel, clientId);
        }
        // Skips the close when the channel is already inactive; a failed close is only logged.
        if (channel.isActive()) {
            channel.close().addListener(future -> {
                if (!future.isSuccess()) {
                    log.error("channel close error ");
                }
            });
        }
    }

}
