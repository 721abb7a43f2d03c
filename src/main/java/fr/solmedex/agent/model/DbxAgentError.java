package fr.solmedex.agent.model;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class DbxAgentError {
    private final String agentSessionId;
    /** Nom simple de l'exception, ex. BadRequest. */
    private final String type;
    private final String message;

    public static DbxAgentError from(Throwable t, String sessionId) {
        return DbxAgentError.builder()
            .agentSessionId(sessionId)
            .type(t.getClass().getSimpleName())
            .message(t.getMessage())
            .build();
    }
}
