/*
 * Project entity stored through JPA that belongs to one required customer and owns a lazily loaded
 * list of protocols. As a Synchronizable it reports its sync type as the simple class name
 * "Project", carries a uid, and can drop its id. The update timestamp is set by JPA lifecycle
 * callbacks, not by callers. The customer, the protocols and the JavaFX retest flag are marked
 * GsonTransient and so are left out of Gson output.
 */
package de.cynomex.wfe.desktop.model;

import de.cynomex.wfe.desktop.synchronisation.Synchronizable;
import de.cynomex.wfe.desktop.util.GsonUtil;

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
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

@Entity
public class Project implements Serializable, Synchronizable {
    private static final long serialVersionUID = 1L;

    /**
     * Filled by the database identity column on insert; null before that and after clearId.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    /**
     * Required foreign key (nullable = false), so persisting a project without a customer fails at
     * the database.
     */
    @GsonUtil.GsonTransient
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customerId", nullable = false)
    private Customer customer;

    @Column(name = "description")
    private String description;

    @Column(name = "uid")
    private String uid;

    /**
     * Not persisted; the flag starts false whenever a project is loaded and is only held for the
     * UI.
     */
    @Transient
    @GsonUtil.GsonTransient
    private BooleanProperty hasRetestProtocol = new SimpleBooleanProperty(false);

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateOfUpdate")
    private Date dateOfUpdate;

    /**
     * The Protocol side owns the foreign key through its project field, so only changing this list
     * leaves the projectId column unchanged.
     */
    @GsonUtil.GsonTransient
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "project")
    private List<Protocol> protocols;

    @Override
    public void clearId() {
        this.id = null;

    }

    /**
     * @return the customer
     */
    public Customer getCustomer() {
        return customer;
    }

    /**
     * @return the customerId
     */
    public Integer getCustomerId() {
        // Throws a NullPointerException when no customer is set.
        return customer.getId();
    }

    /**
     * @return the dateOfUpdate
     */
    public Date getDateOfUpdate() {
        return dateOfUpdate;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the id
     */
    @Override
    public Integer getId() {
        return id;
    }

    /**
     * @return the protocols
     */
    public List<Protocol> getProtocols() {
        // Replaces a null list with an empty one so callers can iterate or add without a null
        // check.
        if (protocols == null) {
            protocols = new ArrayList<Protocol>();
        }

        return protocols;
    }

    @Override
    public String getSyncType() {
        return Project.class.getSimpleName();
    }

    @Override
    public String getUid() {
        return uid;
    }

    /**
     * update the date of update before persisting an entry
     */
    @PrePersist
    @PreUpdate
    public void setDateOfUpdate() {
        // Runs before both insert and update, so any earlier value is overwritten with the current
        // time.
        this.dateOfUpdate = new Date();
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
     * @param protocols
     *            the protocols to set
     */
    public void setProtocols(final List<Protocol> protocols) {
        this.protocols = protocols;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public BooleanProperty hasRetestProtocolProperty() {
        return hasRetestProtocol;
    }

    public Boolean getHasRetestProtocolProperty() {
        return hasRetestProtocol.getValue();
    }

    public void setHasRetestProtocol(Boolean hasRetestProtocolProperty) {
        // Passing null stores false, as BooleanProperty.setValue does.
        hasRetestProtocol.setValue(hasRetestProtocolProperty);
    }

    /**
     * @param customer
     *            the customer to set
     */
    public void setCustomer(Customer customer) {
        this.customer = customer;
    }
}
