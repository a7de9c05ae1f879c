package com.melvitix.pe.ibs.security.image;

import com.melvitix.pe.core.PeException;

/**
 * Makes the security image of a transfer: the payee account with the validation code drawn
 * into it, the payee name, the amount and further name/value lines.
 */
public interface ISecurityImageGenerator {

	/**
	 * @param accountNo payee account; the validation code is taken from its characters
	 * @param accountName payee name, or null for no name line
	 * @param amount amount, or null for no amount line
	 * @param info further lines, may be null
	 * @return the validation code and the encoded image
	 */
	SecurityInfo create(String accountNo, String accountName, String amount, NameValue... info) throws PeException;

	/** The validation code and the image bytes that show it. */
	public static class SecurityInfo {
		private final String validationCode;
		private final byte[] image;

		public SecurityInfo(String validationCode, byte[] image) {
			this.validationCode = validationCode;
			this.image = image;
		}

		public String getValidationCode() {
			return validationCode;
		}

		public byte[] getImage() {
			return image;
		}
	}

	/** One more line of the image: a label and its value. */
	public static class NameValue {
		private final String name;
		private final String value;

		public NameValue(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}
}
