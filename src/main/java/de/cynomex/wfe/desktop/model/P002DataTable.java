/*
 * Mutable row bean with a getter and setter for each field, holding one table row as text. Every
 * text field starts as an empty string, so a new row reads as blank cells. nr is an Integer that
 * stays null until set, so a row can exist without a number. Setters store whatever they receive,
 * including null, with no checks.
 */
package de.cynomex.wfe.desktop.model;

public class P002DataTable {

	/**
	 * null marks a row with no number yet, so callers must handle it before unboxing.
	 */
	private Integer nr = null;

	/**
	 * This and every text field below default to an empty string, never null on a new instance.
	 */
	private String zielBezeichnung = "";

	private String typ = "";

	private String anzahl = "";

	private String querschnitt = "";

	private String art = "";

	private String usi = "";

	private String uslpe = "";

	private String usln = "";

	private String rohne = "";

	private String rmit = "";

	private String fsiart = "";

	private String fsin = "";

	private String fsimess = "";

	private String fszeit = "";

	private String fsumess = "";

	private String fehler = "";

	/**
	 * Getters return the stored value unchanged; this class does no trimming or formatting.
	 */
	public String getZielBezeichnung() {
		return zielBezeichnung;
	}

	public void setZielBezeichnung(String zielBezeichnung) {
		this.zielBezeichnung = zielBezeichnung;
	}

	public String getTyp() {
		return typ;
	}

	public void setTyp(String typ) {
		this.typ = typ;
	}

	public String getAnzahl() {
		return anzahl;
	}

	public void setAnzahl(String anzahl) {
		this.anzahl = anzahl;
	}

	public String getQuerschnitt() {
		return querschnitt;
	}

	public void setQuerschnitt(String querschnitt) {
		this.querschnitt = querschnitt;
	}

	public String getArt() {
		return art;
	}

	public void setArt(String art) {
		this.art = art;
	}

	public String getUsi() {
		return usi;
	}

	public void setUsi(String usi) {
		this.usi = usi;
	}

	public String getUslpe() {
		return uslpe;
	}

	public void setUslpe(String uslpe) {
		this.uslpe = uslpe;
	}

	public String getUsln() {
		return usln;
	}

	public void setUsln(String usln) {
		this.usln = usln;
	}

	public String getRohne() {
		return rohne;
	}

	public void setRohne(String rohne) {
		this.rohne = rohne;
	}

	public String getRmit() {
		return rmit;
	}

	public void setRmit(String rmit) {
		this.rmit = rmit;
	}

	public String getFsiart() {
		return fsiart;
	}

	public void setFsiart(String fsiart) {
		this.fsiart = fsiart;
	}

	public String getFsin() {
		return fsin;
	}

	public void setFsin(String fsin) {
		this.fsin = fsin;
	}

	public String getFsimess() {
		return fsimess;
	}

	public void setFsimess(String fsimess) {
		this.fsimess = fsimess;
	}

	public String getFszeit() {
		return fszeit;
	}

	public void setFszeit(String fszeit) {
		this.fszeit = fszeit;
	}

	public String getFsumess() {
		return fsumess;
	}

	public void setFsumess(String fsumess) {
		this.fsumess = fsumess;
	}

	public String getFehler() {
		return fehler;
	}

	public void setFehler(String fehler) {
		this.fehler = fehler;
	}

	public Integer getNr() {
		return nr;
	}

	public void setNr(Integer nr) {
		this.nr = nr;
	}

}
