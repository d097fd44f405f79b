/*
 * Handles a clean DISCONNECT. It removes the client's will, and for a clean session it also clears
 * the client's subscriptions and session entry. It then tells the optional connect-status listener
 * the client went offline and closes the channel. A session with cleanSession false keeps its
 * subscriptions and entry for a later reconnect.
 */
package onion.mqtt.server.processor;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;

import onion.mqtt.server.MqttServerCreator;
import onion.mqtt.server.event.IMqttConnectStatusEvent;
import onion.mqtt.server.manager.MessageManager;
import onion.mqtt.server.manager.SessionManager;
import onion.mqtt.server.manager.SubscribeManager;
import onion.mqtt.server.store.SessionStore;

/**
 * A clean DISCONNECT: the client's will is dropped unpublished.
 */
public class DisConnectProcessor extends AbstractMqttServerProcessor<MqttMessage> {

    private final IMqttConnectStatusEvent connectStatusListener;

    public DisConnectProcessor(MqttServerCreator serverBuilder) {
        this.connectStatusListener = serverBuilder.getConnectStatusListener();
    }

    @Override
    public void process(Channel channel, MqttMessage message) {
        String clientId = getClientId(channel);
        // Done for every client, clean session or not, and before the channel is closed.
        MessageManager.getInstance().removeWillMessageByClient(clientId);
        SessionStore sessionStore = SessionManager.getInstance().getSession(clientId);
        // A null session, such as for a client with no id, skips the cleanup; the offline event
        // and close still happen.
        if (sessionStore != null && sessionStore.isCleanSession()) {
            SubscribeManager.getInstance().clearSubscribeByClient(clientId);
            SessionManager.getInstance().removeSession(clientId);
        }
        if (connectStatusListener != null) {
            connectStatusListener.offline(channel, clientId);
        }
        close(channel);
    }
}
