/*
 * Runs the client side of a socket synchronisation with a desktop server. The server address comes
 * from service discovery, or from a user dialog if discovery finds nothing. synchronize() first
 * exchanges ids and protocol versions, then trades customers, projects and four protocol-related
 * kinds in a fixed order, each with acknowledgements and a deleted-items message whose type must
 * match. All local writes run inside one entity-manager transaction, committed only if the server
 * reports success, and the database is reloaded after every attempt. desktopServerId is set during
 * the handshake and used by every write helper.
 */
package de.cynomex.wfe.desktop.synchronisation;

import de.cynomex.foundation.string.StringUtils;
import de.cynomex.wfe.desktop.dao.ProgramParameterDAO;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.ProgramParameter;
import de.cynomex.wfe.desktop.model.Project;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.model.ProtocolFileAttachment;
import de.cynomex.wfe.desktop.model.ProtocolNote;
import de.cynomex.wfe.desktop.model.ProtocolPhoto;
import de.cynomex.wfe.desktop.model.ProtocolType;
import de.cynomex.wfe.desktop.persistence.DatabaseManager;
import de.cynomex.wfe.desktop.util.DnsResolver;
import de.cynomex.wfe.desktop.util.WFEProperties;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Semaphore;

import javafx.application.Platform;
import javafx.scene.control.TextInputDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientSynchronisationTask extends SynchronisationTask {
	/**
	 * Key under which the paired server's id is stored as a program parameter; a later sync
	 * against a different server id is refused unless an initial sync is requested.
	 */
	public static final String DESKTOP_SERVER_ID = "desktopServerId";
	private static final Logger logger = LoggerFactory.getLogger(ClientSynchronisationTask.class);

	private ProgramParameterDAO programParameterDAO = new ProgramParameterDAO();
	/**
	 * Starts with zero permits, so acquire() in askForServerIP blocks the calling thread until the
	 * dialog code on the JavaFX thread releases once.
	 */
	private Semaphore userInputWaitSemaphore = new Semaphore(0);
	/**
	 * Server address from discovery or manual entry; null or blank stops the sync with
	 * noServiceFound.
	 */
	private String ipAddress;
	/**
	 * Server id from the handshake; the write and sync-information helpers pass it on, so it must
	 * be set before any of them run.
	 */
	private String desktopServerId;

	/**
	 * Service resolution is tried first, and the blocking dialog is shown only when it yields no
	 * result.
	 */
	private void determineServerIP() {
		DnsResolver resolver = DnsResolver.forService("_prosoftsync._tcp.local.", "ProSoftDesktopSync");
		resolver.resolve();

		if (resolver.hasResult()) {
			ipAddress = resolver.getResult().getHostAddress();
		} else {
			askForServerIP();
		}
	}

	/**
	 * Shows the dialog through Platform.runLater and waits on the semaphore, so ipAddress is
	 * filled in before this method returns; cancelling leaves ipAddress null, which call() treats
	 * as no server found.
	 */
	private void askForServerIP() {
		Platform.runLater(() -> {
			TextInputDialog dialog = new TextInputDialog();
			dialog.setTitle("Desktop-Anwendung nicht gefunden");
			dialog.setHeaderText("Die Desktop-Anwendung wurde nicht gefunden. Bitte geben Sie die IP-Adresse manuell ein:");
			dialog.setContentText("Server IP-Adresse");

			Optional<String> result = dialog.showAndWait();
			if (result.isPresent()) {
				ipAddress = result.get();
			} else {
				ipAddress = null;
			}
			// Released on both branches, so the waiting thread is never left blocked, whether the
			// user entered an address or cancelled.
			userInputWaitSemaphore.release();
		});

		try {
			userInputWaitSemaphore.acquire();
		} catch (InterruptedException e) {
			logger.error("askForServerIp got interrupted", e);
		}
	}

	/**
	 * Carries this desktop's own id, its protocol version and whether an initial sync is requested
	 * for that id; synchronize() compares the version with the server's and reuses the flag.
	 */
	private SynchronisationInitialData buildInitialData() {
		String desktopClientId = WFEProperties.getInstance().getDesktopID();
		SynchronisationInitialData initialDesktopData = new SynchronisationInitialData();
		initialDesktopData.setId(desktopClientId);
		initialDesktopData.setProtocolVersion(WFEProperties.getInstance().getProtocolVersion());
		initialDesktopData.setInitialSyncRequested(isInitialSyncRequested(desktopClientId));

		return initialDesktopData;
	}

	@Override
	protected Boolean call() throws Exception {
		// determine servers IP address
		updateMessage("Desktop-Anwendung wird gesucht. Bitte warten...");
		determineServerIP();
		// A blank or whitespace-only manual entry is rejected here as well as null.
		if (StringUtils.isNullOrEmptyTrimmed(ipAddress)) {
			setResult(noServiceFound);
			return false;
		}

		updateMessage("Synchronisation wird durchgeführt");
		return synchronize();
	}

	/**
	 * Try-with-resources closes the protocol and the socket on every exit. Any failure, including
	 * a failed server result, ends in the catch with exceptionResult; only a full run reaches
	 * okResult.
	 */
	private boolean synchronize() throws IOException, UnknownHostException {
		try (Socket socket = new Socket(ipAddress, servicePort);
			 SocketSynchronisationProtocol synchronisation = new SocketSynchronisationProtocol(socket)) {
			synchronisation.open();

			// send own initial data and get server's
			SynchronisationInitialData myInitialData = buildInitialData();
			synchronisation.sendInitialData(myInitialData);
			SynchronisationInitialData serverInitialData = synchronisation.readInitialData();

			// check for protocol version
			if (serverInitialData.getProtocolVersion() != myInitialData.getProtocolVersion()) {
				// Versions must be equal; on a mismatch the server is told to abort before any
				// local change or transaction begins.
				synchronisation.sendAbort();
				setResult(protocolVersionDesktopWrong);
				return false;
			}

			// check for desktop server changes
			desktopServerId = serverInitialData.getId();
			ProgramParameter desktopIdParameter = programParameterDAO.find(DESKTOP_SERVER_ID);

			// The server's id is stored on first pairing or when this side requests an initial
			// sync; otherwise it must equal the stored id. Example: stored id A, server reports B,
			// no initial sync requested, so the result is desktopWrong and nothing is written.
			if (desktopIdParameter == null || myInitialData.isInitialSyncRequested()) {
				programParameterDAO.setValue(DESKTOP_SERVER_ID, desktopServerId);
			} else {
				if (desktopIdParameter != null && !desktopIdParameter.getValue().equals(desktopServerId)) {
					setResult(desktopWrong);
					return false;
				}
			}

			// merge everything together
			DatabaseManager.getInstance().getEntityManager().getTransaction().begin();

			// A request from either side is enough to reset the stored sync information for this
			// server.
			if (myInitialData.isInitialSyncRequested() || serverInitialData.isInitialSyncRequested()) {
				syncDao.resetSyncInformation(desktopServerId);
			}

			syncDao.addClientSyncRequestForCustomers(desktopServerId);

			// ############### customers ###############

			// send own customer data to build uid mapping
			SynchronisationExchangeObject<Customer> myCustomerData = buildCustomerData(desktopServerId, false);
			// Own customers are sent before the server's are read. The server answers with a uid
			// mapping, which is applied before any server customer or project is written.
			synchronisation.sendCustomerSyncData(myCustomerData);

			// write own customer data from sync to database
			writeAddedAndChangedSynchronisationData(myCustomerData);

			// exchange uid mapping
			UidMappingExchangeObject uidMappingExchangeObject = synchronisation.readUidMapping();
			syncDao.mapUids(uidMappingExchangeObject.getMappings());

			// receive data of customers
			SynchronisationExchangeObject<Customer> serverCustomerData = synchronisation.readCustomerSyncData();
			writeCustomerFromSync(serverCustomerData);

			// ############### projects ###############

			SynchronisationExchangeObject<Project> myProjectData = buildProjectSyncData(desktopServerId, false);
			synchronisation.sendProjectSyncData(myProjectData);
			// Projects follow customers because added projects look up their customer by uid among
			// the customers written just above.
			writeAddedAndChangedSynchronisationData(myProjectData);

			SynchronisationExchangeObject<Project> serverProjectData = synchronisation.readProjectSyncData();
			writeProjectFromSync(serverProjectData);


			// ############### protocols ###############

			sendAddedAndChangedProtocols(desktopServerId, synchronisation);
			// Each protocol-related kind follows the same exchange: send own items, send an
			// acknowledgement, read the server's items until another message type arrives, read
			// the server's acknowledgement, then read its deleted-items list and acknowledge it
			// only if its type is the expected class's simple name.
			synchronisation.sendAcknowledgement();
			readProtocolsFromDesktop(synchronisation);
			synchronisation.readAcknowledgement();

			DeletedItemsEntity deletedProtocolsEntity = synchronisation.readDeletedItemsData();

			// Any other type aborts the exchange, and the transaction begun above is not
			// committed.
			if (deletedProtocolsEntity.getType().equals(Protocol.class.getSimpleName())) {
				synchronisation.sendAcknowledgement();
			} else {
				logger.error("Unexpected Deleted items");
				synchronisation.sendAbort();
				setResult(exceptionResult);
				return false;
			}

			// Photos, notes and attachments follow protocols, since each added item looks up its
			// protocol by uid.
			sendAddedAndChangedProtocolPhotos(desktopServerId, synchronisation);
			synchronisation.sendAcknowledgement();
			readProtocolPhotosFromDesktop(synchronisation);
			synchronisation.readAcknowledgement();

			DeletedItemsEntity deletedProtocolPhotosEntity = synchronisation.readDeletedItemsData();

			if (deletedProtocolPhotosEntity.getType().equals(ProtocolPhoto.class.getSimpleName())) {
				synchronisation.sendAcknowledgement();
			} else {
				logger.error("Unexpected Deleted items");
				synchronisation.sendAbort();
				setResult(exceptionResult);
				return false;
			}

			sendAddedAndChangedProtocolNotes(desktopServerId, synchronisation);
			synchronisation.sendAcknowledgement();
			readProtocolNotesFromDesktop(synchronisation);
			synchronisation.readAcknowledgement();

			DeletedItemsEntity deletedProtocolNotesEntity = synchronisation.readDeletedItemsData();

			if (deletedProtocolNotesEntity.getType().equals(ProtocolNote.class.getSimpleName())) {
				synchronisation.sendAcknowledgement();
			} else {
				logger.error("Unexpected Deleted items");
				synchronisation.sendAbort();
				setResult(exceptionResult);
				return false;
			}

			sendAddedAndChangedProtocolAttachments(desktopServerId, synchronisation);
			synchronisation.sendAcknowledgement();
			readProtocolAttachmentsFromDesktop(synchronisation);
			synchronisation.readAcknowledgement();

			DeletedItemsEntity deletedProtocolAttachmentsEntity = synchronisation.readDeletedItemsData();

			if (deletedProtocolAttachmentsEntity.getType().equals(ProtocolFileAttachment.class.getSimpleName())) {
				synchronisation.sendAcknowledgement();
			} else {
				logger.error("Unexpected Deleted items");
				synchronisation.sendAbort();
				setResult(exceptionResult);
				return false;
			}

			// delete protocol related items
			deleteProtocolPhotosFromSync(deletedProtocolPhotosEntity.getDeletedItems());
			// Deletions are applied only after all four lists have arrived, and in dependency
			// order: photos, notes and attachments before protocols, protocols before projects,
			// projects before customers, so dependents go before the rows they refer to.
			deleteProtocolNotesFromSync(deletedProtocolNotesEntity.getDeletedItems());
			deleteProtocolAttachmentsFromSync(deletedProtocolAttachmentsEntity.getDeletedItems());
			deleteProtocolsFromSync(deletedProtocolsEntity.getDeletedItems());

			// delete deleted items
			deleteProjectsFromSync(serverProjectData);
			deleteCustomersFromSync(serverCustomerData);

			// Clears this desktop's initial-sync flag before the result exchange, while the
			// transaction is still open.
			syncDao.updateDeviceInitialsyncInformation(WFEProperties.getInstance().getDesktopID(), false);

			// send own result
			SynchronisationResult myResult = new SynchronisationResult(true);
			// This side always reports success here, because any earlier failure has already
			// returned or thrown.
			synchronisation.sendSynchronisationResult(myResult);
			// receive result from other side 
			SynchronisationResult serverResult = synchronisation.readSynchronisationResult();

			// The commit happens only here; a failed server result throws into the catch below, so
			// nothing from this run is committed and the result becomes exceptionResult.
			if (serverResult.isSuccessful()) {
				DatabaseManager.getInstance().getEntityManager().getTransaction().commit();
			} else {
				throw new Exception("Sync failed because of servers result");
			}
		} catch (Exception e) {
			logger.error("Sync client exception", e);
			setResult(exceptionResult);
			return false;
		} finally {
			// Runs after success, early returns and exceptions alike, so the local database is
			// reloaded after every attempt.
			DatabaseManager.getInstance().reloadDatabase();
		}

		// Reached only when the try block ends without returning, which is the committed path.
		setResult(okResult);
		return true;
	}

	/**
	 * Passes the stored desktopServerId to the inherited two-argument version.
	 */
	private <T extends Synchronizable> void writeAddedAndChangedSynchronisationData(SynchronisationExchangeObject<T> syncList) {
		writeAddedAndChangedSynchronisationData(desktopServerId, syncList);
	}

	@Override
	public int getResult() {
		return result;
	}
	
	/**
	 * Added customers get their id cleared so create() stores them as new local rows; changed ones
	 * are found by uid and merged. A changed customer with an unknown uid throws and fails the
	 * whole sync. The received set is then recorded as sync information for this server.
	 */
	private void writeCustomerFromSync(SynchronisationExchangeObject<Customer> syncCustomer) throws Exception {
		for (SynchronisationEntity<Customer> synchronisationEntity : syncCustomer.getAdded()) {
			Customer customer = synchronisationEntity.getEntity();
			customer.clearId();

			customerDao.create(customer);
		}

		for (SynchronisationEntity<Customer> synchronisationEntity : syncCustomer.getChanged()) {
			Customer customer = customerDao.findByUid(synchronisationEntity.getEntity().getUid());
			if (customer != null) {
				customer.merge(synchronisationEntity.getEntity());

				customerDao.update(customer);
			} else {
				throw new Exception("Customer not found");
			}
		}

		syncDao.addInformation(desktopServerId, syncCustomer);
	}

	/**
	 * Added projects are linked to the local customer found by their customer sync id before
	 * creation; for changed projects only the description is copied. An unknown uid in the changed
	 * list throws and fails the sync.
	 */
	private void writeProjectFromSync(SynchronisationExchangeObject<Project> syncProject) throws Exception {
		for (SynchronisationEntity<Project> synchronisationEntity : syncProject.getAdded()) {
			Project project = synchronisationEntity.getEntity();
			Customer myCustomer = customerDao.findByUid(synchronisationEntity.getSyncIdCustomer());
			project.setCustomer(myCustomer);
			project.clearId();

			projectDao.create(project);
		}

		for (SynchronisationEntity<Project> synchronisationEntity : syncProject.getChanged()) {
			Project project = projectDao.findByUid(synchronisationEntity.getEntity().getUid());
			if (project != null) {
				project.setDescription(synchronisationEntity.getEntity().getDescription());

				projectDao.update(project);
			} else {
				throw new Exception("Project not found");
			}
		}

		syncDao.addInformation(desktopServerId, syncProject);
	}

	/**
	 * Reads protocols while the next message is a protocol. The acknowledgement for each is sent
	 * inside the add and update helpers, because the attachments are received after it. Entities
	 * with any other action type are read and skipped.
	 */
	private void readProtocolsFromDesktop(SocketSynchronisationProtocol synchronisation) throws Exception {
		while (synchronisation.isNextMessageTypeOfProtocol()) {
			SynchronisationEntity<Protocol> protocolEntity = synchronisation.readProtocolSyncData();

			if (protocolEntity.getActionType() == SynchronisationEntity.Action.ADDED) {
				addProtocolFromDesktop(synchronisation, protocolEntity);
			} else if (protocolEntity.getActionType() == SynchronisationEntity.Action.UPDATED) {
				updateProtocolFromDesktop(synchronisation, protocolEntity);
			}
		}
	}

	/**
	 * Creates a local copy of a received protocol: its id and links are cleared, then set again
	 * from local lookups.
	 */
	private void addProtocolFromDesktop(SocketSynchronisationProtocol syncProtocol, SynchronisationEntity<Protocol> synchronisationEntity) throws Exception {
		Protocol protocol = synchronisationEntity.getEntity();
		protocol.clearId();
		protocol.setCustomer(null);
		protocol.setProject(null);

		// find protocol type
		ProtocolType type = protocolTypeDao.find(protocol.getType().getProtocolKey(), protocol.getType().getVersion());
		if (type == null) {
			throw new Exception("ProtocolType not found");
		} else {
			protocol.setType(type);
		}

		// find customer
		Customer customer = customerDao.findByUid(synchronisationEntity.getSyncIdCustomer());
		// The customer is set to whatever findByUid returns for the sync id, while the project
		// below is set only when found.
		protocol.setCustomer(customer);

		// find project
		Project project = projectDao.findByUid(synchronisationEntity.getSyncIdProject());
		if (project != null) {
			protocol.setProject(project);
			// Also adding to the project's list keeps both sides of the relation consistent in the
			// loaded objects.
			project.getProtocols().add(protocol);
		}

		protocolDao.create(protocol);
		// Once the row exists, the file is written and acknowledged; the attachments that follow
		// are received with the protocol's id as it stands after create.
		writeProtocolFile(protocol, synchronisationEntity.getFile());
		syncProtocol.sendAcknowledgement();
		receiveProtocolAttachments(syncProtocol, protocol.getId());

		// Records the handled entity as sync information for this server.
		writeAddedAndChangedSynchronisationData(desktopServerId, Arrays.asList(synchronisationEntity));
	}

	/**
	 * Only inspector, number, description and both dates are copied onto the local protocol; type
	 * and customer stay as they are. The project is cleared when its sync id is null and replaced
	 * only when that uid resolves, so an unknown project uid keeps the old project. A protocol uid
	 * not known locally throws.
	 */
	private void updateProtocolFromDesktop(SocketSynchronisationProtocol syncProtocol, SynchronisationEntity<Protocol> synchronisationEntity) throws Exception {
		Protocol protocol = synchronisationEntity.getEntity();
		Protocol myProtocol = protocolDao.findByUid(synchronisationEntity.getEntity().getUid());
		if (myProtocol != null) {
			myProtocol.setInspector(protocol.getInspector());
			myProtocol.setNumber(protocol.getNumber());
			myProtocol.setDescription(protocol.getDescription());
			myProtocol.setDateOfTest(protocol.getDateOfTest());
			myProtocol.setDateOfNextTest(protocol.getDateOfNextTest());

			// find project
			if (synchronisationEntity.getSyncIdProject() != null) {
				Project project = projectDao.findByUid(synchronisationEntity.getSyncIdProject());
				if (project != null) {
					myProtocol.setProject(project);
					project.getProtocols().add(myProtocol);
				}
			} else {
				myProtocol.setProject(null);
			}

			protocolDao.update(myProtocol);
			writeProtocolFile(myProtocol, synchronisationEntity.getFile());
			syncProtocol.sendAcknowledgement();
			receiveProtocolAttachments(syncProtocol, myProtocol.getId());

			writeAddedAndChangedSynchronisationData(desktopServerId, Arrays.asList(synchronisationEntity));
		} else {
			throw new Exception("Protocol not found");
		}
	}

	/**
	 * Unlike protocols, each photo is acknowledged here after handling, including ones whose
	 * action type is neither ADDED nor UPDATED.
	 */
	private void readProtocolPhotosFromDesktop(SocketSynchronisationProtocol synchronisation) throws Exception {
		while (synchronisation.isNextMessageTypeOfProtocolPhoto()) {
			SynchronisationEntity<ProtocolPhoto> protocolPhotoEntity = synchronisation.readProtocolPhotoSyncData();

			if (protocolPhotoEntity.getActionType() == SynchronisationEntity.Action.ADDED) {
				addProtocolPhotoFromDesktop(protocolPhotoEntity);
			} else if (protocolPhotoEntity.getActionType() == SynchronisationEntity.Action.UPDATED) {
				updateProtocolPhotoFromDesktop(protocolPhotoEntity);
			}

			synchronisation.sendAcknowledgement();
		}
	}

	private void readProtocolNotesFromDesktop(SocketSynchronisationProtocol synchronisation) throws Exception {
		while (synchronisation.isNextMessageTypeOfProtocolNote()) {
			SynchronisationEntity<ProtocolNote> protocolNoteEntity = synchronisation.readProtocolNoteSyncData();

			if (protocolNoteEntity.getActionType() == SynchronisationEntity.Action.ADDED) {
				addProtocolNoteFromDesktop(protocolNoteEntity);
			} else if (protocolNoteEntity.getActionType() == SynchronisationEntity.Action.UPDATED) {
				updateProtocolNoteFromDesktop(protocolNoteEntity);
			}

			synchronisation.sendAcknowledgement();
		}
	}

	private void readProtocolAttachmentsFromDesktop(SocketSynchronisationProtocol synchronisation) throws Exception {
		while (synchronisation.isNextMessageTypeOfProtocolAttachment()) {
			SynchronisationEntity<ProtocolFileAttachment> protocolAttachmentEntity = synchronisation.readProtocolAttachmentSyncData();

			if (protocolAttachmentEntity.getActionType() == SynchronisationEntity.Action.ADDED) {
				addProtocolAttachmentFromDesktop(protocolAttachmentEntity);
			} else if (protocolAttachmentEntity.getActionType() == SynchronisationEntity.Action.UPDATED) {
				updateProtocolAttachmentFromDesktop(protocolAttachmentEntity);
			}

			synchronisation.sendAcknowledgement();
		}
	}

	/**
	 * The photo gets a cleared id and the local protocol found by its protocol sync id, is
	 * created, and then has its file written.
	 */
	private void addProtocolPhotoFromDesktop(SynchronisationEntity<ProtocolPhoto> synchronisationEntity) {
		ProtocolPhoto protocolPhoto = synchronisationEntity.getEntity();
		Protocol protocol = protocolDao.findByUid(synchronisationEntity.getSyncIdProtocol());
		protocolPhoto.clearId();
		protocolPhoto.setProtocol(protocol);

		protocolPhotoDao.create(protocolPhoto);
		writeProtocolPhotoFile(protocolPhoto, synchronisationEntity.getFile());

		writeAddedAndChangedSynchronisationData(desktopServerId, Arrays.asList(synchronisationEntity));
	}

	/**
	 * Only the description of an existing photo is updated; an unknown uid throws and fails the
	 * sync.
	 */
	private void updateProtocolPhotoFromDesktop(SynchronisationEntity<ProtocolPhoto> synchronisationEntity) throws Exception {
		ProtocolPhoto protocolPhoto = synchronisationEntity.getEntity();
		ProtocolPhoto myProtocolPhoto = protocolPhotoDao.findByUid(protocolPhoto.getUid());
		if (myProtocolPhoto != null) {
			myProtocolPhoto.setDescription(protocolPhoto.getDescription());

			protocolPhotoDao.update(myProtocolPhoto);

			writeAddedAndChangedSynchronisationData(desktopServerId, Arrays.asList(synchronisationEntity));
		} else {
			throw new Exception("Protocol not found");
		}
	}

	/**
	 * Same as for photos, but no file is written for a note.
	 */
	private void addProtocolNoteFromDesktop(SynchronisationEntity<ProtocolNote> synchronisationEntity) {
		ProtocolNote protocolNote = synchronisationEntity.getEntity();
		Protocol protocol = protocolDao.findByUid(synchronisationEntity.getSyncIdProtocol());
		protocolNote.clearId();
		protocolNote.setProtocol(protocol);

		protocolNoteDao.create(protocolNote);

		writeAddedAndChangedSynchronisationData(desktopServerId, Arrays.asList(synchronisationEntity));
	}

	/**
	 * Copies description and note text; an unknown uid throws.
	 */
	private void updateProtocolNoteFromDesktop(SynchronisationEntity<ProtocolNote> synchronisationEntity) throws Exception {
		ProtocolNote protocolNote = synchronisationEntity.getEntity();
		ProtocolNote myProtocolNote = protocolNoteDao.findByUid(protocolNote.getUid());
		if (myProtocolNote != null) {
			myProtocolNote.setDescription(protocolNote.getDescription());
			myProtocolNote.setNote(protocolNote.getNote());

			protocolNoteDao.update(myProtocolNote);

			writeAddedAndChangedSynchronisationData(desktopServerId, Arrays.asList(synchronisationEntity));
		} else {
			throw new Exception("Protocol not found");
		}
	}

	/**
	 * Same as for photos, with the attachment's file written after creation.
	 */
	private void addProtocolAttachmentFromDesktop(SynchronisationEntity<ProtocolFileAttachment> synchronisationEntity) {
		ProtocolFileAttachment protocolAttachment = synchronisationEntity.getEntity();
		Protocol protocol = protocolDao.findByUid(synchronisationEntity.getSyncIdProtocol());
		protocolAttachment.clearId();
		protocolAttachment.setProtocol(protocol);

		protocolAttachmentDao.create(protocolAttachment);
		writeProtocolAttachmentFile(protocolAttachment, synchronisationEntity.getFile());

		writeAddedAndChangedSynchronisationData(desktopServerId, Arrays.asList(synchronisationEntity));
	}

	/**
	 * Only the description is updated; an unknown uid throws.
	 */
	private void updateProtocolAttachmentFromDesktop(SynchronisationEntity<ProtocolFileAttachment> synchronisationEntity) throws Exception {
		ProtocolFileAttachment protocolAttachment = synchronisationEntity.getEntity();
		ProtocolFileAttachment myProtocolAttachment = protocolAttachmentDao.findByUid(protocolAttachment.getUid());
		if (myProtocolAttachment != null) {
			myProtocolAttachment.setDescription(protocolAttachment.getDescription());

			protocolAttachmentDao.update(myProtocolAttachment);

			writeAddedAndChangedSynchronisationData(desktopServerId, Arrays.asList(synchronisationEntity));
		} else {
			throw new Exception("Protocol not found");
		}
	}

	/**
	 * Customers are deleted directly by uid, and the same uid list is then removed from the sync
	 * information.
	 */
	private void deleteCustomersFromSync(SynchronisationExchangeObject<Customer> syncCustomer) {
		for (String syncId : syncCustomer.getDeleted()) {
			customerDao.deleteByUid(syncId);
		}

		syncDao.deleteSynchronisationData(syncCustomer.getDeleted());
	}

	/**
	 * Uids with no local project are skipped, but their sync information is still removed.
	 */
	private void deleteProjectsFromSync(SynchronisationExchangeObject<Project> syncProject) {
		for (String syncId : syncProject.getDeleted()) {
			Project project = projectDao.findByUid(syncId);
			if (project != null)
				projectDao.delete(project);
		}

		syncDao.deleteSynchronisationData(syncProject.getDeleted());
	}

	/**
	 * Unknown uids are skipped; the whole list is still removed from the sync information.
	 */
	private void deleteProtocolsFromSync(List<String> deletedItems) {
		for (String syncId : deletedItems) {
			Protocol protocol = protocolDao.findByUid(syncId);
			if (protocol != null) {
				protocolDao.delete(protocol);
			}
		}

		syncDao.deleteSynchronisationData(deletedItems);
	}

	private void deleteProtocolPhotosFromSync(List<String> deletedItems) {
		for (String syncId : deletedItems) {
			ProtocolPhoto photo = protocolPhotoDao.findByUid(syncId);
			if (photo != null)
				protocolPhotoDao.delete(photo);
		}

		syncDao.deleteSynchronisationData(deletedItems);
	}

	private void deleteProtocolNotesFromSync(List<String> deletedItems) {
		for (String syncId : deletedItems) {
			ProtocolNote note = protocolNoteDao.findByUid(syncId);
			if (note != null)
				protocolNoteDao.delete(note);
		}

		syncDao.deleteSynchronisationData(deletedItems);
	}

	private void deleteProtocolAttachmentsFromSync(List<String> deletedItems) {
		for (String syncId : deletedItems) {
			ProtocolFileAttachment attachment = protocolAttachmentDao.findByUid(syncId);
			if (attachment != null)
				protocolAttachmentDao.delete(attachment);
		}

		syncDao.deleteSynchronisationData(deletedItems);
	}
}
