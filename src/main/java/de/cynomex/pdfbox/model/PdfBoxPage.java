/*
 * Holds one page's fields and its number; getFields returns the live list itself.
 */
package de.cynomex.pdfbox.model;

import java.util.ArrayList;
import java.util.List;

public class PdfBoxPage {

	protected List<PdfBoxField> fields=new ArrayList<PdfBoxField>();

	protected int pageNumber;

	public List<PdfBoxField> getFields() {
		return fields;
	}

	public int getPageNumber() {
		return pageNumber;
	}


}
