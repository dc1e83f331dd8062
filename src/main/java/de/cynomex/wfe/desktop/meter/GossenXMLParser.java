/*
 * Parses a device XML export into the customer DTO tree by reflection. parseCustomers reads the
 * document and hands each root child to read, which creates a DTO and fills the public field named
 * by each child element. List fields recurse into their element type, and device items go through
 * readDevice, which picks the DTO class by whether a circuit list exists. children supplies only
 * element nodes at every level, and any failure anywhere empties the result.
 */
package de.cynomex.wfe.desktop.meter;

import de.cynomex.wfe.desktop.meter.GossenDeviceDto.DeviceType;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the customers of a measuring device XML export. Every element is named after the DTO
 * field it fills; list fields hold one child element per entry, e.g.<br>
 * &lt;customers&gt;&lt;customer&gt;&lt;identification&gt;K-1&lt;/identification&gt;&lt;devices&gt;&lt;device&gt;...&lt;measurments&gt;&lt;measurement&gt;...&lt;measurementSteps&gt;&lt;step&gt;...<br>
 * A device with a circuitDtoList is an installation test (P002), every other device an appliance
 * test (P003).
 */
public class GossenXMLParser {

	private static final Logger logger = LoggerFactory.getLogger(GossenXMLParser.class);

	private final File xmlFile;

	public GossenXMLParser(File xmlFile) {
		this.xmlFile = xmlFile;
	}

	/**
	 * @return the customers of the file, empty if it cannot be read
	 */
	public List<GossenCustomerDto> parseCustomers() {
		List<GossenCustomerDto> customers = new ArrayList<>();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlFile).getDocumentElement();
			// Root children are not checked by name; each one is read as a customer.
			for (Element element : children(root)) {
				customers.add(read(element, GossenCustomerDto.class));
			}
		} catch (Exception e) {
			logger.error("parseCustomers " + xmlFile, e);
			// Clearing drops the customers read before the failure, so callers get either every
			// customer of the file or none.
			customers.clear();
		}
		return customers;
	}

	private <T> T read(Element element, Class<T> type) throws ReflectiveOperationException {
		T dto = type.getDeclaredConstructor().newInstance();
		for (Element child : children(element)) {
			// getField finds only public fields, inherited ones included, so a P002 element can
			// also fill the GossenDeviceDto fields; an unknown tag throws NoSuchFieldException and
			// empties the whole result.
			Field field = type.getField(child.getTagName());
			String text = child.getTextContent().trim();
			if (field.getType() == List.class) {
				// The item class comes from the field's declared generic type, e.g.
				// List<GossenMeasurementDto> gives GossenMeasurementDto; the names of the item
				// elements are ignored.
				Class<?> itemType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
				List<Object> items = new ArrayList<>();
				for (Element item : children(child)) {
					// Devices are handled apart so the class is chosen per item instead of taken
					// from the declared List<GossenDeviceDto>.
					items.add(itemType == GossenDeviceDto.class ? readDevice(item) : read(item, itemType));
				}
				field.set(dto, items);
			} else if (field.getType() == int.class) {
				// An empty or non-numeric value throws NumberFormatException, which parseCustomers
				// also turns into an empty result.
				field.setInt(dto, Integer.parseInt(text));
			} else if (field.getType() == boolean.class) {
				field.setBoolean(dto, Boolean.parseBoolean(text));
			} else {
				// Every remaining field gets the trimmed text, so indentation around the value in
				// the XML is dropped.
				field.set(dto, text);
			}
		}
		return dto;
	}

	private GossenDeviceDto readDevice(Element element) throws ReflectiveOperationException {
		// getElementsByTagName searches all descendants, so a circuitDtoList anywhere below the
		// device, not only as a direct child, selects the P002 class.
		if (element.getElementsByTagName("circuitDtoList").getLength() > 0) {
			return read(element, GossenDeviceP002Dto.class);
		}
		GossenDeviceDto device = read(element, GossenDeviceDto.class);
		device.deviceType = DeviceType.DEVICE_P003;
		return device;
	}

	private static List<Element> children(Element element) {
		List<Element> children = new ArrayList<>();
		// Only element nodes are kept, so indentation whitespace and comments between elements
		// never reach getField.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				children.add((Element) node);
			}
		}
		return children;
	}
}
