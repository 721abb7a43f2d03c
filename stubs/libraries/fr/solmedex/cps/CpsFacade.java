package fr.solmedex.cps;

import fr.solmedex.cps.model.CardReaderInfo;
import fr.solmedex.cps.model.CpsCardInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Bouchon de la bibliothèque CPS et de ses lecteurs : chaque sous-dossier du dossier des lecteurs
 * est un lecteur, qui contient une carte CPS quand il a un fichier cps.p12 (PKCS#12 protégé par le
 * code pin, clé et certificat sous l'alias "signature").
 */
public class CpsFacade {
    private static final String CARD = "cps.p12";

    private final Path readers;
    private String selectedReader;
    private char[] pin;
    private KeyStore openCard;

    public CpsFacade(Path readers) {
        this.readers = readers;
    }

    public List<CardReaderInfo> getAvailableReaders() {
        try (Stream<Path> list = Files.list(readers)) {
            return list.filter(Files::isDirectory).sorted()
                .map(reader -> CardReaderInfo.builder()
                    .id(reader.getFileName().toString())
                    .cardPresent(Files.exists(reader.resolve(CARD)))
                    .build())
                .toList();
        } catch (IOException ex) {
            throw new IllegalStateException("Dossier des lecteurs illisible : " + readers, ex);
        }
    }

    public void selectReader(String readerId) {
        if (!Files.isDirectory(readers.resolve(readerId))) {
            throw new IllegalArgumentException("Lecteur inconnu : " + readerId);
        }
        selectedReader = readerId;
    }

    public boolean isAvailable() {
        return card() != null;
    }

    public void setPin(char[] pin) {
        close();
        Path card = requireCard();
        try {
            openCard = load(card, pin);
            this.pin = pin;
        } catch (IOException | GeneralSecurityException ex) {
            throw new IllegalArgumentException("Code pin de la carte CPS incorrect.", ex);
        }
    }

    public boolean isLogged() {
        return openCard != null;
    }

    public void close() {
        openCard = null;
        pin = null;
    }

    /** Le porteur et ses situations d'exercice, lus dans le certificat ; la sélection retient la première. */
    public CpsCardInfo readInfo(boolean withSelectActivity) {
        String subject = getCertificate("signature").getSubjectX500Principal().getName(X500Principal.RFC2253,
            Map.of("2.5.4.4", "SURNAME", "2.5.4.42", "GIVENNAME", "2.5.4.12", "T"));
        CpsCardInfo.CpsCardInfoBuilder info = CpsCardInfo.builder();
        List<String> activities = new ArrayList<>();
        try {
            for (Rdn rdn : new LdapName(subject).getRdns()) {
                String value = rdn.getValue().toString();
                switch (rdn.getType()) {
                    case "CN" -> info.identifier(value);
                    case "SURNAME" -> info.surname(value);
                    case "GIVENNAME" -> info.givenName(value);
                    case "T" -> info.title(value);
                    case "OU" -> activities.add(value);
                    default -> { }
                }
            }
        } catch (InvalidNameException ex) {
            throw new IllegalStateException("Certificat de la carte CPS illisible.", ex);
        }
        if (withSelectActivity && !activities.isEmpty()) {
            info.selectedActivity(activities.get(0));
        }
        return info.activities(activities).build();
    }

    /** Le certificat se lit sans code pin. */
    public X509Certificate getCertificate(String alias) {
        Path card = requireCard();
        try {
            X509Certificate certificate = (X509Certificate) load(card, null).getCertificate(alias);
            if (certificate == null) {
                throw new IllegalArgumentException("Alias inconnu : " + alias);
            }
            return certificate;
        } catch (IOException | GeneralSecurityException ex) {
            throw new IllegalStateException("Carte CPS illisible.", ex);
        }
    }

    public byte[] sign(String alias, byte[] content, String algorithm) {
        if (openCard == null) {
            throw new IllegalStateException("Carte CPS non ouverte : code pin requis.");
        }
        try {
            PrivateKey key = (PrivateKey) openCard.getKey(alias, pin);
            if (key == null) {
                throw new IllegalArgumentException("Alias inconnu : " + alias);
            }
            Signature signature = Signature.getInstance(algorithm);
            signature.initSign(key);
            signature.update(content);
            return signature.sign();
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException("Signature impossible : " + ex.getMessage(), ex);
        }
    }

    /** La carte du lecteur sélectionné, ou de n'importe quel lecteur quand aucun n'est sélectionné. */
    private Path card() {
        if (selectedReader != null) {
            Path card = readers.resolve(selectedReader).resolve(CARD);
            return Files.exists(card) ? card : null;
        }
        return getAvailableReaders().stream().filter(CardReaderInfo::isCardPresent)
            .map(reader -> readers.resolve(reader.getId()).resolve(CARD)).findFirst().orElse(null);
    }

    private Path requireCard() {
        Path card = card();
        if (card == null) {
            throw new IllegalStateException("Aucune carte CPS dans le lecteur.");
        }
        return card;
    }

    private static KeyStore load(Path card, char[] pin) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(card)) {
            keyStore.load(in, pin);
        }
        return keyStore;
    }
}
