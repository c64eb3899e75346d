/*
 * Stand-in for the PDF renderer, whose native PDF code Robolectric lacks: shadows of PdfRenderer
 * and PdfRenderer.Page with only what PdfPagePicker and Main call. It reads the file it is given:
 * the page count is the number of page objects (/Type /Page) in its bytes, and a page's size is
 * its /MediaBox (US Letter, 612×792, when it has none). render draws one plain outline of the
 * page on the bitmap as the caller filled it. Registered under shadows= in robolectric.properties.
 */
package local.fieldreview.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class PdfRendererStandIn {
  private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
  private static final Pattern MEDIA_BOX = Pattern.compile(
      "/MediaBox\\s*\\[\\s*([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s*\\]");

  @RealObject private PdfRenderer real;
  private ParcelFileDescriptor input;
  private final List<int[]> sizes = new ArrayList<>();

  @Implementation protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    this.input = input;
    String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(),
        StandardCharsets.ISO_8859_1);
    Matcher page = PAGE.matcher(text);
    while (page.find()) {
      // The page's own object runs from its "obj" to its "endobj".
      int start = Math.max(0, text.lastIndexOf(" obj", page.start()));
      int end = text.indexOf("endobj", page.end());
      Matcher box = MEDIA_BOX.matcher(text).region(start, end < 0 ? text.length() : end);
      sizes.add(box.find()
          ? new int[] {Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
              Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))}
          : new int[] {612, 792});
    }
  }

  @Implementation protected int getPageCount() {
    return sizes.size();
  }

  @Implementation protected PdfRenderer.Page openPage(int index) {
    if (index < 0 || index >= sizes.size()) throw new IllegalArgumentException("Invalid page index");
    return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
  }

  @Implementation protected void close() {
    try { input.close(); } catch (IOException ignored) { }
  }

  @Implements(PdfRenderer.Page.class)
  public static class PageStandIn {
    private int[] size;

    @Implementation protected void __constructor__(PdfRenderer renderer, int index) {
      size = ((PdfRendererStandIn) Shadow.extract(renderer)).sizes.get(index);
    }

    @Implementation protected int getWidth() {
      return size[0];
    }

    @Implementation protected int getHeight() {
      return size[1];
    }

    @Implementation protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {
      Paint outline = new Paint();
      outline.setStyle(Paint.Style.STROKE);
      outline.setColor(Color.GRAY);
      new Canvas(bitmap).drawRect(0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1, outline);
    }

    @Implementation protected void close() {
    }
  }
}
