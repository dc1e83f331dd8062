/*
 * Wraps a photo, a file attachment or a note in one bean, so the three kinds can be listed
 * together by id, description and type. Each constructor copies the id and description from its
 * source at that moment. It keeps the source itself in attachmentObject, and attachmentType
 * records which of the three kinds it is.
 */
package de.cynomex.wfe.desktop.databeans;

import de.cynomex.wfe.desktop.model.ProtocolFileAttachment;
import de.cynomex.wfe.desktop.model.ProtocolNote;
import de.cynomex.wfe.desktop.model.ProtocolPhoto;

public class ProtocolAttachmentDataBean {

	public enum AttachmentType {
		
		/**
		 * toString returns these labels, so anything that prints the enum shows them instead of
		 * the constant names.
		 */
		PHOTO("Foto"), PDF("Pdf"), NOTE("Notiz");
		
		private final String fieldDescription;
		
        private AttachmentType(String value) {
            fieldDescription = value;
        }

        @Override
        public String toString() {
           return fieldDescription;
        }
	}
    
    private Integer id;
    private AttachmentType attachmentType;
    private String description;
    /**
     * Typed as Object; attachmentType tells whether to cast it to ProtocolPhoto,
     * ProtocolFileAttachment or ProtocolNote.
     */
    private Object attachmentObject;
    
    /**
     * A null argument fails with a NullPointerException at the first getter call.
     */
    public ProtocolAttachmentDataBean(ProtocolPhoto protocolPhoto) {
        id = protocolPhoto.getId();
        description = protocolPhoto.getDescription();
        attachmentType = AttachmentType.PHOTO;
        attachmentObject = protocolPhoto;
    }
    
    public ProtocolAttachmentDataBean(ProtocolFileAttachment protocolFileAttachment) {
        id = protocolFileAttachment.getId();
        description = protocolFileAttachment.getDescription();
        attachmentType = AttachmentType.PDF;
        attachmentObject = protocolFileAttachment;
    }
    
    public ProtocolAttachmentDataBean(ProtocolNote protocolNote) {
        id = protocolNote.getId();
        description = protocolNote.getDescription();
        attachmentType = AttachmentType.NOTE;
        attachmentObject = protocolNote;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the id
     */
    public Integer getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @return the attachmentType
     */
    public AttachmentType getAttachmentType() {
        return attachmentType;
    }

    /**
     * @param attachmentType the attachmentType to set
     */
    public void setAttachmentType(AttachmentType attachmentType) {
        this.attachmentType = attachmentType;
    }

	/**
	 * @return the attachmentObject
	 */
	public Object getAttachmentObject() {
		return attachmentObject;
	}

	/**
	 * @param attachmentObject the attachmentObject to set
	 */
	public void setAttachmentObject(Object attachmentObject) {
		// Neither this setter nor setAttachmentType keeps the two fields in step, so a caller who
		// changes one must change the other to match.
		this.attachmentObject = attachmentObject;
	}
    
    
    
}
