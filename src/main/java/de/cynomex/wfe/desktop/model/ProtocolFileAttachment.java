/*
 * JPA entity for a file attached to a protocol, also handled by synchronisation through
 * Synchronizable. The File constructor gives the attachment a time-based uid and a stored file
 * name of uid plus the original extension, keeping the original name as description. dateOfUpdate
 * is set by the persist and update callbacks, and toDto hands out only description and fileName.
 */
package de.cynomex.wfe.desktop.model;

import de.cynomex.foundation.object.GUID;
import de.cynomex.wfe.desktop.synchronisation.Synchronizable;
import de.cynomex.wfe.desktop.util.GsonUtil;
import de.cynomex.wfe.portal.api.ProtocolFileAttachmentDto;

import java.io.File;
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

import org.apache.commons.io.FilenameUtils;

@Entity
@NamedQueries({ @NamedQuery(name = "ProtocolFileAttachment.findAttachments", query = "select p from ProtocolFileAttachment p where p.protocol.id = :protocolId order by p.description") })
public class ProtocolFileAttachment implements Serializable, Synchronizable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    // Owning protocol, loaded lazily and required by the join column; marked with
    // GsonUtil.GsonTransient.
    @GsonUtil.GsonTransient
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "protocolId", nullable = false)
    private Protocol protocol;

    @Column(name = "description")
    private String description;

    @Column(name = "fileName")
    private String fileName;

    @Column(name = "uid")
    private String uid;

    @Temporal(value = TemporalType.TIMESTAMP)
    @Column(name = "dateOfUpdate")
    private Date dateOfUpdate;

    public ProtocolFileAttachment() {}

    // Example: "Plan.pdf" gives description "Plan.pdf" and fileName "<uid>.pdf"; a name without
    // extension gives "<uid>." because getExtension returns "".
    public ProtocolFileAttachment(Protocol protocol, File selectedFileAttachment) {
        this.protocol = protocol;
        this.description = selectedFileAttachment.getName();
        this.uid = GUID.timeBasedUUIDString();
        this.fileName = uid + "." + FilenameUtils.getExtension(selectedFileAttachment.getName());
    }

    // Leaves uid null, unlike the File constructor.
    public ProtocolFileAttachment(Protocol protocol, String fileName, String description) {
        this.protocol = protocol;
        this.description = description;
        this.fileName = fileName;
    }

    // With the generated key cleared, a later persist treats the entity as new and receives a
    // fresh identity value.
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

    public String getFileName() {
        return fileName;
    }

    @Override
    public Integer getId() {
        return id;
    }

    // The sync type is the simple class name, "ProtocolFileAttachment".
    @Override
    public String getSyncType() {
        return ProtocolFileAttachment.class.getSimpleName();
    }

    @Override
    public String getUid() {
        return uid;
    }

    // JPA runs this before every insert and update, so any value set by hand is replaced with the
    // time of the write.
    @PrePersist
    @PreUpdate
    public void setDateOfUpdate() {
        this.dateOfUpdate = new Date();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    // id, uid, dateOfUpdate and protocol are not copied into the DTO.
    public ProtocolFileAttachmentDto toDto() {
        ProtocolFileAttachmentDto dto = new ProtocolFileAttachmentDto();
        dto.description = description;
        dto.fileName = fileName;
        return dto;
    }
}
