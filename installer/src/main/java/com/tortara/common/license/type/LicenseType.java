/*
 * Supplies a license type name, used in validation log messages.
 */
package com.tortara.common.license.type;

public interface LicenseType {
	
	String getType();

}
