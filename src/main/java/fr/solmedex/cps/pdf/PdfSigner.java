package fr.solmedex.cps.pdf;

import fr.solmedex.cps.CpsFacade;
import fr.solmedex.cps.model.CpsPdfSignatureInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Signe un PDF avec la clé "signature" de la carte CPS : signature CMS détachée
 * (adbe.pkcs7.detached) ajoutée par une sauvegarde incrémentale.
 */
public class PdfSigner {
    private static final String ALIAS = "signature";
    private static final String ALGORITHM = "SHA256withRSA";

    private final CpsFacade cps;

    public PdfSigner(CpsFacade cps) {
        this.cps = cps;
    }

    public void sign(InputStream pdf, CpsPdfSignatureInfo info, OutputStream out) throws IOException {
        try (PDDocument document = Loader.loadPDF(pdf.readAllBytes())) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            signature.setLocation(info.getLocation());
            signature.setReason(info.getReason());
            signature.setSignDate(Calendar.getInstance());
            document.addSignature(signature, this::cms);
            document.saveIncremental(out);
        }
    }

    /** Signature CMS détachée du contenu, dont la valeur est calculée par la carte. */
    private byte[] cms(InputStream content) throws IOException {
        X509Certificate certificate = cps.getCertificate(ALIAS);
        ContentSigner cardSigner = new ContentSigner() {
            private final ByteArrayOutputStream signedAttributes = new ByteArrayOutputStream();

            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new DefaultSignatureAlgorithmIdentifierFinder().find(ALGORITHM);
            }

            @Override
            public OutputStream getOutputStream() {
                return signedAttributes;
            }

            @Override
            public byte[] getSignature() {
                return cps.sign(ALIAS, signedAttributes.toByteArray(), ALGORITHM);
            }
        };
        try {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(cardSigner, certificate));
            generator.addCertificates(new JcaCertStore(List.of(certificate)));
            return generator.generate(new CMSProcessableByteArray(content.readAllBytes()), false).getEncoded();
        } catch (CMSException | OperatorCreationException | CertificateEncodingException ex) {
            throw new IOException(ex);
        }
    }
}
