/*
 * Imports a Word .docx or PDF file picked through a content Uri and turns its text into a JSON
 * array of CBT questions. Word files are unzipped and stripped of XML on a single background
 * thread. PDFs are drawn page by page into bitmaps and read with ML Kit text recognition, and each
 * page starts the next once its OCR finishes. Both paths end in parseQuestions, which groups a
 * numbered line with the option, key and model-answer lines after it. Results and errors reach the
 * Callback either posted through MAIN or from the recognizer's task listeners.
 */
package id.dalrevia.guru;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class CbtDocumentImporter {
  interface Callback {
    void success(JSONArray questions, String fileName);

    void error(String message);
  }

  interface Progress {
    void update(String message);
  }

  /**
   * A single thread, so Word parsing, PDF setup and each page render run one at a time in the
   * order they were submitted.
   */
  private static final ExecutorService IO = Executors.newSingleThreadExecutor();
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private CbtDocumentImporter() {
  }

  /**
   * The path is chosen by the display name's extension, ignoring case, so "Soal.PDF" takes the PDF
   * path. An unsupported extension reports its error synchronously on the caller's thread.
   */
  static void importFile(Context context, Uri uri, Progress progress, Callback callback) {
    final String name = fileName(context, uri);
    final String lower = name.toLowerCase(Locale.ROOT);
    if (lower.endsWith(".docx")) {
      progress.update("Membaca dokumen Word…");
      IO.execute(() -> {
        try {
          String raw = docxText(context, uri);
          JSONArray questions = parseQuestions(raw);
          MAIN.post(() -> callback.success(questions, name));
        } catch (Exception e) {
          MAIN.post(() -> callback.error(friendly(e)));
        }
      });
      return;
    }
    if (lower.endsWith(".pdf")) {
      progress.update("Membuka PDF…");
      importPdf(context, uri, name, progress, callback);
      return;
    }
    callback.error("Format belum didukung. Gunakan Word .docx atau PDF .pdf.");
  }

  private static void importPdf(Context context, Uri uri, String name, Progress progress, Callback callback) {
    IO.execute(() -> {
      try {
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        // openFileDescriptor can return null, which is turned into a readable error here.
        if (pfd == null) throw new IllegalArgumentException("PDF tidak dapat dibuka.");
        PdfRenderer renderer;
        try {
          renderer = new PdfRenderer(pfd);
        } catch (Exception unreadable) {
          pfd.close();
          throw unreadable;
        }
        // Both page-count checks close the renderer and descriptor themselves because the chain
        // that would close them has not started.
        if (renderer.getPageCount() < 1) {
          renderer.close();
          pfd.close();
          throw new IllegalArgumentException("PDF tidak memiliki halaman.");
        }
        if (renderer.getPageCount() > 100) {
          renderer.close();
          pfd.close();
          throw new IllegalArgumentException("PDF terlalu panjang untuk impor mobile. Maksimal 100 halaman per impor.");
        }
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        StringBuilder out = new StringBuilder();
        MAIN.post(() -> progress.update("Membaca halaman 1 dari " + renderer.getPageCount() + "…"));
        // From here processPdfPage owns the renderer, descriptor and recognizer and closes them
        // when it finishes or fails.
        processPdfPage(renderer, pfd, recognizer, 0, out, name, progress, callback);
      } catch (Exception e) {
        MAIN.post(() -> callback.error(friendly(e)));
      }
    });
  }

  // Renders one page to a bitmap, runs OCR on it and continues with the next page;
  // once all pages are read, the collected text is parsed into questions.
  private static void processPdfPage(PdfRenderer renderer, ParcelFileDescriptor pfd, TextRecognizer recognizer,
                                     int index, StringBuilder out, String name, Progress progress, Callback callback) {
    // Past the last page all three resources are closed, and only then is the text checked. Fewer
    // than 20 non-whitespace characters across all pages counts as unreadable.
    if (index >= renderer.getPageCount()) {
      try {
        recognizer.close();
        renderer.close();
        pfd.close();
        if (out.toString().replaceAll("\\s+", "").length() < 20) {
          throw new IllegalArgumentException("PDF tidak memiliki teks yang dapat dibaca.");
        }
        JSONArray questions = parseQuestions(out.toString());
        MAIN.post(() -> callback.success(questions, name));
      } catch (Exception e) {
        MAIN.post(() -> callback.error(friendly(e)));
      }
      return;
    }
    IO.execute(() -> {
      PdfRenderer.Page page = null;
      try {
        page = renderer.openPage(index);
        // The render width is the page width clamped to 900..1800 pixels. A 595 x 842 page gives
        // scale 900/595 ≈ 1.513 and a 900 x 1274 bitmap. A 2000-wide page is scaled by 0.9.
        int target = Math.min(1800, Math.max(900, page.getWidth()));
        // Math.max(1, ...) keeps a zero-width page from dividing by zero.
        float scale = target / (float)Math.max(1, page.getWidth());
        int width = Math.max(1, Math.round(page.getWidth() * scale));
        int height = Math.max(1, Math.round(page.getHeight() * scale));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bitmap is filled white first, so any area the page leaves undrawn is not transparent
        // for OCR.
        canvas.drawColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // PdfRenderer allows only one open page at a time, so the page is closed before OCR and
        // before the next page is opened.
        page.close();
        page = null;
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        Bitmap finalBitmap = bitmap;
        recognizer.process(image)
          .addOnSuccessListener(result -> {
            // A blank line separates pages, so the split on newlines in parseQuestions never joins
            // the end of one page with the next.
            out.append(result.getText()).append("\n\n");
            finalBitmap.recycle();
            // index + 2 is the 1-based number of the next page, capped at the count. With 3 pages,
            // finishing index 2 shows "3 dari 3" rather than "4 dari 3".
            progress.update("Membaca halaman " + Math.min(index + 2, renderer.getPageCount()) + " dari " + renderer.getPageCount() + "…");
            // Each page re-enters this method from the OCR listener, which hands the next render
            // back to IO.
            processPdfPage(renderer, pfd, recognizer, index + 1, out, name, progress, callback);
          })
          .addOnFailureListener(error -> {
            finalBitmap.recycle();
            close(renderer, pfd, recognizer);
            callback.error("Halaman PDF belum dapat dibaca: " + friendly(error));
          });
      } catch (Exception e) {
        // Covers a failure between openPage and page.close, so the open page is released before
        // the shared resources.
        if (page != null) {
          try { page.close(); } catch (Exception ignored) {}
        }
        close(renderer, pfd, recognizer);
        MAIN.post(() -> callback.error(friendly(e)));
      }
    });
  }

  /**
   * Each close has its own try, so one failure does not stop the rest from closing.
   */
  private static void close(PdfRenderer r, ParcelFileDescriptor p, TextRecognizer t) {
    try { t.close(); } catch (Exception ignored) {}
    try { r.close(); } catch (Exception ignored) {}
    try { p.close(); } catch (Exception ignored) {}
  }

  // Extracts plain text from word/document.xml inside the .docx archive.
  private static String docxText(Context context, Uri uri) throws Exception {
    // A .docx is a ZIP archive, and only the word/document.xml entry is read. Other entries are
    // skipped.
    try (InputStream raw = context.getContentResolver().openInputStream(uri);
         ZipInputStream zip = new ZipInputStream(raw)) {
      byte[] buf = new byte[16384];
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        if (!"word/document.xml".equals(entry.getName())) continue;
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        int n;
        while ((n = zip.read(buf)) > 0) {
          // The size is checked before each write, capping the uncompressed XML at 12 MiB.
          if (bytes.size() + n > 12 * 1024 * 1024) {
            throw new IllegalArgumentException("Dokumen Word terlalu besar.");
          }
          bytes.write(buf, 0, n);
        }
        // Paragraph ends and <w:br/> become newlines and <w:tab/> becomes a tab. These
        // replacements run before all other tags are removed, so the line structure that
        // parseQuestions depends on is kept.
        String xml = bytes.toString("UTF-8")
          .replaceAll("(?i)</w:p>", "\n")
          .replaceAll("(?i)<w:br[^>]*/>", "\n")
          .replaceAll("(?i)<w:tab[^>]*/>", "\t");
        String text = xml.replaceAll("<[^>]+>", "");
        // Entities are decoded only after tags are removed, so an escaped "&lt;" in the text
        // survives as a literal "<".
        return unescape(text).replace('\u00a0', ' ').replaceAll("[ \\t]+\\n", "\n");
      }
    }
    // Reached when the archive has no word/document.xml entry.
    throw new IllegalArgumentException("Isi Word tidak ditemukan atau file .docx rusak.");
  }

  /**
   * &amp; is replaced after &lt; and &gt;, so "&amp;lt;" ends as the text "&lt;" and not "<".
   * Numeric entities are left as they are.
   */
  private static String unescape(String s) {
    return s.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
      .replace("&quot;", "\"").replace("&apos;", "'");
  }

  /**
   * Null input is treated as empty and ends in the "not recognised" error. With no (?m) flag, $ is
   * the end of the text, so the key block runs to the very end.
   */
  static JSONArray parseQuestions(String raw) throws Exception {
    Map<Integer, String> answerMap = new HashMap<>();
    String text = raw == null ? "" : raw.replace("\r", "");
    // A trailing answer-key block maps question numbers to option letters and is cut from the text;
    // its heading is followed by a number, so a "Kunci jawaban: B" under a question is not one.
    Matcher keyBlock = Pattern.compile("(?is)(?:^|\\n)\\s*(?:kunci\\s+jawaban|answer\\s+key)\\s*[:\\-]?(?=\\s*\\d)([\\s\\S]*?)$").matcher(text);
    if (keyBlock.find()) {
      String tail = keyBlock.group(1);
      // Each key entry is a 1-3 digit number, an optional separator and one or two letters. " 1.
      // B, 2) c" gives {1=B, 2=C}. A repeated number keeps its last letter.
      Matcher km = Pattern.compile("(?i)(?:^|\\s|[,;])\\s*(\\d{1,3})\\s*[.)\\-:]?\\s*([A-Z]{1,2})\\b").matcher(tail);
      while (km.find()) answerMap.put(Integer.parseInt(km.group(1)), km.group(2).toUpperCase(Locale.ROOT));
      // The text is cut where the key block starts, so its lines are not read as questions or
      // options.
      text = text.substring(0, keyBlock.start()) + "\n";
    }
    // Options written on one line are split onto their own lines.
    text = text.replace('\u00a0', ' ').replaceAll("[ \\t]+\\n", "\n")
      .replaceAll("\\s+([A-Z]{1,2})\\s*[.)]\\s+(?=\\S)", "\n$1. ");
    String[] lines = text.split("\\n+");
    JSONArray out = new JSONArray();
    Draft q = null;
    // "Soal 3) Apa ..." and "3. Apa ..." both start question 3 with "Apa ..." as the first prompt
    // line.
    Pattern question = Pattern.compile("(?i)^(?:soal\\s*)?(\\d{1,3})\\s*[.)\\-:]\\s*(.+)$");
    Pattern option = Pattern.compile("(?i)^([A-Z]{1,2})\\s*[.)\\-:]\\s*(.+)$");
    Pattern key = Pattern.compile("(?i)^(?:kunci(?:\\s+jawaban)?|jawaban\\s*benar|answer)\\s*[:=\\-]\\s*([A-Z]{1,2})\\b");
    Pattern model = Pattern.compile("(?i)^(?:pedoman(?:\\s*koreksi)?|jawaban\\s*esai|model\\s*answer)\\s*[:=\\-]\\s*(.+)$");
    for (String source : lines) {
      String line = source.trim();
      if (line.isEmpty()) continue;
      Matcher m = question.matcher(line);
      // The question test runs first, so any numbered line starts a new draft. Lines before the
      // first question are dropped because q is still null.
      if (m.matches()) {
        if (q != null) addDraft(out, q, answerMap);
        q = new Draft(Integer.parseInt(m.group(1)), m.group(2));
      } else if (q != null) {
        m = option.matcher(line);
        if (m.matches()) q.options.add(m.group(2).trim());
        else {
          m = key.matcher(line);
          // find with a ^ anchor matches only at the line start. Only the first letter code is
          // kept, and the rest of the line is ignored.
          if (m.find()) q.key = m.group(1).toUpperCase(Locale.ROOT);
          else {
            m = model.matcher(line);
            if (m.matches()) {
              if (q.model.length() > 0) q.model.append('\n');
              q.model.append(m.group(1));
            } else {
              if (q.prompt.length() > 0) q.prompt.append('\n');
              q.prompt.append(line);
            }
          }
        }
      }
    }
    // The last draft has no next question line to flush it, so it is added here.
    if (q != null) addDraft(out, q, answerMap);
    if (out.length() == 0) {
      throw new IllegalArgumentException("Format soal belum dikenali. Gunakan nomor seperti ‘1. …’, pilihan ‘A. …’, dan ‘Kunci: B’ bila perlu.");
    }
    if (out.length() > 200) {
      throw new IllegalArgumentException("File berisi lebih dari 200 soal. Pecah menjadi beberapa CBT.");
    }
    return out;
  }

  // Two or more options make a multiple-choice question, otherwise an essay.
  private static void addDraft(JSONArray out, Draft d, Map<Integer, String> answerMap) throws Exception {
    String prompt = d.prompt.toString().trim();
    if (prompt.isEmpty()) return;
    JSONObject q = new JSONObject().put("prompt", prompt).put("points", 1).put("media", new JSONArray());
    if (d.options.size() >= 2) {
      JSONArray opts = new JSONArray();
      for (int i = 0; i < Math.min(50, d.options.size()); i++) opts.put(d.options.get(i));
      String key = d.key.isEmpty() ? answerMap.getOrDefault(d.number, "A") : d.key;
      q.put("kind", "mc").put("options", opts)
        .put("correctIndex", Math.min(Math.max(0, letterIndex(key)), opts.length() - 1))
        .put("modelAnswer", "");
    } else {
      q.put("kind", "essay").put("options", new JSONArray()).put("correctIndex", 0)
        .put("modelAnswer", d.model.toString().trim());
    }
    out.put(q);
  }

  // Converts an option letter (A, B, ..., AA) to a zero-based index.
  private static int letterIndex(String s) {
    String clean = s == null ? "" : s.toUpperCase(Locale.ROOT).replaceAll("[^A-Z]", "");
    if (clean.isEmpty()) return 0;
    int n = 0;
    // Letters count in base 26 with A = 1. "AA" gives 1 * 26 + 1 = 27, which returns index 26, and
    // "B" returns 1.
    for (char c : clean.toCharArray()) n = n * 26 + (c - 'A' + 1);
    return Math.max(0, n - 1);
  }

  /**
   * Reads DISPLAY_NAME through the content resolver. A failed query, a missing column or a null
   * value falls back to "dokumen".
   */
  private static String fileName(Context context, Uri uri) {
    String name = "dokumen";
    try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
      if (c != null && c.moveToFirst()) {
        int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (i >= 0) name = c.getString(i);
      }
    } catch (Exception ignored) {}
    return name == null ? "dokumen" : name;
  }

  /**
   * A null or blank exception message is replaced with a general import error.
   */
  private static String friendly(Throwable e) {
    String m = e == null ? "" : e.getMessage();
    return m == null || m.trim().isEmpty() ? "Dokumen belum dapat diimpor." : m;
  }

  /**
   * Holds one numbered question while its following lines are read. An empty key means no inline
   * key was found, and number is used to look the answer up in the key block.
   */
  private static final class Draft {
    final int number;
    final StringBuilder prompt = new StringBuilder();
    final ArrayList<String> options = new ArrayList<>();
    final StringBuilder model = new StringBuilder();
    String key = "";

    Draft(int n, String first) {
      number = n;
      prompt.append(first == null ? "" : first.trim());
    }
  }
}
