/*
 * Runs the desktop side of a tablet synchronisation. It listens on a server socket, accepts a
 * single tablet connection and drives a fixed, lock-step message sequence over
 * SocketSynchronisationProtocol inside one database transaction. call exchanges initial data and
 * checks the protocol version, then handles customers, projects, protocols, photos, notes and
 * attachments in turn: each phase reads the client's additions and changes, merges them through
 * the DAOs, and answers with the desktop's own changes and deletions, with acknowledgements
 * between steps. Per-device bookkeeping in syncDao records what this device has seen, and deleted
 * uids gathered during the phases are purged only after every phase has finished.
 */
package de.cynomex.wfe.desktop.synchronisation;

import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.Project;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.model.ProtocolFileAttachment;
import de.cynomex.wfe.desktop.model.ProtocolNote;
import de.cynomex.wfe.desktop.model.ProtocolPhoto;
import de.cynomex.wfe.desktop.model.ProtocolType;
import de.cynomex.wfe.desktop.persistence.DatabaseManager;
import de.cynomex.wfe.desktop.util.WFEProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Synchronisation where the desktop acts as server and waits for the tablet.
 */
public class ServerSynchronisationTask extends SynchronisationTask {
    // Logger

    private static final Logger logger = LoggerFactory.getLogger(ServerSynchronisationTask.class);

    /**
     * Creates the desktop object to be sent to the client.
     * @param deviceId
     * @return
     */
    private SynchronisationInitialData buildInitialSyncData(String deviceId) {
        // The reply carries the desktop id and protocol version from WFEProperties. The
        // initial-sync flag is set only when a device id is known; with a null id it keeps the
        // default of SynchronisationInitialData.
        SynchronisationInitialData initialDesktopData = new SynchronisationInitialData();
        initialDesktopData.setId(WFEProperties.getInstance().getDesktopID());
        initialDesktopData.setProtocolVersion(WFEProperties.getInstance().getProtocolVersion());
        if (deviceId != null) {
            // The flag is read again in call, where a request from either side triggers
            // resetSyncInformation for this device.
            initialDesktopData.setInitialSyncRequested(isInitialSyncRequested(deviceId));
        }
        return initialDesktopData;
    }

    /**
     * Task body. It returns true only after the transaction has committed; every failure path sets
     * a specific result code and returns false.
     */
    @Override
    protected Boolean call() throws Exception {
        String deviceId = null;
        // Only used in the prompt, so the user can see which address the desktop is listening on.
        String ip = InetAddress.getLocalHost().getHostAddress();
        updateMessage("Bitte starten Sie die Synchronisation auf dem Tablet.\n(eigene IP: " + ip + ")");

        logger.debug("Start Sync socket wait");
        // The try-with-resources closes the listening socket on every exit, so each call serves
        // exactly one client on servicePort.
        try (ServerSocket serverSocket = new ServerSocket(servicePort)) {
            // accept throws SocketTimeoutException once this wait has passed without a connection.
            serverSocket.setSoTimeout(240000); // 4 min timeout
            Socket socket = null;

            try {
                // Only a timeout is handled here; any other IOException from accept goes to the
                // outer catch and produces exceptionResult.
                socket = serverSocket.accept();
            } catch (SocketTimeoutException e) {
                // No transaction has been started at this point, so there is nothing to roll back.
                setResult(timeoutResult);
                return false;
            }

            updateMessage("Synchronisation ist verbunden .. Daten werden synchronisiert");
            logger.debug("Start Sync socket ok");
            SocketSynchronisationProtocol syncProtocol = new SocketSynchronisationProtocol(socket);

            // The connection is opened before the transaction begins; if open throws, no
            // transaction is active and the outer catch handles the failure.
            syncProtocol.open();
            // From here until the commit, every DAO call shares this transaction on the
            // EntityManager, so a failure in any phase discards the changes of all earlier phases.
            DatabaseManager.getInstance().getEntityManager().getTransaction().begin();
            try {
                // read device (client) information
                SynchronisationInitialData clientInitialData = syncProtocol.readInitialData();
                // This id keys all per-device bookkeeping in the phases that follow.
                deviceId = clientInitialData.getId();
                logger.debug("Received clientdata > " + clientInitialData.toString());

                // send desktop (server) information
                SynchronisationInitialData initialDesktopData = buildInitialSyncData(deviceId);
                // The reply goes out before the version check, so even a client with a mismatched
                // version receives the desktop's version before the abort.
                syncProtocol.sendInitialData(initialDesktopData);
                logger.debug("Send desktopdata > " + initialDesktopData.toString());

                // checkProtocolVersion sets its own result code, and returning here skips the
                // outer setResult. The finally block still reloads the database and closes the
                // connection.
                if (!checkProtocolVersion(clientInitialData)) {
                    syncProtocol.sendAbort();
                    logger.debug("Invalid ProtocolVersions > ");
                    return false;
                }

                // A request from either side resets this device's sync information before any
                // entity is processed.
                if (initialDesktopData.isInitialSyncRequested() || clientInitialData.isInitialSyncRequested()) {
                    logger.debug("resetSyncInformation> ");
                    syncDao.resetSyncInformation(deviceId);
                }
                // Waiting requests for the device are cleaned up here, again after the customer
                // phase, and once more at the end.
                syncDao.cleanUpWaitingRequests(clientInitialData.getId());

                // read customer data from client
                SynchronisationExchangeObject<Customer> syncCustomer = syncProtocol.readCustomerSyncData();

                // The returned list holds only customers that were matched by customer number;
                // matches by uid and newly created customers add no mapping.
                List<UidMapping> customerUidMappings = addCustomersFromClient(deviceId, syncCustomer.getAdded());
                // Additions are processed before changes and deletions, so a change can refer to a
                // customer created in the same run.
                updateAndDeleteCustomersFromClient(deviceId, syncCustomer);

                // trasmit all uid mapping for customers
                UidMappingExchangeObject mappingExchangeObject = new UidMappingExchangeObject(customerUidMappings);
                // The mapping is always written, even when the list is empty, so the message order
                // stays fixed.
                syncProtocol.writeUidMapping(mappingExchangeObject);

                // send customer data to client
                SynchronisationExchangeObject<Customer> syncDesktopCustomer = buildCustomerData(deviceId, true);
                syncProtocol.sendCustomerSyncData(syncDesktopCustomer);
                // The sent data is recorded for the device only after sendCustomerSyncData has
                // returned. If the send throws, the whole transaction is rolled back.
                writeAddedAndChangedSynchronisationData(deviceId, syncDesktopCustomer);

                syncDao.cleanUpWaitingRequests(clientInitialData.getId());
                // Runs after customers have been exchanged in both directions and before any
                // project data is read.
                syncDao.updateWaitingSyncRequests(deviceId);

                // read project data from client
                SynchronisationExchangeObject<Project> syncProject = syncProtocol.readProjectSyncData();
                addProjectsFromClient(deviceId, syncProject);
                // Additions are applied before changes, the same ordering as in the customer
                // phase.
                updateProjectsFromClient(deviceId, syncProject);

                // send project data to client
                SynchronisationExchangeObject<Project> syncDesktopProject = buildProjectSyncData(deviceId, true);
                syncProtocol.sendProjectSyncData(syncDesktopProject);
                writeAddedAndChangedSynchronisationData(deviceId, syncDesktopProject);

                // read protocol data from client
                handleProtocolsFromClient(deviceId, syncProtocol);
                // handleProtocolsFromClient reads until the next message is no longer a protocol.
                // The client's acknowledgement then closes its sending side of this phase.
                syncProtocol.readAcknowledgement();

                // send protocol data to client
                sendAddedAndChangedProtocols(deviceId, syncProtocol);
                // Every entity phase follows the same sequence: read the client's items, read an
                // ack, send the desktop's items, send an ack, send the deletion list, read an ack.
                // Reordering any step on one side breaks the exchange.
                syncProtocol.sendAcknowledgement();
                List<String> deletedProtocols = sendDeletedProtocolsToClient(deviceId, syncProtocol);
                syncProtocol.readAcknowledgement();

                // read protocol photo data from client
                handleProtocolPhotosFromClient(deviceId, syncProtocol);
                // Ends the client's photo stream, which follows the same pattern as the protocol
                // phase.
                syncProtocol.readAcknowledgement();

                // send protocol photo data to client
                sendAddedAndChangedProtocolPhotos(deviceId, syncProtocol);
                syncProtocol.sendAcknowledgement();
                List<String> deletedProtocolPhotos = sendDeletedProtocolPhotosToClient(deviceId, syncProtocol);
                syncProtocol.readAcknowledgement();

                // read protocol note data from client
                handleProtocolNotesFromClient(deviceId, syncProtocol);
                // Ends the client's note stream before the desktop sends its notes.
                syncProtocol.readAcknowledgement();
                // send protocol note data to client
                sendAddedAndChangedProtocolNotes(deviceId, syncProtocol);
                syncProtocol.sendAcknowledgement();
                List<String> deletedProtocolNotes = sendDeletedProtocolNotesToClient(deviceId, syncProtocol);
                syncProtocol.readAcknowledgement();

                // read protocol attachment data from client
                handleProtocolAttachmentsFromClient(deviceId, syncProtocol);
                // Ends the client's attachment stream before the desktop sends its attachments.
                syncProtocol.readAcknowledgement();
                // send protocol attachment data to client
                sendAddedAndChangedProtocolAttachments(deviceId, syncProtocol);
                syncProtocol.sendAcknowledgement();
                List<String> deletedProtocolAttachments = sendDeletedProtocolAttachmentsToClient(deviceId, syncProtocol);
                syncProtocol.readAcknowledgement();

                // clean up
                syncDao.deleteSynchronisationDataForOneDevice(deviceId, deletedProtocolPhotos);
                // The deletion lists collected in the send phases are purged only after every
                // phase has finished. Photos, notes and attachments come first, then protocols,
                // projects and customers.
                syncDao.deleteSynchronisationDataForOneDevice(deviceId, deletedProtocolNotes);
                syncDao.deleteSynchronisationDataForOneDevice(deviceId, deletedProtocolAttachments);
                syncDao.deleteSynchronisationDataForOneDevice(deviceId, deletedProtocols);
                syncDao.deleteSynchronisationDataForOneDevice(deviceId, syncDesktopProject.getDeleted());
                syncDao.deleteSynchronisationDataForOneDevice(deviceId, syncDesktopCustomer.getDeleted());
                syncDao.cleanUpWaitingRequests(deviceId);
                // Marks initial sync as done for this device; this runs inside the transaction, so
                // it persists only if the commit succeeds.
                syncDao.updateDeviceInitialsyncInformation(deviceId, false);

                // The client's verdict is read after all desktop changes are staged but before the
                // commit. A missing or unsuccessful result throws, and the catch block rolls
                // everything back.
                SynchronisationResult clientResult = syncProtocol.readSynchronisationResult();
                if (null != clientResult && clientResult.isSuccessful()) {
                    SynchronisationResult myResult = new SynchronisationResult(true);
                    syncProtocol.sendSynchronisationResult(myResult);
                } else {
                    throw new Exception("Sync failed because of clients result");
                }

                // Committing last means the desktop persists its changes only after the client has
                // reported success and has been sent the desktop's own success result.
                DatabaseManager.getInstance().getEntityManager().getTransaction().commit();

            } catch (Exception e) {
                logger.error("Synctask0", e);
                setResult(exceptionResult);
                // The result code is set before the rollback. If the rollback itself throws, the
                // outer catch sets exceptionResult again.
                DatabaseManager.getInstance().getEntityManager().getTransaction().rollback();
                return false;
            } finally {
                // Runs on every exit from the inner try, including the version-mismatch return, so
                // the in-memory state is reloaded after a commit or a rollback.
                DatabaseManager.getInstance().reloadDatabase();

                // close connection
                syncProtocol.close();
            }
        } catch (Exception e) {
            // Catches failures in socket creation, accept, open and anything thrown from the inner
            // catch or finally block.
            logger.error("Synctask", e);
            setResult(exceptionResult);
            return false;
        }

        // Only reached after the commit and after the finally block has closed the connection.
        setResult(okResult);
        return true;
    }

    /**
     * Checks client/server protocol version.
     * @param initialData
     * @return True is ok.
     */
    private boolean checkProtocolVersion(SynchronisationInitialData initialData) {
        // Only an exact match passes. Example: with desktop version 5, a client sending 4 yields
        // protocolVersionTabletWrong, a client sending 6 yields protocolVersionDesktopWrong, and 5
        // returns true without touching the result.
        if (initialData.getProtocolVersion() < WFEProperties.getInstance().getProtocolVersion()) {
            setResult(protocolVersionTabletWrong);
            return false;
        } else if (initialData.getProtocolVersion() > WFEProperties.getInstance().getProtocolVersion()) {
            setResult(protocolVersionDesktopWrong);
            return false;
        }
        return true;
    }

    @Override
    public int getResult() {
        // Returns the inherited result field, which the failure paths and the success path set
        // through setResult.
        return result;
    }

    /**
     * Matches each added client customer in three steps. Example: the client sends uid A with
     * number 1001. If the desktop has uid A, that record is reused. Otherwise, if the desktop has
     * number 1001 under uid B, the mapping A to B is returned and a waiting request is queued.
     * Otherwise the client customer is created. Sync data for all customers is stored in one batch
     * after the loop.
     */
    private List<UidMapping> addCustomersFromClient(String deviceId, List<SynchronisationEntity<Customer>> added) {
        List<UidMapping> uidMappings = new ArrayList<>();
        List<SynchronisationData> addedSynchronisationData = new ArrayList<>();
        SynchronisationData synchronisationData;
        for (SynchronisationEntity<Customer> synchronisationEntity : added) {
            Customer clientCustomer = synchronisationEntity.getEntity();

            Customer myCustomer = customerDao.findByUid(clientCustomer.getUid());
            if (null != myCustomer) {
                logger.debug("Do Sync received new customer: Found uid " + clientCustomer.getUid());
                // The three-argument init is used for records the desktop already had; newly
                // created customers use the two-argument form.
                synchronisationData = SynchronisationData.init(myCustomer, deviceId, true);
            } else {
                myCustomer = customerDao.findByCustomerNumber(clientCustomer.getCustomerNumber());
                if (null != myCustomer) {
                    logger.debug("Do Sync received new customer: Found customerNumnber " + clientCustomer.getName1());
                    uidMappings.add(new UidMapping(clientCustomer.getUid(), myCustomer.getUid()));
                    synchronisationData = SynchronisationData.init(myCustomer, deviceId, true);

                    syncDao.addWaitingSyncRequestForCustomer(myCustomer);
                } else {
                    logger.debug("Do Sync received new customer: " + clientCustomer.getName1());
                    // The client's id is cleared so that it is not carried into create.
                    clientCustomer.clearId();

                    customerDao.create(clientCustomer);
                    synchronisationData = SynchronisationData.init(clientCustomer, deviceId);
                    // Both new customers and customers matched by number get a waiting sync
                    // request; customers matched by uid do not.
                    syncDao.addWaitingSyncRequestForCustomer(clientCustomer);
                }
            }
            addedSynchronisationData.add(synchronisationData);
        }
        syncDao.addSynchronisationData(deviceId, addedSynchronisationData);
        return uidMappings;
    }

    /**
     * A client change is applied only when the desktop has not changed or deleted that customer
     * for this device, so on conflict the desktop's state stays. Only merged uids reach
     * updateSynchronisationData. A customer deleted on the client is not deleted here; only its
     * sync information for the device is cleared.
     */
    private void updateAndDeleteCustomersFromClient(String deviceId, SynchronisationExchangeObject<Customer> syncCustomer) {
        List<String> updatedUids = new ArrayList<>();
        for (SynchronisationEntity<Customer> synchronisationEntity : syncCustomer.getChanged()) {
            Customer customer = synchronisationEntity.getEntity();
            logger.debug("Do Sync received update customer:" + customer.getName1());
            if (!customerDao.isCustomerChangedOrDeleted(deviceId, customer.getUid())) {
                Customer myCustomer = customerDao.findByUid(customer.getUid());
                myCustomer.merge(customer);
                customerDao.update(myCustomer);
                updatedUids.add(customer.getUid());

            }
        }
        syncDao.updateSynchronisationData(deviceId, updatedUids);

        for (String syncId : syncCustomer.getDeleted()) {
            logger.debug("Do Sync received deleted customer: " + syncId);
            Customer customer = customerDao.findByUid(syncId);
            // Unknown uids in the client's delete list are skipped silently.
            if (customer != null) {
                syncDao.clearCustomerSynchronisationInformation(deviceId, customer);
            }
        }
    }

    /**
     * A project whose uid already exists is reused. Otherwise it is attached to the desktop
     * customer named by syncIdCustomer, its id is cleared, and it is created. Sync data is stored
     * in one batch after the loop.
     */
    private void addProjectsFromClient(String deviceId, SynchronisationExchangeObject<Project> syncProject) {
        List<SynchronisationData> addedSynchronisationData = new ArrayList<>();
        SynchronisationData synchronisationData;
        for (SynchronisationEntity<Project> synchronisationEntity : syncProject.getAdded()) {
            Project clientProject = synchronisationEntity.getEntity();
            Project myProject = projectDao.findByUid(clientProject.getUid());
            if (null != myProject) {
                logger.debug("Do Sync received new Project: Found uid " + myProject.getUid());
                synchronisationData = SynchronisationData.init(myProject, deviceId, true);
            } else {
                // Customers have already been exchanged in this run, so customers added by the
                // client in this run exist on the desktop at this point.
                Customer myCustomer = customerDao.findByUid(synchronisationEntity.getSyncIdCustomer());
                clientProject.setCustomer(myCustomer);
                clientProject.clearId();
                projectDao.create(clientProject);
                logger.debug("Do Sync received new project: " + clientProject.getDescription());
                synchronisationData = SynchronisationData.init(clientProject, deviceId);
            }
            addedSynchronisationData.add(synchronisationData);
        }
        syncDao.addSynchronisationData(deviceId, addedSynchronisationData);
    }

    /**
     * Only the description is taken from a changed project, and only when the desktop has not
     * changed or deleted it for this device.
     */
    private void updateProjectsFromClient(String deviceId, SynchronisationExchangeObject<Project> syncProject) {
        List<String> updatedUids = new ArrayList<>();
        for (SynchronisationEntity<Project> synchronisationEntity : syncProject.getChanged()) {
            Project project = synchronisationEntity.getEntity();
            logger.debug("Do Sync received update project:" + project.getDescription());
            if (!projectDao.isProjectChangedOrDeleted(deviceId, project.getUid())) {
                Project myProject = projectDao.findByUid(project.getUid());
                myProject.setDescription(project.getDescription());
                projectDao.update(myProject);
                updatedUids.add(myProject.getUid());
            }
        }
        syncDao.updateSynchronisationData(deviceId, updatedUids);
    }

    /**
     * Reads protocol messages while the next message is a protocol. ADDED and UPDATED are handled;
     * any other action type is read and ignored. Acks and attachment archives are exchanged inside
     * the add and update helpers, not in this loop.
     */
    private void handleProtocolsFromClient(String deviceId, SocketSynchronisationProtocol syncProtocol) throws IOException, Exception {
        List<SynchronisationData> addedSynchronisationData = new ArrayList<>();
        SynchronisationData addedSyncData;
        List<String> updatedUids = new ArrayList<>();

        SynchronisationEntity<Protocol> protocolEntity;
        logger.debug("handle Protocols from client:");
        // read all protocols from client
        while (syncProtocol.isNextMessageTypeOfProtocol()) {
            protocolEntity = syncProtocol.readProtocolSyncData();

            if (protocolEntity.getActionType() == SynchronisationEntity.Action.ADDED) {
                addedSyncData = addProtocolFromClient(syncProtocol, deviceId, protocolEntity);
                addedSynchronisationData.add(addedSyncData);
            } else if (protocolEntity.getActionType() == SynchronisationEntity.Action.UPDATED) {
                if (updateProtocolFromClient(syncProtocol, deviceId, protocolEntity)) {
                    // A protocol's uid is recorded as updated only when updateProtocolFromClient
                    // reports true.
                    updatedUids.add(protocolEntity.getEntity().getUid());
                }
            }
        }
        syncDao.addSynchronisationData(deviceId, addedSynchronisationData);
        syncDao.updateSynchronisationData(deviceId, updatedUids);
    }

    /**
     * An existing uid is reused. A new protocol is linked by project first, taking the customer
     * from that project, or else by customer with no project. A protocol with neither throws,
     * which aborts the whole sync. Both branches send an ack and then receive the attachment
     * archive for the stored protocol.
     */
    private SynchronisationData addProtocolFromClient(SocketSynchronisationProtocol syncProtocol, String deviceId, SynchronisationEntity<Protocol> synchronisationEntity) throws Exception {
            SynchronisationData synchronisationData;
            Protocol clientProtocol = synchronisationEntity.getEntity();
            Protocol myProtocol = protocolDao.findByUid(clientProtocol.getUid());
            if (null != myProtocol) {
                logger.debug("Do add Protocol > found Protocol " + myProtocol.getUid());
                synchronisationData = SynchronisationData.init(myProtocol, deviceId, true);
                // the client expects always an ack, whether the protocol already
                // exists or not
                syncProtocol.sendAcknowledgement();
            } else {
                // clientProtocol has to be linked to an existing Customer or
                // Project
                if (synchronisationEntity.getSyncIdProject() != null) {
                    Project project = projectDao.findByUid(synchronisationEntity.getSyncIdProject());
                    clientProtocol.setProject(project);
                    // The customer comes from the project, so syncIdCustomer is not consulted when
                    // a project uid is present.
                    clientProtocol.setCustomer(project.getCustomer());
                    logger.debug("Do add Protocol to project:  " + project.getUid());
                } else if (synchronisationEntity.getSyncIdCustomer() != null) {
                    Customer customer = customerDao.findByUid(synchronisationEntity.getSyncIdCustomer());
                    clientProtocol.setCustomer(customer);
                    logger.debug("Do add Protocol to customer:  " + customer.getUid());
                    clientProtocol.setProject(null);
                } else {
                    throw new Exception("Protocol can not be linked to a customer");
                }
                ProtocolType protocolType = clientProtocol.getType();
                // The client's type is replaced by the desktop type with the same key and version,
                // so the new protocol references the desktop's type record.
                ProtocolType myProtocolType
                        = protocolTypeDao.find(protocolType.getProtocolKey(),
                                protocolType.getVersion());
                logger.debug("Do add Protocol " + clientProtocol.getNumber());
                clientProtocol.setType(myProtocolType);
                clientProtocol.clearId();
                protocolDao.create(clientProtocol);
                synchronisationData = SynchronisationData.init(clientProtocol, deviceId);
                // The file is written after create, using the file content carried in the sync
                // entity.
                writeProtocolFile(clientProtocol, synchronisationEntity.getFile());

                // the client expects always an ack, whether the protocol already
                // exists or not
                syncProtocol.sendAcknowledgement();
            }
            // The archive is bound to the id of whichever protocol is stored on the desktop: the
            // existing one or the one just created.
            receiveProtocolAttachments(syncProtocol, (null != myProtocol ? myProtocol : clientProtocol).getId());
            return synchronisationData;
    }

    /**
     * A client change is merged unless the desktop deleted the protocol for this device or
     * shouldIgnoreClientProtocolChanges rejects it. Every path sends an ack. On the merge path the
     * attachment archive is stored; on the other paths an archive, if present, is read and
     * discarded. Returns true only when the merge happened and the project was unchanged.
     */
    private boolean updateProtocolFromClient(SocketSynchronisationProtocol syncProtocol, String deviceId, SynchronisationEntity<Protocol> synchronisationEntity) throws IOException {
        Protocol clientProtocol = synchronisationEntity.getEntity();
        if (!protocolDao.isProtocolDeleted(deviceId, clientProtocol.getUid())) {
            Protocol serverProtocol = protocolDao.findByUid(clientProtocol.getUid());
            if (!shouldIgnoreClientProtocolChanges(deviceId, serverProtocol, clientProtocol)) {
                // Computed before the merge, so it compares the client's project with the one
                // stored on the desktop.
                boolean hasProjectMoved = hasProjectMoved(synchronisationEntity, serverProtocol);
                serverProtocol.merge(clientProtocol);
                protocolDao.update(serverProtocol);
                logger.debug("Do update Protocol " + serverProtocol.getNumber());
                writeProtocolFile(serverProtocol, synchronisationEntity.getFile());

                // the client expects always an ack, whether the protocol has
                // already been deleted or not
                syncProtocol.sendAcknowledgement();
                receiveProtocolAttachments(syncProtocol, serverProtocol.getId());
                // A merged protocol whose project changed returns false, so its uid is not passed
                // to updateSynchronisationData.
                return !hasProjectMoved;
            }
        }

        // the client expects always an ack, whether the protocol has
        // already been deleted or not
        syncProtocol.sendAcknowledgement();
        // the attachment archive the client sends next for the ignored protocol is read and dropped
        if (syncProtocol.isNextMessageTypeOfFileStart()) {
            // Receiving the archive into a temp file keeps the message stream aligned even though
            // its contents are thrown away.
            Path ignoredArchive = Files.createTempFile("sync", ".zip");
            syncProtocol.receiveFile(ignoredArchive);
            Files.delete(ignoredArchive);
            syncProtocol.sendAcknowledgement();
        }
        return false;
    }

    /**
     * Applies only when the desktop changed the protocol for this device; otherwise the client
     * wins. It then compares dateOfUpdateData. With neither date set, or only the desktop's set,
     * the client change is ignored. With only the client's set, it is applied. With both set, it
     * is ignored only if the client's date is earlier. Example: desktop 10:00 with client 09:55 is
     * ignored; client 10:05 or 10:00 is applied.
     */
    private boolean shouldIgnoreClientProtocolChanges(String deviceId, Protocol serverProtocol, Protocol clientProtocol) {
        if (!protocolDao.isProtocolChanged(deviceId, clientProtocol.getUid())) {
            return false;
        }
        boolean dataChangedOnServer = serverProtocol.getDateOfUpdateData() != null;
        boolean dataChangedOnClient = clientProtocol.getDateOfUpdateData() != null;
        return (!dataChangedOnServer && !dataChangedOnClient)
                || (dataChangedOnServer && !dataChangedOnClient)
                || (dataChangedOnServer && dataChangedOnClient && clientProtocol.getDateOfUpdateData().before(serverProtocol.getDateOfUpdateData()));
    }

    /**
     * Returns true when exactly one side has a project, or both have projects with different ids.
     * A syncIdProject that does not resolve counts as having no project.
     */
    private boolean hasProjectMoved(SynchronisationEntity<Protocol> synchronisationEntity, Protocol myProtocol) {
        boolean hasProjectMoved = false;
        Project project = null;
        if (synchronisationEntity.getSyncIdProject() != null) {
            project = projectDao.findByUid(synchronisationEntity.getSyncIdProject());
        }
        if (project == null && myProtocol.getProject() == null) {
            hasProjectMoved = false;
        } else if ((project == null && myProtocol.getProject() != null)
                || (myProtocol.getProject() == null && project != null)
                || (project != null && myProtocol.getProject() != null && !project.getId().equals(myProtocol.getProject().getId()))) {
            // Project changed (from blank to existing Project or vice-versa or
            // to another project)
            hasProjectMoved = true;
        }
        return hasProjectMoved;
    }

    /**
     * Sends the uids deleted on the desktop for this device, tagged with Protocol.class. The list
     * is returned so call can purge their sync data after all phases.
     */
    private List<String> sendDeletedProtocolsToClient(String deviceId, SocketSynchronisationProtocol syncProtocol) throws IOException {
        logger.debug("Do send deleted Protocols to client ");
        List<String> deletedProtocols = protocolDao.searchDeletedSyncProtocols(deviceId);
        DeletedItemsEntity deletedItemsEntity = new DeletedItemsEntity(Protocol.class, deletedProtocols);
        syncProtocol.sendDeletedItemsData(deletedItemsEntity);
        return deletedProtocols;
    }

    /**
     * Unlike the protocol phase, each photo is acknowledged here in the loop, after add or update.
     * Photos carry no attachment archive.
     */
    private void handleProtocolPhotosFromClient(String deviceId, SocketSynchronisationProtocol syncProtocol) throws Exception {
        List<SynchronisationData> addedSynchronisationData = new ArrayList<>();
        SynchronisationData addedSyncData;
        List<String> updatedUids = new ArrayList<>();
        logger.debug("Do handle Protocol photos from client ");
        while (syncProtocol.isNextMessageTypeOfProtocolPhoto()) {
            SynchronisationEntity<ProtocolPhoto> protocolPhotoEntity = syncProtocol.readProtocolPhotoSyncData();
            if (protocolPhotoEntity.getActionType() == SynchronisationEntity.Action.ADDED) {
                addedSyncData = addProtocolPhotoFromClient(deviceId, protocolPhotoEntity);
                addedSynchronisationData.add(addedSyncData);
            } else if (protocolPhotoEntity.getActionType() == SynchronisationEntity.Action.UPDATED) {
                if (updateProtocolPhotoFromClient(deviceId, protocolPhotoEntity)) {
                    updatedUids.add(protocolPhotoEntity.getEntity().getUid());
                }
            }
            syncProtocol.sendAcknowledgement();
        }
        syncDao.addSynchronisationData(deviceId, addedSynchronisationData);
        syncDao.updateSynchronisationData(deviceId, updatedUids);
    }

    /**
     * A note whose parent protocol is missing yields null from addProtocolNoteFromClient. It is
     * left out of the sync data but still acknowledged, whereas photos and attachments abort the
     * sync in that case.
     */
    private void handleProtocolNotesFromClient(String deviceId, SocketSynchronisationProtocol syncProtocol) throws Exception {
        List<SynchronisationData> addedSynchronisationData = new ArrayList<>();
        SynchronisationData addedSyncData;
        List<String> updatedUids = new ArrayList<>();
        logger.debug("Do handle Protocol notes from client ");
        while (syncProtocol.isNextMessageTypeOfProtocolNote()) {
            SynchronisationEntity<ProtocolNote> protocolNoteEntity = syncProtocol.readProtocolNoteSyncData();
            if (protocolNoteEntity.getActionType() == SynchronisationEntity.Action.ADDED) {
                addedSyncData = addProtocolNoteFromClient(deviceId, protocolNoteEntity);
                if (addedSyncData != null) {
                    addedSynchronisationData.add(addedSyncData);
                }
            } else if (protocolNoteEntity.getActionType() == SynchronisationEntity.Action.UPDATED) {
                if (updateProtocolNoteFromClient(deviceId, protocolNoteEntity)) {
                    updatedUids.add(protocolNoteEntity.getEntity().getUid());
                }
            }
            syncProtocol.sendAcknowledgement();
        }
        syncDao.addSynchronisationData(deviceId, addedSynchronisationData);
        syncDao.updateSynchronisationData(deviceId, updatedUids);
    }

    /**
     * Same flow as the photo phase: one ack per entity, and the batch bookkeeping is written after
     * the loop.
     */
    private void handleProtocolAttachmentsFromClient(String deviceId, SocketSynchronisationProtocol syncProtocol) throws Exception {
        logger.debug("Do handle Protocol attachments from client ");
        List<SynchronisationData> addedSynchronisationData = new ArrayList<>();
        SynchronisationData addedSyncData;
        List<String> updatedUids = new ArrayList<>();
        while (syncProtocol.isNextMessageTypeOfProtocolAttachment()) {
            SynchronisationEntity<ProtocolFileAttachment> protocolAttachmentEntity = syncProtocol.readProtocolAttachmentSyncData();
            if (protocolAttachmentEntity.getActionType() == SynchronisationEntity.Action.ADDED) {
                addedSyncData = addProtocolAttachmentFromClient(deviceId, protocolAttachmentEntity);
                addedSynchronisationData.add(addedSyncData);
            } else if (protocolAttachmentEntity.getActionType() == SynchronisationEntity.Action.UPDATED) {
                if (updateProtocolAttachmentFromClient(deviceId, protocolAttachmentEntity)) {
                    updatedUids.add(protocolAttachmentEntity.getEntity().getUid());
                }
            }
            syncProtocol.sendAcknowledgement();
        }
        syncDao.addSynchronisationData(deviceId, addedSynchronisationData);
        syncDao.updateSynchronisationData(deviceId, updatedUids);
    }

    /**
     * A photo whose uid already exists is reused. A new photo must resolve its parent through
     * syncIdProtocol, otherwise the exception aborts the sync. Its id is nulled, it is linked and
     * created, and then its file is written.
     */
    private SynchronisationData addProtocolPhotoFromClient(String deviceId, SynchronisationEntity<ProtocolPhoto> protocolPhotoEntity) throws Exception {
            SynchronisationData synchronisationData;
            ProtocolPhoto clientProtocolPhoto = protocolPhotoEntity.getEntity();
            ProtocolPhoto myProtocolPhoto = protocolPhotoDao.findByUid(clientProtocolPhoto.getUid());
            if (null != myProtocolPhoto) {
                logger.debug("Do add ProtocolPhoto > found ProtocolPhoto " + myProtocolPhoto.getUid());
                synchronisationData = SynchronisationData.init(myProtocolPhoto, deviceId, true);
            } else {
                Protocol protocol = protocolDao.findByUid(protocolPhotoEntity.getSyncIdProtocol());
                if (protocol == null) {
                    throw new Exception("ProtocolPhoto can not be linked to a protocol");
                }
                // Nulling the id keeps the client's id out of create, the same role clearId plays
                // for customers and projects.
                clientProtocolPhoto.setId(null);
                clientProtocolPhoto.setProtocol(protocol);
                protocolPhotoDao.create(clientProtocolPhoto);
                synchronisationData = SynchronisationData.init(clientProtocolPhoto, deviceId);
                writeProtocolPhotoFile(clientProtocolPhoto, protocolPhotoEntity.getFile());
            }
            return synchronisationData;
    }

    /**
     * Mirrors the photo case: a missing parent protocol throws and aborts the sync, and the
     * attachment file is written after create.
     */
    private SynchronisationData addProtocolAttachmentFromClient(String deviceId, SynchronisationEntity<ProtocolFileAttachment> protocolAttachmentEntity) throws Exception {
            SynchronisationData synchronisationData;
            ProtocolFileAttachment clientProtocolAttachment = protocolAttachmentEntity.getEntity();
            ProtocolFileAttachment myProtocolAttachment = protocolAttachmentDao.findByUid(clientProtocolAttachment.getUid());
            if (null != myProtocolAttachment) {
                logger.debug("Do add ProtocolAttachment > found ProtocolAttachment " + myProtocolAttachment.getUid());
                synchronisationData = SynchronisationData.init(myProtocolAttachment, deviceId, true);
            } else {
                Protocol protocol = protocolDao.findByUid(protocolAttachmentEntity.getSyncIdProtocol());
                if (protocol == null) {
                    throw new Exception("ProtocolAttachment can not be linked to a protocol");
                }
                clientProtocolAttachment.setId(null);
                clientProtocolAttachment.setProtocol(protocol);
                protocolAttachmentDao.create(clientProtocolAttachment);
                synchronisationData = SynchronisationData.init(clientProtocolAttachment, deviceId);
                writeProtocolAttachmentFile(clientProtocolAttachment, protocolAttachmentEntity.getFile());
            }
            return synchronisationData;
    }

    /**
     * Unlike photos and attachments, notes carry no file, and a missing parent protocol returns
     * null instead of throwing.
     */
    private SynchronisationData addProtocolNoteFromClient(String deviceId, SynchronisationEntity<ProtocolNote> protocolNoteEntity) throws Exception {
            SynchronisationData synchronisationData;
            ProtocolNote clientProtocolNote = protocolNoteEntity.getEntity();
            ProtocolNote myProtocolNote = protocolNoteDao.findByUid(clientProtocolNote.getUid());
            if (null != myProtocolNote) {
                logger.debug("Do add ProtocolNote > found ProtocolNote " + myProtocolNote.getUid());
                synchronisationData = SynchronisationData.init(myProtocolNote, deviceId, true);
            } else {
                Protocol protocol = protocolDao.findByUid(protocolNoteEntity.getSyncIdProtocol());
                if (protocol == null) {
                    return null;
                }
                clientProtocolNote.setId(null);
                clientProtocolNote.setProtocol(protocol);
                protocolNoteDao.create(clientProtocolNote);
                synchronisationData = SynchronisationData.init(clientProtocolNote, deviceId);
            }
            return synchronisationData;
    }

    /**
     * Only the description is copied, and only when the desktop has neither changed nor deleted
     * the photo for this device.
     */
    private boolean updateProtocolPhotoFromClient(String deviceId, SynchronisationEntity<ProtocolPhoto> protocolPhotoEntity) {
        ProtocolPhoto protocolPhoto = protocolPhotoEntity.getEntity();
        if (!protocolPhotoDao.isChangedOrDeleted(deviceId, protocolPhoto.getUid())) {
            ProtocolPhoto myProtocolPhoto = protocolPhotoDao.findByUid(protocolPhoto.getUid());
            myProtocolPhoto.setDescription(protocolPhoto.getDescription());
            protocolPhotoDao.update(myProtocolPhoto);
            logger.debug("Do update Protocol " + myProtocolPhoto.getDescription());
            return true;
        }
        return false;
    }

    /**
     * Same rule as for photos: only the description is copied, and a desktop change or deletion
     * wins.
     */
    private boolean updateProtocolAttachmentFromClient(String deviceId, SynchronisationEntity<ProtocolFileAttachment> protocolAttachmentEntity) {
        ProtocolFileAttachment protocolAttachment = protocolAttachmentEntity.getEntity();
        if (!protocolAttachmentDao.isChangedOrDeleted(deviceId, protocolAttachment.getUid())) {
            ProtocolFileAttachment myProtocolAttachment = protocolAttachmentDao.findByUid(protocolAttachment.getUid());
            myProtocolAttachment.setDescription(protocolAttachment.getDescription());
            protocolAttachmentDao.update(myProtocolAttachment);
            logger.debug("Do update ProtocolAttachemnt " + myProtocolAttachment.getDescription());
            return true;
        }
        return false;
    }

    /**
     * Copies both the description and the note text, under the same desktop-wins rule.
     */
    private boolean updateProtocolNoteFromClient(String deviceId, SynchronisationEntity<ProtocolNote> protocolNoteEntity) {
        ProtocolNote protocolNote = protocolNoteEntity.getEntity();
        if (!protocolNoteDao.isChangedOrDeleted(deviceId, protocolNote.getUid())) {
            ProtocolNote myProtocolNote = protocolNoteDao.findByUid(protocolNote.getUid());
            myProtocolNote.setDescription(protocolNote.getDescription());
            myProtocolNote.setNote(protocolNote.getNote());
            protocolNoteDao.update(myProtocolNote);
            logger.debug("Do update ProtocolNote " + myProtocolNote.getDescription());
            return true;
        }
        return false;
    }

    /**
     * The returned uids are purged from this device's sync data in call once every phase has
     * finished.
     */
    private List<String> sendDeletedProtocolPhotosToClient(String deviceId, SocketSynchronisationProtocol syncProtocol) throws IOException {
        logger.debug("Do send deleted Protocol photos to client ");
        List<String> deletedProtocolPhotos = protocolPhotoDao.searchDeletedSyncProtocolPhotos(deviceId);
        DeletedItemsEntity deletedItemsEntity = new DeletedItemsEntity(ProtocolPhoto.class, deletedProtocolPhotos);
        syncProtocol.sendDeletedItemsData(deletedItemsEntity);
        return deletedProtocolPhotos;
    }

    /**
     * Same as the photo case, with the list tagged ProtocolNote.class.
     */
    private List<String> sendDeletedProtocolNotesToClient(String deviceId, SocketSynchronisationProtocol syncProtocol) throws IOException {
        logger.debug("Do send deleted Protocol notes to client ");
        List<String> deletedProtocolNotes = protocolNoteDao.searchDeletedSyncProtocolNotes(deviceId);
        DeletedItemsEntity deletedItemsEntity = new DeletedItemsEntity(ProtocolNote.class, deletedProtocolNotes);
        syncProtocol.sendDeletedItemsData(deletedItemsEntity);
        return deletedProtocolNotes;
    }

    /**
     * Same as the photo case, with the list tagged ProtocolFileAttachment.class.
     */
    private List<String> sendDeletedProtocolAttachmentsToClient(String deviceId, SocketSynchronisationProtocol syncProtocol) throws IOException {
        logger.debug("Do send deleted Protocol attachments to client ");
        List<String> deletedProtocolAttachments = protocolAttachmentDao.searchDeletedSyncProtocolFileAttachments(deviceId);
        DeletedItemsEntity deletedItemsEntity = new DeletedItemsEntity(ProtocolFileAttachment.class, deletedProtocolAttachments);
        syncProtocol.sendDeletedItemsData(deletedItemsEntity);
        return deletedProtocolAttachments;

    }
}
