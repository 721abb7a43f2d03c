/*
 * Connects a STOMP session to the local CPS card and Vitale card facades and answers card requests
 * sent over it. On connection, afterConnected records the session, subscribes this handler to
 * three per-session topics and sends an openSession message. Every frame on those topics arrives
 * in handleFrame as a DbxAgentRequest. _handleRequest runs the matching facade call, and the
 * result or error goes back on the messages destination matching the topic. If an established
 * connection is lost, handleTransportError closes both facades and asks the client set through
 * setClient to reconnect.
 */
package fr.solmedex.agent.stomp.client.stomp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.solmedex.agent.DbxAgentConstants;
import fr.solmedex.agent.DbxAgentException;
import fr.solmedex.agent.model.DbxAgentError;
import fr.solmedex.agent.model.DbxAgentRequest;
import fr.solmedex.agent.model.DbxAgentResponse;
import fr.solmedex.cps.CpsFacade;
import fr.solmedex.cps.model.CpsPdfSignatureInfo;
import fr.solmedex.cps.pdf.PdfSigner;
import fr.solmedex.vitale.VitaleFacade;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.messaging.simp.stomp.ConnectionLostException;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandler;

public class DbxAgentStompSessionHandler implements StompSessionHandler {

	private static final Logger log = LoggerFactory.getLogger(DbxAgentStompSessionHandler.class);

	/**
	 * These segments build the subscribed topics and are also matched by substring against
	 * incoming destinations to pick the reply destination.
	 */
	private static final String CPS = "cps";
	private static final String VITALE = "vitale";
	private static final String ADMIN = "admin";

	private ApplicationContext applicationContext;
	private CpsFacade cps;
	private VitaleFacade vitale;
	private ObjectMapper objectMapper;
	private DbxAgentStompClient client;
	private StompSession session;
	/**
	 * True from afterConnected until a ConnectionLostException is handled; only while it is true
	 * does a transport error trigger a reconnect.
	 */
	private boolean connected;
	private String sessionId;

	public DbxAgentStompSessionHandler(ApplicationContext applicationContext, CpsFacade cps, VitaleFacade vitale, ObjectMapper objectMapper) {
		this.applicationContext = applicationContext;
		this.cps = cps;
		this.vitale = vitale;
		this.objectMapper = objectMapper;
	}

	public void setClient(DbxAgentStompClient client) {
		this.client = client;
	}

	@Override
	public void afterConnected(StompSession session, StompHeaders connectedHeaders) {
		// The state is stored before subscribing, so frames arriving right after subscription
		// already see sessionId and session.
		this.sessionId = session.getSessionId();
		this.connected = true;
		this.session = session;

		log.debug("after connected, sessionId : {}", sessionId);
		// Each subscription names this handler, so frames on all three topics reach handleFrame
		// and getPayloadType.
		session.subscribe(DbxAgentConstants.path("topic", CPS, sessionId), this);
		session.subscribe(DbxAgentConstants.path("topic", VITALE, sessionId), this);
		session.subscribe(DbxAgentConstants.path("topic", ADMIN, sessionId), this);
		session.send(DbxAgentConstants.path("messages", "openSession"), DbxAgentRequest.builder().agentSessionId(sessionId).build());
	}

	@Override
	public void handleFrame(StompHeaders headers, Object payload) {
		String destination = headers.getDestination();
		try {
			// Pretty-printing is only for the log; if serialization fails, the payload's toString
			// is logged instead.
			log.debug("handleFrame {}, \n{}", destination, objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(payload));
		} catch (JsonProcessingException ex) {
			log.debug("handleFrame {}, {}", destination, payload);
		}

		// The builder starts with the session id, so success and error replies both carry it.
		DbxAgentResponse.DbxAgentResponseBuilder bldr = DbxAgentResponse.builder().agentSessionId(sessionId);
		try {
			// Holding the handler's lock lets only one request at a time use the card facades,
			// even if frames are delivered on several threads.
			synchronized (this) {
				_handleRequest(bldr, payload);
			}
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			bldr.error(DbxAgentError.from(t, sessionId));
		}
		DbxAgentResponse response = bldr.build();
		// Destinations are tested in this order by substring. A destination matching none of the
		// three sends no reply, though the response is still logged.
		if (destination.contains(VITALE)) {
			session.send(DbxAgentConstants.path("messages", VITALE, sessionId), response);
		} else if (destination.contains(CPS)) {
			session.send(DbxAgentConstants.path("messages", CPS, sessionId), response);
		} else if (destination.contains(ADMIN)) {
			session.send(DbxAgentConstants.path("messages", ADMIN, sessionId), response);
		}

		try {
			log.debug("Response : \n{}", objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(response));
		} catch (JsonProcessingException ex) {
			log.debug("Response : {}", response);
		}
	}

	private void _handleRequest(DbxAgentResponse.DbxAgentResponseBuilder response, Object payload) throws DbxAgentException {
		// The cast relies on getPayloadType declaring DbxAgentRequest for every frame; a null
		// command makes the switch throw, and handleFrame reports that as an error.
		DbxAgentRequest request = (DbxAgentRequest) payload;
		switch (request.getCommand()) {
			case CPS_IS_AVAILABLE:
				response.booleanValue(cps.isAvailable());
				break;

			case CPS_IS_LOGGED:
				response.booleanValue(cps.isLogged());
				break;

			case CPS_READ:
				// A missing selectActivity flag counts as false.
				boolean withSelectActivity = (request.getSelectActivity() != null && request.getSelectActivity());
				response.cpsCardInfo(cps.readInfo(withSelectActivity));
				break;

			case CPS_READERS:
				response.cardReaderInfos(cps.getAvailableReaders());
				break;

			case CPS_CERTIFICATE:
				try {
					// The certificate's DER encoding is sent as Base64 text.
					byte[] encoded = cps.getCertificate(request.getAlias()).getEncoded();
					response.stringValue(Base64.getEncoder().encodeToString(encoded));
				} catch (CertificateEncodingException ex) {
					throw new DbxAgentException(ex);
				}
				break;

			case CPS_CLOSE:
				cps.close();
				response.booleanValue(true);
				break;

			case CPS_LOGIN:
				// The reader is selected before the PIN check, so a request without a PIN still
				// switches readers before failing with BadRequest.
				if (request.getReaderId() != null) {
					cps.selectReader(request.getReaderId());
				}
				if (request.getPin() == null) {
					throw new DbxAgentException.BadRequest("Code pin de la carte non renseigné.");
				}
				cps.setPin(request.getPin().toCharArray());
				response.booleanValue(true);
				break;

			case CPS_SIGN:
				if (request.getAlias() == null) {
					throw new DbxAgentException.BadRequest("Alias non renseigné.");
				}
				if (request.getAlgorithm() == null) {
					throw new DbxAgentException.BadRequest("Algorithme de signature non renseigné.");
				}
				// With alias and algorithm present but no content, nothing is signed and the reply
				// carries no value.
				if (request.getContent() != null) {
					response.byteArrayValue(cps.sign(request.getAlias(), request.getContent(), request.getAlgorithm()));
				}
				break;

			case CPS_SIGN_PDF:
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// The PDF is signed entirely in memory: the request bytes are read and the
					// signed document is written to out, whose bytes become the reply.
					new PdfSigner(cps).sign(new ByteArrayInputStream(request.getContent()), CpsPdfSignatureInfo.builder()
							.location(request.getLocation())
							.reason(request.getReason())
							.build(),
							out);
					response.byteArrayValue(out.toByteArray());
				} catch (IOException ex) {
					throw new DbxAgentException("Erreur de la signature du fichier PDF.", ex);
				}
				break;

			case VITALE_READ:
				// As for CPS_READ, a missing flag means no beneficiary selection; the same
				// variable is reused by the later Vitale read cases.
				boolean withSelectBeneficiaire = (request.getSelectBeneficiaire() != null && request.getSelectBeneficiaire());
				response.vitaleInfo(vitale.readVitale(withSelectBeneficiaire));
				break;

			case VITALE_READ_WITHOUT_CPS:
				withSelectBeneficiaire = (request.getSelectBeneficiaire() != null && request.getSelectBeneficiaire());
				response.vitaleInfo(vitale.readVitaleWithoutCps(withSelectBeneficiaire));
				break;

			case VITALE_INFORMATIONS_API:
				response.vitaleInformationsApi(vitale.getInformationsAPI());

				break;

			case VITALE_READERS:
				response.vitaleInfo(vitale.getAvailableReaders());
				break;

			case VITALE_READ_DONNEES_IDENTIFICATIONS:
				withSelectBeneficiaire = (request.getSelectBeneficiaire() != null && request.getSelectBeneficiaire());
				response.vitaleInfo(vitale.readVitaleDonneesIdentification(withSelectBeneficiaire));
				break;

			case VITALE_CLOSE:
				// A failure while closing is reported as false rather than as an error.
				try {
					vitale.close();
					response.booleanValue(true);
				} catch (Exception ex) {
					response.booleanValue(false);
				}
				break;

			case VITALE_LOGIN:
				vitale.setPin(request.getPin().toCharArray());
				response.booleanValue(true);
				break;
			
			case ADMIN_SHUTDOWN:
				log.info("ADMIN_SHUTDOWN");
				response.booleanValue(true);
				// performShutdown returns at once, so handleFrame still sends this true reply
				// before the delayed context close.
				performShutdown();
				break;
		}
	}
	
	private void performShutdown() {
		// The close runs on a separate thread so it does not block the frame-handling thread; the
		// cast requires the context to be a ConfigurableApplicationContext.
		new Thread(() -> {
			// Petite pause pour laisser le temps de répondre au client
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
				// The interrupt flag is restored and the close still runs.
				Thread.currentThread().interrupt();
			}
			((ConfigurableApplicationContext) applicationContext).close();
		}).start();
	}

	@Override
	public void handleException(StompSession session, StompCommand command, StompHeaders headers, byte[] payload, Throwable exception) {
		log.info("handleException {} ", exception.getMessage());
		// The error reply goes back to the destination of the frame that failed, using the session
		// passed in rather than the stored one.
		session.send(headers.getDestination(), DbxAgentResponse.builder().agentSessionId(session.getSessionId()).error(DbxAgentError.from(exception, session.getSessionId())).build());
	}

	@Override
	public void handleTransportError(StompSession session, Throwable exception) {
		log.error("transport Error :{}", exception.getMessage());
		log.trace("transport Error :", exception);

		// Tentative de reconnexion si la connexion établie est perdue ; une connexion perdue avant
		// CONNECTED est relancée par le client seul.
		if (connected && exception instanceof ConnectionLostException) {
			try {
				// Cleared first so further transport errors before the next afterConnected do not
				// schedule more reconnects.
				connected = false;
				cps.close();
				vitale.close();
			} catch (Throwable t) {
				log.warn("not able to close session :{}", t.getMessage());
			}
			// Reconnect is scheduled even if closing a facade threw; client must have been set
			// through setClient.
			client.scheduleReconnect();
		}
	}

	@Override
	public Type getPayloadType(StompHeaders headers) {
		return DbxAgentRequest.class;
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}
	public CpsFacade getCps() {
		return cps;
	}
	public VitaleFacade getVitale() {
		return vitale;
	}
	public ObjectMapper getObjectMapper() {
		return objectMapper;
	}
	public DbxAgentStompClient getClient() {
		return client;
	}
	public StompSession getSession() {
		return session;
	}
	public boolean isConnected() {
		return connected;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setApplicationContext(final ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}
	public void setCps(final CpsFacade cps) {
		this.cps = cps;
	}
	public void setVitale(final VitaleFacade vitale) {
		this.vitale = vitale;
	}
	public void setObjectMapper(final ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}
	/**
	 * These setters overwrite state that afterConnected normally sets, so changing it changes
	 * where replies are sent and whether reconnects happen.
	 */
	public void setSession(final StompSession session) {
		this.session = session;
	}
	public void setConnected(final boolean connected) {
		this.connected = connected;
	}
	public void setSessionId(final String sessionId) {
		this.sessionId = sessionId;
	}

}
