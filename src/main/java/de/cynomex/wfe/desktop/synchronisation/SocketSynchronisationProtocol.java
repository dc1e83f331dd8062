/*
 * Carries the synchronisation conversation over one socket as UTF-8 text lines. Each message is a
 * typed frame that is serialized to JSON and URL-encoded onto a single line. File contents follow
 * a FILESTART frame as Base64 lines and end with an empty line. open() must run before any send or
 * read, because it creates the writer and reader that every other method uses, and close() shuts
 * them and the socket. Reads go through a one-frame look-ahead in nextFrame: the
 * isNextMessageTypeOf* checks fill it without consuming it, and each typed read takes it and
 * clears it.
 */
package de.cynomex.wfe.desktop.synchronisation;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.Project;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.model.ProtocolFileAttachment;
import de.cynomex.wfe.desktop.model.ProtocolNote;
import de.cynomex.wfe.desktop.model.ProtocolPhoto;
import de.cynomex.wfe.desktop.util.GsonUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketSynchronisationProtocol implements AutoCloseable {

	private static final Logger logger = LoggerFactory.getLogger(SocketSynchronisationProtocol.class);

	/**
	 * One wire message. The type tells the receiver which read method may consume it, and the
	 * payload holds that message's own JSON as a string, so the object is JSON-encoded twice: once
	 * on its own and once inside the frame.
	 */
	private static class SynchronisationFrame {
		String payload;
		Type type;

		public SynchronisationFrame(Type type, String payload) {
			this.payload = payload;
			this.type = type;
		}
	}

	// Achtung, nicht sortieren !!!
	private enum Type {
		INIT, ABORT, CUSTOMER, PROJECT, PROTOCOL, UIDMAPPING, RESULT, ACKNOWLEDGE, DELETED, PROTOCOLPHOTO, PROTOCOLATTACHMENT, PROTOCOLNOTE, FILESTART
	}

	private BufferedReader reader;
	/**
	 * Frame already read from the socket but not yet consumed; null means the next read or peek
	 * must pull a new line first.
	 */
	private SynchronisationFrame nextFrame = null;
	private Socket socket;

	private Gson gson;

	private BufferedWriter writer;

	private InputStreamReader inputStreamReader;

	private OutputStreamWriter outputStreamWriter;

	/**
	 * Only keeps the socket and the Gson instance; the streams are made in open(), so reads and
	 * sends depend on open() having run first.
	 */
	public SocketSynchronisationProtocol(Socket socket) {
		this.socket = socket;
		gson = GsonUtil.getGson();
	}

	@Override
	public void close() {
		// Closes the writers before the readers and the socket last; an exception skips the
		// remaining closes and is only printed.
		try {
			writer.close();
			outputStreamWriter.close();
			reader.close();
			inputStreamReader.close();
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Peeks by reading a frame only if none is pending and leaving it in nextFrame, so a following
	 * receiveFile or typed read consumes that same frame. The other isNextMessageTypeOf* methods
	 * work the same way for their own types.
	 */
	public boolean isNextMessageTypeOfFileStart() throws IOException {
		if (nextFrame == null)
			readFrame();

		return nextFrame.type == Type.FILESTART;
	}
	
	
	public boolean isNextMessageTypeOfProtocol() throws IOException {
		if (nextFrame == null)
			readFrame();

		return nextFrame.type == Type.PROTOCOL;				
	}
	
	public boolean isNextMessageTypeOfProtocolPhoto() throws IOException {
		if (nextFrame == null)
			readFrame();

		return nextFrame.type == Type.PROTOCOLPHOTO;				
	}
	
	public boolean isNextMessageTypeOfProtocolAttachment() throws IOException {
		if (nextFrame == null)
			readFrame();

		return nextFrame.type == Type.PROTOCOLATTACHMENT;				
	}
	
	public boolean isNextMessageTypeOfProtocolNote() throws IOException {
		if (nextFrame == null)
			readFrame();

		return nextFrame.type == Type.PROTOCOLNOTE;				
	}
	
	public void open() throws IOException {
		// Both directions use UTF-8 explicitly, matching the charset given to URLEncoder and
		// URLDecoder, so non-ASCII text does not depend on the platform default.
		outputStreamWriter = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		writer = new BufferedWriter(outputStreamWriter);
		inputStreamReader = new InputStreamReader(socket.getInputStream(), "UTF-8");
		reader = new BufferedReader(inputStreamReader);
	}

	/**
	 * A frame of another type throws in readMessage rather than returning false; false comes only
	 * from an ACKNOWLEDGE frame with no payload field, since sendAcknowledgement sends an empty
	 * string, not null.
	 */
	public boolean readAcknowledgement() throws IOException {
		logger.debug("Server readAcknowledgement from Client");
		String jsonData = readMessage(Type.ACKNOWLEDGE);
		return jsonData != null;
	}

	public SynchronisationExchangeObject<Customer> readCustomerSyncData() throws IOException {
		logger.debug("Server readCustomerSyncData from Client");
		String jsonData = readMessage(Type.CUSTOMER);

		// The anonymous TypeToken subclass keeps the generic argument at runtime, so Gson builds
		// Customer objects inside the entity lists instead of generic maps; the other generic
		// reads do the same for their types.
		java.lang.reflect.Type type = new TypeToken<SynchronisationExchangeObject<Customer>>() {
		}.getType();
		return gson.fromJson(jsonData, type);
	}

	public UidMappingExchangeObject readUidMapping() throws IOException {
		logger.debug("Server read readUidMapping from client");
		String jsonData = readMessage(Type.UIDMAPPING);
		return gson.fromJson(jsonData, UidMappingExchangeObject.class);
	}

	public DeletedItemsEntity readDeletedItemsData() throws IOException {
		logger.debug("Server readDeletedItemsData from client");
		String jsonData = readMessage(Type.DELETED);
		return gson.fromJson(jsonData, DeletedItemsEntity.class);
	}

	private void readFrame() throws IOException {
		// Blocks until a whole line arrives; end of stream is turned into an IOException so
		// callers get no frame from a closed connection.
		String input = reader.readLine();
		if (input == null)
			throw new IOException("readLine is null");

		// Undoes the URL encoding done in sendMessage, turning '+' back into spaces and %-escapes
		// back into characters, which restores the JSON frame text.
		String decoded = URLDecoder.decode(input, "UTF-8");
		nextFrame = gson.fromJson(decoded, SynchronisationFrame.class);

		// The parse result is checked for null before logging, so the trace line does not
		// dereference a missing frame.
		String type = nextFrame != null ? nextFrame.type.name() : "null";
		logger.trace("in: {} - {}", type, decoded);
	}

	public SynchronisationInitialData readInitialData() throws IOException {
		String jsonData = readMessage(Type.INIT);
		return gson.fromJson(jsonData, SynchronisationInitialData.class);
	}

	/**
	 * Takes the pending frame, or reads one, and demands the expected type. A mismatch throws and
	 * leaves the frame pending, so a caller that catches the exception can still read it with the
	 * right method.
	 */
	private String readMessage(Type expectedType) throws IOException {
		if (nextFrame == null)
			readFrame();

		if (nextFrame.type != expectedType)
			throw new IOException(
					"Protocol Error: Wrong Typ [expected: " + expectedType + " but was: " + nextFrame.type + "]");

		String payload = nextFrame.payload;
		// Clearing marks the frame as consumed, so the next read pulls a new line.
		nextFrame = null;
		return payload;
	}

	public SynchronisationExchangeObject<Project> readProjectSyncData() throws IOException {
		logger.debug("Server readProjectSyncData from Client");
		String jsonData = readMessage(Type.PROJECT);

		java.lang.reflect.Type type = new TypeToken<SynchronisationExchangeObject<Project>>() {
		}.getType();
		return gson.fromJson(jsonData, type);
	}

	public SynchronisationEntity<ProtocolPhoto> readProtocolPhotoSyncData() throws IOException {
		logger.debug("Server readProtocolPhotoSyncData from Client");
		String jsonData = readMessage(Type.PROTOCOLPHOTO);

		java.lang.reflect.Type type = new TypeToken<SynchronisationEntity<ProtocolPhoto>>() {
		}.getType();
		return gson.fromJson(jsonData, type);
	}

	public SynchronisationEntity<ProtocolNote> readProtocolNoteSyncData() throws IOException {
		logger.debug("Server readProtocolNoteSyncData from Client");
		String jsonData = readMessage(Type.PROTOCOLNOTE);

		java.lang.reflect.Type type = new TypeToken<SynchronisationEntity<ProtocolNote>>() {
		}.getType();
		return gson.fromJson(jsonData, type);
	}
	
	public SynchronisationEntity<ProtocolFileAttachment> readProtocolAttachmentSyncData() throws IOException {
		logger.debug("Server readProtocolAttachmentSyncData from Client");
		String jsonData = readMessage(Type.PROTOCOLATTACHMENT);

		java.lang.reflect.Type type = new TypeToken<SynchronisationEntity<ProtocolFileAttachment>>() {
		}.getType();
		return gson.fromJson(jsonData, type);
	}

	public SynchronisationEntity<Protocol> readProtocolSyncData() throws IOException {
		logger.debug("Server readProtocolSyncData from Client");
		String jsonData = readMessage(Type.PROTOCOL);

		java.lang.reflect.Type type = new TypeToken<SynchronisationEntity<Protocol>>() {
		}.getType();
		return gson.fromJson(jsonData, type);
	}

	public SynchronisationResult readSynchronisationResult() throws IOException {
		logger.debug("Server readSynchronisationResult from Client");
		String jsonData = readMessage(Type.RESULT);
		return gson.fromJson(jsonData, SynchronisationResult.class);
	}

	/**
	 * Liest den Base64-kodierten Inhalt einer Datei vom Socket und schreibt ihn
	 * nach toFilePath
	 * 
	 * @param toFilePath
	 * @throws IOException
	 */
	public void receiveFile(Path toFilePath) throws IOException {
		// The FILESTART frame carries no content; consuming it also accepts a frame already peeked
		// by isNextMessageTypeOfFileStart.
		logger.debug("Server read FILESTART from Client");
		readMessage(Type.FILESTART);
		
		// Lies Inhalt der Datei
		try (FileChannel fileChannel = FileChannel.open(toFilePath, StandardOpenOption.WRITE,
				StandardOpenOption.CREATE,StandardOpenOption.TRUNCATE_EXISTING);) {
			
			// The target is created or truncated before any content arrives, so an existing file
			// is overwritten. If the stream ends early, the bytes written so far stay in the file
			// when the exception closes the channel.
			String line = null;
			// Uses the same BufferedReader as the frames, so bytes it has already buffered are not
			// lost. An empty line ends the file; end of stream before it throws.
			while ((line = reader.readLine()) != null) {
				  if (line.length()==0) break;  // empty line				
				  // Each line is decoded on its own, matching sendFile, which encodes each read
				  // chunk as a separate padded Base64 line; a line that is not valid Base64 raises
				  // IllegalArgumentException, not IOException.
				  byte[] bytes = Base64.getDecoder().decode(line);
				  ByteBuffer buffer = ByteBuffer.wrap(bytes);
				  fileChannel.write(buffer);
				}
			// A null line here means the loop stopped at end of stream, not at the empty
			// terminator line.
			if (line == null)
				throw new IOException("readLine is null");
		}

	}

	/**
	 * Control messages carry an empty string payload; only the frame type matters to the receiver.
	 */
	public void sendAbort() throws IOException {
		logger.debug("Server sendAbort to Client");
		sendMessage(Type.ABORT, "");
	}

	public void sendAcknowledgement() throws IOException {
		logger.debug("Server sendAcknowledgement to Client");
		sendMessage(Type.ACKNOWLEDGE, "");
	}

	public void sendCustomerSyncData(SynchronisationExchangeObject<Customer> customerExchangeObject)
			throws IOException {
		logger.debug("Server sendCustomerSyncData to client");
		String jsonData = gson.toJson(customerExchangeObject);
		sendMessage(Type.CUSTOMER, jsonData);

	}

	public void sendDeletedItemsData(DeletedItemsEntity entity) throws IOException {
		logger.debug("Server sendDeletedItemsData to client ");
		String jsonData = gson.toJson(entity);
		sendMessage(Type.DELETED, jsonData);
	}

	public void sendInitialData(SynchronisationInitialData initialData) throws IOException {
		String jsonData = gson.toJson(initialData);
		sendMessage(Type.INIT, jsonData);
	}

	/**
	 * Builds the frame, serializes it, URL-encodes it and writes it as one line, flushing at once
	 * so the peer can read it without waiting for more output.
	 */
	private void sendMessage(Type type, String message) throws IOException {
		SynchronisationFrame frame = new SynchronisationFrame(type, message);
		String frameString = gson.toJson(frame);
		// URL encoding turns line breaks inside the JSON into %0D/%0A and spaces into '+', so a
		// frame cannot span lines and each readLine on the other side returns exactly one frame.
		String encoded = URLEncoder.encode(frameString, "UTF-8");

		logger.trace("out: {} - {}", type, frameString);

		writer.write(encoded);
		writer.newLine();
		writer.flush();
	}

	public void sendProjectSyncData(SynchronisationExchangeObject<Project> projectExchangeObject) throws IOException {
		logger.debug("Server sendProjectSyncData to client");
		String jsonData = gson.toJson(projectExchangeObject);
		sendMessage(Type.PROJECT, jsonData);
	}

	public void sendProtocolPhotoSyncData(SynchronisationEntity<ProtocolPhoto> protocolPhotoEntity) throws IOException {
		logger.debug("Server sendProtocolPhotoSyncData to client");
		String jsonData = gson.toJson(protocolPhotoEntity);
		sendMessage(Type.PROTOCOLPHOTO, jsonData);
	}
	
	public void sendProtocolNoteSyncData(SynchronisationEntity<ProtocolNote> protocolNoteEntity) throws IOException {
		logger.debug("Server sendProtocolNoteSyncData to client");
		String jsonData = gson.toJson(protocolNoteEntity);
		sendMessage(Type.PROTOCOLNOTE, jsonData);
	}
	
	public void sendProtocolAttachmentSyncData(SynchronisationEntity<ProtocolFileAttachment> protocolAttachmentEntity) throws IOException {
		logger.debug("Server sendProtocolAttachmentSyncData to client");
		String jsonData = gson.toJson(protocolAttachmentEntity);
		sendMessage(Type.PROTOCOLATTACHMENT, jsonData);
	}

	public void sendProtocolSyncData(SynchronisationEntity<Protocol> entity) throws IOException {
		logger.debug("Server sendProtocolSyncData to client");
		String jsonData = gson.toJson(entity);
		sendMessage(Type.PROTOCOL, jsonData);
	}

	public void sendSynchronisationResult(SynchronisationResult myResult) throws IOException {
		logger.debug("Server sendSynchronisationResult to client");
		String jsonData = gson.toJson(myResult);
		sendMessage(Type.RESULT, jsonData);
	}

	/**
	 * Sendet den Inhalt der gegebenen Datei Base64-kodiert, abgeschlossen durch
	 * eine Leerzeile
	 * 
	 * @param filePath
	 * @throws IOException
	 */
	public void sendFile(Path filePath) throws IOException {
		// sende FILESTART
		logger.debug("Server send FILESTART to client");
		// The FILESTART frame is flushed before any content, so the receiver sees it first and
		// then reads the raw lines that follow.
		sendMessage(SocketSynchronisationProtocol.Type.FILESTART, "");
		
		// Öffne SeekableByteChannel via Path
		try (SeekableByteChannel fileChannel = Files.newByteChannel(filePath)) {

			// Puffer für die Dateiblöcke
			ByteBuffer buffer = ByteBuffer.allocate(32768);
	        
			// lese vom FileChannel in den Buffer
			while (fileChannel.read(buffer) > 0)
			{
				// Bereite Puffer zum Auslesen vor
			    buffer.flip();
			    // Konvertiere den Puffer zu einem Byte Array
			    byte[] bytes = new byte[buffer.limit()];
			    // Each round reads up to 32768 bytes. A full chunk becomes a 43692-character line
			    // (10923 groups of four), and the last, shorter chunk gets its own line.
			    buffer.get(bytes);
			    // Kodiere zu Base64 String
			    String base64Encoded = Base64.getEncoder().encodeToString(bytes);
			    // Schreibe in den Stream
			    writer.write(base64Encoded);
			    // CRLF ends each chunk line, and readLine on the receiver strips both characters.
			    // Lines are not flushed one by one; the BufferedWriter sends them as its buffer
			    // fills and at the final flush.
			    writer.write("\r\n");
			    buffer.clear();
			}
			// The extra line break produces the empty line that receiveFile treats as end of file.
			// An empty source file sends only this line, and the receiver writes a zero-length
			// file.
			writer.write("\r\n");
			writer.flush();
		}	
	}

	/**
	 * Sends the UIDMAPPING frame that readUidMapping consumes on the other side.
	 */
	public void writeUidMapping(UidMappingExchangeObject mappingExchangeObject) throws IOException {
		logger.debug("Server writeUidMapping to client");
		String jsonData = gson.toJson(mappingExchangeObject);
		sendMessage(Type.UIDMAPPING, jsonData);
	}

}
