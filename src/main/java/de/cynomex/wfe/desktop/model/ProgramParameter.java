/*
 * JPA entity storing one named string setting. The name is the primary key, so each name has at
 * most one row. The constants are names used as keys. The empty constructor is there for JPA, and
 * setKey writes the name field.
 */
package de.cynomex.wfe.desktop.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class ProgramParameter implements Serializable {

	public static final String CLIENT_VERSION = "clientVersion";

	public static final String REMEMBER_ME_NAME = "rememberme_name";

	public static final String REMEMBER_ME_PASSWORD = "rememberme_password";

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "name")
	private String name;

	@Column(name = "value")
	private String value;

	public ProgramParameter(String name, String value) {
		super();
		this.name = name;
		this.value = value;
	}

	public ProgramParameter() {
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setKey(String key) {
		this.name = key;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
