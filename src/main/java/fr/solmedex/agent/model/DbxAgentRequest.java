package fr.solmedex.agent.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DbxAgentRequest {
    private String agentSessionId;
    private DbxAgentCommand command;
    private Boolean selectActivity;
    private Boolean selectBeneficiaire;
    private String readerId;
    private String pin;
    private String alias;
    private String algorithm;
    private byte[] content;
    private String location;
    private String reason;
}
