package com.lanrarix.template.analysis.barcode;

/**
 * The symbologies a barcode field may ask for, by the name used in the field's settings. The
 * constant names are those of the image library's formats (zxing's BarcodeFormat).
 */
public enum BarcodeType {
    AZTEC("aztec"),
    CODABAR("codabar"),
    CODE_39("code39"),
    CODE_93("code93"),
    CODE_128("code128"),
    DATA_MATRIX("datamatrix"),
    EAN_8("ean8"),
    EAN_13("ean13"),
    ITF("itf"),
    PDF_417("pdf417"),
    QR_CODE("qrcode"),
    UPC_A("upca"),
    UPC_E("upce");

    /**
     * Lower-case with no separators, unlike the constant names.
     */
    final String settingName;

    BarcodeType(String settingName) {
        this.settingName = settingName;
    }

    /**
     * The type named in a field's settings, whatever its case; null if none has that name.
     */
    public static BarcodeType forSettingName(String name) {
        // Names match whatever their case, so "QRCode" finds QR_CODE. A null name matches nothing,
        // since equalsIgnoreCase(null) is false, and gives null.
        BarcodeType[] types = values();
        for (int i = 0; i < types.length; i++) {
            if (types[i].settingName.equalsIgnoreCase(name)) {
                return types[i];
            }
        }
        return null;
    }
}
