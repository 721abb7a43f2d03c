package fr.solmedex.vitale.model;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/** Bouchon de la bibliothèque Vitale : la réponse d'une lecture, des lecteurs ou de l'API. */
@Getter
@Builder
public class Acknowledge {
    /** Nom de chaque lecteur, et s'il contient une carte Vitale. */
    private final Map<String, Boolean> readers;
    private final List<Map<String, Object>> beneficiaires;
    private final String name;
    private final String version;
    private final String readersFolder;
}
