/*
 * Renders documents as PDF bytes with Android's PdfDocument: a two-page card drawn from a laid-out
 * view, a one-page payslip, a paginated letter, and a landscape attendance table followed by a
 * list of photo attachments. Each public builder opens pages and paints text, rules and table
 * cells through the shared private helpers. It must finish every page it started before handing
 * the document to finish, which writes the bytes and closes the document. Blank or missing JSON
 * strings print as "-" through safe, and coordinates are PDF points measured from the top-left
 * corner, with y as the text baseline.
 */
package id.dalrevia.guru;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class PortalPdf {
    /**
     * A4 portrait size in PostScript points (1/72 inch), the unit PdfDocument page sizes use;
     * extracurricular swaps the two to get a landscape page.
     */
    private static final int A4_WIDTH = 595;
    private static final int A4_HEIGHT = 842;
    private static final int NAVY = 0xFF0A2B63;
    private static final int TEXT = 0xFF172B43;
    private static final int MUTED = 0xFF64748B;

    /**
     * Only static builders live here, so the constructor is private and never called.
     */
    private PortalPdf() {}

    /**
     * Produces a two-page PDF, one page per card side, from a single view instance that is reused
     * for both pages.
     */
    static byte[] identityCard(Context context, JSONObject data, Bitmap photo) throws Exception {
        PdfDocument document = new PdfDocument();
        // The page size equals the view size, so the view draws onto the page one pixel per point
        // with no scaling.
        int width = 840;
        int height = 1332;
        IdentityCardView card = new IdentityCardView(context);
        card.setPhoto(photo);
        // The view must be measured and laid out before draw, or its children have no size; this
        // single layout pass serves both sides.
        card.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        card.layout(0, 0, width, height);

        for (int sideIndex = 0; sideIndex < 2; sideIndex++) {
            // Page 1 binds the card with side false and page 2 with side true; setCard runs before
            // each draw so every page shows its own side.
            boolean side = sideIndex == 1;
            card.setCard(data, side);
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(width, height, sideIndex + 1).create());
            page.getCanvas().drawColor(Color.WHITE);
            card.draw(page.getCanvas());
            document.finishPage(page);
        }
        return finish(document);
    }

    /**
     * Draws one A4 page from top to bottom, advancing y by fixed steps: header lines, six amount
     * rows, the net total, then at most eight wrapped note lines.
     */
    static byte[] payslip(Context context, JSONObject employee, JSONObject item) throws Exception {
        PdfDocument document = new PdfDocument();
        PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(A4_WIDTH, A4_HEIGHT, 1).create());
        Canvas canvas = page.getCanvas();
        canvas.drawColor(Color.WHITE);

        // The first baseline at 72 leaves room above it for the ascent of the 26-point title.
        int y = 72;
        text(canvas, paint(context, 26, NAVY, true), "SLIP GAJI", 50, y);
        y += 28;
        text(canvas, paint(context, 14, TEXT, true), safe(employee.optString("school")), 50, y);
        y += 20;
        text(canvas, paint(context, 11, MUTED, false), safe(item.optString("label")), 50, y);
        y += 17;
        line(canvas, 50, y, 545, y, 0xFFD7E2EC, 1);
        y += 33;
        text(canvas, paint(context, 12, TEXT, true), safe(employee.optString("name")), 50, y);
        y += 19;
        text(canvas, paint(context, 10, MUTED, false), safe(employee.optString("employeeNumber")), 50, y);
        y += 46;

        // A missing amount prints as zero.
        y = moneyRow(canvas, context, "Gaji Pokok", item.optDouble("baseSalary", 0), y, false);
        y = moneyRow(canvas, context, "Tunjangan", item.optDouble("allowance", 0), y, false);
        y = moneyRow(canvas, context, "Honorarium", item.optDouble("honorarium", 0), y, false);
        y = moneyRow(canvas, context, "Bonus", item.optDouble("bonus", 0), y, false);
        // Deductions are forced negative, so 50000 and -50000 in the data both print as minus
        // 50000.
        y = moneyRow(canvas, context, "Potongan", -Math.abs(item.optDouble("deduction", 0)), y, false);
        y = moneyRow(canvas, context, "Potongan Absensi", -Math.abs(item.optDouble("attendanceDeduction", 0)), y, false);
        // The heavy rule sits 4 points under the baseline of the previous row, and the extra 34
        // points leave space before the total.
        line(canvas, 50, y + 4, 545, y + 4, NAVY, 2);
        y += 34;
        // The net figure is taken from netSalary as given and is not summed from the rows above.
        y = moneyRow(canvas, context, "GAJI BERSIH", item.optDouble("netSalary", 0), y, true);

        text(canvas, paint(context, 10, MUTED, true), "CATATAN", 50, y);
        y += 23;
        // Notes longer than eight wrapped lines are cut off, and blank notes print as "-".
        drawWrapped(canvas, paint(context, 11, TEXT, false), safe(item.optString("notes")), 50, y, 495, 16, 8);

        // The footer is pinned 47 points above the page bottom, whatever y has reached.
        text(canvas, paint(context, 9, MUTED, false), "Dokumen dibuat oleh DALREVIA Portal Guru.", 50, A4_HEIGHT - 47);
        document.finishPage(page);
        return finish(document);
    }

    /**
     * Lays out a letter across as many A4 pages as its wrapped body needs, then adds a signature
     * block after the last body line.
     */
    static byte[] letter(Context context, JSONObject employee, JSONObject item) throws Exception {
        PdfDocument document = new PdfDocument();
        int pageNumber = 1;
        Paint body = paint(context, 11, TEXT, false);
        String content = safe(item.optString("content"));
        List<String> paragraphs = wrap(body, content, 495);
        int index = 0;

        // The pageNumber == 1 term forces the first page, with its header and details, to be drawn
        // even when no body lines remain.
        while (index < paragraphs.size() || pageNumber == 1) {
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(A4_WIDTH, A4_HEIGHT, pageNumber).create());
            Canvas canvas = page.getCanvas();
            canvas.drawColor(Color.WHITE);
            int y = 65;
            if (pageNumber == 1) {
                text(canvas, paint(context, 17, NAVY, true), safe(employee.optString("school")), 50, y);
                y += 20;
                text(canvas, paint(context, 10, MUTED, false), "PORTAL PENDIDIKAN DALREVIA", 50, y);
                y += 19;
                line(canvas, 50, y, 545, y, NAVY, 2);
                y += 41;

                Paint title = paint(context, 17, TEXT, true);
                title.setTextAlign(Paint.Align.CENTER);
                // The fallback applies only when letterType is absent; a value that is present but
                // blank becomes "-". The title is centred at half the page width, 297.5.
                text(canvas, title, safe(item.optString("letterType", "SURAT TUGAS")).toUpperCase(Locale.ROOT), A4_WIDTH / 2f, y);
                y += 19;
                Paint centered = paint(context, 10, MUTED, false);
                centered.setTextAlign(Paint.Align.CENTER);
                text(canvas, centered, "Nomor: " + safe(item.optString("letterNumber")), A4_WIDTH / 2f, y);
                y += 41;

                y = detailRow(canvas, context, "Perihal", safe(item.optString("subject")), y);
                y = detailRow(canvas, context, "Penerima", safe(employee.optString("name")) + " (" + safe(employee.optString("employeeNumber")) + ")", y);
                y = detailRow(canvas, context, "Tempat", safe(item.optString("assignmentPlace")), y);
                // When assignmentEnd is absent it falls back to assignmentStart, so a one-day
                // assignment shows the same date on both sides of "s.d.".
                y = detailRow(canvas, context, "Tanggal", safe(item.optString("assignmentStart")) + " s.d. " + safe(item.optString("assignmentEnd", item.optString("assignmentStart"))), y);
                y += 22;
            } else {
                text(canvas, paint(context, 10, MUTED, true), "LANJUTAN SURAT • " + safe(item.optString("letterNumber")), 50, 55);
                line(canvas, 50, 69, 545, 69, 0xFFD7E2EC, 1);
                // Continuation pages have only a short header line and rule, so their body starts
                // higher than on the first page.
                y = 98;
            }

            // y is checked before each line is drawn, so the last baseline on a page is 700 or
            // less; lines that don't fit carry over through index to the next page.
            while (index < paragraphs.size() && y <= 700) {
                text(canvas, body, paragraphs.get(index++), 50, y);
                y += 17;
            }

            // The signature is drawn only on the page where the last body line was placed.
            if (index >= paragraphs.size()) {
                // The signature reaches 125 points below y, so past 650 it would run into the
                // footer at 795; the page is closed and a new one opened instead. For example, y =
                // 690 moves the signature label to 150 and its rule to 230 on the new page.
                if (y > 650) {
                    text(canvas, paint(context, 9, MUTED, false), "DALREVIA Portal Guru • " + pageNumber, 50, A4_HEIGHT - 47);
                    document.finishPage(page);
                    pageNumber++;
                    page = document.startPage(new PdfDocument.PageInfo.Builder(A4_WIDTH, A4_HEIGHT, pageNumber).create());
                    canvas = page.getCanvas();
                    canvas.drawColor(Color.WHITE);
                    y = 105;
                }
                Paint signature = paint(context, 10, TEXT, false);
                text(canvas, signature, "Kepala Sekolah", 405, y + 45);
                line(canvas, 375, y + 125, 535, y + 125, TEXT, 1);
            }
            // Each footer numbers the page it closes, so a page opened for the signature alone
            // gets the next number.
            text(canvas, paint(context, 9, MUTED, false), "DALREVIA Portal Guru • " + pageNumber, 50, A4_HEIGHT - 47);
            document.finishPage(page);
            pageNumber++;
        }
        return finish(document);
    }

    /**
     * Builds landscape pages from the cross product of meeting groups and member groups, then
     * portrait pages that list meetings with photos.
     */
    static byte[] extracurricular(Context context, JSONObject report) throws Exception {
        JSONObject program = report.optJSONObject("program");
        // A missing program or organization becomes an empty object, so every optString on it
        // yields "" and safe prints "-".
        if (program == null) program = new JSONObject();
        JSONObject organization = report.optJSONObject("organization");
        if (organization == null) organization = new JSONObject();
        JSONArray students = report.optJSONArray("members");
        JSONArray meetings = report.optJSONArray("meetings");
        int studentCount = students == null ? 0 : students.length();
        int meetingCount = meetings == null ? 0 : meetings.length();
        // These are ceiling divisions with a minimum of one page: meetings go in groups of 8
        // columns and members in groups of 18 rows. For example, 20 meetings and 40 members give 3
        // × 3 = 9 table pages.
        int meetingPages = Math.max(1, (meetingCount + 7) / 8);
        int studentPages = Math.max(1, (studentCount + 17) / 18);
        int pageNumber = 1;
        PdfDocument document = new PdfDocument();

        // Meeting groups form the outer loop, so all members are listed for meetings 1–8 before
        // the next meeting group begins.
        for (int meetingPage = 0; meetingPage < meetingPages; meetingPage++) {
            int meetingStart = meetingPage * 8;
            int meetingEnd = Math.min(meetingCount, meetingStart + 8);
            // Keeping at least one slot prevents a division by zero in the meeting width when
            // there are no meetings.
            int meetingSlots = Math.max(1, meetingEnd - meetingStart);
            for (int studentPage = 0; studentPage < studentPages; studentPage++) {
                int studentStart = studentPage * 18;
                int studentEnd = Math.min(studentCount, studentStart + 18);
                // Passing height as the width gives an 842 × 595 landscape page.
                PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(A4_HEIGHT, A4_WIDTH, pageNumber).create());
                Canvas canvas = page.getCanvas();
                canvas.drawColor(Color.WHITE);

                text(canvas, paint(context, 17, NAVY, true), "REKAP KEHADIRAN EKSTRAKURIKULER", 24, 32);
                Paint page2 = paint(context, 9, MUTED, false);
                page2.setTextAlign(Paint.Align.RIGHT);
                text(canvas, page2, "Halaman " + pageNumber, A4_HEIGHT - 24, 31);
                text(canvas, paint(context, 12, TEXT, true), safe(program.optString("name")), 24, 52);
                // Each optString fallback is used only when its key is absent or null; a present
                // but empty organization name does not fall through to schoolName.
                String schoolLine = organization.optString("name", organization.optString("schoolName", program.optString("schoolName")));
                text(canvas, paint(context, 9, MUTED, false), safe(schoolLine), 24, 67);
                text(canvas, paint(context, 9, MUTED, false), "Pembina: " + safe(program.optString("coachName")) + "  •  Jadwal: " + safe(program.optString("dayName")) + " " + safe(program.optString("startTime")) + "–" + safe(program.optString("endTime")) + "  •  " + safe(program.optString("academicYear")) + " / " + safe(program.optString("semester")), 24, 82);

                float left = 24;
                float top = 96;
                // The usable width is 794 points after 24-point margins on each side.
                float pageWidth = A4_HEIGHT - 48;
                float headerHeight = 36;
                float rowHeight = 23;
                float no = 28;
                float name = 154;
                float gender = 25;
                float className = 64;
                float total = 43;
                float note = 91;
                // Meeting columns share whatever the six fixed columns (405 points) leave, which
                // is 389 points. Eight slots get 48.625 each, and a final group of 4 meetings gets
                // 97.25 each.
                float meeting = (pageWidth - (no + name + gender + className + total + note)) / meetingSlots;
                float x = left;
                drawPdfCell(canvas, context, "No", x, top, no, headerHeight, true, Paint.Align.CENTER); x += no;
                drawPdfCell(canvas, context, "Nama Siswa", x, top, name, headerHeight, true, Paint.Align.LEFT); x += name;
                drawPdfCell(canvas, context, "L/P", x, top, gender, headerHeight, true, Paint.Align.CENTER); x += gender;
                drawPdfCell(canvas, context, "Kelas", x, top, className, headerHeight, true, Paint.Align.CENTER); x += className;
                if (meetingCount == 0) {
                    drawPdfCell(canvas, context, "-", x, top, meeting, headerHeight, true, Paint.Align.CENTER); x += meeting;
                } else {
                    for (int index = meetingStart; index < meetingEnd; index++) {
                        JSONObject item = meetings.optJSONObject(index);
                        // The newline makes drawPdfCell draw the date as a smaller second line
                        // under the meeting label.
                        String header = item == null ? "P" + (index + 1) : "P" + item.optInt("meetingNumber", index + 1) + "\n" + item.optString("meetingDate");
                        drawPdfCell(canvas, context, header, x, top, meeting, headerHeight, true, Paint.Align.CENTER); x += meeting;
                    }
                }
                drawPdfCell(canvas, context, "Hadir", x, top, total, headerHeight, true, Paint.Align.CENTER); x += total;
                drawPdfCell(canvas, context, "Keterangan", x, top, note, headerHeight, true, Paint.Align.LEFT);

                // Rows start below the 36-point header at 132; 18 rows of 23 points end at 546,
                // above the legend at 577 on the 595-point-high page.
                float y = top + headerHeight;
                if (studentCount == 0) {
                    // With no members, one message cell two rows high spans the full table width.
                    drawPdfCell(canvas, context, "Belum ada anggota aktif pada periode ini.", left, y, pageWidth, rowHeight * 2, false, Paint.Align.LEFT);
                } else {
                    for (int index = studentStart; index < studentEnd; index++) {
                        JSONObject student = students.optJSONObject(index);
                        if (student == null) student = new JSONObject();
                        x = left;
                        // index counts across all members, so row numbers continue from one page
                        // to the next (19 begins the second member page).
                        drawPdfCell(canvas, context, String.valueOf(index + 1), x, y, no, rowHeight, false, Paint.Align.CENTER); x += no;
                        drawPdfCell(canvas, context, student.optString("studentName", student.optString("name")), x, y, name, rowHeight, false, Paint.Align.LEFT); x += name;
                        drawPdfCell(canvas, context, student.optString("gender"), x, y, gender, rowHeight, false, Paint.Align.CENTER); x += gender;
                        drawPdfCell(canvas, context, student.optString("className"), x, y, className, rowHeight, false, Paint.Align.CENTER); x += className;
                        if (meetingCount == 0) {
                            drawPdfCell(canvas, context, "-", x, y, meeting, rowHeight, false, Paint.Align.CENTER); x += meeting;
                        }
                        else for (int mi = meetingStart; mi < meetingEnd; mi++) {
                            JSONObject item = meetings.optJSONObject(mi);
                            drawPdfCell(canvas, context, reportAttendance(student, item), x, y, meeting, rowHeight, false, Paint.Align.CENTER); x += meeting;
                        }
                        // The present total is read from presentTotal and is not counted from the
                        // cells; a missing value prints 0.
                        drawPdfCell(canvas, context, String.valueOf(student.optInt("presentTotal")), x, y, total, rowHeight, false, Paint.Align.CENTER); x += total;
                        drawPdfCell(canvas, context, student.optString("attendanceNote"), x, y, note, rowHeight, false, Paint.Align.LEFT);
                        y += rowHeight;
                    }
                }
                text(canvas, paint(context, 8, MUTED, false), "H = Hadir • I = Izin • S = Sakit • A = Alpa • DALREVIA Portal Guru", left, 577);
                document.finishPage(page);
                pageNumber++;
            }
        }

        List<JSONObject> photoMeetings = new ArrayList<>();
        // Only meetings whose photos array is present and non-empty make it into the attachment
        // list.
        for (int index = 0; meetings != null && index < meetings.length(); index++) {
            JSONObject item = meetings.optJSONObject(index);
            if (item != null && item.optJSONArray("photos") != null && item.optJSONArray("photos").length() > 0) photoMeetings.add(item);
        }
        if (!photoMeetings.isEmpty()) {
            // Attachment pages come after all table pages, switch back to portrait, and continue
            // the same page numbering.
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(A4_WIDTH, A4_HEIGHT, pageNumber).create());
            Canvas canvas = page.getCanvas();
            canvas.drawColor(Color.WHITE);
            int y = 58;
            text(canvas, paint(context, 19, NAVY, true), "DAFTAR LAMPIRAN KEGIATAN", 45, y); y += 24;
            text(canvas, paint(context, 10, MUTED, false), safe(program.optString("name")), 45, y); y += 30;
            for (JSONObject item : photoMeetings) {
                JSONArray photos = item.optJSONArray("photos");
                // The height estimate is 40 points for the heading and spacing plus 28 per photo
                // (13 for the caption, 15 for the link). If the estimate would pass 785, the
                // current page is closed and drawing resumes at y = 55 on a fresh page.
                int requiredHeight = 40 + (photos == null ? 0 : photos.length() * 28);
                if (y + requiredHeight > A4_HEIGHT - 57) {
                    document.finishPage(page);
                    pageNumber++;
                    page = document.startPage(new PdfDocument.PageInfo.Builder(A4_WIDTH, A4_HEIGHT, pageNumber).create());
                    canvas = page.getCanvas(); canvas.drawColor(Color.WHITE); y = 55;
                }
                text(canvas, paint(context, 11, TEXT, true), "Pertemuan " + item.optInt("meetingNumber") + " • " + safe(item.optString("meetingDate")) + " • " + safe(item.optString("topic")), 45, y); y += 20;
                for (int pi = 0; photos != null && pi < photos.length(); pi++) {
                    JSONObject photo = photos.optJSONObject(pi);
                    if (photo == null) continue;
                    // The default caption is used only when caption is absent, and it is numbered
                    // from 1.
                    String caption = photo.optString("caption", "Dokumentasi " + (pi + 1));
                    text(canvas, paint(context, 9, TEXT, false), "• " + clip(caption, 72), 55, y); y += 13;
                    String url = photo.optString("url");
                    // Links are clipped by character count and printed in 7-point text; an empty
                    // url line is skipped along with its 15-point advance.
                    if (!url.isEmpty()) { text(canvas, paint(context, 7, MUTED, false), clip(url, 105), 66, y); y += 15; }
                }
                y += 10;
            }
            // Earlier attachment pages are closed inside the loop, so only the last one receives
            // this note.
            text(canvas, paint(context, 8, MUTED, false), "Foto tersimpan di Portal Pendidikan; tautan lampiran dicantumkan untuk verifikasi.", 45, A4_HEIGHT - 32);
            document.finishPage(page);
        }
        return finish(document);
    }

    /**
     * Returns one status letter for a member and meeting, or "-" when either object, the
     * attendance map or a valid status is missing.
     */
    private static String reportAttendance(JSONObject student, JSONObject meeting) {
        if (student == null || meeting == null) return "-";
        JSONObject attendance = student.optJSONObject("attendance");
        if (attendance == null) return "-";
        // Attendance is keyed by the meeting id as a string; a meeting without an id looks up the
        // key "0".
        Object value = attendance.opt(String.valueOf(meeting.optInt("id")));
        // An entry may be a bare value or an object holding a status field; both are reduced to a
        // single string.
        if (value instanceof JSONObject) value = ((JSONObject) value).optString("status");
        String status = value == null ? "" : String.valueOf(value);
        // Only one of the exact single letters H, I, S or A passes; lowercase letters or longer
        // values show "-".
        return status.matches("[HISA]") ? status : "-";
    }

    /**
     * Paints one bordered table cell, with text clipped to the cell width and an optional second,
     * smaller line after the first newline.
     */
    private static void drawPdfCell(Canvas canvas, Context context, String value, float x, float y, float width, float height, boolean header, Paint.Align align) {
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(header ? 0xFFEAF3FB : Color.WHITE);
        fill.setStyle(Paint.Style.FILL);
        // The fill is painted before the stroke so the border stays visible on top of the
        // background.
        canvas.drawRect(x, y, x + width, y + height, fill);
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setColor(0xFFCAD7E3);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(.7f);
        canvas.drawRect(x, y, x + width, y + height, stroke);
        Paint textPaint = paint(context, header ? 7.2f : 7.5f, header ? NAVY : TEXT, header);
        textPaint.setTextAlign(align);
        String raw = value == null ? "" : value;
        // With a limit of 2, only the first newline splits the text, and any later newlines remain
        // in the second line.
        String[] parts = raw.split("\\n", 2);
        // The anchor matches the alignment: the centre for CENTER, and otherwise 4 points of
        // padding from the right or left edge.
        float px = align == Paint.Align.CENTER ? x + width / 2f : align == Paint.Align.RIGHT ? x + width - 4 : x + 4;
        // For a 36-point header with two lines, the first baseline sits at y + 16 and the second
        // at y + 25; a single line in a 23-point row sits at y + 14.
        float py = parts.length > 1 ? y + height / 2f - 2 : y + height / 2f + 2.5f;
        text(canvas, textPaint, clipToWidth(textPaint, parts[0], width - 7), px, py);
        if (parts.length > 1) {
            Paint second = paint(context, 5.7f, MUTED, false);
            second.setTextAlign(align);
            text(canvas, second, clipToWidth(second, parts[1], width - 6), px, py + 9);
        }
    }

    /**
     * Removes characters from the end until the text plus an ellipsis fits the width; if nothing
     * fits, only the ellipsis is returned.
     */
    private static String clipToWidth(Paint paint, String value, float width) {
        String text = value == null ? "" : value;
        if (paint.measureText(text) <= width) return text;
        String suffix = "…";
        int end = text.length();
        while (end > 0 && paint.measureText(text.substring(0, end) + suffix) > width) end--;
        return text.substring(0, end) + suffix;
    }

    /**
     * Clips by character count: with a limit of 72, a longer string keeps 71 characters plus an
     * ellipsis, and at least one character is always kept.
     */
    private static String clip(String value, int maxLength) {
        String text = value == null ? "" : value.trim();
        return text.length() <= maxLength ? text : text.substring(0, Math.max(1, maxLength - 1)) + "…";
    }

    /**
     * Prints a bold label at x = 50 and up to three wrapped value lines at x = 155, then advances
     * a fixed 44 points however many lines were drawn.
     */
    private static int detailRow(Canvas canvas, Context context, String label, String value, int y) {
        text(canvas, paint(context, 10, MUTED, true), label, 50, y);
        drawWrapped(canvas, paint(context, 11, TEXT, false), value, 155, y, 390, 16, 3);
        return y + 44;
    }

    /**
     * Prints the label on the left and the formatted amount right-aligned at 545. Ordinary rows
     * get a light rule 13 points below; the strong total row gets none. Every row advances 48
     * points.
     */
    private static int moneyRow(Canvas canvas, Context context, String label, double amount, int y, boolean strong) {
        Paint labelPaint = paint(context, strong ? 13 : 11, strong ? NAVY : TEXT, strong);
        Paint valuePaint = paint(context, strong ? 13 : 11, strong ? NAVY : TEXT, strong);
        valuePaint.setTextAlign(Paint.Align.RIGHT);
        text(canvas, labelPaint, label, 50, y);
        text(canvas, valuePaint, rupiah(amount), 545, y);
        if (!strong) line(canvas, 50, y + 13, 545, y + 13, 0xFFE7EDF3, 1);
        return y + 48;
    }

    /**
     * Creates a fresh Paint on each call, so callers can change its alignment without affecting
     * others; strong selects the bold typeface.
     */
    private static Paint paint(Context context, float textSize, int color, boolean strong) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTypeface(strong ? DalreviaTypography.bold(context) : DalreviaTypography.regular(context));
        paint.setTextSize(textSize);
        paint.setColor(color);
        return paint;
    }

    private static void text(Canvas canvas, Paint paint, String text, float x, float y) {
        canvas.drawText(text == null ? "" : text, x, y, paint);
    }

    private static void line(Canvas canvas, float x1, float y1, float x2, float y2, int color, float width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    /**
     * Draws at most maxLines wrapped lines spaced gap apart and returns the baseline just past the
     * last drawn line.
     */
    private static int drawWrapped(Canvas canvas, Paint paint, String raw, float x, int y, float width, int gap, int maxLines) {
        List<String> lines = wrap(paint, raw, width);
        int count = Math.min(lines.size(), maxLines);
        for (int i = 0; i < count; i++) text(canvas, paint, lines.get(i), x, y + i * gap);
        return y + count * gap;
    }

    /**
     * Greedy word wrap: words are added to the current line until the next one would exceed the
     * width, and then a new line begins.
     */
    private static List<String> wrap(Paint paint, String raw, float width) {
        List<String> lines = new ArrayList<>();
        // Carriage returns are removed first; the -1 limit keeps trailing empty lines, so trailing
        // blank lines are preserved too.
        for (String line : safe(raw).replace("\r", "").split("\n", -1)) {
            if (line.trim().isEmpty()) {
                lines.add("");
                continue;
            }
            StringBuilder current = new StringBuilder();
            for (String word : line.trim().split("\\s+")) {
                String candidate = current.length() == 0 ? word : current + " " + word;
                // The current.length() check places a word wider than the whole width alone on its
                // line, unbroken and overflowing.
                if (current.length() > 0 && paint.measureText(candidate) > width) {
                    lines.add(current.toString());
                    current.setLength(0);
                    current.append(word);
                } else {
                    if (current.length() > 0) current.append(' ');
                    current.append(word);
                }
            }
            if (current.length() > 0) lines.add(current.toString());
        }
        return lines;
    }

    /**
     * Writes all finished pages into memory and closes the document in finally, even when writing
     * throws; no page may still be open at this point.
     */
    private static byte[] finish(PdfDocument document) throws Exception {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            document.writeTo(output);
            return output.toByteArray();
        } finally {
            document.close();
        }
    }

    /**
     * Formats with the Indonesian locale's currency symbol and grouping, with no decimals;
     * fractions are rounded with the format's default half-even mode.
     */
    private static String rupiah(double amount) {
        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("id", "ID"));
        format.setMaximumFractionDigits(0);
        return format.format(amount);
    }

    /**
     * Null, empty and whitespace-only strings become "-"; any other value is returned trimmed.
     */
    private static String safe(String value) {
        return value == null || value.trim().isEmpty() ? "-" : value.trim();
    }
}
