/*
 * Builds the single STOMP client bean at startup from backend properties and starts its first
 * connection before returning it. Unset properties arrive as the literal string "null" through the
 * @Value defaults, so the checks below compare against that text. The session id and the
 * Authorization value are worked out here and handed to a new session handler and client.
 * connect() is then called, so the bean is already connecting when it is injected elsewhere.
 */
package fr.solmedex.agent.stomp.client.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.solmedex.agent.stomp.client.stomp.DbxAgentStompClient;
import fr.solmedex.agent.stomp.client.stomp.DbxAgentStompSessionHandler;
import fr.solmedex.cps.CpsFacade;
import fr.solmedex.vitale.VitaleFacade;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
public class DbxAgentStompClientConfiguration {

    private static final Logger log = LoggerFactory.getLogger(DbxAgentStompClientConfiguration.class);

    @Autowired
    ApplicationContext applicationContext;


    @Bean
    public DbxAgentStompClient dbxAgentWsClient(
        @Value("${devbox-sante.agent.backend.baseUrl:null}") String baseUrl,
        @Value("${devbox-sante.agent.backend.auth.user:null}") String user,
        @Value("${devbox-sante.agent.backend.auth.password:null}") String password,
        @Value("${devbox-sante.agent.backend.auth.basic:null}") String basic,
        @Value("${devbox-sante.agent.maxScheduleDelay:120}") int maxScheduleDelay,
        @Value("${devbox-sante.agent.sessionId:null}") String sessionId,
        CpsFacade cpsFacade,
        VitaleFacade vitaleFacade,
        TaskScheduler taskScheduler,
        ObjectMapper objectMapper
    ) {
        log.info("dbxAgentWsClient : {}", baseUrl);
        log.info("\t user/password : {} / {}...", user, password == null || password.length() < 2 ? null : "**");
        log.info("\t basic : {}... ", basic == null || basic.length() < 4 ? "to define" : "****");

        try {
            // An unset property gives "null", which fails UUID parsing and falls into the catch,
            // where a random UUID is generated; a valid UUID is kept as the STOMP session id.
            UUID.fromString(sessionId);
            log.debug("force stomp sessionId {}", sessionId);
        }
        catch (IllegalArgumentException ex) {
            log.info("sessionId {} n'est pas un UUID valid", sessionId);
            log.debug("Génération d'un sessionId par défaut.");
            sessionId = UUID.randomUUID().toString();
        }

        final DbxAgentStompSessionHandler sessionHandler = new DbxAgentStompSessionHandler(applicationContext, cpsFacade, vitaleFacade, objectMapper);
        sessionHandler.setSessionId(sessionId);

        final String authorization;
        // If either credential is unset, the pre-encoded basic property is used instead, prefixed
        // with "Basic ". With all three unset the value stays null and connect() sends no
        // Authorization header.
        if (user.equals("null") || password.equals("null")) {
            authorization = basic.equals("null") ? null : "Basic " + basic;
        }
        else {
            // For example, user "a" and password "b" give "a:b", encoded as "Basic YTpi".
            authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        }

        final DbxAgentStompClient dbxAgentStompClient = new DbxAgentStompClient(
            baseUrl + "/dbx-agent-backend",
            authorization,
            sessionHandler,
            taskScheduler,
            maxScheduleDelay
        );
        // connect() is asynchronous, so the bean is returned before the connection is established;
        // failures are retried by the client's own reconnect schedule.
        dbxAgentStompClient.connect();
        return dbxAgentStompClient;
    }

}
