/*
 * Finds where signatures go in a PDF. getSignLocate creates a fresh instance and runs
 * searchLocation, which parses pages in order and records the box of each text chunk that contains
 * the keyword. The page number comes from the cursorPage field, which the listener reads while the
 * parser works on the current page. checkLocate is a static bounds test for caller coordinates.
 * Both swallow parse errors: checkLocate returns -1 and searchLocation returns an empty list.
 */
package com.talrinor.key.server.pdf;

import com.itextpdf.awt.geom.Rectangle2D;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 印章key搜索位置工具类
 */
public class PDFUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(PDFUtil.class);

    /**
     * Page currently being parsed, shared between the search loop and its listener, so one
     * instance must not run two searches at once.
     */
    private int cursorPage;

    /**
     * 从pdf中根据keyword从startPage开始搜索，返回格式为Float[]{x, y, width, height, pageNum}的list.
     *
     * @param pdfIn      pdf文件
     * @param signKeyWord 关键词
     * @param isAll      是否搜索全部pdf
     * @param page       起始pdf页
     */
    public static List<Float[]> getSignLocate(byte[] pdfIn,
                                              String signKeyWord, boolean isAll, int page) {
        // A new instance per call keeps cursorPage private to this search.
        PDFUtil pdfUtil = new PDFUtil();
        return pdfUtil.searchLocation(pdfIn, signKeyWord, isAll, page);
    }

    /**
     * 根据坐标检查签名坐标是否处于pdf文件范围，或者指定的签章页是否处于范围中
     *
     * @param pdfIn 需要检查的pdf文件
     * @param x     x坐标
     * @param y     y坐标
     * @param page  指定签章页
     * @return 如果在范围内返回pdf总页数，否则返回负数
     */
    public static int checkLocate(byte[] pdfIn, float x, float y, int page) {

        try {
            PdfReader pdfReader = new PdfReader(pdfIn);
            int pageNum = pdfReader.getNumberOfPages();

            // Pages are 1-based, so 0 or any page past the end is rejected.
            if (page <= 0 || page > pageNum) {
                return -1;
            }

            Rectangle pageSize = pdfReader.getPageSize(page);
            float height = pageSize.getHeight();
            float width = pageSize.getWidth();

            // x and y must lie within 0..width and 0..height of that page; on a 595 x 842 page,
            // (600, 100) fails.
            if (height < y || width < x || x < 0 || y < 0) {
                return -1;
            }

            return pageNum;
        } catch (Exception e) {
            LOGGER.error("PDFUtil.checkLocate() error.", e);
        }
        return -1;
    }

    public List<Float[]> searchLocation(byte[] pdfIn, String signKeyWord,
                                        boolean isAll, int page) {

        List<Float[]> signLocateList = new ArrayList<Float[]>();

        try {
            PdfReader pdfReader = new PdfReader(pdfIn);
            int pageNum = pdfReader.getNumberOfPages();

            // An out-of-range start page gives an empty list, which PDFSigner reports as location
            // not found.
            if (page <= 0 || page > pageNum) {
                return signLocateList;
            }

            PdfReaderContentParser pdfReaderContentParser = new PdfReaderContentParser(pdfReader);
            // With isAll the search runs from page to the last page, otherwise only the start page
            // is searched.
            int endPage = isAll ? pageNum : page;
            this.cursorPage = page;

            while (cursorPage <= endPage) {

                LOGGER.info("searchLocation ### startPage = {}, endPage = {}, cursorPage = {}", page, endPage, cursorPage);

                // processContent calls the listener while parsing this page, so cursorPage inside
                // renderText is the page being parsed.
                pdfReaderContentParser.processContent(cursorPage, new RenderListener() {

                    // 遍历文字
                    @Override
                    public void renderText(TextRenderInfo renderInfo) {
                        String text = renderInfo.getText();
                        // Matching happens inside each chunk the parser delivers, so text split
                        // over chunks is not found. An empty keyword matches every chunk, and a
                        // null keyword throws here and ends in the catch with an empty list.
                        if (null != text && text.contains(signKeyWord)) {
                            Rectangle2D.Float boundingRectangle = renderInfo
                                    .getBaseline().getBoundingRectange();

                            // Uses the box of the chunk's baseline; several matches on one page
                            // give several entries.
                            Float[] signLocate = new Float[]{boundingRectangle.x,
                                    boundingRectangle.y, boundingRectangle.width,
                                    boundingRectangle.height, (float) cursorPage};

                            signLocateList.add(signLocate);
                        }
                    }

                    // 遍历图片
                    @Override
                    public void renderImage(ImageRenderInfo renderInfo) {
                    }

                    @Override
                    public void endTextBlock() {
                    }

                    @Override
                    public void beginTextBlock() {
                    }
                });

                cursorPage++;

            }

        } catch (Exception e) {
            LOGGER.error("PDFUtil.getSignLocate() error.", e);
            // Partial results are dropped, so callers get either every match or none.
            signLocateList.clear();
        }

        return signLocateList;
    }

}
