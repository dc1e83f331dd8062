-- Neue Datenbank: die Tabellen legt JPA an; hier die Versionszeile, die Sichten und die Protokolltypen
INSERT INTO ProgramParameter (name, value) VALUES ('databaseVersion', '0');

CREATE VIEW ProjectSyncView (id, uid, deviceID) AS SELECT DISTINCT p.id, p.uid, d.deviceId
	FROM Project p JOIN Customer c ON p.customerId = c.id
	JOIN DeviceSynchronisationInformation d ON d.artifactUid = c.uid AND d.type = 'Customer';

CREATE VIEW ProtocolSyncView (id, uid, deviceID) AS SELECT DISTINCT pr.id, pr.uid, d.deviceId
	FROM Protocol pr JOIN Customer c ON pr.customerId = c.id
	JOIN DeviceSynchronisationInformation d ON d.artifactUid = c.uid AND d.type = 'Customer';

INSERT INTO ProtocolType (sort, name, shortDescription, description, protocolKey, version, active, isDynamicProtocol, circuitDataVersion, inverterDataVersion)
	VALUES (1, 'Prüfprotokoll Elektroinstallation', 'P002 Installation', 'Prüfprotokoll Elektroinstallation (DIN VDE 0100-600)', 'P002', 1, 1, 0, 3, NULL);
INSERT INTO ProtocolType (sort, name, shortDescription, description, protocolKey, version, active, isDynamicProtocol, circuitDataVersion, inverterDataVersion)
	VALUES (2, 'Prüfprotokoll Elektrische Geräte', 'P003 Geräte', 'Prüfprotokoll Elektrische Geräte (DIN VDE 0701-0702)', 'P003', 1, 0, 0, NULL, NULL);
INSERT INTO ProtocolType (sort, name, shortDescription, description, protocolKey, version, active, isDynamicProtocol, circuitDataVersion, inverterDataVersion)
	VALUES (2, 'Prüfprotokoll Elektrische Geräte', 'P003 Geräte', 'Prüfprotokoll Elektrische Geräte (DIN VDE 0701-0702)', 'P003', 2, 1, 1, NULL, NULL);
INSERT INTO ProtocolType (sort, name, shortDescription, description, protocolKey, version, active, isDynamicProtocol, circuitDataVersion, inverterDataVersion)
	VALUES (3, 'Prüfprotokoll Photovoltaikanlage', 'P006 PV-Anlage', 'Prüfprotokoll Photovoltaikanlage (DIN VDE 0126-23)', 'P006', 2, 1, 0, 3, 1);
INSERT INTO ProtocolType (sort, name, shortDescription, description, protocolKey, version, active, isDynamicProtocol, circuitDataVersion, inverterDataVersion)
	VALUES (4, 'Prüfprotokoll Maschinen', 'P013 Maschinen', 'Prüfprotokoll Elektrische Ausrüstung von Maschinen (DIN EN 60204-1)', 'P013', 1, 1, 1, NULL, NULL);
