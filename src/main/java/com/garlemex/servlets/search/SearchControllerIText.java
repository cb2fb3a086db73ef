package com.garlemex.servlets.search;

import com.garlemex.login.AccessException;
import com.garlemex.login.LoginException;
import com.garlemex.servlets.AppException;
import com.garlemex.servlets.search.beans.ISearchBean;
import com.garlemex.util.GridList;
import com.garlemex.util.OrderedTable;
import com.garlemex.util.Utils;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Abstract controller that renders search results as a PDF table with iText. It uses the inherited
 * getResults and beanName to find what to render.
 */
public abstract class SearchControllerIText extends SearchController {

  Logger log = Logger.getLogger(this.getClass());

  //ITEXT CONSTANTS
  //track fonts
  protected static final Font FONT_ITEM = FontFactory.getFont(FontFactory.HELVETICA, 6, Font.NORMAL, new Color(0x00, 0x00, 0x00));
  /**
   * White text, readable only on the black COLOR_TITLE_BG set on the header layouts.
   */
  protected static final Font FONT_HEADER = FontFactory.getFont(FontFactory.HELVETICA, 6, Font.BOLD, new Color(0xff, 0xff, 0xff));
  /**
   * Used only to size the placeholder phrases inside the layout templates.
   */
  protected static final Font FONT_TINY = FontFactory.getFont(FontFactory.HELVETICA, 1, Font.NORMAL, new Color(0x00, 0x00, 0x00));

  //track color shades
  protected static final Color COLOR_TITLE_BG = new Color(0x00, 0x00, 0x00);

  //DEFAULT CELL LAYOUTS
  //	track default cell and header cell layouts
  protected static final Cell DEFAULT_CELL_LAYOUT_LEFT = new Cell();
  static {
    DEFAULT_CELL_LAYOUT_LEFT.setBorder(Table.ALIGN_BASELINE | Table.LEFT | Table.RIGHT | Table.TOP);
    DEFAULT_CELL_LAYOUT_LEFT.setHorizontalAlignment(Cell.ALIGN_LEFT);
    try {
      // The empty phrase in the 1-point font keeps the template's own content as small as
      // possible. The exception is ignored, so class loading never fails here.
      DEFAULT_CELL_LAYOUT_LEFT.addElement(new Phrase("", FONT_TINY));
    } catch (BadElementException bee) {
    }
  }
  /**
   * This is an alias, not a copy: both names refer to one Cell, so changing either changes both.
   */
  protected static final Cell DEFAULT_CELL_LAYOUT = DEFAULT_CELL_LAYOUT_LEFT;

  protected static final Cell DEFAULT_CELL_LAYOUT_RIGHT = new Cell();
  static {
    DEFAULT_CELL_LAYOUT_RIGHT.setBorder(Table.ALIGN_BASELINE | Table.LEFT | Table.RIGHT | Table.TOP);
    DEFAULT_CELL_LAYOUT_RIGHT.setHorizontalAlignment(Cell.ALIGN_RIGHT);
    try {
      DEFAULT_CELL_LAYOUT_RIGHT.addElement(new Phrase("", FONT_TINY));
    } catch (BadElementException bee) {
    }
  }
  protected static final Cell DEFAULT_CELL_LAYOUT_CENTER = new Cell();
  static {
    DEFAULT_CELL_LAYOUT_CENTER.setBorder(Table.ALIGN_BASELINE | Table.LEFT | Table.RIGHT | Table.TOP);
    DEFAULT_CELL_LAYOUT_CENTER.setHorizontalAlignment(Cell.ALIGN_CENTER);
    try {
      DEFAULT_CELL_LAYOUT_CENTER.addElement(new Phrase("", FONT_TINY));
    } catch (BadElementException bee) {
    }
  }
  protected static final Cell DEFAULT_HEADER_LAYOUT_LEFT = new Cell();
  static {
    DEFAULT_HEADER_LAYOUT_LEFT.setBorder(Table.ALIGN_BASELINE | Table.LEFT | Table.RIGHT | Table.TOP);
    DEFAULT_HEADER_LAYOUT_LEFT.setBackgroundColor(COLOR_TITLE_BG);
    DEFAULT_HEADER_LAYOUT_LEFT.setBorderColor(new Color(0xff, 0xff, 0xff));
    // Cells added while this layout is the default count as header cells.
    DEFAULT_HEADER_LAYOUT_LEFT.setHeader(true);
    DEFAULT_HEADER_LAYOUT_LEFT.setHorizontalAlignment(Cell.ALIGN_LEFT);
    try {
      DEFAULT_HEADER_LAYOUT_LEFT.addElement(new Phrase("", FONT_TINY));
    } catch (BadElementException bee) {
    }

  }
  /**
   * This is an alias of DEFAULT_HEADER_LAYOUT_LEFT, so both names share one Cell object.
   */
  protected static final Cell DEFAULT_HEADER_LAYOUT = DEFAULT_HEADER_LAYOUT_LEFT;
  protected static final Cell DEFAULT_HEADER_LAYOUT_RIGHT = new Cell();
  static {
    DEFAULT_HEADER_LAYOUT_RIGHT.setBorder(Table.ALIGN_BASELINE | Table.LEFT | Table.RIGHT | Table.TOP);
    DEFAULT_HEADER_LAYOUT_RIGHT.setBackgroundColor(COLOR_TITLE_BG);
    DEFAULT_HEADER_LAYOUT_RIGHT.setBorderColor(new Color(0xff, 0xff, 0xff));
    DEFAULT_HEADER_LAYOUT_RIGHT.setHeader(true);
    DEFAULT_HEADER_LAYOUT_RIGHT.setHorizontalAlignment(Cell.ALIGN_RIGHT);
    try {
      DEFAULT_HEADER_LAYOUT_RIGHT.addElement(new Phrase("", FONT_TINY));
    } catch (BadElementException bee) {
    }
  }
  protected static final Cell DEFAULT_HEADER_LAYOUT_CENTER = new Cell();
  static {
    DEFAULT_HEADER_LAYOUT_CENTER.setBorder(Table.ALIGN_BASELINE | Table.LEFT | Table.RIGHT | Table.TOP);
    DEFAULT_HEADER_LAYOUT_CENTER.setBackgroundColor(COLOR_TITLE_BG);
    DEFAULT_HEADER_LAYOUT_CENTER.setBorderColor(new Color(0xff, 0xff, 0xff));
    DEFAULT_HEADER_LAYOUT_CENTER.setHeader(true);
    DEFAULT_HEADER_LAYOUT_CENTER.setHorizontalAlignment(Cell.ALIGN_CENTER);
    try {
      DEFAULT_HEADER_LAYOUT_CENTER.addElement(new Phrase("", FONT_TINY));
    } catch (BadElementException bee) {
    }
  }


  public SearchControllerIText() {
    super();
  }

  /**
   * Streams the session's search results as a PDF attachment. It returns VIEW_PDF only when the
   * whole document was written. Caught failures set "error_message" and return VIEW_RESULTS.
   * LoginException and AccessException pass through to the caller.
   */
  @Override
  protected String dispatchPdf(HttpServletRequest request, HttpServletResponse response) throws LoginException, AccessException {
	  log.debug("***** dispatchPdf *****");

	  String nextPage = VIEW_RESULTS;

	    try {
		      // get the Session object
		      HttpSession session = request.getSession();

		      // Get the bean from the session
		      ISearchBean bean = (ISearchBean) session.getAttribute(beanName);
		      log.debug("Bean name is " + beanName + "\n");
		      // No bean in the session means no search has been run yet, so the user gets this
		      // message.
		      if (bean == null) {
		        throw new AppException(MSG_NO_SEARCH);
		      }
		      
		      GridList results = this.getResults(bean);
		      
		      // These headers must be set before PdfWriter starts writing to the output stream,
		      // because headers cannot change once body bytes are sent.
		      response.setContentType("application/pdf");
		      response.setHeader("Content-Disposition", "attachment; filename=results.pdf;");

		      // Landscape Letter page. The margins are in points, in the order left, right, top,
		      // bottom: 36 is half an inch and 18 a quarter inch.
		      Document document = new Document(PageSize.LETTER.rotate(), 36, 18, 18, 18);
		      PdfWriter.getInstance(document, response.getOutputStream());
		      document.open();
		        
		      log.debug("calling getTable()\n");		
		      document.add(getTable(results));

		      // close the document
		      document.close();
		      nextPage = VIEW_PDF;
	    } catch (AppException e) {
	        log.debug("", e);
	        request.setAttribute("error_message", e.getMessage());
	      } catch (IOException ie) {
	        log.debug("", ie);
	        // IOException and DocumentException give the user a generic message; the detail goes
	        // only to the debug log.
	        request.setAttribute("error_message", MSG_UNKNOWN_ERROR);
	      } catch (DocumentException de) {
	        log.debug("", de);
	        request.setAttribute("error_message", MSG_UNKNOWN_ERROR);
	      }
	      
	      return nextPage;
  }

  //makes a table using the GridList's own column names as headings
  //takes a GridList as param
  //returns a table containing the responses
  protected Table getTable(GridList g) throws BadElementException {
	  log.debug("*******getTable()********\n");
	  
	  Table t = new Table(g.getNumCols());
	  
	  if (g != null) {
		  log.debug("*******GridList is not null and has dimensions " + g.getNumRows() + " rows by " + g.getNumCols() + " cols********\n");
		  
		  //initial table configuration
		  t.setWidth(100);
		  // Pads an incomplete last row with empty cells.
		  t.setAutoFillEmptyCells(true);
		  t.setPadding(3);
		
		  //set default layout for header and then use it to display the headers
		  t.setDefaultLayout(DEFAULT_HEADER_LAYOUT);
		  // Header cells take the header layout only because it is set as the default before they
		  // are added. Switching it back afterwards gives body cells the plain layout.
		  for(int i=0; i<g.getNumCols(); i++) {
			  t.addCell(new Phrase(Utils.noNulls(g.getColumnName(i)), FONT_HEADER));
		  }
		  //set default cell layout
		  t.setDefaultLayout(DEFAULT_CELL_LAYOUT);
		  //tell the table the the final cell is header
		  t.endHeaders();
		
		  //now generate the dynamic part of the report using the GridList
		  for (int j = 0; j < g.getNumRows(); j++) {
			  for (int k = 0; k < g.getNumCols(); k++) {
				  // Nulls from the grid pass through Utils.noNulls before the String cast.
				  t.addCell(new Phrase((String) Utils.noNulls(g.getItem(j,k)), FONT_ITEM));
			  }
		  }
	  }
	  return t;
  }

  //an intelligent method of making a table and prettying up the headings of the fields at the same time
  //takes a GridList and OrderedTable (see comments for OrderedTable class to see what this is for) as params
  //returns a table containing the responses
  protected Table getTable(GridList g, OrderedTable o) throws BadElementException {
	  // Column order and headers come from the OrderedTable: keys are header labels and values are
	  // GridList column names, looked up by name. For example, keys "Last Name", "City" with
	  // values "lname", "city" give two columns. Each row then reads getItem(j,"lname") and
	  // getItem(j,"city"). GridList columns missing from o are left out.
	  log.debug("*******getTable()********\n");
	  
	  Vector prettyName = o.orderedKeys();
	  List colName = o.orderedValues();
	  
	  // The width is the number of header labels, not the GridList's column count.
	  Table t = new Table(prettyName.size());
	  if (g != null && prettyName != null && colName != null) {
		  log.debug("*******GridList, prettyName, colName are not null and have dimensions " + g.getNumRows() + " rows by " + prettyName.size() + " cols********\n");
		  
		  //initial table configuration
		  t.setWidth(100);
		  t.setAutoFillEmptyCells(true);
		  t.setPadding(3);
		
		  //set default layout for header and then use it to display the pretty named headers
		  t.setDefaultLayout(DEFAULT_HEADER_LAYOUT);
		  for(int i=0; i<prettyName.size(); i++) {
			  t.addCell(new Phrase((String) Utils.noNulls(prettyName.get(i)), FONT_HEADER));
		  }
		  //set default cell layout
		  t.setDefaultLayout(DEFAULT_CELL_LAYOUT);
		  //tell the table the the final cell is header
		  t.endHeaders();
		
		  //now generate the dynamic part of the report using the GridList
		  for (int j = 0; j < g.getNumRows(); j++) {
			  for (int k = 0; k < colName.size(); k++) {
				  t.addCell(new Phrase((String) Utils.noNulls(g.getItem(j,(String)colName.get(k))), FONT_ITEM));
			  }
		  }
	  }
	  return t;
  }

  //an intelligent method of making a table and prettying up the headings of the fields at the same time
  //takes a GridList, OrderedTable, and vanilla Table as params
  //returns a table containing the responses
  protected Table getTable(GridList g, OrderedTable o, Table t) throws BadElementException {
	  // Fills a table the caller built, keeping its width, padding and other settings. Rows are
	  // added only when t.columns() equals the number of mapped columns. Otherwise t comes back as
	  // passed.
	  log.debug("*******getTable()********\n");
	  
	  Vector prettyName = o.orderedKeys();
	  List colName = o.orderedValues();
	  if (g != null && prettyName != null && colName != null && t != null && t.columns() == colName.size()) {
		  log.debug("*******GridList, prettyName, colName are not null and have dimensions " + g.getNumRows() + " rows by " + prettyName.size() + " cols; t and o have same number of columns********\n");
		 
		  //set default layout for header and then use it to display the pretty named headers
		  t.setDefaultLayout(DEFAULT_HEADER_LAYOUT);
		  for(int i=0; i<prettyName.size(); i++) {
			  t.addCell(new Phrase((String) Utils.noNulls(prettyName.get(i)), FONT_HEADER));
		  }
		  //set default cell layout
		  t.setDefaultLayout(DEFAULT_CELL_LAYOUT);
		  //tell the table the the final cell is header
		  t.endHeaders();
		
		  //now generate the dynamic part of the report using the GridList
		  for (int j = 0; j < g.getNumRows(); j++) {
			  for (int k = 0; k < colName.size(); k++) {
				  t.addCell(new Phrase((String) Utils.noNulls(g.getItem(j,(String)colName.get(k))), FONT_ITEM));
			  }
		  }
	  }
	  return t;
  }

  //an intelligent method of making a table and prettying up the headings of the fields at the same time
  //takes a GridList, OrderedTable, vanilla Table, and justification Table as params
  //returns a table containing the responses
  protected Table getTable(GridList g, OrderedTable o, Table t, OrderedTable just) throws BadElementException {
	  // just maps a GridList column name to the Cell layout for that column's body cells, for
	  // example DEFAULT_CELL_LAYOUT_RIGHT for numbers. Headers always use DEFAULT_HEADER_LAYOUT.
	  log.debug("*******getTable()********\n");
	  
	  Vector prettyName = o.orderedKeys();
	  List colName = o.orderedValues();
	  // just must have as many entries as t has columns. A column with no entry still falls back
	  // to DEFAULT_CELL_LAYOUT.
	  if (g != null && prettyName != null && colName != null && t != null && just != null && t.columns() == colName.size() && t.columns() == just.size()) {
		  log.debug("*******GridList, prettyName, colName are not null and have dimensions " + g.getNumRows() + " rows by " + prettyName.size() + " cols; t and o have same number of columns********\n");
		
		  //set default layout for header and then use it to display the pretty named headers
		  t.setDefaultLayout(DEFAULT_HEADER_LAYOUT);
		  for(int i=0; i<prettyName.size(); i++) {
			  t.addCell(new Phrase((String) Utils.noNulls(prettyName.get(i)), FONT_HEADER));
		  }
		  //set default cell layout
		  t.setDefaultLayout(DEFAULT_CELL_LAYOUT);
		  //tell the table the the final cell is header
		  t.endHeaders();
		
		  //now generate the dynamic part of the report using the GridList
		  for (int j = 0; j < g.getNumRows(); j++) {
			  // The default layout stays set on the table, so it is chosen again for every cell.
			  // Without the else branch, a right-aligned column would carry over into the next
			  // one.
			  for (int k = 0; k < colName.size(); k++) {
				//if column has been fast-linked to a certain justification, change Table layout for that Table cell acc'dly
				  if (colName.get(k) != null && just.get(colName.get(k)) != null)
					  t.setDefaultLayout((Cell)just.get(colName.get(k)));
				  else
					  t.setDefaultLayout(DEFAULT_CELL_LAYOUT);
					  
				  t.addCell(new Phrase((String) Utils.noNulls(g.getItem(j,(String)colName.get(k))), FONT_ITEM));
			  }
		  }
	  }
	  return t;
  }

}
