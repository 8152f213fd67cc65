package com.ibm.esa.ui.beans;

/**
 * Marker of the UI backing beans; the beans read no shared constants from it.
 */
public interface IUserInterfaceConstants {
}
