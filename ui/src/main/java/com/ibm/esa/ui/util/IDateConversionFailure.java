package com.ibm.esa.ui.util;

import java.util.Date;

/**
 * Converters that cannot parse their input return parseErrorDate instead of throwing; validators
 * recognize the failure by identity (value == parseErrorDate).
 */
public interface IDateConversionFailure {
	Date parseErrorDate = new Date(0);
}
