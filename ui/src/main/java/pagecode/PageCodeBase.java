package pagecode;

import com.ibm.esa.connectivity.IConnectivityService;
import com.ibm.esa.ui.Activator;
import com.ibm.esa.ui.util.ConfigAdminWrapper;
import com.ibm.esa.ui.util.Log;

import java.util.Dictionary;
import java.util.logging.Level;

import javax.faces.context.FacesContext;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;

/**
 * Base of the page beans: configuration access through ConfigAdminWrapper and the services the
 * pages use.
 */
public class PageCodeBase {

	/** Session attribute that tells the pages whether the user saved settings in this session. */
	public static final String SETTINGS_CHANGED = "settingsChanged"; //$NON-NLS-1$

	/** The stored properties of the configuration pid, or null when there are none. */
	public Dictionary getPropertiesByPid(String pid) {
		return ConfigAdminWrapper.getPropertiesByServicePid(pid);
	}

	/** Stores properties as the configuration pid (their service.pid is set to pid). */
	public boolean updateProperties(String pid, Dictionary properties) {
		properties.put("service.pid", pid); //$NON-NLS-1$
		try {
			return ConfigAdminWrapper.updateProperties(properties);
		} catch (ConfigurationException e) {
			Log.logger.log(Level.WARNING, "Failed to store the configuration " + pid, e); //$NON-NLS-1$
			return false;
		}
	}

	public void settingsChanged(boolean changed) {
		FacesContext.getCurrentInstance().getExternalContext().getSessionMap()
				.put(SETTINGS_CHANGED, Boolean.valueOf(changed));
	}

	/** The registered connectivity service, or null when there is none. */
	public IConnectivityService getConnectivityService() {
		BundleContext context = Activator.getDefault().getBundleContext();
		ServiceReference ref = context.getServiceReference(IConnectivityService.class.getName());
		return ref == null ? null : (IConnectivityService) context.getService(ref);
	}
}
