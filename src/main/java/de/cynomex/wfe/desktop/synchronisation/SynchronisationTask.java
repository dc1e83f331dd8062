/*
 * Builds the per-device synchronisation delta and exchanges it with a connected device, running as
 * a JavaFX background Task whose finer status code subclasses report through getResult. Customer,
 * project, protocol, photo, note and attachment records come from their DAOs as added and changed
 * sets, and also as deleted uid lists for customers and projects, each wrapped in a
 * SynchronisationEntity. The send methods push one entity at a time over a
 * SocketSynchronisationProtocol and wait for an acknowledgement after every message. Only after
 * the whole list has gone through do they record it as synced for the device through
 * writeAddedAndChangedSynchronisationData. Incoming attachment archives are checked for entries
 * outside the attachment directory before they replace the current attachments, and incoming photo
 * and attachment file names must be single plain names.
 */
package de.cynomex.wfe.desktop.synchronisation;

import de.cynomex.foundation.file.ZipUtil;
import de.cynomex.wfe.desktop.dao.CustomerDAO;
import de.cynomex.wfe.desktop.dao.ProjectDAO;
import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.dao.ProtocolFileAttachmentDAO;
import de.cynomex.wfe.desktop.dao.ProtocolNoteDAO;
import de.cynomex.wfe.desktop.dao.ProtocolPhotoDAO;
import de.cynomex.wfe.desktop.dao.ProtocolTypeDAO;
import de.cynomex.wfe.desktop.dao.SynchronisationDAO;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.Project;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.model.ProtocolFileAttachment;
import de.cynomex.wfe.desktop.model.ProtocolNote;
import de.cynomex.wfe.desktop.model.ProtocolPhoto;
import de.cynomex.wfe.desktop.util.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.concurrent.Task;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Boolean is the Task's own outcome; the finer status is kept in result as one of the int
 * codes declared below.
 */
public abstract class SynchronisationTask extends Task<Boolean> {
	private static final Logger logger = LoggerFactory.getLogger(SynchronisationTask.class);
	/**
	 * Status codes stored through setResult. They are not in declaration order: exceptionResult is
	 * 9 while the version checks use 3 to 5, so compare against the constants, never by range.
	 */
	public final static int okResult = 0;
	public final static int timeoutResult = 1;
	public final static int noServiceFound = 2;
	public final static int exceptionResult = 9;
	public final static int protocolVersionDesktopWrong = 3;
	public final static int protocolVersionTabletWrong = 4;
	public final static int desktopWrong = 5;

	/**
	 * Fixed port number exposed to subclasses.
	 */
	protected final static int servicePort = 9834;
	/**
	 * The field is volatile because the Task body runs on a background thread while the code may
	 * be read from another thread; the volatile write makes the latest value visible there.
	 */
	protected volatile int result;
	
	/**
	 * Each task creates its own DAO instances, and every build and write method below shares them.
	 */
	protected CustomerDAO customerDao = new CustomerDAO();
	protected SynchronisationDAO syncDao = new SynchronisationDAO();
	protected ProjectDAO projectDao = new ProjectDAO();
	protected ProtocolDAO protocolDao = new ProtocolDAO();
	protected ProtocolPhotoDAO protocolPhotoDao = new ProtocolPhotoDAO();
	protected ProtocolNoteDAO protocolNoteDao = new ProtocolNoteDAO();
	protected ProtocolFileAttachmentDAO protocolAttachmentDao = new ProtocolFileAttachmentDAO();
	protected ProtocolTypeDAO protocolTypeDao = new ProtocolTypeDAO();
	
	protected void setResult(int result) {
		this.result = result;
	}
	
	/**
	 * Defaults to true when no record exists for the device, so a device never seen before counts
	 * as needing an initial sync. Otherwise the stored flag decides.
	 */
	protected boolean isInitialSyncRequested(String deviceId) {
		boolean isInitialSync = true;
		DeviceInitialSyncInformation deviceSyncInformation = syncDao.findDeviceInitialsyncInformation(deviceId);
		if (deviceSyncInformation != null)
			isInitialSync = deviceSyncInformation.isInitialSync();
		return isInitialSync;
	}
	
	abstract int getResult();
	
	/*
	 *  Customer
	 */
	
	protected SynchronisationExchangeObject<Customer> buildCustomerData(String deviceId, boolean onlySelected) {
		SynchronisationExchangeObject<Customer> syncDesktopCustomer = new SynchronisationExchangeObject<Customer>();
		syncDesktopCustomer.getAdded().addAll(buildCustomerAdded(deviceId, onlySelected));
		syncDesktopCustomer.getChanged().addAll(buildCustomerChanged(deviceId));
		syncDesktopCustomer.getDeleted().addAll(buildCustomerDeleted(deviceId));
		return syncDesktopCustomer;
	}
	
	private List<SynchronisationEntity<Customer>> buildCustomerAdded(String deviceId, boolean onlySelected) {
		List<SynchronisationEntity<Customer>> syncList = new ArrayList<SynchronisationEntity<Customer>>();
		List<Customer> customers;
		if (onlySelected) 
			customers = customerDao.findSelectedAddedSyncCustomers(deviceId);
		else
			customers = customerDao.findAllAddedSyncCustomers(deviceId);
		for (Customer customer: customers) {
			SynchronisationEntity<Customer> entity = new SynchronisationEntity<Customer>(customer);
			syncList.add(entity);
			logger.debug("Do Sync send new customer:" + customer.getName1());
		}
		return syncList;
	}
	
	private List<SynchronisationEntity<Customer>> buildCustomerChanged(String deviceId) {
		List<SynchronisationEntity<Customer>> syncList = new ArrayList<SynchronisationEntity<Customer>>();
		List<Customer> customers = customerDao.searchUpdatedSyncCustomers(deviceId);
		for (Customer customer: customers) {
			SynchronisationEntity<Customer> entity = new SynchronisationEntity<Customer>(customer);
			syncList.add(entity);
			logger.debug("Do Sync send update customer:" + customer.getName1());
		}
		return syncList;
	}
	
	
	
	/**
	 * Returns the DAO's list reference directly; the caller copies its elements into the exchange
	 * object's deleted list.
	 */
	private List<String> buildCustomerDeleted(String deviceId) {
		List<String> deletedSyncIds = customerDao.searchDeletedSyncCustomers(deviceId);
		for (String syncId: deletedSyncIds) {
			logger.debug("Do Sync send deleted customer:" + syncId );
		}
		return deletedSyncIds;
	}
	
	/*
	 *  Project
	 */
	
	protected SynchronisationExchangeObject<Project> buildProjectSyncData(String deviceId, boolean addDeleted) {
		SynchronisationExchangeObject<Project> syncDesktopProject = new SynchronisationExchangeObject<Project>();
		syncDesktopProject.getAdded().addAll(buildProjectAdded(deviceId));
		syncDesktopProject.getChanged().addAll(buildProjectChanged(deviceId));
		if (addDeleted)
			syncDesktopProject.getDeleted().addAll(buildProjectDeleted(deviceId));
		return syncDesktopProject;
	}
	
	private List<SynchronisationEntity<Project>> buildProjectAdded(String deviceId) {
		List<SynchronisationEntity<Project>> syncList = new ArrayList<SynchronisationEntity<Project>>();
		List<Project> projects = projectDao.searchAddedSyncProjects(deviceId);
		for (Project project: projects) {
			Customer customer = project.getCustomer();
			// Added projects carry their customer's uid as a second constructor argument, and
			// changed projects below do not. A project without a customer throws
			// NullPointerException here.
			SynchronisationEntity<Project> entity = new SynchronisationEntity<Project>(project, customer.getUid());
			syncList.add(entity);
			logger.debug("Found added project:" + project.getDescription());
		}
		return syncList;
	}
	
	private List<SynchronisationEntity<Project>> buildProjectChanged(String deviceId) {
		List<SynchronisationEntity<Project>> syncList = new ArrayList<SynchronisationEntity<Project>>();
		List<Project> projects = projectDao.searchUpdatedSyncProjects(deviceId);
		for (Project project: projects) {
			SynchronisationEntity<Project> entity = new SynchronisationEntity<Project>(project);
			syncList.add(entity);
			logger.debug("Found changed project:" + project.getDescription());
		}
		return syncList;
	}
	
	private List<String> buildProjectDeleted(String deviceId) {
		List<String> deletedSyncIds = projectDao.searchDeletedSyncProjects(deviceId);
		for (String syncId: deletedSyncIds) {
			logger.debug("Found deleteted project:" + syncId );
		}
		return deletedSyncIds;
	}
	
	/*
	 *  Protocol
	 */
	
	protected List<SynchronisationEntity<Protocol>> buildProtocolSyncData(String deviceId) throws Exception {
		List<SynchronisationEntity<Protocol>> allProtocols = buildProtocolAdded(deviceId);
		allProtocols.addAll(buildProtocolChanged(deviceId));
		return allProtocols;
	}
	
	private List<SynchronisationEntity<Protocol>> buildProtocolAdded(String deviceId) throws Exception {
		List<SynchronisationEntity<Protocol>> addedProtocolsSync = new ArrayList<>();
		List<Protocol> addedProtocols = protocolDao.searchAddedSyncProtocols(deviceId);
		for (Protocol protocol: addedProtocols) {
			logger.debug( "Do send new Protocol " + protocol.getNumber());
			Customer customer = protocol.getCustomer();
			// Added protocols carry the customer uid, so a null customer throws here. The project
			// uid is set only when a project is linked, in both the added and the changed case.
			SynchronisationEntity<Protocol> synchronisationEntity = new SynchronisationEntity<Protocol>(protocol, customer.getUid(),
					SynchronisationEntity.Action.ADDED);
			if (protocol.getProject() != null)
				synchronisationEntity.setSyncIdProject(protocol.getProject().getUid());

			addedProtocolsSync.add(synchronisationEntity);
		}
		return addedProtocolsSync;
	}
	
	private List<SynchronisationEntity<Protocol>> buildProtocolChanged(String deviceId) throws Exception {
		List<SynchronisationEntity<Protocol>> changedProtocolsSync = new ArrayList<>();
		List<Protocol> changedProtocols = protocolDao.searchUpdatedSyncProtocols(deviceId);
		for (Protocol protocol: changedProtocols) {
			logger.debug( "Do send changed Protocol " + protocol.getNumber());
			SynchronisationEntity<Protocol> synchronisationEntity = new SynchronisationEntity<Protocol>(protocol, SynchronisationEntity.Action.UPDATED);
			if (protocol.getProject() != null)
				synchronisationEntity.setSyncIdProject(protocol.getProject().getUid());

			changedProtocolsSync.add(synchronisationEntity);
		}
		return changedProtocolsSync;
	}

	/**
	 * For each protocol, the data file is attached as Base64, then the entity is sent and
	 * acknowledged. Dynamic protocol types then also send their attachment zip, and the payload is
	 * cleared before the next entity. Sync data is written only after the loop finishes, so an
	 * exception part way through leaves nothing recorded for this batch.
	 */
	protected void sendAddedAndChangedProtocols(String deviceId, SocketSynchronisationProtocol syncProtocol) throws Exception, IOException {
		logger.debug("Do send added and changed Protocol to client ");
		List<SynchronisationEntity<Protocol>> syncDesktopProtocol = buildProtocolSyncData(deviceId);
		for (SynchronisationEntity<Protocol> entity : syncDesktopProtocol) {
			entity.setFile(StorageUtil.getProtocolDataFileAsBase64(entity.getEntity().getId()));

			syncProtocol.sendProtocolSyncData(entity);
			// The acknowledgement must be read before the attachment zip goes out, keeping each
			// message paired with its reply.
			syncProtocol.readAcknowledgement();
			
			if (entity.getEntity().getType().isDynamicProtocol())
				zipAndSendAttachments(syncProtocol, entity.getEntity());
	
			// Clears the file payload set above once it has been sent and acknowledged.
			entity.clearFile();
		}

		writeAddedAndChangedSynchronisationData(deviceId, syncDesktopProtocol);
	}
	
	/**
	 * Does nothing unless the next incoming message starts a file transfer. Otherwise the archive
	 * is saved under a random UUID name in the protocol's data directory, validated, and swapped
	 * in for the current attachment directory. The acknowledgement is sent only once the swap has
	 * completed.
	 */
	protected void receiveProtocolAttachments(SocketSynchronisationProtocol syncProtocol, Integer protocolId) throws IOException {
		if (syncProtocol.isNextMessageTypeOfFileStart()) {
			
			File dataPath = StorageUtil.getProtocolDataDirectory(protocolId);
			Path zipFile = dataPath.toPath().resolve(UUID.randomUUID().toString() + ".zip");
			// If receiving or unpacking throws before the delete below, the archive is still
			// removed when the JVM exits.
			zipFile.toFile().deleteOnExit();
			syncProtocol.receiveFile(zipFile); 
			
			Path attachmentPath = StorageUtil.getProtocolAttachmentDirectory(protocolId);
			// Rejects an archive with any entry that resolves outside the attachment directory,
			// for example "../x". The received file is deleted and an IOException is thrown before
			// any existing file is touched, and no acknowledgement is sent.
			if (!hasOnlyEntriesInside(zipFile.toFile(), attachmentPath)) {
				Files.deleteIfExists(zipFile);
				throw new IOException("Attachment archive contains entries outside of " + attachmentPath);
			}
			// A backup left over from an earlier run is removed first, because Files.move without
			// options fails when its target already exists.
			Path attachmentBackupPath = dataPath.toPath().resolve("attachmentsBackup");
			if (Files.exists(attachmentBackupPath))
				FileUtils.deleteDirectory(attachmentBackupPath.toFile());
			
			// Keep the current attachments as backup while the received ones are unpacked
			Files.move(attachmentPath, dataPath.toPath().resolve("attachmentsBackup"));
			
			// If unpacking throws, the previous attachments stay in attachmentsBackup, because the
			// backup is deleted only on the lines that follow.
			ZipUtil.unzip(zipFile.toFile(), attachmentPath.toFile());
			
			// The backup and the archive are removed only after a successful unpack, and the
			// acknowledgement follows both deletions.
			FileUtils.deleteDirectory(attachmentBackupPath.toFile());
			Files.deleteIfExists(zipFile);
			
			syncProtocol.sendAcknowledgement();
		}	
	}
	
	/**
	 * Only a non-empty attachment directory is sent. For an empty one no file message goes out and
	 * no acknowledgement is awaited, so the receiving side must not expect one.
	 */
	private void zipAndSendAttachments(SocketSynchronisationProtocol syncProtocol, Protocol protocol) throws IOException {
		File protocolDataDirectory = StorageUtil.getProtocolDataDirectory(protocol.getId());
		Path attachmentPath = StorageUtil.getProtocolAttachmentDirectory(protocol.getId());
		if (false == isDirEmpty(attachmentPath)) {
			// Files.createFile fails if the name already exists; the random UUID name is used to
			// create a fresh file.
			Path zipFile = Files.createFile(protocolDataDirectory.toPath().resolve(UUID.randomUUID().toString() + ".zip"));
			ZipUtil.zip(zipFile.toFile(), attachmentPath.toFile());
			// Registered so the zip is removed at JVM exit if sending or acknowledging throws
			// before the delete below.
			zipFile.toFile().deleteOnExit();
			
			syncProtocol.sendFile(zipFile);
			syncProtocol.readAcknowledgement();
	
			Files.deleteIfExists(zipFile);
		}
	}
	
	/**
	 * Each entry name is resolved against the absolute, normalized target and must stay under it.
	 * With target /data/7/att, entry "sub/a.txt" gives /data/7/att/sub/a.txt and is accepted,
	 * while "../../etc/x" gives /data/etc/x and is rejected. Path.startsWith compares whole
	 * elements, so /data/7/attX does not count as inside. A name the platform cannot parse rejects
	 * the whole archive, and an archive with no entries passes.
	 */
	private static boolean hasOnlyEntriesInside(File zipFile, Path targetDirectory) throws IOException {
		Path base = targetDirectory.toAbsolutePath().normalize();
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				try {
					if (!base.resolve(name).normalize().startsWith(base))
						return false;
				} catch (InvalidPathException e) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Accepts only a single relative path element. Null passes through unchanged. Absolute paths
	 * and names with separators throw IllegalArgumentException: "img.jpg" passes, while
	 * "a/img.jpg" has two name elements and throws. "." and ".." are each one element, which is
	 * why they are checked explicitly.
	 */
	private static String requirePlainFileName(String fileName) {
		if (fileName == null)
			return null;
		Path name = Paths.get(fileName);
		String plain = name.toString();
		if (name.getRoot() != null || name.getNameCount() != 1 || "..".equals(plain) || ".".equals(plain))
			throw new IllegalArgumentException("Invalid file name: " + fileName);
		return fileName;
	}
	
	/**
	 * Reports empty when the directory stream has no first entry, and try-with-resources closes
	 * the stream. Files.newDirectoryStream throws if the directory does not exist.
	 */
	private static boolean isDirEmpty(final Path directory) throws IOException {
	    try(DirectoryStream<Path> dirStream = Files.newDirectoryStream(directory)) {
	        return !dirStream.iterator().hasNext();
	    }
	}
	
	/**
	 * Only ADDED photos get their image file attached as Base64, while UPDATED ones send metadata
	 * only. The send and acknowledge order and the final write step match the protocol flow above.
	 */
	protected void sendAddedAndChangedProtocolPhotos(
				String deviceId, 
				SocketSynchronisationProtocol syncProtocol) throws Exception {

		logger.debug("Do send added and changed Protocol photros  to client ");
		List<SynchronisationEntity<ProtocolPhoto>> protocolPhotos = buildProtocolPhotoSyncData(deviceId);
		for (SynchronisationEntity<ProtocolPhoto> entity : protocolPhotos) {
			if (entity.getActionType() == SynchronisationEntity.Action.ADDED) {
				ProtocolPhoto photo = entity.getEntity();
				entity.setFile(StorageUtil.getProtocolPhotoFileAsBase64(photo.getProtocol().getId(), photo.getFileName()));
			}
			syncProtocol.sendProtocolPhotoSyncData(entity);
			syncProtocol.readAcknowledgement();
			entity.clearFile();
		}
		writeAddedAndChangedSynchronisationData(deviceId, protocolPhotos);
	}

	/**
	 * Follows the photo flow: only ADDED attachments carry file content, read through the same
	 * StorageUtil photo-file lookup that photos use.
	 */
	protected void sendAddedAndChangedProtocolAttachments(
				String deviceId, 
				SocketSynchronisationProtocol syncProtocol) throws Exception {

		List<SynchronisationEntity<ProtocolFileAttachment>> protocolAttachments = buildProtocolAttachmentSyncData(deviceId);
		for (SynchronisationEntity<ProtocolFileAttachment> entity : protocolAttachments) {
			if (entity.getActionType() == SynchronisationEntity.Action.ADDED) {
				ProtocolFileAttachment attachment = entity.getEntity();
				entity.setFile(StorageUtil.getProtocolPhotoFileAsBase64(attachment.getProtocol().getId(), attachment.getFileName()));
			}
			syncProtocol.sendProtocolAttachmentSyncData(entity);
			syncProtocol.readAcknowledgement();
			entity.clearFile();
		}
		writeAddedAndChangedSynchronisationData(deviceId, protocolAttachments);
	}
	
	/**
	 * Notes carry no file content, so nothing is attached before sending; clearFile is still
	 * called after each acknowledgement.
	 */
	protected void sendAddedAndChangedProtocolNotes(String deviceId, SocketSynchronisationProtocol syncProtocol) throws Exception {
		List<SynchronisationEntity<ProtocolNote>> protocolNotes = buildProtocolNoteSyncData(deviceId);
		for (SynchronisationEntity<ProtocolNote> entity : protocolNotes) {
			syncProtocol.sendProtocolNoteSyncData(entity);
			syncProtocol.readAcknowledgement();
			entity.clearFile();
		}
		writeAddedAndChangedSynchronisationData(deviceId, protocolNotes);
	}
	
	/**
	 * Added entries come first, then changed ones, each tagged with its Action for the list-based
	 * write method.
	 */
	private List<SynchronisationEntity<ProtocolPhoto>> buildProtocolPhotoSyncData(String deviceId) {
		
		List<SynchronisationEntity<ProtocolPhoto>> allProtocolPhotos = buildProtocolPhotosAdded(deviceId);
		allProtocolPhotos.addAll(buildProtocolPhotosChanged(deviceId));
		return allProtocolPhotos;
	}
	
	private List<SynchronisationEntity<ProtocolFileAttachment>> buildProtocolAttachmentSyncData(String deviceId) {
		
		List<SynchronisationEntity<ProtocolFileAttachment>> allProtocolAttachments = buildProtocolAttachmentsAdded(deviceId);
		allProtocolAttachments.addAll(buildProtocolAttachmentsChanged(deviceId));
		return allProtocolAttachments;
	}
	
	private List<SynchronisationEntity<ProtocolNote>> buildProtocolNoteSyncData(String deviceId) {
		List<SynchronisationEntity<ProtocolNote>> allProtocolNotes = buildProtocolNotesAdded(deviceId);
		allProtocolNotes.addAll(buildProtocolNotesChanged(deviceId));
		return allProtocolNotes;
	}
		
	private List<SynchronisationEntity<ProtocolPhoto>> buildProtocolPhotosAdded(String deviceId) {
		List<SynchronisationEntity<ProtocolPhoto>> addedProtocolPhotosSync = new ArrayList<>();
		List<ProtocolPhoto> addedProtocolPhotos = protocolPhotoDao.searchAddedSyncProtocolPhotos(deviceId);
		for (ProtocolPhoto protocolPhoto: addedProtocolPhotos) {
			logger.debug( "Do send new ProtocolPhoto " + protocolPhoto.getDescription());
			Protocol protocol = protocolPhoto.getProtocol();
			SynchronisationEntity<ProtocolPhoto> synchronisationEntity = new SynchronisationEntity<ProtocolPhoto>(protocolPhoto, SynchronisationEntity.Action.ADDED);
			// Photos, notes and attachments are linked to their protocol by its uid only when
			// added, and a null protocol throws here.
			synchronisationEntity.setSyncIdProtocol(protocol.getUid());
			addedProtocolPhotosSync.add(synchronisationEntity);
		}
		return addedProtocolPhotosSync;
	}
	
	private List<SynchronisationEntity<ProtocolNote>> buildProtocolNotesAdded(String deviceId) {
		List<SynchronisationEntity<ProtocolNote>> addedProtocolNotesSync = new ArrayList<>();
		List<ProtocolNote> addedProtocolNotes = protocolNoteDao.searchAddedSyncProtocolNotes(deviceId);
		for (ProtocolNote protocolNote: addedProtocolNotes) {
			logger.debug( "Do send new ProtocolNote " + protocolNote.getDescription());
			Protocol protocol = protocolNote.getProtocol();
			SynchronisationEntity<ProtocolNote> synchronisationEntity = new SynchronisationEntity<ProtocolNote>(protocolNote, SynchronisationEntity.Action.ADDED);
			synchronisationEntity.setSyncIdProtocol(protocol.getUid());
			addedProtocolNotesSync.add(synchronisationEntity);
		}
		return addedProtocolNotesSync;
	}
	
	private List<SynchronisationEntity<ProtocolFileAttachment>> buildProtocolAttachmentsAdded(String deviceId) {
		List<SynchronisationEntity<ProtocolFileAttachment>> addedProtocolAttachmentsSync = new ArrayList<>();
		List<ProtocolFileAttachment> addedProtocolAttachments = protocolAttachmentDao.searchAddedSyncProtocolFileAttachments(deviceId);
		for (ProtocolFileAttachment protocolAttachment: addedProtocolAttachments) {
			logger.debug( "Do send new ProtocolAttachment " + protocolAttachment.getDescription());
			Protocol protocol = protocolAttachment.getProtocol();
			SynchronisationEntity<ProtocolFileAttachment> synchronisationEntity = new SynchronisationEntity<ProtocolFileAttachment>(protocolAttachment, SynchronisationEntity.Action.ADDED);
			synchronisationEntity.setSyncIdProtocol(protocol.getUid());
			addedProtocolAttachmentsSync.add(synchronisationEntity);
		}
		return addedProtocolAttachmentsSync;
	}
	
	private List<SynchronisationEntity<ProtocolPhoto>> buildProtocolPhotosChanged(String deviceId) {
		List<SynchronisationEntity<ProtocolPhoto>> changedProtocolPhotosEntities = new ArrayList<>();
		List<ProtocolPhoto> changedProtocolPhotos = protocolPhotoDao.searchUpdatedSyncProtocolPhotos(deviceId);
		for (ProtocolPhoto protocolPhoto: changedProtocolPhotos) {
			logger.debug( "Do send changed Protocolphoto " + protocolPhoto.getDescription());
			// Changed photos carry no protocol uid, only the entity and the UPDATED action.
			SynchronisationEntity<ProtocolPhoto> synchronisationEntity = new SynchronisationEntity<ProtocolPhoto>(protocolPhoto, SynchronisationEntity.Action.UPDATED);
			changedProtocolPhotosEntities.add(synchronisationEntity);
		}
		return changedProtocolPhotosEntities;
	}
	
	private List<SynchronisationEntity<ProtocolFileAttachment>> buildProtocolAttachmentsChanged(String deviceId) {
		List<SynchronisationEntity<ProtocolFileAttachment>> changedProtocolAttachmentEntities = new ArrayList<>();
		List<ProtocolFileAttachment> changedProtocolAttachments = protocolAttachmentDao.searchUpdatedSyncProtocolFileAttachments(deviceId);
		for (ProtocolFileAttachment protocolAttachment: changedProtocolAttachments) {
			logger.debug( "Do send changed Protocol " + protocolAttachment.getDescription());
			SynchronisationEntity<ProtocolFileAttachment> synchronisationEntity = new SynchronisationEntity<ProtocolFileAttachment>(protocolAttachment, SynchronisationEntity.Action.UPDATED);
			changedProtocolAttachmentEntities.add(synchronisationEntity);
		}
		return changedProtocolAttachmentEntities;
	}
	
	private List<SynchronisationEntity<ProtocolNote>> buildProtocolNotesChanged(String deviceId) {
		List<SynchronisationEntity<ProtocolNote>> changedProtocolNoteEntities = new ArrayList<>();
		List<ProtocolNote> changedProtocolNotes = protocolNoteDao.searchUpdatedSyncProtocolNotes(deviceId);
		for (ProtocolNote protocolNote: changedProtocolNotes) {
			logger.debug( "Do send changed Protocol " + protocolNote.getDescription());
			SynchronisationEntity<ProtocolNote> synchronisationEntity = new SynchronisationEntity<ProtocolNote>(protocolNote, SynchronisationEntity.Action.UPDATED);
			changedProtocolNoteEntities.add(synchronisationEntity);
		}
		return changedProtocolNoteEntities;
	}
	
	/*
	 *  Writing the synchronisation Data
	 */
	
	protected <T extends Synchronizable> void writeAddedAndChangedSynchronisationData(String deviceId, SynchronisationExchangeObject<T> syncList) {
		List<SynchronisationData> addedSynchronisationData = new ArrayList<>();
		for (SynchronisationEntity<T> synchronisationEntity: syncList.getAdded()) {
			SynchronisationData synchronisationData = SynchronisationData.init(synchronisationEntity.getEntity(), deviceId);
			addedSynchronisationData.add(synchronisationData);
		}
		syncDao.addSynchronisationData(deviceId, addedSynchronisationData);

		List<String> updatedUids = new ArrayList<>();
		for (SynchronisationEntity<T> synchronisationEntity: syncList.getChanged()) {
			updatedUids.add(synchronisationEntity.getEntity().getUid());
		}
		syncDao.updateSynchronisationData(deviceId, updatedUids);
	}
	
	/**
	 * This list variant is used by the protocol, photo, attachment and note senders. The Action on
	 * each entity chooses the bucket, and any other action is skipped. Both DAO calls run even
	 * when their list is empty.
	 */
	protected <T extends Synchronizable> void writeAddedAndChangedSynchronisationData(String deviceId, List<SynchronisationEntity<T>> syncList) {
		List<SynchronisationData> addedSynchronisationData = new ArrayList<>();
		List<String> updatedUids = new ArrayList<>();

		for (SynchronisationEntity<T> synchronisationEntity: syncList) {
			switch (synchronisationEntity.getActionType()) {
				case ADDED:
					SynchronisationData synchronisationData = SynchronisationData.init(synchronisationEntity.getEntity(), deviceId);
					addedSynchronisationData.add(synchronisationData);
					break;
				case UPDATED:
					updatedUids.add(synchronisationEntity.getEntity().getUid());
					break;
				default:
					break;
			}
		}
		syncDao.addSynchronisationData(deviceId, addedSynchronisationData);
		syncDao.updateSynchronisationData(deviceId, updatedUids);
	}
	
	/*
	 *  File helper
	 */
	protected void writeProtocolFile(Protocol protocol, String base64EncodedFile) {
		
		// Writes the received Base64 payload to the protocol's data file, which is addressed by
		// the local protocol id.
		StorageUtil.writeBase64AsFile(
					StorageUtil.getProtocolDataFile(protocol.getId()), 
					base64EncodedFile);

	}
	
	/**
	 * The client-supplied file name passes through requirePlainFileName before it reaches the path
	 * lookup, so a name such as "../x" throws IllegalArgumentException and nothing is written.
	 */
	protected void writeProtocolPhotoFile(ProtocolPhoto clientProtocolPhoto, String base64EncodedFile) {
		
		StorageUtil.writeBase64AsFile(
					StorageUtil.getProtocolPhotoFile(
							clientProtocolPhoto.getProtocol().getId(), 
							requirePlainFileName(clientProtocolPhoto.getFileName())), 
					base64EncodedFile);

	}
	
	/**
	 * Attachment files use the same photo-file location lookup and the same plain-name check as
	 * photos.
	 */
	protected void writeProtocolAttachmentFile(ProtocolFileAttachment clientProtocolAttachment, String base64EncodedFile) {
		
		StorageUtil.writeBase64AsFile(
					StorageUtil.getProtocolPhotoFile(
							clientProtocolAttachment.getProtocol().getId(), 
							requirePlainFileName(clientProtocolAttachment.getFileName())), 
					base64EncodedFile);
		
	}
	
}
