/*
 * Replaces PdfDocument's native parts under Robolectric. startPage gives the app a page backed by
 * an ordinary Canvas. finishPage copies the texts drawn on it, read through ShadowCanvas, into
 * pages. nativeWriteTo then writes every collected page as a small PDF. Pages build up across
 * finishPage calls and are written in finish order, and TeacherModulesTest.pdf reads them back by
 * their content streams.
 */
package id.dalrevia.guru;

import static org.robolectric.Shadows.shadowOf;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the native part of android.graphics.pdf.PdfDocument, which the host lacks: every
 * page keeps the text lines drawn on it, and writeTo writes a plain PDF with one text object per
 * line, so a test reads the document the app saved.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * One list of drawn strings per finished page, kept in the order the strings were drawn.
     */
    private final List<List<String>> pages = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        // The handle is a fixed value, because no native document exists; all state lives in this
        // shadow's fields.
        return 1;
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // Page has no public constructor, so reflection builds one around a fresh Canvas.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class, ClassParameter.from(Canvas.class, new Canvas()), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        ShadowCanvas canvas = shadowOf(page.getCanvas());
        List<String> lines = new ArrayList<>();
        // Only drawn text is recorded; shapes and positions drawn on the canvas are lost.
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) lines.add(canvas.getDrawnTextEvent(i).text);
        pages.add(lines);
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        // Objects are numbered 1 for the catalog, 2 for the page tree, then 3+2i for page i and
        // 4+2i for its content. With two pages that gives pages 3 and 5, contents 4 and 6, and the
        // font as 7.
        for (int i = 0; i < pages.size(); i++) kids.append(3 + 2 * i).append(" 0 R ");
        write(pdf, "%PDF-1.4\n");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        int font = 3 + 2 * pages.size();
        for (int i = 0; i < pages.size(); i++) {
            // A 14-point leading with the ' operator moves each line one line down before it is
            // shown, starting near the page's top left.
            StringBuilder text = new StringBuilder("BT /F1 10 Tf 14 TL 40 800 Td\n");
            // Parentheses and backslashes are escaped so each line stays a valid PDF literal
            // string.
            for (String line : pages.get(i)) text.append('(').append(line.replaceAll("([()\\\\])", "\\\\$1")).append(") '\n");
            text.append("ET");
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 " + font + " 0 R >> >> /Contents " + (4 + 2 * i) + " 0 R >>");
            // The stream length counts UTF-8 bytes, not characters, so non-ASCII text keeps the
            // length correct.
            object(pdf, offsets, "<< /Length " + text.toString().getBytes(StandardCharsets.UTF_8).length + " >>\nstream\n" + text + "\nendstream");
        }
        object(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        // The cross-reference table's start offset is taken before the table is written, for
        // startxref.
        int xref = pdf.size();
        // Entry 0 is the free-list head, so the table and /Size hold one more entry than there are
        // objects.
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) write(pdf, String.format("%010d 00000 n \n", offset));
        write(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) {
        // The offset is recorded before the object is written. The object's number is the list
        // size after the add, so the numbering above only holds if objects are written in exactly
        // that order.
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String text) {
        pdf.writeBytes(text.getBytes(StandardCharsets.UTF_8));
    }
}
