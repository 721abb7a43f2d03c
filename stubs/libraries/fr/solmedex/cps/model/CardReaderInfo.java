package fr.solmedex.cps.model;

import lombok.Builder;
import lombok.Getter;

/** Bouchon de la bibliothèque CPS : un lecteur de cartes et la présence d'une carte CPS. */
@Getter
@Builder
public class CardReaderInfo {
    private final String id;
    private final boolean cardPresent;
}
