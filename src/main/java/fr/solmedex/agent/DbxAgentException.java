package fr.solmedex.agent;

public class DbxAgentException extends Exception {

    public DbxAgentException(String message) {
        super(message);
    }

    public DbxAgentException(Throwable cause) {
        super(cause);
    }

    public DbxAgentException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Requête incomplète ou invalide. */
    public static class BadRequest extends DbxAgentException {
        public BadRequest(String message) {
            super(message);
        }
    }
}
