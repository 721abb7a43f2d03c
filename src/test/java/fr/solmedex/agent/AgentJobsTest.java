package fr.solmedex.agent;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import fr.solmedex.agent.stomp.client.stomp.DbxAgentStompClient;
import fr.solmedex.backend.BackendStub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.RestTemplate;

/** Les travaux de l'agent, de bout en bout à travers le bouchon du back end. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AgentJobsTest {
    static ConfigurableApplicationContext backend = BackendStub.start("--server.port=0");
    static final String BACKEND_PORT = backend.getEnvironment().getProperty("local.server.port");
    static final RestTemplate http = new RestTemplate();

    @Autowired
    DbxAgentStompClient client;
    @LocalServerPort
    int agentPort;

    @DynamicPropertySource
    static void backendUrl(DynamicPropertyRegistry registry) {
        registry.add("devbox-sante.agent.backend.baseUrl", () -> "ws://localhost:" + BACKEND_PORT);
    }

    /** Envoie la requête (clé, valeur…) à l'agent dès qu'il est annoncé au back end, et rend sa réponse. */
    static Map<String, Object> sendTo(String sessionId, String kind, Object... request) {
        await().until(() -> List.of(http.getForObject("http://localhost:" + BACKEND_PORT + "/agents", String[].class)).contains(sessionId));
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < request.length; i += 2) {
            body.put((String) request[i], request[i + 1]);
        }
        return http.postForObject("http://localhost:" + BACKEND_PORT + "/agents/" + sessionId + "/" + kind, body, Map.class);
    }

    Map<String, Object> send(String kind, Object... request) {
        return sendTo(client.getSessionId(), kind, request);
    }

    Map<String, Object> login(String pin) {
        return send("cps", "command", "CPS_LOGIN", "readerId", "lecteur-cps", "pin", pin);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    static Map<String, Object> error(Map<String, Object> response) {
        return map(response.get("error"));
    }

    X509Certificate certificate() throws Exception {
        String encoded = (String) send("cps", "command", "CPS_CERTIFICATE", "alias", "signature").get("stringValue");
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(encoded)));
    }

    @Test
    void connectsAndServesItsSessionId() {
        String sessionId = http.getForObject("http://localhost:" + agentPort + "/dbx-agent/sessionId", String.class);
        assertThat(sessionId).isEqualTo(client.getSessionId());
        assertThat(send("cps", "command", "CPS_IS_AVAILABLE")).containsEntry("booleanValue", true).containsEntry("agentSessionId", sessionId);
    }

    @Test
    void failedRequestIsAnsweredWithItsErrorAndSessionId() {
        Map<String, Object> response = send("cps", "command", "CPS_LOGIN");
        assertThat(response).containsEntry("agentSessionId", client.getSessionId());
        assertThat(error(response)).containsEntry("type", "BadRequest").containsEntry("message", "Code pin de la carte non renseigné.")
            .containsEntry("agentSessionId", client.getSessionId());
    }

    @Test
    void reconnectsWithTheSameSessionIdAndClosedCards() {
        login("1234");
        backend.close();
        backend = BackendStub.start("--server.port=" + BACKEND_PORT);
        assertThat(send("cps", "command", "CPS_IS_LOGGED")).containsEntry("booleanValue", false);
    }

    @Test
    void shutdownEndsTheAgent() {
        ConfigurableApplicationContext agent = new SpringApplicationBuilder(DbxAgentApplication.class)
            .run("--server.port=0", "--devbox-sante.agent.backend.baseUrl=ws://localhost:" + BACKEND_PORT);
        String sessionId = agent.getBean(DbxAgentStompClient.class).getSessionId();
        assertThat(sendTo(sessionId, "admin", "command", "ADMIN_SHUTDOWN")).containsEntry("booleanValue", true);
        await().until(() -> !agent.isActive());
    }

    @Test
    void cpsReaders() {
        assertThat(send("cps", "command", "CPS_READERS").get("cardReaderInfos")).isEqualTo(List.of(
            Map.of("id", "lecteur-cps", "cardPresent", true), Map.of("id", "lecteur-vitale", "cardPresent", false)));
    }

    @Test
    void cpsLoginAndClose() {
        assertThat(login("1234")).containsEntry("booleanValue", true);
        assertThat(send("cps", "command", "CPS_IS_LOGGED")).containsEntry("booleanValue", true);
        assertThat(send("cps", "command", "CPS_CLOSE")).containsEntry("booleanValue", true);
        assertThat(send("cps", "command", "CPS_IS_LOGGED")).containsEntry("booleanValue", false);
    }

    @Test
    void cpsReadsTheHolderAndSelectedActivity() {
        Map<String, Object> info = map(send("cps", "command", "CPS_READ", "selectActivity", true).get("cpsCardInfo"));
        assertThat(info).containsEntry("surname", "DUPONT").containsEntry("givenName", "Marie").containsEntry("title", "Médecin")
            .containsEntry("selectedActivity", "Cabinet du Dr Dupont, Lyon");
        assertThat((List<?>) info.get("activities")).hasSize(2);
    }

    @Test
    void cpsSignsWithTheCardCertificate() throws Exception {
        assertThat(certificate().getSubjectX500Principal().getName()).contains("CN=810001234567");
        login("1234");
        byte[] content = "ordonnance".getBytes();
        String signed = (String) send("cps", "command", "CPS_SIGN", "alias", "signature", "algorithm", "SHA256withRSA",
            "content", Base64.getEncoder().encodeToString(content)).get("byteArrayValue");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate());
        verifier.update(content);
        assertThat(verifier.verify(Base64.getDecoder().decode(signed))).isTrue();
    }

    @Test
    void cpsErrors() {
        assertThat(login("0000")).containsKey("error");
        assertThat(send("cps", "command", "CPS_IS_LOGGED")).containsEntry("booleanValue", false);
        assertThat(error(send("cps", "command", "CPS_SIGN", "algorithm", "SHA256withRSA"))).containsEntry("message", "Alias non renseigné.");
        assertThat(error(send("cps", "command", "CPS_SIGN", "alias", "signature"))).containsEntry("message", "Algorithme de signature non renseigné.");
        assertThat(error(send("cps", "command", "CPS_SIGN", "alias", "signature", "algorithm", "SHA256withRSA", "content", "AAAA"))).isNotNull();
        assertThat(error(send("cps", "command", "CPS_CERTIFICATE", "alias", "inconnu"))).isNotNull();
        assertThat(error(send("cps", "command", "CPS_LOGIN", "readerId", "lecteur-vitale", "pin", "1234"))).isNotNull();
        assertThat(send("cps", "command", "CPS_IS_AVAILABLE")).containsEntry("booleanValue", false);
        login("1234");
    }

    @Test
    void cpsSignsPdf() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        String content = Base64.getEncoder().encodeToString(pdf.toByteArray());
        send("cps", "command", "CPS_CLOSE");
        assertThat(error(send("cps", "command", "CPS_SIGN_PDF", "content", content))).isNotNull();
        assertThat(error(send("cps", "command", "CPS_SIGN_PDF", "content", "AAAA"))).containsEntry("message", "Erreur de la signature du fichier PDF.");

        login("1234");
        byte[] signed = Base64.getDecoder().decode((String) send("cps", "command", "CPS_SIGN_PDF", "content", content,
            "location", "Lyon", "reason", "Ordonnance").get("byteArrayValue"));
        assertThat(signed).startsWith(pdf.toByteArray());
        try (PDDocument document = Loader.loadPDF(signed)) {
            PDSignature signature = document.getLastSignatureDictionary();
            assertThat(document.getSignatureDictionaries()).hasSize(1);
            assertThat(signature.getLocation()).isEqualTo("Lyon");
            assertThat(signature.getReason()).isEqualTo("Ordonnance");
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(signed)), new ByteArrayInputStream(signature.getContents(signed)));
            assertThat(cms.getSignerInfos().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate()))).isTrue();
        }
    }

    @Test
    void vitaleReadersAndApi() {
        assertThat(map(send("vitale", "command", "VITALE_READERS").get("vitaleInfo")))
            .containsEntry("readers", Map.of("lecteur-cps", false, "lecteur-vitale", true));
        assertThat(map(send("vitale", "command", "VITALE_INFORMATIONS_API").get("vitaleInformationsApi"))).containsKeys("name", "version");
    }

    static List<?> beneficiaires(Map<String, Object> response) {
        return (List<?>) map(response.get("vitaleInfo")).get("beneficiaires");
    }

    @Test
    void vitaleReadsWithTheCps() {
        assertThat(send("vitale", "command", "VITALE_LOGIN", "pin", "1234")).containsEntry("booleanValue", true);
        assertThat(beneficiaires(send("vitale", "command", "VITALE_READ"))).hasSize(2);
        assertThat(beneficiaires(send("vitale", "command", "VITALE_READ", "selectBeneficiaire", true))).hasSize(1);
    }

    @Test
    void vitaleReadsWithoutTheCps() {
        send("vitale", "command", "VITALE_CLOSE");
        assertThat(beneficiaires(send("vitale", "command", "VITALE_READ_WITHOUT_CPS"))).hasSize(2);
    }

    @Test
    void vitaleReadsIdentificationsOnly() {
        assertThat(beneficiaires(send("vitale", "command", "VITALE_READ_DONNEES_IDENTIFICATIONS")))
            .allSatisfy(beneficiaire -> assertThat(map(beneficiaire)).containsOnlyKeys("identification"));
    }

    @Test
    void vitaleReadErrors() {
        assertThat(send("vitale", "command", "VITALE_CLOSE")).containsEntry("booleanValue", true);
        assertThat(error(send("vitale", "command", "VITALE_READ"))).isNotNull();
        send("vitale", "command", "VITALE_LOGIN", "pin", "0000");
        assertThat(error(send("vitale", "command", "VITALE_READ"))).isNotNull();
    }
}
