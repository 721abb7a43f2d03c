package fr.solmedex.backend;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.server.HandshakeInterceptor;
import org.springframework.web.socket.server.standard.ServletServerContainerFactoryBean;

/**
 * Bouchon du back end de l'agent : point STOMP /dbx-agent-backend (authentification Basic), broker
 * /topic, réponses de l'agent sur /messages/{cps|vitale|admin}/{agentSessionId}. Par HTTP,
 * GET /agents liste les sessions annoncées et POST /agents/{sessionId}/{kind} envoie une requête à
 * l'agent et rend sa réponse.
 */
@SpringBootApplication
@RestController
@EnableWebSocketMessageBroker
public class BackendStub implements WebSocketMessageBrokerConfigurer, HandshakeInterceptor {

    private final Set<String> agents = ConcurrentHashMap.newKeySet();
    private final Map<String, CompletableFuture<Map<String, Object>>> replies = new ConcurrentHashMap<>();

    @Value("${backend.user}")
    private String user;
    @Value("${backend.password}")
    private String password;
    @Lazy
    @Autowired
    private SimpMessagingTemplate template;

    public static void main(String[] args) {
        start(args);
    }

    public static ConfigurableApplicationContext start(String... args) {
        return new SpringApplicationBuilder(BackendStub.class)
            .properties("spring.config.name=backend", "server.port=8081", "backend.user=agent", "backend.password=agent-secret")
            .run(args);
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        registry.addEndpoint("/dbx-agent-backend").addInterceptors(this);
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        registry.enableSimpleBroker("/topic");
        registry.setApplicationDestinationPrefixes("/messages");
    }

    /** Les réponses de l'agent (PDF signés) dépassent le tampon WebSocket par défaut. */
    @Bean
    public ServletServerContainerFactoryBean webSocketContainer() {
        ServletServerContainerFactoryBean container = new ServletServerContainerFactoryBean();
        container.setMaxTextMessageBufferSize(1024 * 1024);
        return container;
    }

    @Override
    public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler handler, Map<String, Object> attributes) {
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(request.getHeaders().getFirst("Authorization"))) {
            response.setStatusCode(HttpStatus.UNAUTHORIZED);
            return false;
        }
        return true;
    }

    @Override
    public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler handler, Exception exception) {
    }

    @MessageMapping("/openSession")
    public void openSession(Map<String, Object> request) {
        agents.add((String) request.get("agentSessionId"));
    }

    @MessageMapping("/{kind}/{sessionId}")
    public void reply(@DestinationVariable String kind, @DestinationVariable String sessionId, Map<String, Object> response) {
        CompletableFuture<Map<String, Object>> reply = replies.remove(kind + "/" + sessionId);
        if (reply != null) {
            reply.complete(response);
        }
    }

    @GetMapping("/agents")
    public Set<String> agents() {
        return agents;
    }

    @PostMapping("/agents/{sessionId}/{kind}")
    public Map<String, Object> send(@PathVariable String sessionId, @PathVariable String kind, @RequestBody Map<String, Object> request) throws Exception {
        CompletableFuture<Map<String, Object>> reply = new CompletableFuture<>();
        replies.put(kind + "/" + sessionId, reply);
        template.convertAndSend("/topic/" + kind + "/" + sessionId, request);
        return reply.get(10, TimeUnit.SECONDS);
    }
}
