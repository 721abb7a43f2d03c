package fr.solmedex.agent.model;

import fr.solmedex.cps.model.CardReaderInfo;
import fr.solmedex.cps.model.CpsCardInfo;
import fr.solmedex.vitale.model.Acknowledge;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class DbxAgentResponse {
    private final String agentSessionId;
    private final Boolean booleanValue;
    private final String stringValue;
    private final byte[] byteArrayValue;
    private final CpsCardInfo cpsCardInfo;
    private final List<CardReaderInfo> cardReaderInfos;
    private final Acknowledge vitaleInfo;
    private final Acknowledge vitaleInformationsApi;
    private final DbxAgentError error;
}
