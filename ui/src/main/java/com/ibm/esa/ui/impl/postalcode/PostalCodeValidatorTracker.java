package com.ibm.esa.ui.impl.postalcode;

import com.ibm.esa.ui.Activator;
import com.ibm.esa.ui.postalcode.IPostalCodeValidator;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Forwards every call to the single validator service it has bound. validator is null until a service
 * arrives and again after the last tracked service is removed.
 */
public class PostalCodeValidatorTracker extends ServiceTracker implements IPostalCodeValidator {
	private IPostalCodeValidator validator;

	public PostalCodeValidatorTracker() {
		super(Activator.getDefault().getBundleContext(), IPostalCodeValidator.class.getName(), null);
		// Tracking starts inside the constructor, so addingService can run before the constructor
		// returns.
		open();
	}

	@Override
	public Object addingService(ServiceReference ref) {
		// Binds only the first service. Later ones are tracked too, so one can take its place.
		if (validator == null) {
			validator = (IPostalCodeValidator) Activator.getDefault().getBundleContext().getService(ref);
			return validator;
		}
		
		return Activator.getDefault().getBundleContext().getService(ref);
	}

	@Override
	public void removedService(ServiceReference reference, Object obj) {
		// Compared by identity against the bound service object; another tracked service, if
		// any, takes its place.
		if (validator == obj)
			validator = (IPostalCodeValidator) getService();
		super.removedService(reference, obj);
	}

	@Override
	public boolean isValidCodeStatePair(String postalCode, String state, String country) {
		return validator.isValidCodeStatePair(postalCode, state, country);
	}

	@Override
	public boolean isValidPhoneNumber(String phone, String country) {
		return validator.isValidPhoneNumber(phone, country);
	}

	@Override
	public boolean isValidPostalCode(String postalCode, String country) {
		return validator.isValidPostalCode(postalCode, country);
	}

	@Override
	public boolean isValidState(String state, String country) {
		return validator.isValidState(state, country);
	}

}
