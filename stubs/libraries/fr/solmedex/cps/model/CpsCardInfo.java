package fr.solmedex.cps.model;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/** Bouchon de la bibliothèque CPS : le porteur de la carte et ses situations d'exercice. */
@Getter
@Builder
public class CpsCardInfo {
    private final String identifier;
    private final String surname;
    private final String givenName;
    private final String title;
    private final List<String> activities;
    private final String selectedActivity;
}
