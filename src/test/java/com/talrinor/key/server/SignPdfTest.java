package com.talrinor.key.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.model.SignPdfResponse;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TsaStandIn;

/** PDF signing: signPdf through pdf/PDFSigner, the alias's key (p1Sign) and the time-stamp stand-in. */
public class SignPdfTest extends StandInTestBase {

    private static TsaStandIn tsa;

    @BeforeClass
    public static void startTsa() throws Exception {
        tsa = new TsaStandIn().start();
        dcs.setTsaUrl(tsa.url());
    }

    @AfterClass
    public static void stopTsa() {
        tsa.stop();
    }

    @Test
    public void signsByCoordinatesWithTimeStamp() throws Exception {
        SignPdfResponse response = dcs.signPdf(RSA2048, onePagePdf("Contract 2026-12"), seal("png"), 300f, 400f, false, 1, true);
        PdfPKCS7 signature = assertSignedBy(RSA2048, response);
        assertNotNull(signature.getTimeStampToken());
        assertTrue(signature.verifyTimestampImprint());
    }

    @Test
    public void signsAtKeyword() throws Exception {
        SignPdfResponse response = dcs.signPdf(RSA2048, onePagePdf("Signed by the buyer: SEAL-HERE"), seal("png"), "SEAL-HERE", false, 1);
        assertNotNull(assertSignedBy(RSA2048, response).getTimeStampToken());
    }

    @Test
    public void rejectsSealThatIsNotPng() throws Exception {
        // a JPEG, and a PDF that carries the PNG in its body
        ByteArrayOutputStream pdfWithPng = new ByteArrayOutputStream();
        pdfWithPng.write(onePagePdf("Contract"));
        pdfWithPng.write(seal("png"));
        for (byte[] notPng : new byte[][] {seal("jpg"), pdfWithPng.toByteArray()}) {
            try {
                dcs.signPdf(RSA2048, onePagePdf("Contract"), notPng, 300f, 400f, false, 1, false);
                fail("no KeyException");
            } catch (KeyException e) {
                assertEquals("AKS9900034", e.getCode());
            }
        }
    }

    /** One signature, covering the whole document, by the alias's certificate, that verifies; expireDate = notAfter. */
    private static PdfPKCS7 assertSignedBy(String alias, SignPdfResponse response) throws Exception {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(dcs.exportCert(alias))));
        AcroFields fields = new PdfReader(response.getSignPdf()).getAcroFields();
        List<String> names = fields.getSignatureNames();
        assertEquals(1, names.size());
        assertTrue(fields.signatureCoversWholeDocument(names.get(0)));
        PdfPKCS7 signature = fields.verifySignature(names.get(0));
        assertEquals(cert, signature.getSigningCertificate());
        assertTrue(signature.verify());
        assertEquals(cert.getNotAfter().getTime(), response.getExpireDate());
        return signature;
    }

    private static byte[] onePagePdf(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph(text));
        document.close();
        return out.toByteArray();
    }

    /** A red ring on white, as a PNG (or another format, for the bad input). */
    private static byte[] seal(String format) throws Exception {
        BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 120);
        g.setColor(Color.RED);
        g.drawOval(10, 10, 100, 100);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }
}
