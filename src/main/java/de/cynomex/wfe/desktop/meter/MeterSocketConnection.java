/*
 * Handles one TCP exchange with a meter, with the desktop side acting as the server.
 * startSocketConnection listens and accepts a single client, and the other methods reuse the
 * shared clientSocket, serverSocket and streams. The calls must come in this order:
 * startSocketConnection returning OK, then readDeviceData, then either readMeterData, or
 * readMeterStatus followed by sendJSONDataToMeter. readMeterData and sendJSONDataToMeter close
 * both sockets when they finish, so a new startSocketConnection is needed for another exchange.
 * I/O errors are printed and turned into empty strings, null or CONNECTION_NOT_FOUND rather than
 * thrown.
 */
package de.cynomex.wfe.desktop.meter;

import de.cynomex.wfe.desktop.meter.MeterDataTaskResult.MeterTaskStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

public class MeterSocketConnection {

	private Socket clientSocket;
	private ServerSocket serverSocket;
	private PrintWriter out;
	private InputStream in;

	public MeterDataTaskResult startSocketConnection() {
		MeterDataTaskResult meterTaskResult = new MeterDataTaskResult();

		try {
			// Listens on TCP port 4444. accept gives up after 30000 ms with a
			// SocketTimeoutException, which lands in the IOException branch.
			serverSocket = new ServerSocket(4444);
			serverSocket.setSoTimeout(30000);
			clientSocket = serverSocket.accept();
			meterTaskResult.meterTaskStatus = MeterTaskStatus.OK;
			return meterTaskResult;
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// reached timeout exception so no device connected!
			e.printStackTrace();
		}

		// Reached on a bind failure, a timeout or any other I/O error. The listening socket is
		// closed so the port is free for the next attempt.
		meterTaskResult.meterTaskStatus = MeterTaskStatus.CONNECTION_NOT_FOUND;
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return meterTaskResult;
	}

	public String readDeviceData(MeterDataTask.Direction direction) {
		String deviceType;
		byte[] buffer = new byte[1024];
		int i;

		try {
			out = new PrintWriter(clientSocket.getOutputStream(), true);
			in = clientSocket.getInputStream();
			// A single read of up to 1024 bytes. The String is built from the whole buffer, so
			// unfilled bytes become NUL characters, which the caller trims.
			i = in.read(buffer);
			deviceType = new String(buffer);
			System.out.println(deviceType);

			// Once the meter has named itself, it is sent the enum constant name, SEND or RECEIVE.
			out.print(direction.toString());
			out.flush();

			if (!deviceType.isEmpty()) {
				return deviceType;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String readMeterData() {
		ByteArrayOutputStream jsonString;
		byte[] buffer = new byte[5];
		Integer length;
		int i;

		try {
			in = clientSocket.getInputStream();
			out = new PrintWriter(clientSocket.getOutputStream(), true);
			// The payload is preceded by exactly five bytes of ASCII digits giving its length, so
			// 00123 means 123 bytes follow. readNBytes blocks until all five arrive or the stream
			// ends.
			i = in.readNBytes(buffer, 0, buffer.length);
			length = Integer.valueOf(new String(buffer));
			jsonString = new ByteArrayOutputStream();
			if (length > 0) {
				buffer = new byte[4096];
				i = in.read(buffer);
				jsonString.write(buffer, 0, Math.max(i, 0));
				length -= Math.max(i, 0);
				// Reads in 4096-byte chunks until the announced length is used up or read returns
				// -1 at end of stream. Math.max stops a -1 from being written or subtracted.
				// Example: for length 5000, a first read of 4096 leaves 904, and one more read
				// finishes.
				while (length > 0 && i >= 0) {
					buffer = new byte[4096];
					i = in.read(buffer);
					jsonString.write(buffer, 0, Math.max(i, 0));
					length -= Math.max(i, 0);
				}
				System.out.println(jsonString);
			} else {
				System.out.println("no data from meter");
			}

			// The acknowledgement goes out before both sockets are closed.
			out.print("ok data");
			out.flush();
			clientSocket.close();
			serverSocket.close();

			return jsonString.toString(StandardCharsets.UTF_8);

		} catch (IOException e) {
			e.printStackTrace();
			closeConnection();
		}
		return null;
	}

	public String readMeterStatus() {
		String readyState;
		byte[] buffer = new byte[1024];
		int i;

		try {
			out = new PrintWriter(clientSocket.getOutputStream(), true);
			in = clientSocket.getInputStream();
			i = in.read(buffer);
			// Returned untrimmed with its NUL padding; the caller trims it.
			readyState = new String(buffer);
			System.out.println(readyState);


			return readyState;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String sendJSONDataToMeter(String jsonData) {
		try {
			OutputStream outStream = clientSocket.getOutputStream();
			// Raw UTF-8 bytes with no length prefix. Closing the socket right after the write ends
			// the stream for the meter.
			outStream.write(jsonData.getBytes("UTF-8"));
			outStream.flush();
			
			clientSocket.close();
			serverSocket.close();
			
			return "OK";

		} catch (IOException e) {
			e.printStackTrace();
			closeConnection();
		}
		return null;
	}

	public void closeConnection() {
		try {
			clientSocket.close();
			serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
