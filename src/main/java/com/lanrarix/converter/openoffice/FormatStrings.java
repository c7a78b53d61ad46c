package com.lanrarix.converter.openoffice;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.util.DMProperties;

/**
 * The office export filter for each conversion format.
 */
public final class FormatStrings {

	private FormatStrings() {
	}

	/**
	 * @param format
	 *            the target format
	 * @return the name of the office filter that writes it
	 */
	public static String getFormatString(ConversionFormat format) {
		// A null format throws NullPointerException here.
		switch (format) {
		case FORMAT_PDF:
			return "writer_pdf_Export";
		case FORMAT_WORD:
			return "MS Word 97";
		case FORMAT_ODT:
			return "writer8";
		case FORMAT_RTF:
			return "Rich Text Format";
		case FORMAT_TEXT:
			// The property read at 353 chooses between the two text filters; it defaults to the
			// encoded one.
			return outputEncodedText() ? "Text (encoded)" : "Text";
		case FORMAT_EXCEL:
			return "MS Excel 97";
		default:
			// A constant added to ConversionFormat without a case here ends in this exception.
			throw new IllegalArgumentException("No filter for " + format);
		}
	}

	/**
	 * @return whether text is written through the encoded text filter, which takes the encoding
	 *         in its FilterOptions
	 */
	public static boolean outputEncodedText() {
		return DMProperties.getBoolean("lanrarix.converter.format.txt.encoded", true);
	}
}
