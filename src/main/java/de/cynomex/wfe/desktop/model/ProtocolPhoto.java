/*
 * JPA entity for a photo attached to one Protocol. It stores a display description and a file
 * name, not the image data. The named query lists one protocol's photos sorted by description. The
 * update time is stamped on every insert and update. toDto passes on description and file name.
 */
package de.cynomex.wfe.desktop.model;

import de.cynomex.foundation.object.GUID;
import de.cynomex.wfe.desktop.synchronisation.Synchronizable;
import de.cynomex.wfe.desktop.util.GsonUtil;
import de.cynomex.wfe.portal.api.ProtocolPhotoDto;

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
@NamedQueries({
        // The caller binds protocolId; photos with equal descriptions have no defined order.
        @NamedQuery(name = "ProtocolPhoto.findPhotos", //
                query = "select p from ProtocolPhoto p where p.protocol.id = :protocolId order by p.description")
})
public class ProtocolPhoto implements Serializable, Synchronizable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    // The protocol is lazily loaded and required, because the join column is not nullable.
    @GsonUtil.GsonTransient
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "protocolId", nullable = false)
    private Protocol protocol;

    @Column(name = "description")
    private String description;

    // Holds only a name. Where the photo is stored is decided outside this class.
    @Column(name = "fileName")
    private String fileName;

    @Column(name = "uid")
    private String uid;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateOfUpdate")
    private Date dateOfUpdate;

    public ProtocolPhoto() {
    }

    // The description takes the chosen file's name, and the stored name is the uid plus the
    // original extension. For example, "IMG_01.jpg" gives description "IMG_01.jpg" and fileName
    // "<uid>.jpg". A name with no extension gives "<uid>." because getExtension returns "". The
    // uid must be set before fileName, or the name would begin with "null".
    public ProtocolPhoto(Protocol protocol, File selectedPhotoFile) {
        this.protocol = protocol;
        this.description = selectedPhotoFile.getName();
        this.uid = GUID.timeBasedUUIDString();
        this.fileName = uid + "." + FilenameUtils.getExtension(selectedPhotoFile.getName());
    }

    // Takes the file name and description as given and leaves uid null unless setUid is called.
    public ProtocolPhoto(Protocol protocol, String fileName, String description) {
        this.protocol = protocol;
        this.description = description;
        this.fileName = fileName;
    }

    // With id null, the next persist inserts a new row with a fresh identity value, and the uid is
    // kept.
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

    @Override
    public String getSyncType() {
        return ProtocolPhoto.class.getSimpleName();
    }

    @Override
    public String getUid() {
        return uid;
    }

    // Runs before each insert and update, so dateOfUpdate always reflects the last write.
    @PrePersist
    @PreUpdate
    public void setDateOfUpdate() {
        dateOfUpdate = new Date();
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

    // Copies only description and fileName.
    public ProtocolPhotoDto toDto() {
        ProtocolPhotoDto dto = new ProtocolPhotoDto();

        dto.description = description;
        dto.fileName = fileName;

        return dto;
    }
}
