package de.cynomex.pdfbox.model;

/**
 * Document of the pdfbox model; its class loader loads the model's JAXB mapping
 */
public class PdfBoxDocument {
}
