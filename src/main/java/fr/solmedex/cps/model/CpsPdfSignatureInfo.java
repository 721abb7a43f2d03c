package fr.solmedex.cps.model;

import lombok.Builder;
import lombok.Getter;

/** Lieu et motif portés par la signature d'un PDF. */
@Getter
@Builder
public class CpsPdfSignatureInfo {
    private final String location;
    private final String reason;
}
