package com.lanrarix.document.converter;

/**
 * The formats a document can be converted to. An enum, so that a format read back from a stream
 * is the same constant.
 */
public enum ConversionFormat {

    /**
     * A display name, then the file extension without its dot, which is used to name output files.
     */
    FORMAT_PDF("PDF", "pdf"),
    FORMAT_WORD("Word 97", "doc"),
    FORMAT_ODT("ODT", "odt"),
    FORMAT_RTF("RTF", "rtf"),
    FORMAT_TEXT("Text", "txt"),
    FORMAT_EXCEL("Excel 97", "xls");

    private final String formatName;
    private final String fileExtension;

    ConversionFormat(String formatName, String fileExtension) {
        this.formatName = formatName;
        this.fileExtension = fileExtension;
    }

    public String getFormatName() {
        return formatName;
    }

    public String getFileExtension() {
        return fileExtension;
    }
}
