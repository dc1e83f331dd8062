/*
 * JPA entity for a catalogue entry of a protocol type, holding display texts, a key, a sort
 * position and version numbers. The named query returns only rows whose active flag is true, in
 * ascending sort order. The two data-version getters default a missing value to 1 in different
 * ways: one leaves the field as it is, the other writes 1 into it. The type is not Synchronizable
 * and has no timestamp.
 */
package de.cynomex.wfe.desktop.model;

import de.cynomex.wfe.portal.api.ProtocolTypeDto;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

@Entity
@NamedQueries({
        // Rows with active false or null are both left out.
        @NamedQuery(name = "ProtocolType.findAllTypes", query = "SELECT t FROM ProtocolType t where t.active = True order by t.sort") })
public class ProtocolType implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    // Lower values are listed first by findAllTypes.
    private Integer sort;

    private String name;

    private String shortDescription;

    private String description;

    private String protocolKey;

    // A Boolean, so it can be null; findAllTypes treats null like false.
    private Boolean active;

    private Integer version;

    // May be null; getCircuitDataVersion returns it raw, and toDto copies it raw.
    private Integer circuitDataVersion;

    private Integer inverterDataVersion;

    // A primitive, so it is false unless set, even for rows loaded without an explicit value.
    private boolean isDynamicProtocol;

    public ProtocolType() {
    }

    public Boolean getActive() {
        return active;
    }

    public Integer getCircuitDataVersion() {
        return circuitDataVersion;
    }

    // Substitutes 1 for null without changing the field; for example, null returns 1 and 3 returns
    // 3.
    public Integer getCircuitDataVersionWithDefault() {
        return circuitDataVersion == null ? 1 : circuitDataVersion;
    }

    public String getDescription() {
        return description;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Liefert nie NULL, ein fehlender Wert wird mit 1 belegt.
     */
    public Integer getInverterDataVersion() {
        // Unlike the circuit variant, this stores the default, so a read changes the entity's
        // state; on a managed entity, that 1 can be written on the next flush.
        if (inverterDataVersion == null) {
            inverterDataVersion = 1;
        }
        return inverterDataVersion;
    }

    public String getName() {
        return name;
    }

    public String getProtocolKey() {
        return protocolKey;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public Integer getSort() {
        return sort;
    }

    public Integer getVersion() {
        return version;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setCircuitDataVersion(Integer circuitDataVersion) {
        this.circuitDataVersion = circuitDataVersion;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setInverterDataVersion(Integer inverterDataVersion) {
        this.inverterDataVersion = inverterDataVersion;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProtocolKey(String protocolKey) {
        this.protocolKey = protocolKey;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public boolean isDynamicProtocol() {
        return isDynamicProtocol;
    }

    public void setDynamicProtocol(boolean isDynamicProtocol) {
        this.isDynamicProtocol = isDynamicProtocol;
    }

    // Copies id, circuitDataVersion (possibly null, without the default), protocolKey and version;
    // name, texts, sort, active and the inverter version are not passed on.
    public ProtocolTypeDto toDto() {
        ProtocolTypeDto dto = new ProtocolTypeDto();

        dto.id = this.id;
        dto.circuitDataVersion = this.circuitDataVersion;
        dto.protocolKey = this.protocolKey;
        dto.version = this.version;

        return dto;
    }
}
