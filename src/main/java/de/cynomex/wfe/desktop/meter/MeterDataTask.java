/*
 * Runs one exchange with a test meter off the JavaFX application thread. call() waits for the
 * meter to connect through MeterSocketConnection and checks the device type it reports. It then
 * either reads measurement JSON from the meter or writes JSON to it, and returns the outcome as a
 * MeterDataTaskResult. A progress dialog bound to this task opens when the task is scheduled and
 * closes when it succeeds or fails. For SEND, setDataToSend must be called before the task runs,
 * because sendProtocolToMeterData serializes that field.
 */
package de.cynomex.wfe.desktop.meter;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.cynomex.wfe.desktop.meter.GossenDeviceDto.DeviceType;
import de.cynomex.wfe.desktop.meter.MeterDataTaskResult.MeterTaskStatus;
import de.cynomex.wfe.desktop.ui.ProgressDialog;

import java.util.ArrayList;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeterDataTask extends Task<MeterDataTaskResult> {

	private static final Logger logger = LoggerFactory.getLogger(MeterDataTask.class);

	private ProgressDialog progressIndicatorDialog;

	private Direction direction;

	GossenMeterResultData gossenMeterSendData;
	
	public enum Direction {
		SEND,
		RECEIVE
	}
	
	@Override
	protected void scheduled() {
		// JavaFX runs scheduled, succeeded and failed on the application thread, so the dialog is
		// built and closed there. The instance stored here is the one the later callbacks close.
		progressIndicatorDialog = new ProgressDialog(this);	
		progressIndicatorDialog.show();
		super.scheduled();
	}
	
	@Override
	protected void succeeded() {
		progressIndicatorDialog.close();
		super.succeeded();
	}

	@Override
	protected void failed() {
		progressIndicatorDialog.close();
		super.failed();
	}
	
	public MeterDataTask(Direction direction) {
		this.direction = direction;
	}
	
	@Override
	protected MeterDataTaskResult call() throws Exception {
		MeterSocketConnection socketConnection = new MeterSocketConnection();	
		// Blocks until a meter connects or the accept timeout ends. Any status other than OK is
		// returned as it is, and nothing more is read.
		MeterDataTaskResult result = socketConnection.startSocketConnection();
		
		if (result.meterTaskStatus == MeterTaskStatus.OK) {
			// The reply is read into a fixed buffer padded with NUL characters, and trim strips
			// them before the comparison. Reading the device type also sends the direction name to
			// the meter.
			String deviceType = socketConnection.readDeviceData(direction).trim();
			if(deviceType.equals("SECUTEST") || deviceType.equals("PROFITEST")) {
				result.deviceData = deviceType;
				if (direction == Direction.RECEIVE) {
					receiveMeterData(socketConnection,result);
				}
				else {
					sendProtocolToMeterData(socketConnection,result);
				}
			}
			else {
				result.meterTaskStatus = MeterTaskStatus.DEVICE_NOT_FOUND;
				socketConnection.closeConnection();
			}
			
		}
		return result;
	}

	private void sendProtocolToMeterData(MeterSocketConnection socketConnection, MeterDataTaskResult result) {
		System.out.println("read meter data");
		
		// Only the exact text READY TO RECEIVE, after trimming the padding, lets data be sent;
		// anything else reports DEVICE_NOT_FOUND and closes the connection.
		String message = socketConnection.readMeterStatus().trim();
		if (message.equals("READY TO RECEIVE")) {
			System.out.println("send data to meter");
			Gson gson = new Gson();
			String json = gson.toJson(gossenMeterSendData);
			System.out.println("send data to meter: " + json);
			// A null return means the write failed. On success the status stays OK from the
			// connection step.
			if (socketConnection.sendJSONDataToMeter(json) == null) {
				result.meterTaskStatus = MeterTaskStatus.CONNECTION_NOT_FOUND;
			}
		}
		else {
			result.meterTaskStatus = MeterTaskStatus.DEVICE_NOT_FOUND;
			socketConnection.closeConnection();
		}
	}

	private void receiveMeterData(MeterSocketConnection socketConnection, MeterDataTaskResult result) {
		String meterData = socketConnection.readMeterData();
		// null means an I/O failure. A blank string means the meter announced length zero, which
		// leaves the status OK and meterResultData null.
		if (meterData == null) {
			result.meterTaskStatus = MeterTaskStatus.CONNECTION_NOT_FOUND;
		}
		else if(!meterData.isBlank()) {
			logger.info("JSON = " + meterData);
			
			Gson gson = new Gson();
			JsonParser parser = new JsonParser();
			// The payload must be a JSON object at the top level, or the cast fails.
			JsonObject object = (JsonObject) parser.parse(meterData);
			GossenMeterResultData meterResultData = gson.fromJson(object, GossenMeterResultData.class);
			result.meterResultData = new GossenMeterResultData();
			result.meterResultData.customers = new ArrayList<GossenCustomerDto>();
			
			for (GossenCustomerDto customerDto : meterResultData.customers) {
				result.meterResultData.customers.add(customerDto);
				// Every received device is set to DEVICE_P003, whatever type it carried.
				customerDto.devices.forEach(device -> {
					device.deviceType = DeviceType.DEVICE_P003;
				});
				
				result.meterTaskStatus = MeterTaskStatus.OK;
			}
		}
	}

	public void setDataToSend(GossenMeterResultData gossenMeterSendData) {
		this.gossenMeterSendData = gossenMeterSendData;
	}
}
