/*
 * Exercises ScribbleMerger.Merge end to end against a small iRex-style folder that makeFolder
 * rebuilds in a fresh temporary directory before each test. Each test runs one merge mode, then
 * reads the resulting pdf back with PdfReader. It then searches the raw page content streams for
 * the colour, width, moveto and lineto operators that ScribblePage.AddScribbles writes. Expected y
 * values are the crop box top minus the stroke's y, and x is unchanged because the A4 box starts
 * at 0. Failure cases check both the false return and that the source folder is left as it was.
 */
package garrino;

import static org.junit.Assert.*;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScribbleMergerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File dir;

    /** An iRex folder: a 3-page A4 Book.pdf, its manifest, and red strokes on pages 3 and 1 (in that order) */
    @Before
    public void makeFolder() throws Exception {
        dir = tmp.newFolder("book");
        Document document = new Document(PageSize.A4);
        PdfWriter.getInstance(document, new FileOutputStream(new File(dir, "Book.pdf")));
        document.open();
        for (int nPage = 1; nPage <= 3; nPage++) {
            document.newPage();
            document.add(new Paragraph("Page " + nPage));
        }
        document.close();
        write("manifest.xml", "<package><metadata><startpage>Book.pdf</startpage></metadata></package>");
        // Page 3 is listed before page 1 so the scribble-pages-only test can see that output
        // follows xml order; page 1's points mix commas and spaces to exercise the point splitter.
        write("scribble.irx", "<scribble><pages>"
            + "<page id=\"3\"><strokes><stroke color=\"#FF0000\" penwidth=\"3\">"
            + "<points>100,100 200,150</points></stroke></strokes></page>"
            + "<page id=\"1\"><strokes><stroke color=\"#FF0000\" penwidth=\"3\">"
            + "<points>10, 20, 30, 40</points></stroke></strokes></page>"
            + "</pages></scribble>");
    }

    void write(String strName, String strText) throws Exception {
        Files.write(new File(dir, strName).toPath(), strText.getBytes("UTF-8"));
    }

    static String content(String strPdf, int nPage) throws Exception {
        // ISO-8859-1 maps every byte to one char, so the content stream's operators can be
        // searched as plain text.
        return new String(new PdfReader(strPdf).getPageContent(nPage), "ISO-8859-1");
    }

    String out(String strName) {
        return new File(tmp.getRoot(), strName).getPath();
    }

    @Test
    public void mergeAllPagesDrawsStrokesOnScribbledPages() throws Exception {
        // The output name is given without an extension, and the pdf is expected at out.pdf.
        assertTrue(ScribbleMerger.Merge(dir.getPath(), out("out"), 'n', new HashMap()));
        String strPdf = out("out.pdf");
        assertEquals(3, new PdfReader(strPdf).getNumberOfPages());
        //y is measured down from the crop box top (842 on A4)
        String strPage3 = content(strPdf, 3);
        // Red #FF0000 becomes "1 0 0 RG"; point (100,100) gives 842 - 100 = 742 and (200,150)
        // gives 842 - 150 = 692.
        assertTrue(strPage3, strPage3.contains("1 0 0 RG") && strPage3.contains("3 w")
            && strPage3.contains("100 742 m") && strPage3.contains("200 692 l"));
        // Page 1's first point (10,20) maps to 10, 842 - 20 = 822.
        assertTrue(content(strPdf, 1).contains("10 822 m"));
        // Page 2 has no strokes, so no stroke colour is ever set on it.
        assertFalse(content(strPdf, 2).contains(" RG"));
    }

    @Test
    public void scribblePagesOnlyFollowsXmlOrderWithFooter() throws Exception {
        assertTrue(ScribbleMerger.Merge(dir.getPath(), out("s.pdf"), 's', null));
        String strPdf = out("s.pdf");
        assertEquals(2, new PdfReader(strPdf).getNumberOfPages());
        // Source page 3 comes first, with a footer giving its source page number out of the source
        // page count.
        assertTrue(content(strPdf, 1).contains("(3 / 3)") && content(strPdf, 1).contains("100 742 m"));
        assertTrue(content(strPdf, 2).contains("(1 / 3)"));
    }

    @Test
    public void colourArgumentRecoloursStrokes() throws Exception {
        HashMap mapColors = new HashMap();
        mapColors.put("#FF0000", "#0000FF");
        assertTrue(ScribbleMerger.Merge(dir.getPath(), out("blue"), 'n', mapColors));
        String strPage3 = content(out("blue.pdf"), 3);
        // Color.decode of the mapped #0000FF gives "0 0 1 RG", and the original red must not
        // appear at all.
        assertTrue(strPage3, strPage3.contains("0 0 1 RG") && !strPage3.contains("1 0 0 RG"));
    }

    @Test
    public void newIRexFolderHoldsManifestAndThePdfItNames() throws Exception {
        assertTrue(ScribbleMerger.Merge(dir.getPath(), out("copy"), 'm', null));
        String strPdf = ScribbleMerger.getPdfFromIRexFolder(out("copy") + File.separator);
        assertEquals(new File(out("copy"), "Book.pdf").getPath(), strPdf);
        assertTrue(content(strPdf, 3).contains("100 742 m"));
    }

    @Test
    public void overwriteDrawsIntoFolderPdfAndDeletesScribbles() throws Exception {
        assertTrue(ScribbleMerger.Merge(dir.getPath(), null, 'e', null));
        assertFalse(new File(dir, "scribble.irx").exists());
        assertTrue(content(new File(dir, "Book.pdf").getPath(), 3).contains("100 742 m"));
    }

    @Test
    public void replaceTurnsFolderIntoMergedPdf() throws Exception {
        assertTrue(ScribbleMerger.Merge(dir.getPath(), null, 'r', null));
        assertTrue(dir.isFile());
        assertEquals(3, new PdfReader(dir.getPath()).getNumberOfPages());
        assertTrue(content(dir.getPath(), 3).contains("100 742 m"));
        //the folder named as "." from inside it
        dir.delete();
        makeFolder();
        assertTrue(ScribbleMerger.Merge(dir.getPath() + File.separator + ".", null, 'r', null));
        assertTrue(dir.isFile());
    }

    @Test
    public void failedMergeLeavesFolderAsItWas() throws Exception {
        // A non-numeric page id makes Integer.parseInt throw in the ScribblePage constructor,
        // which fails the whole parse.
        write("scribble.irx", "<scribble><page id=\"x\"/></scribble>");
        byte[] arrPdf = Files.readAllBytes(new File(dir, "Book.pdf").toPath());
        assertFalse(ScribbleMerger.Merge(dir.getPath(), null, 'e', null));
        assertFalse(ScribbleMerger.Merge(dir.getPath(), null, 'r', null));
        assertTrue(dir.isDirectory() && new File(dir, "scribble.irx").exists());
        assertArrayEquals(arrPdf, Files.readAllBytes(new File(dir, "Book.pdf").toPath()));
    }

    @Test
    public void invalidInputsReturnFalse() throws Exception {
        // The rejected cases, in turn, are an output equal to the input folder, a page id beyond
        // the pdf's three pages, a manifest naming a pdf absent from the folder, and no scribble
        // file.
        assertFalse(ScribbleMerger.Merge(dir.getPath(), dir.getPath(), 'n', null));
        write("scribble.irx", "<scribble><page id=\"5\"/></scribble>");
        assertFalse(ScribbleMerger.Merge(dir.getPath(), out("beyond"), 's', null));
        write("manifest.xml", "<package><startpage>Missing.pdf</startpage></package>");
        assertFalse(ScribbleMerger.Merge(dir.getPath(), out("missing"), 'n', null));
        new File(dir, "scribble.irx").delete();
        assertFalse(ScribbleMerger.Merge(dir.getPath(), out("none"), 'n', null));
    }
}
