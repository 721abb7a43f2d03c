/*
 * Holds one WebSocket STOMP connection to the backend and keeps it alive by retrying on failure.
 * connect() builds the headers, creates a fresh STOMP client and connects asynchronously with the
 * shared session handler. A failed attempt calls scheduleReconnect(), which queues a RestartTask
 * on the task scheduler, and that task calls connect() again. The reconnectDelay field is the
 * state these steps share: it grows after each scheduled retry and drops back to 1 when a
 * connection succeeds.
 */
package fr.solmedex.agent.stomp.client.stomp;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.messaging.WebSocketStompClient;

public class DbxAgentStompClient {
    private static final Logger log = LoggerFactory.getLogger(DbxAgentStompClient.class);

    private final String endPointUrl;
    private final String authorization;
    private final DbxAgentStompSessionHandler sessionHandler;

    private final TaskScheduler taskScheduler;
    /**
     * Seconds to wait before the next reconnect attempt; it starts at 1 and is capped at
     * maxScheduleDelay.
     */
    private int reconnectDelay = 1;
    private final int maxScheduleDelay;


    /** Connection au backend.*/
    public void connect() {
        final String agentSessionId = sessionHandler.getSessionId();
        log.info("connect to {} with {}", endPointUrl, agentSessionId);
        final HttpHeaders headers = new HttpHeaders();
        if (this.authorization != null) {
            // The prefix is added only when it is missing, so a value already built as "Basic ..."
            // is sent unchanged.
            headers.add("Authorization", this.authorization.startsWith("Basic") ? this.authorization : "Basic " + this.authorization);
            log.debug("Authorization basic : ****");

        }

        headers.add("agentSessionId", agentSessionId);

        // A new STOMP client is created on every attempt, while the same session handler is reused
        // and given a reference to this client.
        final WebSocketStompClient stompClient = WsStompClientFactory.create(agentSessionId);
        sessionHandler.setClient(this);
        // heartbeat
        stompClient.setDefaultHeartbeat(new long[]{30_000, 30_000});
        stompClient.setTaskScheduler(taskScheduler);

        stompClient.connectAsync(endPointUrl, new WebSocketHttpHeaders(headers), sessionHandler)
            .thenAccept(session -> {
                log.info("Connection established.");
                reconnectDelay = 1;
            })
            .exceptionally(ex -> {
                log.error(ex.getMessage());
                scheduleReconnect();
                return null;
            });
    }

    public String getSessionId(){
        return sessionHandler == null
               ? null
               : sessionHandler.getSessionId();
    }

    public void scheduleReconnect(){
        log.info("Tentative de reconnexion dans {} secondes.", reconnectDelay);
        taskScheduler.schedule(new RestartTask(), Instant.now().plus(reconnectDelay, ChronoUnit.SECONDS));
        // Augmente le délai avant la prochaine tentative (exponentiellement)
        reconnectDelay = Math.min(reconnectDelay * 5, maxScheduleDelay);
    }

    public DbxAgentStompClient(final String endPointUrl, final String authorization, final DbxAgentStompSessionHandler sessionHandler, final TaskScheduler taskScheduler, final int maxScheduleDelay) {
        this.endPointUrl = endPointUrl;
        this.authorization = authorization;
        this.sessionHandler = sessionHandler;
        this.taskScheduler = taskScheduler;
        this.maxScheduleDelay = maxScheduleDelay;
    }

    public String getEndPointUrl() {
        return this.endPointUrl;
    }


    public String getAuthorization() {
        return this.authorization;
    }


    public DbxAgentStompSessionHandler getSessionHandler() {
        return this.sessionHandler;
    }


    public TaskScheduler getTaskScheduler() {
        return this.taskScheduler;
    }


    public int getReconnectDelay() {
        return this.reconnectDelay;
    }


    public int getMaxScheduleDelay() {
        return this.maxScheduleDelay;
    }


    /**
     * Exceptions thrown synchronously by connect() are caught here and lead to another scheduled
     * attempt. Asynchronous connection failures are handled by the exceptionally branch inside
     * connect().
     */
    public class RestartTask implements Runnable {
        @Override
        public void run() {
            try {
                connect(); // la tache est lancée par scheduleReconnect()
            }
            catch (Exception ex) {
                scheduleReconnect();
            }
        }
    }
}
