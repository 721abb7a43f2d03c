/*
 * Exposes the agent's current STOMP session id over HTTP, reading it from the client's session
 * handler.
 */
package fr.solmedex.agent.stomp.client.rest;

import fr.solmedex.agent.stomp.client.stomp.DbxAgentStompClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DbxAgentController {
    @Autowired
    private DbxAgentStompClient stompSessionClient;


    @GetMapping("/dbx-agent/sessionId")
    public String getSessionId() {
        final String sessionId = stompSessionClient.getSessionHandler().getSessionId();
        // A missing id starts a new connection attempt, but null is still returned for this
        // request because connect() does not wait for the result.
        if (sessionId == null){
            stompSessionClient.connect();
        }

        return sessionId;
    }
}
