/*
 * Replacement of the app's server for local runs and tests: its recognition of an ID photo, which
 * reads the PDF417 barcode of a driver licence or ID card (AAMVA data) with ZXing.
 */
package com.belnonex.ru.gdc.notaryact.stubserver;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Reader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Reads the fields of a licence barcode under the keys the client looks up (the part of a field
 * code after "signer_"). A photo without a readable AAMVA barcode gives an empty map.
 */
class LicenceBarcode {

	static Map<String, String> read(byte[] image) {
		Map<String, String> data = new LinkedHashMap<String, String>();
		String text;
		try {
			BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
			if (picture == null) return data;
			int width = picture.getWidth();
			int height = picture.getHeight();
			int[] pixels = picture.getRGB(0, 0, width, height, null, 0, width);
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			text = new PDF417Reader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels))), hints).getText();
		} catch (IOException | ReaderException e) {
			return data;
		}

		Map<String, String> elements = elements(text);
		put(data, "first_name", elements.containsKey("DAC") ? elements.get("DAC") : elements.get("DCT"));
		put(data, "middle_name", elements.get("DAD"));
		put(data, "last_name", elements.containsKey("DCS") ? elements.get("DCS") : elements.get("DAB"));
		put(data, "dob", date(elements.get("DBB")));
		// The client builds an address value from all four keys, so they come together.
		if (elements.containsKey("DAG") || elements.containsKey("DAI") || elements.containsKey("DAJ")
				|| elements.containsKey("DAK")) {
			String zip = elements.containsKey("DAK") ? elements.get("DAK").replaceAll("[^0-9]", "") : "";
			data.put("address", elements.containsKey("DAG") ? elements.get("DAG") : "");
			data.put("city", elements.containsKey("DAI") ? elements.get("DAI") : "");
			data.put("state", elements.containsKey("DAJ") ? elements.get("DAJ") : "");
			data.put("zip", zip.length() > 5 ? zip.substring(0, 5) : zip);
		}
		put(data, "id_number", elements.get("DAQ"));
		put(data, "id_expiration", date(elements.get("DBA")));
		return data;
	}

	/**
	 * The data elements (three-letter id, then the value, one to a line) of an AAMVA text. The
	 * header line ("ANSI " or "AAMVA", issuer, versions, number of subfiles, then ten characters
	 * per subfile) may run on into the first subfile, whose type ("DL", "ID") precedes its first
	 * element.
	 */
	private static Map<String, String> elements(String text) {
		Map<String, String> elements = new HashMap<String, String>();
		for (String line : text.split("[\\r\\n\\u001e]+")) {
			int header = Math.max(line.indexOf("ANSI "), line.indexOf("AAMVA"));
			if (header >= 0) {
				try {
					int version = Integer.parseInt(line.substring(header + 11, header + 13));
					int countAt = header + (version < 2 ? 13 : 15);
					int start = countAt + 2 + 10 * Integer.parseInt(line.substring(countAt, countAt + 2));
					line = start + 2 < line.length() ? line.substring(start + 2) : "";
				} catch (NumberFormatException | IndexOutOfBoundsException e) {
					continue;
				}
			} else if (line.matches("(DL|ID)D[A-Z]{2}.*")) {
				line = line.substring(2);
			}
			if (line.length() > 3 && !elements.containsKey(line.substring(0, 3))) {
				elements.put(line.substring(0, 3), line.substring(3).trim());
			}
		}
		return elements;
	}

	/**
	 * MM/dd/yyyy from an AAMVA date: MMDDCCYY in the US, CCYYMMDD in Canada.
	 */
	private static String date(String value) {
		if (value == null || !value.matches("[0-9]{8}")) return null;
		if (Integer.parseInt(value.substring(0, 4)) > 1231) {
			return value.substring(4, 6) + "/" + value.substring(6, 8) + "/" + value.substring(0, 4);
		}
		return value.substring(0, 2) + "/" + value.substring(2, 4) + "/" + value.substring(4, 8);
	}

	private static void put(Map<String, String> data, String key, String value) {
		if (value != null && value.length() > 0) data.put(key, value);
	}
}
