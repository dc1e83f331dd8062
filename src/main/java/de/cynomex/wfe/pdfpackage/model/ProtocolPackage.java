/*
 * Bundles a version, an id, an HTML string and a list of PdfBoxField entries, which grows through
 * addField or is swapped whole through setFields.
 */
package de.cynomex.wfe.pdfpackage.model;

import de.cynomex.pdfbox.model.PdfBoxField;

import java.util.ArrayList;
import java.util.List;

public class ProtocolPackage {
	
	private String version;
	private String id;
	private List<PdfBoxField> fields = new ArrayList<>();
	private String htmlData;
	
	public boolean addField(PdfBoxField field) {
		return this.fields.add(field);
	}
	
	/**
	 * Returns the live list, not a copy, so changes made through it show up here.
	 */
	public List<PdfBoxField> getFields() {
		return fields;
	}
	public String getHtmlData() {
		return htmlData;
	}
	public String getId() {
		return id;
	}
	public String getVersion() {
		return version;
	}
	public void setFields(List<PdfBoxField> fields) {
		this.fields = fields;
	}
	public void setHtmlData(String htmlData) {
		this.htmlData = htmlData;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setVersion(String version) {
		this.version = version;
	}

}
