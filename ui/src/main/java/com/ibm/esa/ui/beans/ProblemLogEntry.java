package com.ibm.esa.ui.beans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;

import javax.faces.context.FacesContext;

/**
 * One row of the problem log, read from the properties Dictionary of an IProblemEntry (texts
 * already in the view's locale). Rows sort newest first by PROBLEM_TIME.
 */
public class ProblemLogEntry implements Comparable<ProblemLogEntry> {
	/** Keys of the entry's properties; values are Strings unless noted. */
	public static final String PROBLEM_ID = "problem.id"; //$NON-NLS-1$
	/** Long: creation time in milliseconds since 1970 */
	public static final String PROBLEM_TIME = "problem.time"; //$NON-NLS-1$
	public static final String DESCRIPTION = "problem.description"; //$NON-NLS-1$
	public static final String REFERENCE = "problem.reference"; //$NON-NLS-1$
	public static final String STATUS = "problem.status"; //$NON-NLS-1$
	public static final String SERVICE_INFO_SENT = "problem.service.info.sent"; //$NON-NLS-1$
	public static final String LAST_SEND_ATTEMPT = "problem.last.send.attempt"; //$NON-NLS-1$
	/** Integer */
	public static final String SEND_ATTEMPTS = "problem.send.attempts"; //$NON-NLS-1$
	public static final String LAST_CHANGED = "problem.last.changed"; //$NON-NLS-1$
	/** absent or empty while the transmission has not failed */
	public static final String FAILURE_REASON = "problem.failure.reason"; //$NON-NLS-1$
	public static final String PMR_NUMBER = "problem.pmr.number"; //$NON-NLS-1$
	public static final String PMR_STATUS = "problem.pmr.status"; //$NON-NLS-1$

	private static final List<String> SUMMARY_KEYS = Arrays.asList(PROBLEM_ID, PROBLEM_TIME,
			DESCRIPTION, REFERENCE, STATUS, SERVICE_INFO_SENT, LAST_SEND_ATTEMPT, SEND_ATTEMPTS,
			LAST_CHANGED, FAILURE_REASON, PMR_NUMBER, PMR_STATUS);

	private Dictionary ivProperties;
	private boolean ivSelected = false;
	private ArrayList<String> ivPropValueList = new ArrayList<String>();

	public ProblemLogEntry(Dictionary properties) {
		ivProperties = properties;
	}

	private String text(String key) {
		Object value = ivProperties.get(key);
		return value == null ? "" : value.toString(); //$NON-NLS-1$
	}

	public boolean getSelected() { return ivSelected; }

	public void setSelected(boolean selected) { ivSelected = selected; }

	public String getProblemID() { return text(PROBLEM_ID); }

	public String getDescription() { return text(DESCRIPTION); }

	public String getReference() { return text(REFERENCE); }

	public String getProblemStatus() { return text(STATUS); }

	public String getServiceInfoSentIndicator() { return text(SERVICE_INFO_SENT); }

	public String getLastSendAttempt() { return text(LAST_SEND_ATTEMPT); }

	public int getSendAttempts() {
		Object value = ivProperties.get(SEND_ATTEMPTS);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public String getLastChanged() { return text(LAST_CHANGED); }

	public String getPMRNumber() { return text(PMR_NUMBER); }

	public String getPMRStatus() { return text(PMR_STATUS); }

	/** The labelled failure reason, or null when the transmission has not failed. */
	public ProblemProperty getFailureReason() {
		String reason = text(FAILURE_REASON);
		if (reason.length() == 0)
			return null;
		ResourceBundle bundle = ResourceBundle.getBundle("com.ibm.esa.ui.bundles.problemDetails", //$NON-NLS-1$
				FacesContext.getCurrentInstance().getViewRoot().getLocale());
		return new ProblemProperty(bundle.getString("FailureReason").replaceFirst(":", ""), reason); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** Lists the properties the summary rows do not show, by key, as name/value pairs. */
	public void fillDetails() {
		ArrayList<String> keys = new ArrayList<String>();
		for (Enumeration e = ivProperties.keys(); e.hasMoreElements();) {
			String key = e.nextElement().toString();
			if (!SUMMARY_KEYS.contains(key))
				keys.add(key);
		}
		Collections.sort(keys);
		ivPropValueList = new ArrayList<String>();
		for (String key : keys) {
			ivPropValueList.add(key);
			ivPropValueList.add(text(key));
		}
	}

	/** Names and values in turn, as of the last fillDetails. */
	public ArrayList getPropValueList() { return ivPropValueList; }

	private long time() {
		Object value = ivProperties.get(PROBLEM_TIME);
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	public int compareTo(ProblemLogEntry other) {
		int byTime = Long.compare(other.time(), time());
		return byTime != 0 ? byTime : getProblemID().compareTo(other.getProblemID());
	}
}
