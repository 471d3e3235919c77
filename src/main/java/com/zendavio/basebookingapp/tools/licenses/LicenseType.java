/*
 * Enumerates three license kinds as constants named apache2, mit and bsd3.
 */
package com.zendavio.basebookingapp.tools.licenses;

public enum LicenseType {
    apache2,
    mit,
    bsd3
}
