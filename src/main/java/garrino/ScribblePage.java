package garrino;

import com.lowagie.text.pdf.PdfContentByte;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** One scribbled page of scribble.irx: its page id and the pen strokes drawn on it */
public class ScribblePage {
    
    /**
     * Used as a page number for the source pdf, so a value outside its page range has nothing to
     * draw on.
     */
    int nPageId; //1-based page number in the source pdf
    
    ArrayList arrStrokes; //parsed strokes of this page
    
    /** One stroke: colour as written in the xml, pen width and x,y pairs from the top-left corner */
    static class Stroke {
        String strColor;
        float fPenWidth;
        float[] arrPoints;
    }
    
    /** Parses a page element; a non-numeric id or pen width throws, which fails the whole parse */
    public ScribblePage(Element elPage) {
        this.nPageId = Integer.parseInt(elPage.getAttribute("id").trim());
        this.arrStrokes = new ArrayList();
        
        // getElementsByTagName searches all descendants, so strokes are found whether or not a
        // strokes wrapper encloses them.
        NodeList nodeStrokes = elPage.getElementsByTagName("stroke");
        for (int nStroke = 0; nStroke < nodeStrokes.getLength(); nStroke++) {
            Element elStroke = (Element) nodeStrokes.item(nStroke);
            Stroke stroke = new Stroke();
            stroke.strColor = elStroke.getAttribute("color");
            stroke.fPenWidth = Float.parseFloat(elStroke.getAttribute("penwidth"));
            
            //points: numbers separated by commas or white space, taken two at a time as x,y
            NodeList nodePoints = elStroke.getElementsByTagName("points");
            String strPoints = nodePoints.getLength() > 0 ? nodePoints.item(0).getTextContent().trim() : "";
            // An empty string splits to one empty value that parseFloat would reject, so a stroke
            // without points gets a zero-length array instead.
            String[] arrValues = strPoints.length() > 0 ? strPoints.split("[,\\s]+") : new String[0];
            // An odd trailing value is dropped, e.g. five values keep four, so points always come
            // in whole x,y pairs.
            stroke.arrPoints = new float[arrValues.length - arrValues.length % 2];
            for (int i = 0; i < stroke.arrPoints.length; i++)
                stroke.arrPoints[i] = Float.parseFloat(arrValues[i]);
            arrStrokes.add(stroke);
        }
    }
    
    /** Draws the strokes onto cb; fTop and fLeft are the crop box's top and left,
     *  mapColors (may be null) maps a stroke colour to the colour to draw it in */
    public void AddScribbles(PdfContentByte cb, float fTop, float fLeft, HashMap mapColors) {
        for (int nStroke = 0; nStroke < arrStrokes.size(); nStroke++) {
            Stroke stroke = (Stroke) arrStrokes.get(nStroke);
            // moveTo needs the first pair, so strokes without points are skipped rather than
            // drawn.
            if (stroke.arrPoints.length == 0)
                continue;
            
            String strColor = stroke.strColor;
            // Lookup is by the exact colour text, so "#ff0000" does not match a "#FF0000" key.
            if (mapColors != null && mapColors.containsKey(strColor))
                strColor = (String) mapColors.get(strColor);
            
            // A colour that Color.decode cannot read throws and stops drawing the page.
            cb.setColorStroke(Color.decode(strColor));
            cb.setLineWidth(stroke.fPenWidth);
            //Iliad measures y downward from the top, pdf upward from the bottom
            cb.moveTo(fLeft + stroke.arrPoints[0], fTop - stroke.arrPoints[1]);
            // i + 1 stays in range because the point count is always even.
            for (int i = 2; i < stroke.arrPoints.length; i += 2)
                cb.lineTo(fLeft + stroke.arrPoints[i], fTop - stroke.arrPoints[i + 1]);
            cb.stroke();
        }
    }
}
