/*
 * Turns customer and device transfer objects into stored customers and inspection protocols.
 * createProtocols looks up or creates each customer by number, then sends each device down the
 * P003 or the P002 path. The P003 path fills one key-value map from the device data, the first
 * measurement and its steps, stores the protocol, and saves the map as a JSON string. The P002
 * path stores the protocol, then writes one JSON row per circuit into the protocol data. The map
 * helpers write Boolean flags or strings under form keys and never remove keys, so a later write
 * to a key replaces an earlier one. Either path prints any exception, and the loop goes on with
 * the next device.
 */
package de.cynomex.wfe.desktop.meter;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import de.cynomex.foundation.object.GUID;
import de.cynomex.foundation.string.StringUtils;
import de.cynomex.wfe.desktop.dao.CustomerDAO;
import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.dao.ProtocolTypeDAO;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.Project;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.model.ProtocolData;
import de.cynomex.wfe.desktop.model.ProtocolJsonData;
import de.cynomex.wfe.desktop.model.ProtocolType;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import net.minidev.json.JSONObject;

/**
 * Each instance builds its own DAOs in the constructor; the Gson instance is shared by all
 * instances.
 */
public class GossenProtocolService {
	/**
	 * Used by the P003 path; the P002 path creates a separate ProtocolDAO for each call.
	 */
	private ProtocolDAO protocolDao;
	/**
	 * Looks up customers by customer number and persists newly built ones.
	 */
	private CustomerDAO customerDao;
	/**
	 * Only its newJsonWriter is used, to stream the P002 circuit rows.
	 */
	private static Gson gson = new Gson();


	public GossenProtocolService() {
		protocolDao = new ProtocolDAO();
		customerDao = new CustomerDAO();
	}

	/**
	 * Works through customers in list order and, within each customer, through devices in list
	 * order. The DEVICE_P003 type is checked first, so a P002 transfer object carrying that type
	 * still takes the P003 path. Other P002 objects take the P002 path, and every remaining device
	 * is ignored. Only P003 protocols are linked to the given project. A null customers or devices
	 * list throws NullPointerException from the loop.
	 */
	public void createProtocols(List<GossenCustomerDto> customers, Project project) {
		for(GossenCustomerDto customerDto : customers) {
			// An existing customer is reused as stored; the name and address fields of the DTO do
			// not update it.
			Customer customer = customerDao.findByCustomerNumber(customerDto.identification);
			
			if(customer == null) {
				// The new customer is persisted before its devices are handled, so each protocol
				// refers to a stored customer.
				customer = createNewCustomer(customerDto);
			} 
			
			for(GossenDeviceDto deviceDto : customerDto.devices) {
				if(deviceDto.deviceType == GossenDeviceDto.DeviceType.DEVICE_P003) {
					createProtocolP003(customer, deviceDto, project);
				} else if(deviceDto instanceof GossenDeviceP002Dto) {
					createProtocolP002(customer, ((GossenDeviceP002Dto)deviceDto));
				}
			}
		}
		
	}

	/**
	 * Gives the customer a fresh time-based UID, copies the name, number and address fields from
	 * the DTO, persists it, and returns the same object.
	 */
	private Customer createNewCustomer(GossenCustomerDto customerDto) {
		Customer customer = new Customer();
		customer.setUid(GUID.timeBasedUUID().toRFCString());
		customer.setName1(customerDto.name);
		customer.setCustomerNumber(customerDto.identification);
		customer.setCity(customerDto.city);
		customer.setZipcode(customerDto.zip);
		customer.setStreet(customerDto.street);
		customerDao.create(customer);
		return customer;
	}

	/**
	 * Persists the protocol before building the circuit rows, so a failure while writing the rows
	 * leaves a stored protocol with no saved data. Exceptions are printed, not rethrown. This
	 * protocol gets no project and a fixed inspector name.
	 */
	private void createProtocolP002(Customer customer, GossenDeviceP002Dto deviceP002) {
		try {
			ProtocolTypeDAO protocolTypeDao = new ProtocolTypeDAO();
			ProtocolDAO protocolDao = new ProtocolDAO();
			// Looks up the currently active protocol type for the code P002; the P003 path does
			// the same lookup with P003.
			ProtocolType activeProtocolType = protocolTypeDao.findActive("P002");
			
			Protocol protocol = new Protocol();
			protocol.setType(activeProtocolType);
			protocol.setInspector("Mustermann");
			protocol.setUid(GUID.timeBasedUUID().toRFCString());
			protocol.setCustomer(customer);
			protocol.setNumber(deviceP002.identification);
			protocolDao.create(protocol);
			
			ProtocolData data = new ProtocolData(protocol);
			// The value map stays empty; all circuit data goes into the extra values instead.
			HashMap<String, String> initValues = new HashMap<String, String>();
			data.setValues(initValues);
			
			 // Builds one JSON object of the form {"rows":[...]} with one object per circuit, in
			 // list order; an empty circuit list gives {"rows":[]}.
			 try (StringWriter stringWriter = new StringWriter();
			         JsonWriter jsonWriter = gson.newJsonWriter(stringWriter)) {
			     jsonWriter.beginObject();
			     jsonWriter.name("rows").beginArray();
			     for(P002CircuitDataDto circuitDto : deviceP002.circuitDtoList) {
				     jsonWriter.beginObject();
				     jsonWriter.name("number").value(circuitDto.nummer);
				     jsonWriter.name("zielbezeichnung").value(circuitDto.zielbezeichnung);
				     jsonWriter.name("kabelTyp").value(circuitDto.typ);
				     jsonWriter.name("leiterAnzahl").value(circuitDto.anzahl);
				     jsonWriter.name("leiterQuerschnitt").value(circuitDto.querschnitt);
				     jsonWriter.name("rcd_Charakteristik").value(circuitDto.rcdCharakteristik);
				     jsonWriter.name("rcd_I_n").value(circuitDto.rcdIn);
				     jsonWriter.name("rcd_I_delta_n").value(circuitDto.rcdIdn);
				     jsonWriter.name("rcd_Auslasszeit").value(circuitDto.rcdAusloesezeit);
				     jsonWriter.name("ueberstrom_Charakteristik").value(circuitDto.ueberstromCharakteristik);
				     jsonWriter.name("ueberstrom_I_n").value(circuitDto.ueberstromIn);
				     jsonWriter.name("durchgaengigkeitSchutzleiter").value(circuitDto.durchgaengigkeit);
				     jsonWriter.name("messspannung").value(circuitDto.uMessRiso);
				     // Each row gets exactly one of verbraucherJa or verbraucherNein, holding X;
				     // the other key is left out rather than written empty.
				     if(circuitDto.verbraucherAngeschlossen) {
					     jsonWriter.name("verbraucherJa").value("X");
				     } else {
					     jsonWriter.name("verbraucherNein").value("X");
				     }
					     
				     jsonWriter.name("rIso_N-PE").value(circuitDto.risoNPE);
				     jsonWriter.name("rIso_L1-PE").value(circuitDto.risoL1PE);
				     jsonWriter.name("rIso_L1-N").value(circuitDto.risoL1N);
				     jsonWriter.name("rIso_L2-PE").value(circuitDto.risoL2PE);
				     jsonWriter.name("rIso_L2-N").value(circuitDto.risoL2N);
				     jsonWriter.name("rIso_L3-PE").value(circuitDto.risoL3PE);
				     jsonWriter.name("rIso_L3-N").value(circuitDto.risoL3N);
				     jsonWriter.name("rIso_L1-L2").value(circuitDto.risoL1L2);
				     jsonWriter.name("rIso_L1-L3").value(circuitDto.risoL1L3);
				     jsonWriter.name("rIso_L2-L3").value(circuitDto.risoL2L3);

				     jsonWriter.endObject();
			     }
			     jsonWriter.endArray().endObject();
			     // Flushes the writer so that the StringWriter holds the complete JSON before it
			     // is read.
			     jsonWriter.flush();
			     // Stores the JSON text as the only element of a fixed-size list under the key
			     // P002 in the extra values.
			     data.getExtraValues().put("P002", Arrays.asList(stringWriter.toString()));
			 }
			 // Runs after the try-with-resources block has closed both writers, so the data is
			 // saved only when the JSON was built without error.
			 data.saveData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the value map in two stages around persisting the protocol. initBasicValuesP003 sets
	 * the inspector and the test date on the protocol, so it must run before protocolDao.create
	 * for those values to be stored. mapMeasurementP003 touches only the map, so it runs
	 * afterwards. If any step before create throws, the exception is printed and no protocol is
	 * stored for this device.
	 */
	private void createProtocolP003(Customer customer, GossenDeviceDto deviceP003, Project project) {
		try {
			ProtocolTypeDAO protocolTypeDao = new ProtocolTypeDAO();
			ProtocolType activeProtocolType = protocolTypeDao.findActive("P003");
			
			Protocol protocol = new Protocol();
			protocol.setType(activeProtocolType);
			// Starts empty; initBasicValuesP003 replaces it with the tester of the first
			// measurement when the device has measurements.
			protocol.setInspector("");
			protocol.setUid(GUID.timeBasedUUID().toRFCString());
			protocol.setCustomer(customer);
			protocol.setNumber(deviceP003.identification);
			protocol.setProject(project);
			
			new ProtocolData(protocol);
			HashMap<String, Object> initValues = new HashMap<String, Object>();
			initBasicValues(customer, initValues);
			initBasicValuesP003(customer, deviceP003, initValues, protocol);
			protocolDao.create(protocol);
			mapMeasurementP003(deviceP003, initValues);
			
			// Serialises the whole map, which holds Strings and Booleans, into one JSON object
			// string.
			JSONObject jsonObject = new JSONObject(initValues);
			String json = jsonObject.toJSONString();
				
			// The JSON is saved as a separate record tied to the protocol, which is already stored
			// at this point.
			ProtocolJsonData protocolJsonData = new ProtocolJsonData(protocol, json);
			protocolJsonData.save();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Writes the customer number, with null turned into an empty string, and stores each line of
	 * the address array under three keys numbered from 1. An array of three lines gives nine
	 * entries, from Auftraggeber_1, Auftraggeber_1_1 and Auftraggeber_1_2 up to Auftraggeber_3_2,
	 * and each group of three holds the same line. An empty array adds only Kunden_Nr.
	 */
	private void initBasicValues(Customer customer, HashMap<String, Object> initValues) {
		initValues.put("Kunden_Nr", StringUtils.nullToEmptyString(customer.getCustomerNumber()));
		String [] adressArray = customer.getAdressArray();
		for(int i = 0; i < adressArray.length; i++) {
			if(adressArray.length > i) {
				initValues.put("Auftraggeber_" + (i+1), adressArray[i]);
				initValues.put("Auftraggeber_"+ (i+1) + "_1", adressArray[i]);
				initValues.put("Auftraggeber_"+ (i+1) + "_2", adressArray[i]);
			}
		}
		
	}

	/**
	 * Copies the device identification, manufacturer, name, type and test-device fields into the
	 * map, turning nulls into empty strings. It then converts the calibration date, splits the
	 * department string into rated values and sets the protection-class flags. Finally it moves
	 * the tester and test date of the first measurement onto the protocol. The measurement list
	 * must not be null, because isEmpty is called on it directly.
	 */
	private void initBasicValuesP003(Customer customer, GossenDeviceDto deviceP003, HashMap<String, Object> initValues, Protocol protocol) {
		initValues.put("auftragsnummer", StringUtils.nullToEmptyString(deviceP003.identification));
		initValues.put("hersteller", StringUtils.nullToEmptyString(deviceP003.manufacturer));
		initValues.put("bezeichnung", StringUtils.nullToEmptyString(deviceP003.name));
		initValues.put("typ", StringUtils.nullToEmptyString(deviceP003.typ));
		
		initValues.put("fabriknr", StringUtils.nullToEmptyString(deviceP003.serialno));
		initValues.put("seriennummer", StringUtils.nullToEmptyString(deviceP003.testingDeviceType));
		initValues.put("fabrikat", StringUtils.nullToEmptyString(deviceP003.testingDeviceManufacturer));
		
		// dd.MM.yyyy -> yyyy-MM-dd
		String date = StringUtils.nullToEmptyString(deviceP003.testingCalibrationDate);
		// A string of ten or more characters is rearranged by position: characters from index 6
		// on, then indexes 3 to 4, then 0 to 1, joined with hyphens. Shorter strings, including
		// the empty string that stands for a null date, are stored unchanged.
		if(date.length() > 9){
			date = deviceP003.testingCalibrationDate.substring(6) + "-" + deviceP003.testingCalibrationDate.substring(3, 5) + "-" + deviceP003.testingCalibrationDate.substring(0, 2);
		} 
		initValues.put("kalibriert", date);				
		
		// The department field carries rated values joined by #. A null or blank field skips both
		// the rated values and the protection-class flags.
		if(deviceP003.department != null && !deviceP003.department.isBlank()) {
			String [] parts = deviceP003.department.split("#");
			// Needs at least four parts. For 230#16#3500#50#P1 the parts give nennspannung 230,
			// nennstrom 16, nennleistung 3500 and frequenz 50 as strings, and the fifth part sets
			// phasig1. With three parts or fewer, no rated value is written.
			if(parts.length > 3) {
				initValues.put("nennspannung", parts[0]);
				initValues.put("nennstrom", parts[1]);
				initValues.put("nennleistung", parts[2]);
				initValues.put("frequenz", parts[3]);
			}
			
			if(parts.length > 4) {
				String phasig = parts[4];
				// Only P1, P2 and P3 set a flag; any other fifth part adds nothing.
				switch(phasig) {
				case "P1" -> {
					initValues.put("phasig1", true);
				}
				case "P2" -> {
					initValues.put("phasig2", true);
				}
				case "P3" -> {
					initValues.put("phasig3", true);
				}
				}
			}
			
			// Codes 0, 1, 2 and 5 each set one flag. Code 3 sets schutzklasse1 and schutzklasse2,
			// and code 4 sets schutzklasse2 and schutzklasse3. Any other code sets nothing. A null
			// protectionClass throws NullPointerException from the string switch, and that ends
			// the P003 path for this device before the protocol is stored.
			switch(deviceP003.protectionClass) {
			case "0" -> {
				initValues.put("schutzklasse0", true);
			}
			case "1" -> {
				initValues.put("schutzklasse1", true);
			}
			case "2" -> {
				initValues.put("schutzklasse2", true);
			}
			case "3" -> {
				initValues.put("schutzklasse1", true);
				initValues.put("schutzklasse2", true);
			}
			case "4" -> {
				initValues.put("schutzklasse2", true);
				initValues.put("schutzklasse3", true);
			}
			case "5" -> {
				initValues.put("schutzklasse3", true);
			}
			}
		}
		
		
		List<GossenMeasurementDto> measurements = deviceP003.measurments;
		if(!measurements.isEmpty()) {
			GossenMeasurementDto measurementDto = measurements.get(0);
			// The inspector comes from the first measurement only; later measurements do not
			// affect it.
			protocol.setInspector(measurementDto.tester);
			String testdate = StringUtils.nullToEmptyString(measurementDto.testdate);
			// Keeps only the first ten characters, the length of dd.MM.yyyy, so any time part
			// after the date is dropped before parsing.
			if(testdate.length() >= 10) {
				testdate = testdate.substring(0, 10);
			}
			SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
			Date dateTime = null;
			try {
				dateTime = formatter.parse(testdate);

			} catch (ParseException e) {
				// an unparseable test date leaves the date of test empty
			}
			// Whenever measurements exist, the date of test is set, to null if parsing failed.
			protocol.setDateOfTest(dateTime);
		}

	}
	
	/**
	 * Parses a string in ISO_DATE_TIME form and returns only its date, as dd.MM.yyyy, dropping the
	 * time. Input in any other form throws DateTimeParseException, and a null argument also
	 * throws.
	 */
	private String formatISODate(String isoDateString) {
		DateTimeFormatter formatter = DateTimeFormatter.ISO_DATE_TIME;
		DateTimeFormatter strFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
		LocalDateTime dateTime = LocalDateTime.parse(isoDateString, formatter);
        return dateTime.format(strFormatter);
	}

	/**
	 * Maps the steps of the first measurement only and ignores later measurements. Results and
	 * names are compared as exact strings, so a null result or name throws. Steps may rewrite
	 * their own name and measurementData in place, which changes the caller's objects. The two
	 * maxima carry a reading from a current step over to its reversed-polarity step, so the plain
	 * step must come before the reversed one.
	 */
	private void mapMeasurementP003(GossenDeviceDto deviceP003, HashMap<String, Object> initValues) {
		List<GossenMeasurementDto> measurements = deviceP003.measurments;
		Double maxSchutzleiterstrom = Double.valueOf(0.0);
		Double maxBeruehrstrom = Double.valueOf(0.0);

		if(!measurements.isEmpty()) {
			List<GossenMeasurementStepDto> steps = measurements.get(0).measurementSteps;		
			
			for(GossenMeasurementStepDto stepDto : steps) {
				// skipped steps are ignored, except the marker that R-ISO could not be measured
				if(!stepDto.result.equals("skipped") || (stepDto.name.equals("R-ISO technisch nicht möglich"))) {
					// Only the exact result passed counts as passed, so a skipped marker step that
					// gets through the filter always has passed set to false.
					boolean passed = stepDto.result.equals("passed");
				
					// Names are normalised before the switch: a trailing space is trimmed, and a
					// truncated name is completed so that it matches its case.
					if(stepDto.name.equals("Netzsteckers, der Anschlussklemmen und -adern ")) {
						stepDto.name = stepDto.name.trim();
					}
					if(stepDto.name.equals("Gehäuse und Schutzabdeckunge")) {
						stepDto.name = "Gehäuse und Schutzabdeckungen";
					}
				
					// Visual checks map to an IO/NIO key pair; a step name with no case here
					// writes nothing.
					switch(stepDto.name) {
					case "Isolierung" -> 
					setSichtpruefungResult("isolierungvorhandenIO", "isolierungvorhandenNIO", passed, initValues);
					case "Auswahl und Anwendung von Leitungen und Steckern" -> 
					setSichtpruefungResult("leitungenIO", "leitungenNIO", passed, initValues);
					case "Netzsteckers, der Anschlussklemmen und -adern" -> 
					setSichtpruefungResult("netzsteckerIO", "netzsteckerNIO", passed, initValues);
					case "Biegeschutz" -> 
					setSichtpruefungResult("biegeschutzIO", "biegeschutzNIO", passed, initValues);
					case "Zugentlastung der Anschlussleitung" -> 
					setSichtpruefungResult("zugentlastungIO", "zugentlastungNIO", passed, initValues);
					case "Befestigungen, Leitungshalterungen" -> 
					setSichtpruefungResult("befestigungenIO", "befestigungenNIO", passed, initValues);
					case "Gehäuse und Schutzabdeckungen" -> 
					setSichtpruefungResult("schutzabdeckungenIO", "schutzabdeckungenNIO", passed, initValues);
					case "Luftfilter" -> 
					setSichtpruefungResult("luftfilterIO", "luftfilterNIO", passed, initValues);
					case "Dichtigkeit von Behältern für Wasser, Luft oder andere Medien" -> 
					setSichtpruefungResult("dichtigkeitIO", "dichtigkeitNIO", passed, initValues); 
					case "Bedienbarkeit von Schaltern, Steuereinrichtungen, Einstellvorrichtungen usw." -> 
					setSichtpruefungResult("bedienbarkeitIO", "bedienbarkeitNIO", passed, initValues); 
					case "Bemessungsdaten und Stellungsanzeigen" ->
					setSichtpruefungResult("lesbarkeitIO", "lesbarkeitNIO", passed, initValues); 
					case "Überlastung oder unsachgemäße Anwendung/Bedienung" ->
					setSichtpruefungResult("ueberlastungIO", "ueberlastungNIO", passed, initValues); 
					case "Unzulässige Eingriffe oder Veränderungen" ->
					setSichtpruefungResult("eingriffeIO", "eingriffeNIO", passed, initValues); 
					case "Sicherheitsbeeinträchtigende Verschmutzung, Korrosion oder Alterung" ->
					setSichtpruefungResult("verschmutzungIO", "verschmutzungNIO", passed, initValues); 
					case "Verschmutzugen, Verstopfungen der Kühlungsöffnungen" ->
					setSichtpruefungResult("verstopfungIO", "verstopfungNIO", passed, initValues);
					// Summary statements have no NIO key, so their single key holds true when the
					// step passed and false otherwise.
					case "Bei der Überprüfung wurden keine Mängel festgestellt" -> 
					setSichtpruefungResult("keinemaengel", null, passed, initValues); 
					case "Mängel wurden durch Prüfung beseitigt" ->
					setSichtpruefungResult("maengelreparatur", null, passed, initValues); 
					case "Auf festgestellte Mängel wurde hingewiesen" ->
					setSichtpruefungResult("maengelhingewiesen", null, passed, initValues); 
					case "Das elektrische Gerät darf nicht weiter verwendet werden" ->
					setSichtpruefungResult("nichtweiterverwendet", null, passed, initValues); 
					case "Prüfplakette angebracht" -> 
					setSichtpruefungResult("prüfplaketteangebracht", null, passed, initValues); 
					
					// Measured values are first rescaled by getRepresentation, which rewrites
					// measurementData in place, and are then stored by setDecimalValue. The second
					// argument is the default precision that the step's own precision is compared
					// with.
					case "PRCD Auslösezeit" -> {
						getRepresentation(stepDto, -3);
						setDecimalValue("ausloesezeit", "ausloesezeitIO", "ausloesezeitNIO", initValues, stepDto);
					}
					case "Schutzleiterwiderstand" -> {
						getRepresentation(stepDto, 0);
					setDecimalValue("schutzleiterwiderstand", "schutzleiterwiderstandIO", "schutzleiterwiderstandNIO", initValues, stepDto);
					}
					// The flag is the inverse of passed, so a skipped marker step sets
					// messunngnichtmoeglich to true and a passed one sets it to false.
					case "R-ISO technisch nicht möglich" -> 
					setSichtpruefungResult("messunngnichtmoeglich", null, !passed, initValues);
					
					// With a step precision of 0 against the default of 6, the factor is 10^-6, so
					// a reading of 2500000 is stored as 2.5.
					case "Isolationswiderstand" -> {
						getRepresentation(stepDto, 6);
						setDecimalValue("isolationswiderstand", "isolationswiderstandIO", "isolationswiderstandNIO", initValues, stepDto);
					}
					
					// the reversed-polarity step reports the maximum of both measurements
					case "Schutzleiterstrom" -> {
						try {
							// Only remembers the reading; nothing is written until the reversed
							// step arrives. An unparseable reading leaves the previous maximum in
							// place, which starts at 0.0.
							maxSchutzleiterstrom =  Double.valueOf(stepDto.measurementData);
						} catch(Exception ex) {
							//ignored
						}
					}
					// Writes the larger of the two readings back into this step and scales it with
					// default precision -3 and this step's own precision. For readings 0.0008 and
					// 0.0012 at precision 0 the stored value is 1.2. A null or non-numeric reading
					// here falls to the catch, which stores the first reading alone. Without a
					// reversed step, no schutzleiterstrom key is written.
					case "Schutzleiterstrom umgepolt" -> {
						try {
							Double newvalue =  Double.valueOf(stepDto.measurementData);
							maxSchutzleiterstrom = Math.max(maxSchutzleiterstrom, newvalue);
							stepDto.measurementData = maxSchutzleiterstrom.toString();
							getRepresentation(stepDto, -3);
							setDecimalValue("schutzleiterstrom", "schutzleiterstromIO", "schutzleiterstromNIO", initValues, stepDto);
						} catch(Exception ex) {
							stepDto.measurementData = maxSchutzleiterstrom.toString();
							getRepresentation(stepDto, -3);
							setDecimalValue("schutzleiterstrom", "schutzleiterstromIO", "schutzleiterstromNIO", initValues, stepDto);
						}
					}

					// A numeric reading is only remembered for the reversed step. A non-numeric
					// one is stored at once, unscaled, with its flag, and a later reversed step
					// overwrites the key. A null reading also lands in the catch, where
					// setDecimalValue stores 0.
					case "Berührstrom" -> {
						try {
							maxBeruehrstrom =  Double.valueOf(stepDto.measurementData);
						} catch(Exception ex) {
							setDecimalValue("beruehrungsstrom", "beruehrungsstromIO", "beruehrungsstromNIO", initValues, stepDto);
						}
					}
					
					// Follows the same rule as the reversed protective-conductor step: the larger
					// of the two readings is scaled with default precision -3 and stored, and a
					// failed parse stores the earlier reading.
					case "Berührstrom umgepolt" -> {
						try {
							Double newvalue =  Double.valueOf(stepDto.measurementData);
							maxBeruehrstrom = Math.max(maxBeruehrstrom, newvalue);
							stepDto.measurementData = maxBeruehrstrom.toString();
							getRepresentation(stepDto, -3);
							setDecimalValue("beruehrungsstrom", "beruehrungsstromIO", "beruehrungsstromNIO", initValues, stepDto);
						} catch(Exception ex) {
							stepDto.measurementData = maxBeruehrstrom.toString();
							getRepresentation(stepDto, -3);
							setDecimalValue("beruehrungsstrom", "beruehrungsstromIO", "beruehrungsstromNIO", initValues, stepDto);
						}
					}
					}


				}
			}
		}
	}

	/**
	 * Scales the reading by 10^(precision - defaultPrecision) and writes it back to
	 * measurementData with at most three decimals. With precision 0 and default -3 the factor is
	 * 1000, so "0.0125" becomes "12.5". With equal precisions, "1.23456" becomes "1.235". A null
	 * reading counts as 0; a non-numeric reading, such as an over-range value, stays as it is.
	 */
	private String getRepresentation(GossenMeasurementStepDto stepDto, int defaultPrecision) {
		Double value;
		try {
			value = stepDto.measurementData != null ? Double.parseDouble(stepDto.measurementData) : 0.0;
		} catch(NumberFormatException ex) {
			return stepDto.measurementData;
		}
		int precision = stepDto.precision - defaultPrecision;
		value = value * Math.pow(10, precision);

        // The separator is forced to a dot so that setDecimalValue can parse the text back with
        // BigDecimal whatever the default locale is.
        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
        dfs.setDecimalSeparator('.');
		// The #.### pattern drops trailing zeros and uses no grouping, so 2.0 becomes 2, and a
		// value too small for three decimals, such as 0.0001, becomes 0.
		DecimalFormat nf = new DecimalFormat( "#.###" , dfs);
		stepDto.measurementData = nf.format(value);
		return stepDto.measurementData;
	}

	/**
	 * Walks every step of every measurement. Each step of a measurement named Besichtigung is
	 * parsed as visual-inspection JSON. The switch tests the measurement name rather than the
	 * step, so it is evaluated again for every step, and measurements with other names write
	 * nothing.
	 */
	private void mapMeasurementP002(GossenDeviceP002Dto deviceP002, HashMap<String, Object> initValues) {
		List<GossenMeasurementDto> measurements = deviceP002.measurments;
		
		if(!measurements.isEmpty()) {
			for(GossenMeasurementDto measurement: measurements) {
				for(GossenMeasurementStepDto stepDto : measurement.measurementSteps) {
					switch(measurement.name) {
					case "Besichtigung" -> 
					setP002Besichtigung(initValues, stepDto);
					case "U" -> {
						int i = 1;
					}
					}
				}
			}
		
			

		}
	}

	/**
	 * A missing reading counts as zero; one that is no number is stored as the device gave it. The
	 * IO flag is set only for result "passed"; any other result sets the NIO flag. A null result
	 * throws.
	 */
	private void setDecimalValue(String field, String fieldIO, String fieldNIO, HashMap<String, Object> initValues, GossenMeasurementStepDto stepDto) {
		BigDecimal ma = BigDecimal.ZERO;
		
		try {
			ma = new BigDecimal(stepDto.measurementData);
		} catch(NumberFormatException ex) {
			setDecimalString(field, fieldIO, fieldNIO, initValues, stepDto.measurementData, stepDto.result.equals("passed"));
			return;
		} catch(Exception ex) {
			//ignored
		}
		
		// A value with a fractional part keeps BigDecimal's own text, and a whole value goes
		// through intValue. So 12.5 stays 12.5, while 12.0 and 12 are both stored as 12.
		if(ma.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) != 0) {
			initValues.put(field, String.valueOf(ma));
		} else {
			initValues.put(field, String.valueOf(ma.intValue()));
		}
		
		if(stepDto.result.equals("passed")) {
			initValues.put(fieldIO, true);
		} else {
			initValues.put(fieldNIO, true);
		}
		return;
	}

	/**
	 * Stores the text unchanged and sets the IO or NIO flag from passed; the opposite flag is not
	 * removed from the map.
	 */
	private void setDecimalString(String field, String fieldIO, String fieldNIO, HashMap<String, Object> initValues, String result, boolean passed) {
		initValues.put(field, result);
		
		if(passed) {
			initValues.put(fieldIO, true);
		} else {
			initValues.put(fieldNIO, true);
		}
	}

	/**
	 * Parses measurementData as a JSON object and returns the number Value inside the Value object
	 * of the first MainMeasurements entry, or zero when that array is empty. A missing array or
	 * key, a Value that is not a number, or data that is not a JSON object all throw.
	 */
	private BigDecimal readJson(GossenMeasurementStepDto stepDto) {
		JsonReader jsonReader = Json.createReader(new StringReader(stepDto.measurementData));
		JsonObject object = jsonReader.readObject();
		jsonReader.close();
		
		JsonArray page = object.getJsonArray("MainMeasurements");
		if(page.isEmpty()) {
			return BigDecimal.ZERO;
		}
		
		JsonObject value = page.getJsonObject(0);
		JsonObject werte = value.getJsonObject("Value");
		return werte.getJsonNumber("Value").bigDecimalValue();
	}

	/**
	 * Reads the VisualInspections array from the step's JSON and matches each question text
	 * exactly against the cases. The last four questions use the ckne/ckeb pairs instead of the
	 * numbered IO/NIO pairs, and questions with no case are ignored.
	 */
	private void setSichtpruefung(HashMap<String, Object> initValues, GossenMeasurementStepDto stepDto) {

		JsonReader jsonReader = Json.createReader(new StringReader(stepDto.measurementData));
		JsonObject object = jsonReader.readObject();
		jsonReader.close();
		
		JsonArray page = object.getJsonArray("VisualInspections");

		for (JsonValue jsonValue : page)
		{
			// A Question that is not a string is matched by its JSON text instead, so a number
			// such as 5 gives the text 5.
			JsonValue value = jsonValue.asJsonObject().get("Question");
			String question = null;
			if(value.getValueType() == JsonValue.ValueType.STRING) {
				 question = ((JsonString) value).getString();
			} else {
				question = value.toString();
			}
			// Only the JSON literal true yields true. The literal false, a quoted string (whose
			// text includes the quotes) and any other value all yield false, and a missing Result
			// key throws NullPointerException.
			Boolean result = Boolean.valueOf(jsonValue.asJsonObject().get("Result").toString());

			switch(question) {		
			case "Isolierung" ->
			setSichtpruefungResult("ckio1", "cknio1", result, initValues);  
			case "Auswahl und Anwendung von Leitungen und Steckern" ->
			setSichtpruefungResult("ckio2", "cknio2", result, initValues);
			case "Auswahl und Anwendung des Netzsteckers, der Anschlussklemmen und -adern" ->
			setSichtpruefungResult("ckio3", "cknio3", result, initValues);  
			case "Biegeschutz" ->
			setSichtpruefungResult("ckio4", "cknio4", result, initValues);  
			case "Zugentlastung der Anschlussleitung" ->
			setSichtpruefungResult("ckio5", "cknio5", result, initValues);  
			case "Befestigungen, Leitungshalterungen" ->
			setSichtpruefungResult("ckio6", "cknio6", result, initValues);  
			case "Gehäuse und Schutzabdeckungen" ->
			setSichtpruefungResult("ckio7", "cknio7", result, initValues);  
			case "Luftfilter" ->
			setSichtpruefungResult("ckio8", "cknio8", result, initValues);  
			case "Dichtigkeit von Behältern für Wasser, Luft oder andere Medien" ->
			setSichtpruefungResult("ckio9", "cknio9", result, initValues);  
			case "Bedienbarkeit von Schaltern, Steuereinrichtungen, Einstellvorrichtungen usw." ->
			setSichtpruefungResult("ckio10", "cknio10", result, initValues); 
			case "Bemessungsdaten und Stellungsanzeigen" ->
			setSichtpruefungResult("ckio11", "cknio11", result, initValues);  
			case "Keine Überlastung oder unsachgemäße Anwendung/Bedienung" ->
			setSichtpruefungResult("ckne1", "ckeb1", result, initValues);  
			case "Keine unzulässige Eingriffe oder Veränderungen" ->
			setSichtpruefungResult("ckne2", "ckeb2", result, initValues);  
			case "Keine Sicherheitsbeeinträchtigende Verschmutzung, Korrosion, oder Alterung" ->
			setSichtpruefungResult("ckne3", "ckeb3", result, initValues);  
			case "Keine Verschmutzungen, Verstopfungen der Kühlöffnungen" ->
			setSichtpruefungResult("ckne4", "ckeb4", result, initValues);  
			}

		}
	}

	/**
	 * Uses the same JSON shape and the same Question and Result parsing as setSichtpruefung, but
	 * maps P002 inspection questions to 1/0 checkboxes or IO/NIO pairs. When two questions write
	 * the same key, such as the pairs that both write ck2 or ck8, the one later in the array
	 * decides the value.
	 */
	private void setP002Besichtigung(HashMap<String, Object> initValues, GossenMeasurementStepDto stepDto) {
		

		JsonReader jsonReader = Json.createReader(new StringReader(stepDto.measurementData));
		JsonObject object = jsonReader.readObject();
		jsonReader.close();
		
		JsonArray page = object.getJsonArray("VisualInspections");

		for (JsonValue jsonValue : page)
		{
			JsonValue value = jsonValue.asJsonObject().get("Question");
			String question = null;
			if(value.getValueType() == JsonValue.ValueType.STRING) {
				 question = ((JsonString) value).getString();
			} else {
				question = value.toString();
			}
			Boolean result = Boolean.valueOf(jsonValue.asJsonObject().get("Result").toString());

			// Collapses each run of spaces into one before matching, so a question sent with
			// doubled spaces still reaches its case; the case labels therefore use single spaces
			// only.
			question = question.replaceAll("( )+", " ");
			switch(question) {		
			case "Prüfung DIN VDE 0100-600 Neuanlage" ->
			setCheckBoxResult("ck1", result, initValues);  
			case "Prüfung DIN VDE 0100-600 Änderung" ->
			setCheckBoxResult("ck2", result, initValues);
			case "PrüfungDIN VDE 0100-600 Erweiterung" ->
			setCheckBoxResult("ck2", result, initValues);  
			case "Prüfungnach E-CHECK" ->
			setCheckBoxResult("ck7", result, initValues);  
			case "Prüfungnach DGUV Vorschrift 3" ->
			setCheckBoxResult("ck8", result, initValues);  
			case "Prüfung nach BetrSichV" ->
			setCheckBoxResult("ck8", result, initValues);  
			
			case "Check Netzsystem TN-C" ->
			setCheckBoxResult("ck12", result, initValues); 
			case "Check Netzsystem TN-S" ->
			setCheckBoxResult("ck13", result, initValues);
			case "Check Netzsystem TN-C-S" ->
			setCheckBoxResult("ck14", result, initValues);
			case "Check Netzsystem TT" ->
			setCheckBoxResult("ck15", result, initValues);
			case "Check Netzsystem IT" ->
			setCheckBoxResult("ck16", result, initValues);

			case "Auswahl der Betriebsmittel" ->
			setSichtpruefungResult("ckio11", "cknio11", result, initValues); 
			case "Trenn- und Schaltgeräte" ->
			setSichtpruefungResult("ckio12", "cknio12", result, initValues); 
			case "Brand- abschottungen" ->
			setSichtpruefungResult("ckio13", "cknio13", result, initValues);  
			case "Gebäudesystem- technik" ->
			setSichtpruefungResult("ckio14", "cknio14", result, initValues);  
			case "Kabel, Leitungen, Stromschienen" ->
			setSichtpruefungResult("ckio15", "cknio15", result, initValues);  
			case "Kennzeichnung Stromkreis, Betriebsmittel" ->
			setSichtpruefungResult("ckz2io1", "ckz2nio1", result, initValues);
			case "Kennzeichnung N- und PE-Leiter" ->
			setSichtpruefungResult("ckz2io2", "ckz2nio2", result, initValues); 
			case "Leiter- verbindungen" ->
			setSichtpruefungResult("ckio16", "cknio16", result, initValues);  
			case "Schutz-, Sicher- heits- und Über- wachungseinrich- tungen" ->
			setSichtpruefungResult("ckz2io3", "ckz2nio3", result, initValues);  
			case "Basisschutz (Schutz gegen direktes Berühren)" ->
			setSichtpruefungResult("ckz2io4", "ckz2nio4", result, initValues);
			case "Zugänglichkeit (HAK/Verteiler)" ->
			setSichtpruefungResult("ckz2io5", "ckz2nio5", result, initValues);
			case "Schutzpotential- ausgleich" ->
			setSichtpruefungResult("ckz3io1", "ckz3nio1", result, initValues);
			case "Zus. Schutzpoten-tialausgleich" ->
			setSichtpruefungResult("ckz3io2", "ckz3nio2", result, initValues); 
			case "Funktionspoten- tialausgleich" ->
			setSichtpruefungResult("ckz3io3", "ckz3nio3", result, initValues); 
			case "Dokumentation (siehe Ergänzungs-blätter)" ->
			setCheckBoxResult("ckz3io4", result, initValues);
			
			case "Funktionsprüfung der Anlage" ->
			setSichtpruefungResult("ckio17", "cknio17", result, initValues); 
			case "FI-Schutzschalter(RCD)" ->
			setSichtpruefungResult("ckz2io6", "ckz2nio6", result, initValues); 
			case "Funktion Schutz-,Sicherheits- und Überwachungsein- richtungen" ->
			setSichtpruefungResult("ckz2io19", "ckz2nio19", result, initValues);
			case "Rechtsdrehfeld (Drehstromsteck- dosen)" ->
			setSichtpruefungResult("ckz3io31", "ckz3nio31", result, initValues);
			case "Überprüfung Spannungsfall" ->
			setSichtpruefungResult("ckz3io5", "ckz3nio5", result, initValues);
			case "Gebäudesystem- technik1" ->
			setSichtpruefungResult("ckz3io6", "ckz3nio6", result, initValues);
			case "Spannungs- polarität" ->
			setSichtpruefungResult("ckz2io7", "ckz2nio7", result, initValues);
			
			case "Fundamenterder" ->
			setCheckBoxResult("ckFundamenterders3", result, initValues);
			case "Ringerder" ->
			setCheckBoxResult("ckHaupterdungsschiene", result, initValues);
			case "Haupterdungs- schiene" ->
			setCheckBoxResult("ckWasserzaehler", result, initValues);
			case "Wasserzwischen- zähler" ->
			setCheckBoxResult("ckHauptwasserleitung", result, initValues);
			case "Hauptwasser- leitung" ->
			setCheckBoxResult("ckHauptschutzleiters3", result, initValues);
			case "Hauptschutz- schalter" ->
			setCheckBoxResult("ckGasinnenleitung", result, initValues);
			case "Gasinnenleitung" ->
			setCheckBoxResult("ckHeizungsanlage", result, initValues);
			case "Heizungsanlage" ->
			setCheckBoxResult("ckKlimaanlage", result, initValues);
			case "Klimaanlage" ->
			setCheckBoxResult("ckAufzugsanlage", result, initValues);
			case "Aufzugsanlage" ->
			setCheckBoxResult("ckEDV", result, initValues);
			case "EDV-Anlage" ->
			setCheckBoxResult("ckTelefon", result, initValues);
			case "Telefonanlage" ->
			setCheckBoxResult("ckBlitzschutzanlage", result, initValues);
			case "Blitzschutzanlage" ->
			setCheckBoxResult("ckAntenne", result, initValues);
			case "Antennenanlage/ BK" ->
			setCheckBoxResult("ckKonstruktion", result, initValues);
			case "Gebäude- konstrunktion" ->
			setCheckBoxResult("ckSonstigess3", result, initValues);
			}

		}
	}
	
	/**
	 * Writes the string 1 or 0, not a Boolean; a null result throws when it is unboxed.
	 */
	private void setCheckBoxResult(String element, Boolean result, HashMap<String, Object> initValues) {
		initValues.put(element, result? "1" : "0");
	}
	
	/**
	 * True sets the IO key to true. False sets the NIO key to true when one is given, and
	 * otherwise stores false under the IO key. With an NIO key, both keys only ever receive true,
	 * and the opposite key is not removed. A null result throws when it is unboxed.
	 */
	private void setSichtpruefungResult(String elementIO, String elementNIO, Boolean result, HashMap<String, Object> initValues) {

		if(result) {
			initValues.put(elementIO, true);
		} else if(elementNIO != null){
			initValues.put(elementNIO, true);
		} else {
			initValues.put(elementIO, false);
		}
	}

}
