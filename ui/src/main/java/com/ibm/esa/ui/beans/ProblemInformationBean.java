package com.ibm.esa.ui.beans;

import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.problems.IProblemEntry;
import com.ibm.esa.problems.IProblemReader;
import com.ibm.esa.transmit.TransmitManagerService;
import com.ibm.esa.ui.Activator;
import com.ibm.esa.ui.util.Messages;
import com.ibm.esa.ui.util.TransmitUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.ValidatorException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import pagecode.PageCodeBase;

/**
 * Backs the problem log table and the problem details window. ivCurrentProblem indexes
 * ivProblemLogTable in its sorted order.
 */
public class ProblemInformationBean extends PageCodeBase implements
		IUserInterfaceConstants {
	/* array that holds problem log table objects */
	private ProblemLogEntry[] ivProblemLogTable = null;

	/* the current problem being referenced */
	private int ivCurrentProblem = 0;

	/* number of checkboxes selected */
	private int ivCheckboxCount = 0;

	/* action drop-down selection value */
	private String ivActionDropDown = "0";

	/* value of the last button pushed */
	private String ivLastButtonPushed = null;

	/* set to true if the PMR daemon is running */
	private String ivDaemonRunning = null;

	private DisplayManagerBean displayManager = new DisplayManagerBean();

	public static final String ID = "com.ibm.esa.ui"; //$NON-NLS-1$
	private static Log log = LogFactory
			.getLog(ID);
	// bundle for problemDetails
	ResourceBundle bundle = null;

	/* loads the problem log table */
	public String load(FacesContext context) {

		BundleContext bundleContext = Activator.getDefault().getBundleContext();
		bundle = ResourceBundle.getBundle("com.ibm.esa.ui.bundles.problemDetails", context.getViewRoot().getLocale());

		// The tracker is opened only for this lookup and closed in the finally block, so it never
		// stays open after load.
		ServiceTracker st = new ServiceTracker(bundleContext,
				IProblemReader.class.getName(), null);
		st.open();

		try {
			IProblemReader problemReader = (IProblemReader) st.getService();
			log.debug("problemReader object" + problemReader);
			if (problemReader != null) {
				IProblemEntry[] problemEntries = problemReader.listProblems(null);
				log.debug("problem reader problems list object "
						+ problemReader.listProblems(null));

				// A null list from the reader is treated as an empty table.
				if (problemEntries == null) {
					problemEntries = new IProblemEntry[0];
					log.debug("problem entries equals null");
				}

				// initialize problem log table
				ivProblemLogTable = new ProblemLogEntry[problemEntries.length];
				// Entry properties are fetched in the locale of the current view.
				String locale = FacesContext.getCurrentInstance()
						.getViewRoot().getLocale().toString();
				for (int i = 0; i < problemEntries.length; i++) {
					// fill in problem log table with data from problem entry
					ivProblemLogTable[i] = new ProblemLogEntry(
							problemEntries[i].getProperties(locale));
					log.debug("", problemEntries[i].getProperties("en_US"));
				}

				// sort the table
				Arrays.sort(ivProblemLogTable);
			}
		} catch (Exception e) {
			// Any failure while reading leaves an empty table instead of a partly filled one. If
			// no reader service is found, the table keeps its previous value, which may be null.
			ivProblemLogTable = new ProblemLogEntry[0];
			log.error("Error reading problem information ", e); //$NON-NLS-1$
		} finally {
			st.close();
		}

		// Daemon status is refreshed on every load.
		WelcomeScreenBean welcomeScreenBean = (WelcomeScreenBean) context
				.getApplication().createValueBinding("#{WelcomeScreenBean}")
				.getValue(context);
		welcomeScreenBean.checkDaemonStatus(context);
		return "";
	}

	/*
	 * Navigates explicitly to the problem information page.
	 */
	public String navigateToPage() {
		FacesContext.getCurrentInstance().getApplication()
				.getNavigationHandler().handleNavigation(
						FacesContext.getCurrentInstance(), null,
						"nav_to_problemInformation");
		return "";
	}

	/* returns an array of problem objects */
	public ProblemLogEntry[] getProblemLogTable() {
		return ivProblemLogTable;
	}

	/* returns the number of elements in the main table */
	public int getTotalCount() {
		if (ivProblemLogTable == null) {
			return 0;
		}
		return ivProblemLogTable.length;
	}

	/*
	 * manually sends a test problem
	 */
	public String sendTestProblem() {
		try {
			TransmitUtil.sendProblemTest();
			ResultBean.getCurrent().setResultBean(false, "SendTestSuccess", //$NON-NLS-1$
					null, "nav_to_problemInformation"); //$NON-NLS-1$
		} catch (Exception e) {
			// There was a problem sending the test problem
			ResultBean.getCurrent().setResultBean(true, "SendTestFailed", //$NON-NLS-1$
					null, "nav_to_problemInformation"); //$NON-NLS-1$
		}
		return "display_result";
	}

	/*
	 * ****************************************************************
	 * 
	 * Set/Get methods for problem details window
	 * 
	 * ****************************************************************
	 */

	/* sets the current problem */
	public void setCurrentProblem(int currentProblem) {
		ivCurrentProblem = currentProblem;
	}

	/* returns the current problem */
	public ProblemLogEntry getCurrentProblem() {
		if (ivProblemLogTable == null) {
			getProblemLogTable();
		}

		// ivCurrentProblem must lie within the table. It is set by setCurrentProblem or
		// refreshCurrentProblemIndex.
		return ivProblemLogTable[ivCurrentProblem];
	}

	/*
	 * deletes the current problem
	 */
	public String deleteCurrentProblem() {

		// this method is connected to the delete button on the problem details
		// window
		// the method makes all other problems "not selected"
		// and makes this problem selected

		for (int i = 0; i < ivProblemLogTable.length; i++) {
			// Clearing every row first means deleteSelectedProblems removes only the current
			// problem.
			ivProblemLogTable[i].setSelected(false);
		}

		ivProblemLogTable[ivCurrentProblem].setSelected(true);

		if (deleteSelectedProblems()) {
			ResultBean.getCurrent().setResultBean(false, "DeleteSuccessful", //$NON-NLS-1$
					null, "nav_to_problemInformation"); //$NON-NLS-1$
		} else {
			ResultBean.getCurrent().setResultBean(true, "DeleteFailed", //$NON-NLS-1$
					null, "nav_to_problemInformation"); //$NON-NLS-1$
		}

		return "display_result";
	}

	/*
	 * ****************************************************************
	 * 
	 * Methods corresponding to selection buttons and delete button
	 * 
	 * ****************************************************************
	 */

	/* get the drop-down menu in the action drop-down */
	public String getActionDropDown() {
		return ivActionDropDown;
	}

	/* set the drop-down menu in the action drop-down */
	public void setActionDropDown(String actionDropDown) {
		ivActionDropDown = actionDropDown;
	}

	/*
	 * takes appropriate action when GO button checkbox action drop-down menu is
	 * pushed
	 */
	public String handleGoButton() {

		// if Select an Action is selected, then do nothing
		if (ivActionDropDown.equals("0")) {
			return "";
		}

		// if Retry Service is selected, then refresh the state of the
		// selected problem
		if (ivActionDropDown.equals("1")) {
			this.refreshCurrentProblemIndex();

			BundleContext bundleContext = Activator.getDefault()
					.getBundleContext();
			ServiceReference ref = bundleContext
					.getServiceReference(TransmitManagerService.class.getName());
			if (ref != null) {
				TransmitManagerService tms = (TransmitManagerService) Activator
						.getDefault().getBundleContext().getService(ref);
				if (tms != null) {
					// update our cached state of the problem
					tms.retrieveProblemState(ivProblemLogTable[ivCurrentProblem]
							.getProblemID());
				}
				bundleContext.ungetService(ref);
			}
			return "";
		}

		// if Delete Selected Problems is selected,
		// then delete the selected problems.
		if (ivActionDropDown.equals("2")) {
			if (this.deleteSelectedProblems()) {
				ResultBean.getCurrent().setResultBean(false,
						"DeleteSuccessful", //$NON-NLS-1$
						null, "nav_to_problemInformation"); //$NON-NLS-1$
			} else {
				ResultBean.getCurrent().setResultBean(true, "DeleteFailed", //$NON-NLS-1$
						null, "nav_to_problemInformation"); //$NON-NLS-1$
			}
			return "display_result";
		}

		// if Problem Details is selected,
		// then refresh the problem index, and re-render the page
		if (ivActionDropDown.equals("3")) {
			this.refreshCurrentProblemIndex();
			return "problemInformationGo";
		}
		return "";
	}

	/*
	 * refreshes the index number associated with the selected problem
	 */
	public void refreshCurrentProblemIndex() {
		// Picks the first selected row. If no row is selected, the index keeps its previous value.
		for (int i = 0; i < ivProblemLogTable.length; i++) {
			if (ivProblemLogTable[i].getSelected()) {
				ivCurrentProblem = i;
				break;
			}
		}
	}

	/*
	 * deletes the selected problem log entries
	 */
	public boolean deleteSelectedProblems() {
		// The array is sized from the selection count. Selections must not change between the
		// count and the loop below, or the indexes would not match.
		String[] problemIDsToDelete = new String[this.countSelectedProblems()];

		int idIndex = 0;
		// compile list of selected problems
		for (int i = 0; i < ivProblemLogTable.length; i++) {
			if (ivProblemLogTable[i].getSelected()) {
				problemIDsToDelete[idIndex] = ivProblemLogTable[i]
						.getProblemID();
				idIndex++;
			}
		}

		BundleContext bundleContext = Activator.getDefault()
				.getBundleContext();
		ServiceReference ref = bundleContext
				.getServiceReference(TransmitManagerService.class.getName());
		// Returns false when no transmit service is available. It returns true once every selected
		// ID has been passed to the service.
		if (ref != null) {
			TransmitManagerService tms = (TransmitManagerService) Activator
					.getDefault().getBundleContext().getService(ref);
			if (tms != null) {
				// delete all problem entries specified by ProblemIDsToDelete
				for (int i = 0; i < problemIDsToDelete.length; i++) {
					tms.deleteProblemEntry(problemIDsToDelete[i]);
				}
				bundleContext.ungetService(ref);
				return true;
			}
		}
		return false;
	}

	/*
	 * returns the number of selected problems
	 */
	public int countSelectedProblems() {
		int selectedCount = 0;

		for (int i = 0; i < ivProblemLogTable.length; i++) {
			if (ivProblemLogTable[i].getSelected()) {
				selectedCount++;
			}
		}
		return selectedCount;
	}

	/*
	 * ****************************************************************
	 * 
	 * Validator methods
	 * 
	 * ****************************************************************
	 */

	/* performs field validations for action drop-down selection tag */
	public String validateActionDropDown(FacesContext context,
			UIComponent component, final Object value)
			throws ValidatorException {
		this.setActionDropDown(value.toString());
		// Resets the count for this request. The drop-down validator must run before the checkbox
		// validators, or counts from earlier requests would carry over.
		ivCheckboxCount = 0;
		return "";
	}

	/* performs field validations for checkbox tag */
	public String validateCheckbox(FacesContext context,
			UIComponent component, final Object value)
			throws ValidatorException {
		// if the checkbox is selected, then increment the checkbox count
		if (value.toString().equals("true")) {
			ivCheckboxCount++;
		}
		return "";
	}

	/*
	 * validates the currently selected checkboxes and drop-down selection
	 * 
	 * singleObjectRequired
	 */
	public String validateSingleObjectSelected(FacesContext context,
			UIComponent component, final Object value)
			throws ValidatorException {
		// The selection rules apply only to the Go button.
		if (!ivLastButtonPushed.equals("Go")) {
			return "";
		}

		// Retry needs the PMR daemon running, which validateDaemonRunning captured as "true" or
		// "false".
		if (ivActionDropDown.equals("1") && ivDaemonRunning.equals("false")) {
			FacesMessage message = Messages.getMessage(
					"com.ibm.esa.ui.bundles.problemInformation", //$NON-NLS-1$
					"PMRDaemonSuspended", null); //$NON-NLS-1$
			message.setSeverity(FacesMessage.SEVERITY_ERROR);
			throw new ValidatorException(message);
		}

		else if (ivActionDropDown.equals("1") || ivActionDropDown.equals("2")
				|| ivActionDropDown.equals("3")) {
			if (ivCheckboxCount < 1) {
				FacesMessage message = Messages.getMessage(
						"com.ibm.esa.ui.bundles.problemInformation", //$NON-NLS-1$
						"NoneSelected", null); //$NON-NLS-1$
				message.setSeverity(FacesMessage.SEVERITY_ERROR);
				throw new ValidatorException(message);
			}
		}

		// Retry and details need exactly one row; delete needs at least one. For example, two
		// checked rows pass for "2" but fail for "1" or "3".
		if (ivActionDropDown.equals("1") || ivActionDropDown.equals("3")) {
			if (ivCheckboxCount > 1 || ivCheckboxCount < 1) {
				FacesMessage message = Messages.getMessage(
						"com.ibm.esa.ui.bundles.problemInformation", //$NON-NLS-1$
						"SelectOne", null); //$NON-NLS-1$
				message.setSeverity(FacesMessage.SEVERITY_ERROR);
				throw new ValidatorException(message);
			}
		}

		return "";
	}

	/*
	 * This is a nothing validator. It's simply used to capture the value of the
	 * last button pushed.
	 */
	public String validateButtonPushed(FacesContext context,
			UIComponent component, final Object value)
			throws ValidatorException {
		ivLastButtonPushed = value.toString();
		return "";
	}

	/*
	 * This is a nothing validator. It's simply used to capture whether the pmr
	 * service is running.
	 */
	public String validateDaemonRunning(FacesContext context,
			UIComponent component, final Object value)
			throws ValidatorException {
		ivDaemonRunning = value.toString();
		return "";
	}

	/* returns an array of problem properties for displaying summary */
	public ProblemProperty[] getProblemSummaryProps() {

		List propList = new ArrayList();
		ProblemProperty[] props = null;

		propList.add(new ProblemProperty(bundle
				.getString("Description").replaceFirst(":", ""), this.getCurrentProblem()
				.getDescription()));

		// The reference row appears only when the SRC column is shown.
		if (displayManager.isShowProblemSRCColumn()) {
			propList.add(new ProblemProperty(bundle
					.getString("Reference").replaceFirst(":", ""), this.getCurrentProblem()
					.getReference()));
		}

		propList.add(new ProblemProperty(bundle.getString("Status")
				.replaceFirst(":", ""), this.getCurrentProblem().getProblemStatus()));

		props = new ProblemProperty[propList.size()];
		return (ProblemProperty[]) propList.toArray(props);
	}

	/* returns an array of transmission properties for displaying summary */
	public ProblemProperty[] getTransmissionSummaryProps() {

		ProblemProperty[] props = null;
		ProblemProperty failureReason = this.getCurrentProblem()
				.getFailureReason();

		if (failureReason != null) {
			// A fifth slot is allocated only when there is a failure reason to show.
			props = new ProblemProperty[5];
		} else {
			props = new ProblemProperty[4];
		}

		props[0] = new ProblemProperty(bundle.getString("ServiceInfo")
				.replaceFirst(":", ""), this.getCurrentProblem().getServiceInfoSentIndicator());
		props[1] = new ProblemProperty(bundle.getString("LastAttempt")
				.replaceFirst(":", ""), this.getCurrentProblem().getLastSendAttempt());
		props[2] = new ProblemProperty(bundle.getString("NumberAttempts")
				.replaceFirst(":", ""), Integer.toString(this.getCurrentProblem()
				.getSendAttempts()));
		props[3] = new ProblemProperty(bundle.getString("LastChanged")
				.replaceFirst(":", ""), this.getCurrentProblem().getLastChanged());
		if (failureReason != null) {
			props[4] = failureReason;
		}

		return props;
	}

	/* returns an array of service request properties for displaying summary */
	public ProblemProperty[] getServiceRequestProps() {
		ProblemProperty[] props = new ProblemProperty[2];

		props[0] = new ProblemProperty(bundle.getString("Number")
				.replaceFirst(":", ""), this.getCurrentProblem().getPMRNumber());
		props[1] = new ProblemProperty(bundle.getString("Status")
				.replaceFirst(":", ""), this.getCurrentProblem().getPMRStatus());

		return props;
	}

	/* returns an array of problem properties for displaying details */
	public ProblemProperty[] getProblemDetailsProps() {
		// Details must be filled before the property list is read.
		this.getCurrentProblem().fillDetails();

		ArrayList list = this.getCurrentProblem().getPropValueList();
		ProblemProperty[] serviceProps = this.getServiceRequestProps();
		// The list alternates name and value, so it must have an even length. The two service
		// request rows come first: for example, 6 list entries make 3 pairs, giving 5 properties.
		ProblemProperty[] props = new ProblemProperty[list.size() / 2 + 2];

		props[0] = serviceProps[0];
		props[1] = serviceProps[1];

		for (int i = 0, j = 2; i < list.size(); i = i + 2, j++) {
			props[j] = new ProblemProperty((String) list.get(i),
					(String) list.get(i + 1));
		}

		return props;
	}
}
