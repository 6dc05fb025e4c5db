package garrino;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScribbleMerger {
    
    String strPdfSource;
    String strScribbleXmlPath;
    
    HashMap mapColors;
    
    ArrayList arrScribblePages; //parsed xml version
    HashMap mapScribblePages; //hashmap with page ID as key
        
    public ScribbleMerger(String strPdfSource, String strScribbleXmlPath) {
        this.strPdfSource = strPdfSource;
        this.strScribbleXmlPath = strScribbleXmlPath;
        this.arrScribblePages = new ArrayList();
        this.mapScribblePages = new HashMap();
                
        this.mapColors = null;
    }

    public boolean Merge(String strOutput, HashMap mapColors, boolean bScribblePagesOnly) {
        if(strOutput==null)
            return false;
        
        this.mapColors = mapColors;
        
        if (strOutput.toLowerCase().endsWith(".pdf")==false)
            strOutput = strOutput + ".pdf";
        
        // The extension is added before this comparison, so an output of "doc" is compared as
        // "doc.pdf"; the check only matches exact path strings.
        if (strOutput.equals(strPdfSource)) { //TODO little hacky
            return false;
        }
        
        // Parsing runs before merging, and a parse failure stops the merge before any output file
        // is created.
        if (ParseXml()==false || MergeScribbles(strOutput, bScribblePagesOnly)==false) {
            return false;
        }
        return true; //scribbles successfully merged
    }
    
    /** Parses a valid scribble/stylus xml-file and creates the ScribblePages */
    protected boolean ParseXml() {
        // Both collections are cleared so a repeated parse does not keep pages from an earlier
        // run.
        arrScribblePages.clear();
        mapScribblePages.clear();
        try {
            File file = new File(strScribbleXmlPath);
            if (!file.exists()) //file does not exist
                return false;
            
            // Get the Document Builder
	    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    	// no external entities or DTDs
	    	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    	dbf.setExpandEntityReferences(false);
	    	DocumentBuilder db = dbf.newDocumentBuilder();
	    	
            // Parse and normalize the XML Structure
            Document doc = db.parse(file);
	        doc.getDocumentElement().normalize();
	        
	        NodeList nodePages = doc.getElementsByTagName("page");
	        int nPageCount = nodePages.getLength();
	        arrScribblePages.ensureCapacity(nPageCount);
	        
	        for (int nScribblePage = 0; nScribblePage < nPageCount; nScribblePage++) {
                Node nodePage = nodePages.item(nScribblePage);
                // Skipping non-element nodes keeps the Element cast below from failing.
                if(nodePage==null || nodePage.getNodeType()!=Node.ELEMENT_NODE)
                    continue;
                Element elPage = (Element) nodePage;
                
                //scribblepage created here
                ScribblePage sp = new ScribblePage(elPage);
                arrScribblePages.add(sp);
                // Map keys are Integer page ids; a duplicate id replaces the earlier map entry,
                // while the list keeps both, so scribble-only output then holds that page twice.
                mapScribblePages.put(new Integer(sp.nPageId), sp);
            }
        } catch (Exception e) {
            // If anything have gone wrong, lets see what was wrong.
            e.printStackTrace();
            return false;
        }
        
        return true; //scribbles parsed successfully
    }
    
    /** Loads the source pdf and merges the scribbles on top to it.
     *	@param bScribblePagesOnly defines if all pages or only scribble pages shall be in the output
     *	@return success
     */
    protected boolean MergeScribbles(String strPdfDestination, boolean bScribblePagesOnly) {
	    
	    // we create a reader for source pdf
	    FileOutputStream osDestination = null;
	    try {
	        PdfReader reader = new PdfReader(strPdfSource);
	        
	        int nPageCount = reader.getNumberOfPages();
	        
	        //retrieve correct pagesize from first page
	        Rectangle rSize = reader.getPageSize(1);
	        float fWidth = rSize.width();
	        
	        // we create a document and a writer
	        com.lowagie.text.Document document =
            	new com.lowagie.text.Document(rSize,0,0,0,0);
	        PdfWriter writer = PdfWriter.getInstance(document, osDestination = new FileOutputStream(strPdfDestination));
	        
	        // we open the document
	        document.open();
	        
	        PdfContentByte cb = writer.getDirectContent();
	        //used to import pages from source pdf
	        PdfImportedPage pageOrg = null;
	        
	        // In this mode output page order follows the order of page elements in the XML, not
	        // source page order.
	        if(bScribblePagesOnly) { //Loop over Scribblepages and create pdf
                for(int nPage = 0; nPage < arrScribblePages.size(); nPage++)
                {
                    ScribblePage spPage = (ScribblePage)arrScribblePages.get(nPage);
                    //new page
                    document.newPage();
                    // Page ids from the scribble XML are used directly as 1-based source page
                    // numbers; an id of 0 or above the source page count makes the import throw,
                    // and the whole merge returns false.
                    pageOrg = writer.getImportedPage(reader, spPage.nPageId);
                    
                    cb.addTemplate(pageOrg, 0.0f, 0.0f);
                    //Iliad and Itext use different coordinate systems => height neccessary
                    Rectangle rectCropBox = reader.getCropBox(spPage.nPageId);
                    // The crop box top and left are passed so scribble coordinates, measured from
                    // the top-left corner of the visible area, can be mapped into PDF space, which
                    // grows upward from the bottom-left.
                    spPage.AddScribbles(cb,rectCropBox.top(),rectCropBox.left(), mapColors);
                    
                    BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA,BaseFont.CP1252,BaseFont.NOT_EMBEDDED);
                    
                    cb.beginText();
                    cb.setFontAndSize(bf, 11);
                    // The footer shows the original page number over the source total, e.g. "7 /
                    // 120", centred 10 points above the bottom edge, so extracted pages can be
                    // traced back.
                    cb.showTextAligned(PdfContentByte.ALIGN_CENTER,""+spPage.nPageId+" / " + nPageCount,fWidth/2,10.0f,0);
                    cb.endText();
                }
	        } else { //Loop over pages of source and create pdf
	            // Every source page is copied; pages without an entry in the map are copied
	            // unchanged.
	            for (int nPage = 1; nPage <= reader.getNumberOfPages(); nPage++) {
                    ScribblePage spPage = (ScribblePage)mapScribblePages.get(new Integer(nPage));
                    //new page
                    document.newPage();
                    pageOrg = writer.getImportedPage(reader, nPage);
                    
                    cb.addTemplate(pageOrg, 0.0f, 0.0f);
                    //NOTE: Iliad and Itext use different coordinate systems => height needed
                    Rectangle rectCropBox = reader.getCropBox(nPage);
                    
                    if (spPage!=null) //scribble on this page
                        spPage.AddScribbles(cb,rectCropBox.top(),rectCropBox.left(), mapColors);
                }
	        }
	        
	        // we close the document
	        document.close();
	        reader.close();
	    } catch (Exception de) {
	        de.printStackTrace();
	        try { if (osDestination!=null) osDestination.close(); } catch (IOException ioe) {}
	        return false;
	    }
	    return true;
	}
	
	/** Proceeds full merging for an IRex folder */
	static boolean Merge(String strInputPath, String strOutputPath, char cMergeType, HashMap mapColors) {
	    File fileInput = new File(strInputPath);
	    
	    // A valid input is an existing directory holding both manifest.xml and scribble.irx.
	    if (fileInput==null || fileInput.exists()==false || fileInput.isDirectory()==false || 
	        new File(fileInput.getAbsoluteFile()+File.separator+"manifest.xml").exists()==false ||
	        new File(fileInput.getAbsoluteFile()+File.separator+"scribble.irx").exists()==false){
	        System.err.println("Invalid input.");
	        return false;
	    }
	    
	    String strSourceDir = fileInput.getAbsolutePath()+File.separator;
	    String strPdfSource = getPdfFromIRexFolder(strSourceDir);
	    if(strPdfSource==null || new File(strPdfSource).exists()==false) {
	        System.err.println("error: input pdf-file not found");
	        return false;
	    }
	    String strXmlSourceIrx = strSourceDir + "scribble.irx";
	    
	    String strXmlSourceString;
	    //scribble.irx is used directly as scribble source
	    if (new File(strXmlSourceIrx).exists())
	        strXmlSourceString = strXmlSourceIrx;
	    else {
	        System.err.println("error: no scribble file found");
	        return false;
	    }
	    
	    //Merge...
	    ScribbleMerger merger = new ScribbleMerger(strPdfSource,strXmlSourceString);
	    boolean bMergeResult = false;
	    
	    // 'n' and 's' write one PDF file, 's' with scribbled pages only; 'm' builds a new folder
	    // holding the manifest and the merged PDF.
	    if(cMergeType=='n' || cMergeType=='m' || cMergeType =='s') {
	            File fileDestination = new File(strOutputPath);
	            if(fileDestination==null || fileDestination.equals(fileInput)) { //TODO little hacky
	                System.err.println("error: invalid output");
	                return false;
	            }
	            String strDestination = fileDestination.getAbsolutePath();
	            
	            if (cMergeType=='m') { //"normal" merge into an Iliad-dir
	                strDestination += File.separator;
	                // mkdirs returns false if the folder already exists, so 'm' refuses to write
	                // into an existing directory.
	                if(fileDestination.mkdirs()==false) { //create dir
	                    System.err.println("error: creating output dir failed");
	                    return false;
	                }
	                //copy manifest for new irex
	                if (copyFile(strSourceDir+"manifest.xml", strDestination+"manifest.xml")==false)
	                    return false;
	                
	                // Inside the new folder the PDF keeps the source's name, which the copied
	                // manifest names.
	                String strOutputFile = strDestination + new File(strPdfSource).getName();
	                bMergeResult = merger.Merge(strOutputFile,mapColors,false);
	            } else { //Merge output to non-iliad dir; single file
	                bMergeResult = merger.Merge(strDestination,mapColors,cMergeType=='s');
	            }
	    } else if(cMergeType=='e') { //Merge, overwrite pdf file, delete scribble.xml
	            try {
	                // Merging goes to a temporary file first, because the source PDF is still
	                // being read while the output is written.
	                File tempFile = File.createTempFile("merge",".pdf");
	                bMergeResult = merger.Merge(tempFile.getAbsolutePath(),mapColors,false);
	                
	                // Only a successful merge overwrites the source PDF, and only a successful copy
	                // removes the scribble files.
	                if (bMergeResult)
	                    bMergeResult = copyFile(tempFile.getAbsolutePath(),strPdfSource);
	                if (bMergeResult) {
	                    new File(strSourceDir+"scribble.irx").delete();
	                    new File(strSourceDir+"scribble.xml").delete();
	                }
	                tempFile.delete();
	            } catch(IOException ioe) {ioe.printStackTrace();}
	    } else if(cMergeType=='r') { //Merge, overwrite pdf file, delete irx-dir
	            // A path such as "." names the folder in a form that cannot be deleted, so it is
	            // normalized first.
	            fileInput = fileInput.toPath().toAbsolutePath().normalize().toFile();
	            try {
	                File tempFile = File.createTempFile("merge",".pdf");
	                bMergeResult = merger.Merge(tempFile.getAbsolutePath(),mapColors,false);
	                
	                // After a successful merge the input folder is removed, then the merged PDF is
	                // written to the folder's own path as a single file; either failing fails the merge.
	                if (bMergeResult)
	                    bMergeResult = deleteDirectory(fileInput)
	                        && copyFile(tempFile.getAbsolutePath(),fileInput.getAbsolutePath());
	                tempFile.delete();
	            } catch(IOException ioe){
	                ioe.printStackTrace();
	            }
	    }
	    // Unknown merge types fall through and return false without writing anything.
	    return bMergeResult;
	}
	
	/** Command line: <n|m|s|e|r> <iRex folder> [<output>] [#RRGGBB=#RRGGBB ...] */
	public static void main(String[] args) {
	    char cMergeType = args.length > 0 && args[0].length() == 1 ? args[0].charAt(0) : ' ';
	    boolean bNeedsOutput = "nms".indexOf(cMergeType) >= 0;
	    int nFirstColor = bNeedsOutput ? 3 : 2;
	    boolean bValid = "nmser".indexOf(cMergeType) >= 0 && args.length >= nFirstColor;
	    //each FROM=TO argument maps a stroke colour of scribble.irx to the colour to draw it in
	    HashMap mapColors = new HashMap();
	    for (int i = nFirstColor; bValid && i < args.length; i++) {
	        String[] arrColor = args[i].split("=");
	        bValid = arrColor.length == 2;
	        if (bValid)
	            mapColors.put(arrColor[0], arrColor[1]);
	    }
	    if (!bValid) {
	        System.err.println("usage: java -jar scribblemerger.jar <n|m|s|e|r> <iRex folder> [<output>] [#RRGGBB=#RRGGBB ...]");
	        System.exit(1);
	    }
	    System.exit(Merge(args[1], bNeedsOutput ? args[2] : null, cMergeType, mapColors) ? 0 : 1);
	}
	
	/** copyfile helper, returns success */
	protected static boolean copyFile(String strSource, String strDest)
	{
		try (FileChannel srcChannel = new FileInputStream(strSource).getChannel();
		     FileChannel dstChannel = new FileOutputStream(strDest).getChannel()) {
		    // One transferFrom call copies from position 0 up to the source size; both channels are
		    // closed even when it fails.
		    dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
		    return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/** deletes recursive folder, helper */
	protected static boolean deleteDirectory(File path)
	{
	    if (path.exists()) {
	    	// Symbolic links to directories are followed and their contents deleted too.
	    	File[] files = path.listFiles();
	    	for(int i=0; i<files.length; i++) {
	    		if(files[i].isDirectory())
	    			deleteDirectory(files[i]);
	    		else files[i].delete();
	    	}
	    }
	    // Returns false if the folder could not be deleted, for example when an entry inside it
	    // was not removed.
	    return path.delete();
	}
	
	/** Parses the manifest to retrieve used pdf filename */
	protected static String getPdfFromIRexFolder(String strSourceDir) {
	    String strManifestSource = strSourceDir + "manifest.xml";
	    String strPdfSource = null;
		try {
			File fileManifest = new File(strManifestSource);
	    	// Get the Document Builder
	    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    	// no external entities or DTDs
	    	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    	dbf.setExpandEntityReferences(false);
	    	DocumentBuilder db = dbf.newDocumentBuilder();
	    	
	        // Parse and normalize the XML Structure
	        Document doc = db.parse(fileManifest);
		    doc.getDocumentElement().normalize();
		    
		    NodeList nlstStartPage = doc.getElementsByTagName("startpage");
		    // The manifest must contain exactly one startpage element, whose text is the PDF file
		    // name relative to the folder.
		    if (nlstStartPage.getLength()!=1)
		        return null;
		    
		    Element elStartPage = (Element) nlstStartPage.item(0);
		    if(elStartPage.getFirstChild() != null)  
		        strPdfSource = elStartPage.getFirstChild().getNodeValue();
		} catch(Exception e) {
		    e.printStackTrace();
		    return null;
		}
		// If startpage has no text, the path becomes the folder path plus "null", which fails the
		// existence check below.
		strPdfSource = strSourceDir + strPdfSource;
		if (new File(strPdfSource).exists()==false)
		    //pdf not found
		    return null;
		return strPdfSource;
	}
}
