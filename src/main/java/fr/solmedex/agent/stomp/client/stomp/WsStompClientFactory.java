/*
 * Builds the WebSocket STOMP client for the agent. It uses a WebSocket container limited to 32 KiB
 * message buffers, a JVM-wide proxy taken from http.proxyHost and http.proxyPort when set, and
 * Jackson message conversion. Each STOMP session it creates gets the supplied agent session id in
 * place of its generated one, so afterConnected in the session handler reads the agent's id.
 */
package fr.solmedex.agent.stomp.client.stomp;

import jakarta.websocket.ContainerProvider;
import jakarta.websocket.WebSocketContainer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ProxySelector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.ConnectionHandlingStompSession;
import org.springframework.messaging.simp.stomp.DefaultStompSession;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSessionHandler;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

public class WsStompClientFactory {

	private static final Logger log = LoggerFactory.getLogger(WsStompClientFactory.class);

	public static WebSocketStompClient create(String agentSessionId) {
		WebSocketContainer container = ContainerProvider.getWebSocketContainer();
		// 32 * 1024 = 32768 bytes is the default buffer size for each binary or text WebSocket
		// message.
		container.setDefaultMaxBinaryMessageBufferSize(32 * 1024);
		container.setDefaultMaxTextMessageBufferSize(32 * 1024);
		StandardWebSocketClient client = new StandardWebSocketClient(container);

		String proxyHost = System.getProperty("http.proxyHost");
		if (proxyHost != null) {
			// Once a proxy host is set, http.proxyPort must also be set; otherwise Integer.valueOf
			// throws and no client is built.
			Integer proxyPort = Integer.valueOf(System.getProperty("http.proxyPort"));
			log.info("proxy http {}:{}", proxyHost, proxyPort);
			log.debug("force the DefaultProxySelector to use.");
			ProxySelector proxySelector = ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort));
			// Replacing the default ProxySelector affects every connection in the JVM that uses
			// the default selector, not just this client.
			ProxySelector.setDefault(proxySelector);
		}

		WebSocketStompClient stompClient = new WebSocketStompClient(client) {
			/**
			 * Force le sessionId de la session STOMP à celui de l'agent.
			 */
			@Override
			protected ConnectionHandlingStompSession createSession(StompHeaders connectHeaders, StompSessionHandler handler) {
				DefaultStompSession session = (DefaultStompSession) super.createSession(connectHeaders, handler);

				try {
					// The private sessionId field is overwritten by reflection; if this fails, the
					// error is logged and the session keeps its generated id.
					Field sessionIdField = session.getClass().getDeclaredField("sessionId");
					sessionIdField.setAccessible(true);
					sessionIdField.set(session, agentSessionId);

				} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
					log.error(ex.getMessage(), ex);
				}

				return session;
			}
		};
		// The maximum values mean receipts effectively never time out and reassembled inbound
		// STOMP messages have no practical size cap.
		stompClient.setReceiptTimeLimit(Long.MAX_VALUE);
		stompClient.setInboundMessageSizeLimit(Integer.MAX_VALUE);
		stompClient.setMessageConverter(new MappingJackson2MessageConverter());
		return stompClient;
	}

}
