package fr.solmedex.vitale;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.solmedex.cps.CpsFacade;
import fr.solmedex.cps.model.CardReaderInfo;
import fr.solmedex.vitale.model.Acknowledge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Bouchon de la bibliothèque de lecture Vitale et de ses lecteurs : un lecteur (sous-dossier du
 * dossier des lecteurs) contient une carte Vitale quand il a un fichier vitale.json, la liste de ses
 * bénéficiaires. La lecture avec la CPS vérifie que le code pin ouvre une carte CPS des lecteurs.
 */
public class VitaleFacade {
    private static final String CARD = "vitale.json";

    private final Path readers;
    private char[] pin;

    public VitaleFacade(Path readers) {
        this.readers = readers;
    }

    public Acknowledge getAvailableReaders() {
        Map<String, Boolean> vitaleReaders = new TreeMap<>();
        for (CardReaderInfo reader : new CpsFacade(readers).getAvailableReaders()) {
            vitaleReaders.put(reader.getId(), Files.exists(readers.resolve(reader.getId()).resolve(CARD)));
        }
        return Acknowledge.builder().readers(vitaleReaders).build();
    }

    public Acknowledge getInformationsAPI() {
        return Acknowledge.builder().name("Bouchon de lecture Vitale").version("1.0")
            .readersFolder(readers.toAbsolutePath().toString()).build();
    }

    public void setPin(char[] pin) {
        this.pin = pin;
    }

    public void close() {
        pin = null;
    }

    public Acknowledge readVitale(boolean withSelectBeneficiaire) {
        if (pin == null) {
            throw new IllegalStateException("Code pin de la carte CPS non renseigné.");
        }
        new CpsFacade(readers).setPin(pin);
        return readVitaleWithoutCps(withSelectBeneficiaire);
    }

    public Acknowledge readVitaleWithoutCps(boolean withSelectBeneficiaire) {
        List<Map<String, Object>> beneficiaires = read();
        return Acknowledge.builder()
            .beneficiaires(withSelectBeneficiaire ? beneficiaires.subList(0, 1) : beneficiaires).build();
    }

    /** Les seules données d'identification des bénéficiaires. */
    public Acknowledge readVitaleDonneesIdentification(boolean withSelectBeneficiaire) {
        List<Map<String, Object>> identifications = readVitaleWithoutCps(withSelectBeneficiaire).getBeneficiaires()
            .stream().map(beneficiaire -> Map.of("identification", beneficiaire.get("identification"))).toList();
        return Acknowledge.builder().beneficiaires(identifications).build();
    }

    private List<Map<String, Object>> read() {
        Path card = getAvailableReaders().getReaders().entrySet().stream().filter(Map.Entry::getValue)
            .map(reader -> readers.resolve(reader.getKey()).resolve(CARD)).findFirst()
            .orElseThrow(() -> new IllegalStateException("Aucune carte Vitale dans les lecteurs."));
        try {
            return new ObjectMapper().readValue(card.toFile(), new TypeReference<>() { });
        } catch (IOException ex) {
            throw new IllegalStateException("Carte Vitale illisible.", ex);
        }
    }
}
