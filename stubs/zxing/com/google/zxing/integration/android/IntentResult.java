// Stand-in for the outside library zxing android-integration (its served builds lack autoWide()):
// the answer of a barcode scanner app, as IntentIntegrator.parseActivityResult reads it.
package com.google.zxing.integration.android;

public final class IntentResult {
	private final String contents;
	private final String formatName;
	private final byte[] rawBytes;
	private final String errorCorrectionLevel;

	IntentResult(String contents, String formatName, byte[] rawBytes, String errorCorrectionLevel) {
		this.contents = contents;
		this.formatName = formatName;
		this.rawBytes = rawBytes;
		this.errorCorrectionLevel = errorCorrectionLevel;
	}

	public String getContents() { return contents; }

	public String getFormatName() { return formatName; }

	public byte[] getRawBytes() { return rawBytes; }

	public String getErrorCorrectionLevel() { return errorCorrectionLevel; }
}
