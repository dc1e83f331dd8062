package de.cynomex.wfe.desktop.model;

import de.cynomex.wfe.desktop.synchronisation.Synchronizable;
import de.cynomex.wfe.desktop.util.GsonUtil;
import de.cynomex.wfe.portal.api.ProtocolDto;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * Persisted test protocol. Customer and project are both optional, but every stored protocol needs
 * a type. The child lists are owned by the protocol field of each child.
 */
@Entity
public class Protocol implements Serializable, Synchronizable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    @Column(name = "number")
    private String number;

    @Column(name = "uid")
    private String uid;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateOfTest")
    private Date dateOfTest;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateOfNextTest")
    private Date dateOfNextTest;

    @Column(name = "inspector")
    private String inspector;

    @Column(name = "description")
    private String description;

    @GsonUtil.GsonTransient
    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    @JoinColumn(name = "customerId", nullable = true)
    private Customer customer;

    @GsonUtil.GsonTransient
    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    @JoinColumn(name = "projectId", nullable = true)
    private Project project;

    /**
     * This is skipped by the database and by Java serialization alike. It starts false and only
     * tracks print selection in memory.
     */
    @GsonUtil.GsonTransient
    @Transient
    private transient BooleanProperty printMarker = new SimpleBooleanProperty(false);

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateOfPrint")
    private Date dateOfPrint;

    /**
     * Stamped automatically on every insert and update. dateOfUpdateData changes only through its
     * setter or merge.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateOfUpdate")
    private Date dateOfUpdate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateOfUpdateData")
    private Date dateOfUpdateData;

    /**
     * The type column is not nullable, so a type must be assigned before saving.
     */
    @OneToOne
    @JoinColumn(name = "typeId", nullable = false)
    private ProtocolType type;

    /**
     * With orphanRemoval, removing a photo from this list deletes that row on flush. The same
     * holds for attachments and notes below.
     */
    @GsonUtil.GsonTransient
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "protocol", orphanRemoval = true)
    private List<ProtocolPhoto> protocolPhotos;

    @GsonUtil.GsonTransient
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "protocol", orphanRemoval = true)
    private List<ProtocolFileAttachment> protocolFileAttachments;

    @GsonUtil.GsonTransient
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "protocol", orphanRemoval = true)
    private List<ProtocolNote> protocolNotes;

    @Override
    public void clearId() {
        id = null;
    }

    /**
     * @return the dateOfNextTest
     */
    public Date getDateOfNextTest() {
        return dateOfNextTest;
    }

    /**
     * @return the dateOfPrint
     */
    public Date getDateOfPrint() {
        return dateOfPrint;
    }

    /**
     * @return the dateOfTest
     */
    public Date getDateOfTest() {
        return dateOfTest;
    }

    /**
     * Date on which the protocol was created or updated
     */
    public Date getDateOfUpdate() {
        return dateOfUpdate;
    }

    /**
     * Date on which the data in the protocol was updated
     */
    public Date getDateOfUpdateData() {
        return dateOfUpdateData;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return a formated string from date of next test
     */
    public String getDisplayDateOfNextTest() {
        // A missing date gives an empty string rather than an exception. The other display getters
        // behave the same way.
        if (getDateOfNextTest() == null) {
            return "";
        }

        // The day comes from the system default zone, so near midnight it can differ between
        // machines. An instant at 23:30 UTC shows as the next day on a machine at UTC+1.
        return DateTimeFormatter.ofPattern("dd.MM.yyyy").format(getDateOfNextTest().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }

    /**
     * @return a formated string from date of print
     */
    public String getDisplayDateOfPrint() {
        if (getDateOfPrint() == null) {
            return "";
        }

        return DateTimeFormatter.ofPattern("dd.MM.yyyy").format(getDateOfPrint().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }

    /**
     * @return a formated string from date of test
     */
    public String getDisplayDateOfTest() {
        if (getDateOfTest() == null) {
            return "";
        }

        return DateTimeFormatter.ofPattern("dd.MM.yyyy").format(getDateOfTest().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }

    /**
     * @return a short description string from protocol type
     */
    public String getDisplayProtocolType() {
        // getType never returns null, so a protocol without a type still reaches
        // getShortDescription.
        return getType().getShortDescription();
    }

    /**
     * @return the id
     */
    @Override
    public Integer getId() {
        return id;
    }

    /**
     * @return the inspector
     */
    public String getInspector() {
        return inspector;
    }

    /**
     * @return the number
     */
    public String getNumber() {
        return number;
    }

    /**
     * @return the value of the print marker
     */
    public Boolean getPrintMarkerProperty() {
        return printMarker.getValue();
    }

    /**
     * @return the protocolPhotos
     */
    public List<ProtocolPhoto> getProtocolPhotos() {
        return protocolPhotos;
    }

    @Override
    public String getSyncType() {
        return Protocol.class.getSimpleName();
    }

    /**
     * @return the type
     */
    public ProtocolType getType() {
        // A protocol without a type gets an unsaved placeholder, and that placeholder stays in the
        // field afterwards.
        if (type == null) {
            type = new ProtocolType();
        }

        return type;
    }

    @Override
    public String getUid() {
        return uid;
    }

    /**
     * takes over inspector, test dates, number, description and date of data
     * update from the given protocol. The type is not taken over.
     * 
     * @param protocol
     */
    public void merge(final Protocol protocol) {
        // Values are copied as they are, so nulls in the source overwrite set values here. Id,
        // uid, type, customer, project, print date and child lists stay unchanged. The argument
        // must not be null.
        setInspector(protocol.getInspector());
        setDateOfNextTest(protocol.getDateOfNextTest());
        setDateOfTest(protocol.getDateOfTest());
        setNumber(protocol.getNumber());
        setDescription(protocol.getDescription());
        setDateOfUpdateData(protocol.getDateOfUpdateData());
    }

    public BooleanProperty printMarkerProperty() {
        return printMarker;
    }

    /**
     * @param dateOfNextTest
     *            the dateOfNextTest to set
     */
    public void setDateOfNextTest(final Date dateOfNextTest) {
        this.dateOfNextTest = dateOfNextTest;
    }

    /**
     * @param dateOfPrint
     *            the dateOfPrint to set
     */
    public void setDateOfPrint(final Date dateOfPrint) {
        this.dateOfPrint = dateOfPrint;
    }

    /**
     * @param dateOfTest
     *            the dateOfTest to set
     */
    public void setDateOfTest(final Date dateOfTest) {
        this.dateOfTest = dateOfTest;
    }

    /**
     * update the date of update before persisting an entry
     */
    @PrePersist
    @PreUpdate
    public void setDateOfUpdate() {
        // Runs as a callback before insert and before update, so dateOfUpdate always reflects the
        // last save.
        dateOfUpdate = new Date();
    }

    /**
     * Date on which data in the protocol was updated
     * 
     * @param value
     */
    public void setDateOfUpdateData(final Date value) {
        dateOfUpdateData = value;
    }

    /**
     * @param description
     *            the description to set
     */
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(final Integer id) {
        this.id = id;
    }

    /**
     * @param inspector
     *            the inspector to set
     */
    public void setInspector(final String inspector) {
        this.inspector = inspector;
    }

    /**
     * @param number
     *            the number to set
     */
    public void setNumber(final String number) {
        this.number = number;
    }

    public void setPrintMarker(final Boolean isPrinted) {
        printMarker.setValue(isPrinted);
    }

    /**
     * @param protocolPhotos
     *            the protocolPhotos to set
     */
    public void setProtocolPhotos(final List<ProtocolPhoto> protocolPhotos) {
        this.protocolPhotos = protocolPhotos;
    }

    /**
     * @param type
     *            the type to set
     */
    public void setType(final ProtocolType type) {
        this.type = type;
    }

    /**
     * @param uid
     *            the uid to set
     */
    public void setUid(final String uid) {
        this.uid = uid;
    }

    /**
     * @return the protocolFileAttachments
     */
    public List<ProtocolFileAttachment> getProtocolFileAttachments() {
        return protocolFileAttachments;
    }

    /**
     * @param protocolFileAttachments
     *            the protocolFileAttachments to set
     */
    public void setProtocolFileAttachments(final List<ProtocolFileAttachment> protocolFileAttachments) {
        this.protocolFileAttachments = protocolFileAttachments;
    }

    /**
     * @return the protocolNotes
     */
    public List<ProtocolNote> getProtocolNotes() {
        return protocolNotes;
    }

    /**
     * @param protocolNotes
     *            the protocolNotes to set
     */
    public void setProtocolNotes(final List<ProtocolNote> protocolNotes) {
        this.protocolNotes = protocolNotes;
    }

    /**
     * @return the project
     */
    public Project getProject() {
        return project;
    }

    /**
     * @param project
     *            the project to set
     */
    public void setProject(final Project project) {
        this.project = project;
    }

    /**
     * @return the customer
     */
    public Customer getCustomer() {
        return customer;
    }

    /**
     * @param customer
     *            the customer to set
     */
    public void setCustomer(final Customer customer) {
        this.customer = customer;
    }

	/**
	 * Requires type and all three child lists to be set. Any of them being null ends in a
	 * NullPointerException; a missing customer or test date stays null in the DTO. Lazy relations
	 * must be loadable when this runs.
	 */
	public ProtocolDto toDto() {
		ProtocolDto dto = new ProtocolDto();
		dto.description = this.description;
		dto.inspector = this.inspector;
		dto.number = this.number;
		
		// A new SimpleDateFormat is built per call, so no instance is shared between threads. Like
		// the display getters it uses the default zone and the dd.MM.yyyy pattern, for example day
		// 5 of month 3 becomes "05.03." followed by the four-digit year.
		dto.dateOfNextTest = this.dateOfNextTest == null ? null : new SimpleDateFormat("dd.MM.yyyy").format(this.dateOfNextTest);
		dto.dateOfTest = this.dateOfTest == null ? null : new SimpleDateFormat("dd.MM.yyyy").format(this.dateOfTest);
		
		
		// The mapping lets customer be null.
		dto.customer = this.customer == null ? null : this.customer.toDto();
		
		dto.protocolFileAttachments = this
				.protocolFileAttachments
				.stream()
				.map(ProtocolFileAttachment::toDto)
				.collect(Collectors.toList());
		
		dto.protocolNotes = this
				.protocolNotes
				.stream()
				.map(ProtocolNote::toDto)
				.collect(Collectors.toList());
		
		dto.protocolPhotos = this
				.protocolPhotos
				.stream()
				.map(ProtocolPhoto::toDto)
				.collect(Collectors.toList());
		
		// This reads the field directly rather than calling getType, so no placeholder type is
		// created here.
		dto.type = type.toDto();
		
		return dto;
	}
}
