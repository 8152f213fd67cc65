package com.ibm.esa.ui.beans;

import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.ui.util.Messages;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.validator.ValidatorException;

import pagecode.PageCodeBase;

/**
 * Backs the problem reporting preferences page. It reads the settings from the "com.ibm.esa.Retry"
 * configuration dictionary and writes them back there.
 */
public class ProblemBean extends PageCodeBase implements
		IUserInterfaceConstants {

	/*
	 * This bean is used to show the Problem Reporting window. This bean will
	 * show the problem reporting preferences settings and allow users to change
	 * the settings.
	 */

	/*
	 * variables for all the properties those will be maintained on this page
	 */
	public static final String RETRYSERVICE_PID = "com.ibm.esa.Retry";
	private boolean ivReportProblems = true;
	private boolean ivRetryEnabled = true;
	private ArrayList<SelectItem> ivFreqList = new ArrayList<SelectItem>();
	/**
	 * The defaults are 15 minutes and 3 times. They stay in effect until load finds a stored value
	 * for the key.
	 */
	private String ivCurrentFrequency = getDefaultIdFrecuencyMinutes();
	private String ivRetryType = "1";
	private String ivButtonPushed = "";
	private int ivNumberOfTimes = Integer
			.parseInt(getDefaultIdNumberOfTimes());

	public static final String ID = "com.ibm.esa.ui"; //$NON-NLS-1$
	private static Log log = LogFactory
			.getLog(ID);

	/*
	 * Initial values of fields. Try to read values from Retry props.
	 */
	public String load(FacesContext context) {
		// generate Update Frequency list contains all items
		if (ivFreqList == null) {
			ivFreqList = new ArrayList<SelectItem>();
		}
		if (ivFreqList != null && ivFreqList.isEmpty()) {
			// The list holds 5 through 720 inclusive, which is 716 entries. It is built only while
			// empty, so repeated loads do not add duplicate entries.
			for (int i = 5; i <= 720; i++) {
				SelectItem item = new SelectItem(Integer.toString(i), Integer
						.toString(i));
				ivFreqList.add(item);
			}
		}
		Dictionary d = getPropertiesByPid(RETRYSERVICE_PID);
		if (d == null) {
			// With no stored configuration, an empty table leaves every field at its default.
			d = new Hashtable();
		}

		// reportAutomatically
		if (d.get("report.problems.automatically") != null) {
			// In case the value is wrong we avoid a silly exception.
			ivReportProblems = getSafeBooleanValue(d
					.get("report.problems.automatically"));
		}
		// transmitAutomatically
		if (d.get("retry.automatically") != null) {
			// In case the value is wrong we avoid a silly exception.
			ivRetryEnabled = getSafeBooleanValue(d.get("retry.automatically"));
		}
		// retry interval, used only when retrying automatically
		if (d.get("retry.interval") != null) {
			// Order matters here. retry.automatically is read above, before the interval and
			// quantity, because both fall back to defaults whenever retry is disabled.
			if (ivRetryEnabled) {
				ivCurrentFrequency = ((Integer) d.get("retry.interval"))
						.toString();
			} else {
				ivCurrentFrequency = getDefaultIdFrecuencyMinutes();
			}

		}
		// retry.unlimited is used to decide if we should use Limited or
		// Unlimited retries
		if (d.get("retry.unlimited") != null) {
			// The stored value may be an Integer, Boolean or String. Boolean true means unlimited
			// ("0") and false means fixed ("1").
			if (d.get("retry.unlimited") instanceof Integer) {
				ivRetryType = new String(((Integer) d.get("retry.unlimited"))
						.toString());
			} else if (d.get("retry.unlimited") instanceof Boolean) {
				if ((Boolean) d.get("retry.unlimited")) {
					ivRetryType = new String("0");
				} else {
					ivRetryType = new String("1");
				}
			} else if (d.get("retry.unlimited") instanceof String) {
				ivRetryType = ((String) d.get("retry.unlimited")).trim();
			}
			// Any value other than "0" or "1" is treated as fixed retries. For example, Integer 2
			// or String "yes" both become "1".
			if (!ivRetryType.equals("0") && !ivRetryType.equals("1")) {
				ivRetryType = new String("1");
			}
		}
		// the get number of times
		if (d.get("retry.quantity") != null) {
			if (ivRetryEnabled) {
				// retry.quantity must be stored as an Integer for this cast.
				ivNumberOfTimes = (Integer) d.get("retry.quantity");
			} else {
				ivNumberOfTimes = Integer.parseInt(getDefaultIdNumberOfTimes());
			}
		}

		return "";
	}

	/**
	 * Integer 1 gives true and every other Integer gives false. A Boolean is returned as is, and a
	 * String is true only for "true", ignoring case and surrounding spaces. Any other type,
	 * including null, gives true.
	 */
	public boolean getSafeBooleanValue(Object o) {
		if (o instanceof Integer) {
			if (((Integer) o).intValue() == 1) {
				return true;
			} else {
				return false;
			}
		} else if (o instanceof Boolean) {
			return (Boolean) o;
		} else if (o instanceof String) {
			return Boolean.parseBoolean(((String) o).trim());
		}
		return true;
	}

	/*
	 * Navigates explicitly to the problem page.
	 */
	public String navigateToPage() {
		FacesContext.getCurrentInstance().getApplication()
				.getNavigationHandler().handleNavigation(
						FacesContext.getCurrentInstance(), null,
						"nav_to_problem");
		return "";
	}

	// getter and setter for reportProblems
	public boolean getReportProblems() {
		return ivReportProblems;
	}

	public void setReportProblems(boolean setting) {
		ivReportProblems = setting;
	}

	// getter and setter for retryEnabled
	public boolean getRetryEnabled() {
		return ivRetryEnabled;
	}

	public void setRetryEnabled(boolean setting) {
		ivRetryEnabled = setting;
	}

	// getter for update frequency list
	public ArrayList getFrequencyList() {
		return ivFreqList;
	}

	// getter and setter for ivCurrentFrequency
	public String getCurrentFrequency() {
		return ivCurrentFrequency;
	}

	public void setCurrentFrequency(String freq) {
		ivCurrentFrequency = freq;
	}

	// getter and setter for the number of times we should retry
	public int getNumberOfTimes() {
		return ivNumberOfTimes;
	}

	public void setNumberOfTimes(int times) {
		ivNumberOfTimes = times;
	}

	/*
	 * getter and setter for ivRetryType used for radio button ivRetryType should
	 * have 2 values "0" - retry for an unlimited amount of time "1" - retry for
	 * a fixed number of times
	 */
	public String getRetryType() {
		return ivRetryType;
	}

	public void setRetryType(String type) {
		ivRetryType = type;
	}

	/**
	 * @return IdNumberOfTimes
	 */
	public String getDefaultIdNumberOfTimes() {
		return Integer.toString(3);
	}

	/**
	 * @param defaultIdNumberOfTimes
	 */
	public void setDefaultIdNumberOfTimes(String defaultIdNumberOfTimes) {
	}

	/**
	 * @return IdFrecuencyMinutes
	 */
	public String getDefaultIdFrecuencyMinutes() {
		return Integer.toString(15);
	}

	/**
	 * @param defaultIdFrecuencyMinutes
	 */
	public void setDefaultIdFrecuencyMinutes(String defaultIdFrecuencyMinutes) {
	}

	/**
	 * @return defaultIdUnlimitedNumberOfTimes
	 */
	public String getDefaultIdUnlimitedNumberOfTimes() {
		return Integer.toString(3);
	}

	/**
	 * @param defaultIdUnlimitedNumberOfTimes
	 */
	public void setDefaultIdUnlimitedNumberOfTimes(
			String defaultIdUnlimitedNumberOfTimes) {
	}

	/*
	 * This validator is used to find out the button pushed (either Cancel or
	 * Save)
	 */
	public String validateButtonPushed(FacesContext context,
			UIComponent component, final Object value)
			throws ValidatorException {
		// The captured button lets validateNumberOfTimes skip its range check on Cancel. This
		// validator must therefore run before that one in the same request.
		this.ivButtonPushed = value.toString();
		return "";
	}

	/*
	 * This validator only captures the selected retry type
	 */
	public String validateRetryType(FacesContext context,
			UIComponent component, final Object value)
			throws ValidatorException {
		ivRetryType = (String) value;
		return "";
	}

	/*
	 * This will verify the value entered is within the range 0 to 999
	 */
	public String validateNumberOfTimes(FacesContext context,
			UIComponent component, final Object value)
			throws ValidatorException {
		// The check applies only to fixed retries ("1") and not to Cancel. 0 and 999 are both
		// accepted, and a value outside that range is not copied into the bean.
		if (ivRetryType.equals("1")) {
			if (ivButtonPushed.compareTo("Cancel") != 0) {
				if (((Integer) value).intValue() < 0
						|| ((Integer) value).intValue() > 999) {
					FacesMessage message = Messages.getMessage(
							"com.ibm.esa.ui.bundles.problem", "IncorrectValue",
							null);
					message.setSeverity(FacesMessage.SEVERITY_ERROR);
					throw new ValidatorException(message);
				} else {
					ivNumberOfTimes = (Integer) value;
				}
			}
		}
		return "";
	}

	/*
	 * Method that is invoked when the "Save and Exit" button is clicked
	 */
	public String saveAndExit() {

		save();

		// Navigation outcome back to the main page once the settings are saved.
		return "cancel_to_main";
	}

	/*
	 * Saves the settings in the configuration admin.
	 */
	public String save() {
		// Starts from the stored dictionary, so any key not written below keeps its previous
		// value.
		Dictionary d = getPropertiesByPid(RETRYSERVICE_PID);
		if (d == null) {
			d = new Hashtable();
		}
	
		// the report auto checkbox
		d.put("report.problems.automatically", ivReportProblems);
		// the transmit auto checkbox
		d.put("retry.automatically", ivRetryEnabled);
		// When retry is disabled, only the quantity is forced to 0. The interval and the unlimited
		// flag keep their stored values.
		if (ivRetryEnabled) {
			// the frequency drop-down
			d.put("retry.interval", Integer.parseInt(ivCurrentFrequency));
			if (ivRetryType.equals("0")) {
				d.put("retry.unlimited", true);
			} else if (ivRetryType.equals("1")) {
				d.put("retry.unlimited", false);
				// The quantity is written only for fixed retries. For unlimited retries the stored
				// quantity is left untouched.
				d.put("retry.quantity", ivNumberOfTimes);
			}
		} else {
			d.put("retry.quantity", 0);
		}
		// send the props to configuration admin
		updateProperties(RETRYSERVICE_PID, d);
	
		settingsChanged(true);
		return "";
	}

}
