/*
 * Keeps one map, shared by the whole process, from client id to SessionStore, reached through
 * getInstance; connect and disconnect handling add, look up, check and remove sessions through it
 * by id. The map is a ConcurrentHashMap, so handlers on different channel threads can call these
 * methods without extra locking.
 */
package onion.mqtt.server.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import onion.mqtt.server.store.SessionStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 会话管理. A null client id (a channel idle before its CONNECT) finds no session.
 */
public class SessionManager {

    static final Logger log = LoggerFactory.getLogger(SessionManager.class);

    /**
     * volatile so that in the double-checked locking below, a thread that reads a non-null
     * INSTANCE also sees a fully built manager.
     */
    private static volatile SessionManager INSTANCE;

    private final Map<String, SessionStore> sessionMap = new ConcurrentHashMap<>();

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        // The outer check skips the lock once the instance exists; the inner one stops two threads
        // that both saw null from each building a manager.
        if (INSTANCE == null) {
            synchronized (SessionManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new SessionManager();
                }
            }
        }
        return INSTANCE;
    }

    public void addSession(SessionStore sessionStore) {
        // A second session with the same client id replaces the first under that key; a null
        // client id would make ConcurrentHashMap.put throw.
        sessionMap.put(sessionStore.getClientId(), sessionStore);
        log.debug("client addSession, clientId: {}, total: {}", sessionStore.getClientId(), sessionMap.size());
    }

    public SessionStore getSession(String clientId) {
        return clientId == null ? null : sessionMap.get(clientId);
    }

    public boolean hasSession(String clientId) {
        return clientId != null && sessionMap.containsKey(clientId);
    }

    public void removeSession(String clientId) {
        if (clientId != null) {
            sessionMap.remove(clientId);
        }
    }
}
