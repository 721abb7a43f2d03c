package fr.solmedex.agent;

public final class DbxAgentConstants {

    private DbxAgentConstants() {
    }

    /** Chemin STOMP : "/" suivi des parties jointes par "/", ex. /topic/cps/{sessionId}. */
    public static String path(String... parts) {
        return "/" + String.join("/", parts);
    }
}
