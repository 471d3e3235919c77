package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * User {@link Profile} is used to store a {@link Systemuser} and all {@link Customer}s assigned to this {@link Systemuser}.
 * 
 * @see Customer
 * @see Systemuser
 *
 */
public class Profile implements Serializable {

	private static final long serialVersionUID = -1918157733640964251L;

	private Systemuser systemuser;
	private List<Customer> customers;
	private Integer availableCustomers;
	private ArrayList<Reservation> currentReservations;
	private Map<String, String> userSettings;
	private Person person;
	private ProviderConfiguration providerConfiguration;

	public Profile() {
	}

    public Systemuser getSystemuser() {
        return systemuser;
    }

    /**
	 * Returns a List of {@link Customer} objects
	 * 
	 * @return List of {@link Customer} objects for this {@link Systemuser}
	 */
	public List<Customer> getCustomers() {
		return customers;
	}
	
	/**
	 * Returns the number of customers available for this {@link Systemuser}.
	 * 
	 * @return number of customers available for this {@link Systemuser}
	 */
	public Integer getAvailableCustomers() {
		return availableCustomers;
	}

    /***
     * Checks if there are more customers available for this user
     *
     * @return boolean whether there are more customers available for this {@link Systemuser}
     */
    public boolean hasMoreCustomers() {
        // Throws NullPointerException when customers or availableCustomers is null. For example, 3
        // loaded customers with availableCustomers 5 gives true; 5 of 5 gives false.
        return (getCustomers().size() < availableCustomers.intValue()) ? true : false;
    }

    /***
     * Returns a Map containing all custom user settings for the systemuser
     */
    public Map<String, String> getUserSettings() {
        return userSettings;
    }

    public Person getPerson() {
        return person;
    }

    /**
     * Returns whether this profile contains a {@link ProviderConfiguration}.
     */
    public boolean isExtended() {
        // True only when a ProviderConfiguration is present; none of the other fields are checked.
        return providerConfiguration != null ? true : false;
    }

    public ArrayList<Reservation> getCurrentReservations() {
        return currentReservations;
    }

    public ProviderConfiguration getProviderConfiguration() {
        return providerConfiguration;
    }
}
