/*
 * Describes one form field of a PDF: its type, value and length limits, required and template
 * flags, tab order, a group and a field it maps to. merge overwrites this field's settings with
 * those of another, and the type can be set from its lowercase name through FieldType.
 */
package de.cynomex.pdfbox.model;

/**
 * PdfBoxField
 *
 */
public class PdfBoxField {

	public enum FieldType {

		/**
		 * Each constant carries the lowercase name that toString returns and forName accepts.
		 */
		TEXT("text"), CHECKBOX("checkbox"), NUMBER("number"), PASSWORD("password"), MULTILINE("multiline"), DATE(
				"date"), RADIO("radio");
		/**
		 * Matches only the exact lowercase names, so "Text" or an unknown name returns null; a
		 * null name throws NullPointerException.
		 */
		public static FieldType forName(final String name) {
			if (name.equals(TEXT.toString())) {
				return FieldType.TEXT;
			}
			if (name.equals(CHECKBOX.toString())) {
				return FieldType.CHECKBOX;
			}
			if (name.equals(RADIO.toString())) {
				return FieldType.RADIO;
			}
			if (name.equals(NUMBER.toString())) {
				return FieldType.NUMBER;
			}
			if (name.equals(PASSWORD.toString())) {
				return FieldType.PASSWORD;
			}
			if (name.equals(MULTILINE.toString())) {
				return FieldType.MULTILINE;
			}
			if (name.equals(DATE.toString())) {
				return FieldType.DATE;
			}
			return null;
		}
		private String type;

		FieldType(final String type) {
			this.type = type;
		}

		@Override
		public String toString() {
			return type;
		}
	}

	private String group;
	/**
	 * setMaxLength only stores positive values, but merge copies any value, including null.
	 */
	private Integer maxLength;
	private Integer maxValue;
	private Integer minValue;
	private String name;
	private Boolean required;

	private Boolean template;

	private FieldType type;
	private String tabSort;
	private Integer tabindex;
	private String map2Field;

	public Integer getMaxLength() {
		return maxLength;
	}

	public Integer getMaxValue() {
		return maxValue;
	}

	public Integer getMinValue() {
		return minValue;
	}

	public String getName() {
		return name;
	}

	public Boolean getRequired() {
		return required;
	}

	public Boolean getTemplate() {
		return template;
	}

	public FieldType getType() {
		return type;
	}

	public String getTypeString() {
		// Throws NullPointerException while no type is set.
		return type.toString();
	}

	/**
	 * Copies every property except name and tabSort, including null values, so a property that is
	 * unset in the argument is cleared here.
	 */
	public void merge(final PdfBoxField field) {

		maxValue = field.maxValue;
		minValue = field.minValue;

		required = field.required;

		template = field.template;

		type = field.type;
		maxLength = field.maxLength;
		tabindex = field.tabindex;
		this.map2Field = field.map2Field;
		this.group = field.group;
	}

	public void setMaxLength(final Integer maxLength) {
		// Zero or negative lengths are ignored and the previous value is kept; a null argument
		// fails on unboxing.
		if (maxLength > 0) {
			this.maxLength = maxLength;
		}

	}

	public void setMaxValue(final Integer maxValue) {
		this.maxValue = maxValue;
	}

	public void setMinValue(final Integer minValue) {
		this.minValue = minValue;
	}

	public void setName(final String fieldName) {
		name = fieldName;
	}

	public void setRequired(final Boolean required) {
		this.required = required;
	}

	public void setTemplate(final Boolean template) {
		this.template = template;
	}

	public void setType(final FieldType type) {
		this.type = type;
	}

	public void setTypeString(final String name) {

		// An unrecognised name sets the type to null, e.g. "Date" instead of "date".
		this.setType(FieldType.forName(name));
	}

	public String getTabSort() {
		return tabSort;
	}

	public void setTabSort(final String tabSort) {
		this.tabSort = tabSort;
	}

	public Integer getTabindex() {
		return tabindex;
	}

	/**
	 * Tabindex
	 * 
	 * @param tabIndex
	 *            tabIndex
	 */
	public void setTabindex(final Integer tabIndex) {
		this.tabindex = tabIndex;
	}

	public String getMap2Field() {
		return map2Field;
	}

	/**
	 * Map 2 other fields
	 * 
	 * @param map2Field
	 *            Other field
	 */
	public void setMap2Field(final String map2Field) {
		this.map2Field = map2Field;
	}

	public String getGroup() {
		return group;
	}

	/**
	 * Add Field to a group
	 * 
	 * @param group
	 *            group
	 */
	public void setGroup(final String group) {
		this.group = group;
	}

}
