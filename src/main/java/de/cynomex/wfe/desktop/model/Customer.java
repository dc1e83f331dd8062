/*
 * JPA entity for a customer and its address. It also serves as a Synchronizable record and as the
 * source for CustomerDto. Named queries list, search and look up customers, and the display
 * helpers turn the name and address fields into lines and strings, skipping blank parts. Two
 * JavaFX BooleanProperty fields that are not persisted carry view state; each is exposed as a
 * property for binding and through plain Boolean accessors. dateOfUpdate is stamped by the JPA
 * lifecycle callback on every write, and merge copies the editable fields from another instance.
 */
package de.cynomex.wfe.desktop.model;

import de.cynomex.foundation.string.StringUtils;
import de.cynomex.wfe.desktop.synchronisation.Synchronizable;
import de.cynomex.wfe.desktop.util.GsonUtil;
import de.cynomex.wfe.portal.api.CustomerDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * The matchcode query compares upper-cased columns, so letters in the bound patterns must be upper
 * case to match. matchcode covers name1, street, zipcode, city and customerNumber; matchcode2
 * covers name2 and matchcode3 covers name3. The count query treats null and empty customer numbers
 * alike. findProtocols selects Protocol rows of one customer that have no project.
 */
@Entity
@NamedQueries({ @NamedQuery(name = "Customer.findAllCustomers", query = "SELECT c FROM Customer c "),
		@NamedQuery(name = "Customer.findCustomersWithMatchcode", query = "select c from Customer c where UPPER(c.name1) like :matchcode or UPPER(c.name2) like :matchcode2 or UPPER(c.name3) like :matchcode3  or UPPER(c.street) like :matchcode or UPPER(c.zipcode) like :matchcode or UPPER(c.city) like :matchcode or UPPER(c.customerNumber) like :matchcode"),
		@NamedQuery(name = "Customer.findCustomerByCustomerNumber", query = "select c from Customer c where c.customerNumber = :customerNumber"),
		@NamedQuery(name = "Customer.findCustomerByUid", query = "select c from Customer c where c.uid = :uid"),
		@NamedQuery(name = "Customer.findCustomersWithoutCustomerNumber", query = "select count(c) from Customer c where c.customerNumber is null or c.customerNumber = '' "),
		@NamedQuery(name = "Customer.findProtocols", query = "SELECT p FROM Protocol p where p.customer.id = :customerId and p.project is null ")
})
public class Customer implements Serializable, Synchronizable {


	private static final long serialVersionUID = 1L;

	// null on a new instance; the database assigns it on insert.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Integer id;

	@Column(name = "name1")
	private String name1;

	@Column(name = "name2")
	private String name2;

	@Column(name = "name3")
	private String name3;

	@Column(name = "customerNumber")
	private String customerNumber;

	@Column(name = "zipcode")
	private String zipcode;

	@Column(name = "city")
	private String city;

	@Column(name = "street")
	private String street;

	@Column(name = "contactPerson")
	private String contactPerson;

	@Column(name = "uid")
	private String uid;

	// Not persisted; starts false.
	@Transient
	@GsonUtil.GsonTransient
	private BooleanProperty hasRetestProtocol = new SimpleBooleanProperty(false);

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "dateOfUpdate")
	private Date dateOfUpdate;

	// Inverse side of the relation, owned by Project.customer, so adding to this list alone
	// changes nothing in the database.
	@GsonUtil.GsonTransient
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "customer")
	private List<Project> projects;

	@Transient
	@GsonUtil.GsonTransient
	private BooleanProperty syncMarker = new SimpleBooleanProperty(false);

	// Name and address fields start as empty strings so the display helpers see no null on a new
	// instance. customerNumber and uid start null.
	public Customer() {
		super();
		this.name1 = "";
		this.name2 = "";
		this.name3 = "";
		this.street = "";
		this.city = "";
		this.zipcode = "";
		this.contactPerson = "";
	}

	@Override
	public void clearId() {
		// Resets the generated key to null, the state of a never-persisted instance.
		this.id = null;
	}

	// Always returns five entries: name1, name2, name3 and street in that order, each only when
	// non-blank, then zipcode and city joined by a space and trimmed, then empty strings as
	// padding. Example: name1 N1, blank name2 and name3, street S, zipcode Z and city C give [N1,
	// S, Z C, "", ""]. When all four leading fields are set, the array is full with no padding.
	public String[] getAdressArray() {
		String[] adressArray = new String[5];
		int i = 0;
		if (!StringUtils.isNullOrEmptyTrimmed(getName1())) {
			adressArray[i++] = getName1();
		}

		if (!StringUtils.isNullOrEmptyTrimmed(getName2())) {
			adressArray[i++] = getName2();
		}

		if (!StringUtils.isNullOrEmptyTrimmed(getName3())) {
			adressArray[i++] = getName3();
		}

		if (!StringUtils.isNullOrEmptyTrimmed(getStreet())) {
			adressArray[i++] = getStreet();
		}

		adressArray[i++] = (getZipcode() + " " + getCity()).trim();

		while (i < 5) {
			adressArray[i++] = "";
		}
		return adressArray;
	}

	public String getCity() {
		return city;
	}

	public String getContactPerson() {
		return contactPerson;
	}

	public String getCustomerNumber() {
		return customerNumber;
	}

	public String getDisplayAdress() {
		// Street and a comma always start the result, even when street is empty. zipcode plus a
		// space, and then city, are appended only when non-blank, so S, Z and C give "S, Z C" and
		// an empty city leaves "S, Z ".
		StringBuilder display = new StringBuilder(getStreet() + ", ");
		if (!StringUtils.isNullOrEmptyTrimmed(getZipcode())) {
			display.append(getZipcode() + " ");
		}
		if (!StringUtils.isNullOrEmptyTrimmed(getCity())) {
			display.append(getCity());
		}
		return display.toString();
	}

	public String getDisplayName() {
		// name1 starts the result unchecked, and StringBuilder throws on null. name2 and name3
		// follow after a single space, each only when non-blank.
		StringBuilder display = new StringBuilder(getName1());
		if (!StringUtils.isNullOrEmptyTrimmed(getName2())) {
			display.append(" " + getName2());
		}
		if (!StringUtils.isNullOrEmptyTrimmed(getName3())) {
			display.append(" " + getName3());
		}
		return display.toString();
	}

	@Override
	public Integer getId() {
		return id;
	}

	public String getName1() {
		return name1;
	}

	public String getName2() {
		return name2;
	}

	public String getName3() {
		return name3;
	}

	public List<Project> getProjects() {
		// Creates and stores an empty list when none is set, so additions to the returned list
		// stay on this instance.
		if (projects == null) {
			projects = new ArrayList<Project>();
		}
		return projects;
	}

	public String getStreet() {
		return street;
	}

	public Boolean getSyncMarkerProperty() {
		return syncMarker.getValue();
	}

	@Override
	public String getSyncType() {
		// Returns the simple class name, "Customer".
		return Customer.class.getSimpleName();
	}

	@Override
	public String getUid() {
		return uid;
	}

	public String getZipcode() {
		return zipcode;
	}

	// Copies the eight name, number and address fields. id, uid, dateOfUpdate, projects and both
	// flags keep this instance's values.
	public void merge(Customer customer) {
		setName1(customer.getName1());
		setName2(customer.getName2());
		setName3(customer.getName3());
		setCustomerNumber(customer.getCustomerNumber());
		setCity(customer.getCity());
		setContactPerson(customer.getContactPerson());
		setStreet(customer.getStreet());
		setZipcode(customer.getZipcode());
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setContactPerson(String contactPerson) {
		this.contactPerson = contactPerson;
	}

	public void setCustomerNumber(String customerNumber) {
		this.customerNumber = customerNumber;
	}

	// JPA calls this before insert and before update, so dateOfUpdate holds the time of the last
	// write without callers setting it.
	@PrePersist
	@PreUpdate
	public void setDateOfUpdate() {
		this.dateOfUpdate = new Date();
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setName1(String name1) {
		this.name1 = name1;
	}

	public void setName2(String name2) {
		this.name2 = name2;
	}

	public void setName3(String name3) {
		this.name3 = name3;
	}

	public void setProjects(List<Project> projects) {
		this.projects = projects;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setSyncMarker(Boolean syncMarkerProperty) {
		this.syncMarker.setValue(syncMarkerProperty);
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public BooleanProperty syncMarkerProperty() {
		return syncMarker;
	}

	public BooleanProperty hasRetestProtocolProperty() {
		return hasRetestProtocol;
	}

	public Boolean getHasRetestProtocolProperty() {
		return hasRetestProtocol.getValue();
	}

	public void setHasRetestProtocol(Boolean hasRetestProtocolProperty) {
		this.hasRetestProtocol.setValue(hasRetestProtocolProperty);
	}

	// Copies the names, street, zipcode, city, and customerNumber as number. contactPerson, id and
	// uid are not carried over.
	public CustomerDto toDto() {
		CustomerDto dto = new CustomerDto();
		dto.name1 = this.name1;
		dto.name2 = this.name2;
		dto.name3 = this.name3;

		dto.street = this.street;
		dto.zipCode = this.zipcode;
		dto.city = this.city;

		dto.number = this.customerNumber;
		return dto;
	}

}
