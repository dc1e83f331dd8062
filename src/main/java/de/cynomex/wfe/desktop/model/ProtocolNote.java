/*
 * JPA entity for a free-text note that belongs to one Protocol and is synchronised by its uid. The
 * named query lists one protocol's notes sorted by description. A lifecycle callback stamps the
 * update time on every insert and update, and toDto passes on only the two text fields.
 */
package de.cynomex.wfe.desktop.model;

import de.cynomex.foundation.object.GUID;
import de.cynomex.wfe.desktop.synchronisation.Synchronizable;
import de.cynomex.wfe.desktop.util.GsonUtil;
import de.cynomex.wfe.portal.api.ProtocolNoteDto;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@NamedQueries({
        // The caller binds protocolId. Notes that share a description come back in no guaranteed
        // order.
        @NamedQuery(name = "ProtocolNote.findNotes", //
                query = "select p from ProtocolNote p where p.protocol.id = :protocolId order by p.description")
})
public class ProtocolNote implements Serializable, Synchronizable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    // The protocol is loaded lazily, and the join column is not nullable, so a note needs a
    // protocol set before it is persisted.
    @GsonUtil.GsonTransient
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "protocolId", nullable = false)
    private Protocol protocol;

    @Column(name = "description")
    private String description;

    // The declared column length, 32,000 characters, applies where the schema is generated from
    // this mapping.
    @Column(name = "note", length = 32_000)
    private String note;

    @Column(name = "uid")
    private String uid;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateOfUpdate")
    private Date dateOfUpdate;

    // No-argument constructor for JPA; protocol, note and uid all stay null until set.
    public ProtocolNote() {
    }

    // Starts the note as an empty string rather than null and creates the uid once, so the uid is
    // fixed before the first persist.
    public ProtocolNote(Protocol protocol) {
        this.protocol = protocol;
        this.note = "";
        uid = GUID.timeBasedUUIDString();
    }

    // With id null, the next persist of this object receives a new identity value from the
    // database, while the uid stays the same.
    @Override
    public void clearId() {
        this.id = null;
    }

    public Date getDateOfUpdate() {
        return dateOfUpdate;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public Integer getId() {
        return id;
    }

    // Returns "ProtocolNote", the simple class name.
    @Override
    public String getSyncType() {
        return ProtocolNote.class.getSimpleName();
    }

    @Override
    public String getUid() {
        return uid;
    }

    // JPA calls this before each insert and update, so the stored time is that of the last write;
    // callers cannot set a date of their own.
    @PrePersist
    @PreUpdate
    public void setDateOfUpdate() {
        dateOfUpdate = new Date();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    // Only description and note are copied; id, uid, protocol and dateOfUpdate are not carried
    // over.
    public ProtocolNoteDto toDto() {
        ProtocolNoteDto dto = new ProtocolNoteDto();

        dto.description = description;
        dto.note = note;
        
        return dto;
    }
}
