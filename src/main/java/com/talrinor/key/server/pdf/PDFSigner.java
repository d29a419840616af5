/*
 * Stamps visible digital signatures onto a PDF held in memory. One public entry point finds
 * placements by keyword through PDFUtil.getSignLocate, the other takes caller coordinates checked
 * by PDFUtil.checkLocate. Both build the signature image once and then feed each result back into
 * the worker overload, so every placement adds one more signature to the previous output. The
 * worker opens the bytes in append mode, places the image, optionally attaches a timestamp client,
 * and signs. Failures surface as KeyException with AKS codes.
 */
package com.talrinor.key.server.pdf;

import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.CrlClient;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.OcspClient;
import com.itextpdf.text.pdf.security.OcspClientBouncyCastle;
import com.itextpdf.text.pdf.security.TSAClient;
import com.talrinor.key.server.exception.AksExceptionEnum;
import com.talrinor.key.server.exception.KeyException;

import java.io.ByteArrayOutputStream;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDFSigner {

    private static final Logger LOGGER = LoggerFactory.getLogger(PDFSigner.class);

    public static byte[] signPDF(byte[] srcPdf, byte[] signPng,
                                 String signKeyWord, String aliasName,
                                 Certificate x509Certificate,
                                 boolean isAllSign, int page, boolean requiredTimestamp, String tsaUrl,
                                 String appId) {
        byte[] signPdf = null;
        // Each entry is {x, y, width, height, page} for a text chunk containing the keyword. An
        // empty list also covers parse errors inside PDFUtil.
        List<Float[]> signLocateList = PDFUtil.getSignLocate(srcPdf,
                signKeyWord, isAllSign, page);

        if (signLocateList == null || signLocateList.isEmpty()) {
            LOGGER.error("not found sign location. " +
                    "signKeyWord = {}, isAll = {}, page = {}",
                    signKeyWord, isAllSign, page);
            // A missing keyword is reported with the same code that the coordinate overload uses
            // for an invalid location.
            throw new KeyException(AksExceptionEnum.AKS_99_00036.getCode(),
                    AksExceptionEnum.AKS_99_00036.getDesc());
        }

        Image signImage = transparencyImage(signPng);
        Certificate[] chain = new Certificate[]{x509Certificate};
        signPdf = srcPdf;
        // Each pass's output is the next pass's input, so three matches give a PDF signed three
        // times; coordinate=false centres the image on the matched text box.
        for (Float[] signLocate : signLocateList) {
            signPdf = signPDF(signPdf, signImage, signLocate, aliasName,
                    chain, requiredTimestamp, tsaUrl, appId, false);
        }

        return signPdf;

    }

    public static byte[] signPDF(byte[] srcPdf, byte[] signPng,
                                 String aliasName,
                                 Certificate x509Certificate,
                                 float x, float y, int page,
                                 boolean isAllSign, boolean requiredTimestamp, String tsaUrl, String appId) {

        Float[] signLocate;
        // Returns the page count when page and (x, y) fit that page, otherwise a negative number.
        int totalPage = PDFUtil.checkLocate(srcPdf, x, y, page);

        if (totalPage < 0) {
            LOGGER.error("sign location not valid. " +
                    "page = {}, x = {}, y = {}",
                    page, x, y);
            throw new KeyException(AksExceptionEnum.AKS_99_00036.getCode(),
                    AksExceptionEnum.AKS_99_00036.getDesc());
        }

        Image signImage = transparencyImage(signPng);
        Certificate[] chain = new Certificate[]{x509Certificate};
        byte[] signPdf = srcPdf;
        if (isAllSign) {
            // With isAllSign the same point is signed on each page from page to the last; starting
            // at page 2 of 5 yields four signatures.
            for (int i = page; i <= totalPage; i++) {
                // Slots 2 and 3 repeat x and y only to fill the five-slot layout, since
                // getRecByCoordinate reads just slots 0, 1 and 4.
                Float[] tempLocate = new Float[]{x, y, x, y, (float) i};
                signPdf = signPDF(signPdf, signImage, tempLocate, aliasName, chain, requiredTimestamp, tsaUrl, appId, true);
            }
        } else {
            signLocate = new Float[]{x, y, x, y, (float) page};
            signPdf = signPDF(signPdf, signImage, signLocate, aliasName, chain, requiredTimestamp, tsaUrl, appId, true);
        }

        return signPdf;
    }


    /**
     * Adds one visible signature to srcPdf and returns the new bytes; tsaClient stays null unless
     * requiredTimestamp is set.
     */
    public static byte[] signPDF(byte[] srcPdf, Image signImage, Float[] signLocate,
                                 String aliasName, Certificate[] chain, boolean requiredTimestamp, String tsaUrl, String appId,
                                 boolean coordinate) {

        TSAClient tsaClient = null;

        if (requiredTimestamp) {

            tsaClient = getTSAClient(tsaUrl, appId);

        }

        try {

            PdfReader reader = new PdfReader(srcPdf);
            ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
            // In iText, '\0' keeps the PDF version, the null temp file keeps work in memory, and
            // true appends an incremental update, so signatures from earlier passes are preserved.
            PdfStamper stamper = PdfStamper.createSignature(reader, outBytes, '\0', null, true);
            PdfSignatureAppearance signAppearance = stamper.getSignatureAppearance();

            signAppearance.setSignatureGraphic(signImage);
            signAppearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);

            // 根据pdf印章高度调整
            float pngWidth = signImage.getWidth() / 1.46f;
            // Dividing the image size by 1.46 gives the stamp size on the page; a 146 x 73 image
            // becomes 100 x 50.
            float pngHeight = signImage.getHeight() / 1.46f;
            Rectangle rect;

            // 签章的位置固定为中间
            if (coordinate) {
                rect = getRecByCoordinate(pngWidth, pngHeight, signLocate);
            } else {
                rect = getRec(pngWidth, pngHeight, signLocate);
            }

            // The page number comes from slot 4, and the null field name leaves the naming of the
            // signature field to iText.
            signAppearance.setVisibleSignature(rect, signLocate[4].intValue(), null);

            ExternalDigest externalDigest = new BouncyCastleDigest();
            Collection<CrlClient> crlList = new ArrayList<CrlClient>();
            OcspClient ocspClient = new OcspClientBouncyCastle(null);

            CAMakeSignature.signDetached(aliasName, signAppearance, externalDigest, chain, crlList, ocspClient, tsaClient,
                    0, MakeSignature.CryptoStandard.CMS);

            // outBytes is read only after signing, once the signed document has been written into
            // it.
            byte[] signpdf = outBytes.toByteArray();
            reader.close();
            outBytes.close();

            return signpdf;

        } catch (ExceptionConverter ec) {

            LOGGER.error("ExceptionConverter exception.", ec);
            ec.printStackTrace();

            // A wrapped KeyException maps to AKS_99_00059 and any other wrapped cause to
            // AKS_99_00037, both with the message appended.
            if (ec.getException() instanceof KeyException) {
                throw new KeyException(AksExceptionEnum.AKS_99_00059.getCode(),
                        AksExceptionEnum.AKS_99_00059.getDesc()
                                + ec.getMessage());
            }
            throw new KeyException(AksExceptionEnum.AKS_99_00037.getCode(),
                    AksExceptionEnum.AKS_99_00037.getDesc()
                            + ec.getMessage());

        } catch (Exception e) {

            LOGGER.error("signPDF ### sign pdf error.", e);
            // Other failures, such as unreadable srcPdf bytes, also map to AKS_99_00037.
            throw new KeyException(AksExceptionEnum.AKS_99_00037.getCode(),
                    AksExceptionEnum.AKS_99_00037.getDesc()
                            + e.getMessage());

        }

    }

    private static TSAClient getTSAClient(String tsaUrl, String appId) {

        return new TSAClientImpl(tsaUrl, appId, "wyaks-front-api");

    }

    /**
     * Passes the PNG bytes through ImageTransparency and loads the result as an iText Image; any
     * failure becomes AKS_99_00040.
     */
    private static Image transparencyImage(byte[] signPng) {

        Image signImage;

        try {
            byte[] transparencyImage = ImageTransparency.transparencyImage(signPng);
            signImage = Image.getInstance(transparencyImage);
        } catch (Exception e) {
            LOGGER.error("signImage error.", e);
            throw new KeyException(AksExceptionEnum.AKS_99_00040.getCode(),
                    AksExceptionEnum.AKS_99_00040.getDesc());
        }

        return signImage;
    }

    /**
     * Centres the stamp on the keyword box: x=100, y=200, width 40, height 10 with a 60 x 30 stamp
     * gives (90, 190)-(150, 220), whose centre (120, 205) is the box centre.
     */
    private static Rectangle getRec(float pngWidth, float pngHeight,
                                    Float[] signLocate) {
        float llx = signLocate[0] - (pngWidth - signLocate[2]) * 0.5f;
        float lly = signLocate[1] - (pngHeight - signLocate[3]) * 0.5f;
        float urx = signLocate[0] + (pngWidth + signLocate[2]) * 0.5f;
        float ury = signLocate[1] + (pngHeight + signLocate[3]) * 0.5f;

        return new Rectangle(llx, lly, urx, ury);
    }

    /**
     * Centres the stamp on the point itself: x=100 with a stamp width of 60 spans 70 to 130.
     */
    private static Rectangle getRecByCoordinate(float pngWidth, float pngHeight,
                                                Float[] signLocate) {
        float llx = signLocate[0] - pngWidth * 0.5f;
        float lly = signLocate[1] - pngHeight * 0.5f;
        float urx = signLocate[0] + pngWidth * 0.5f;
        float ury = signLocate[1] + pngHeight * 0.5f;

        return new Rectangle(llx, lly, urx, ury);
    }

}
