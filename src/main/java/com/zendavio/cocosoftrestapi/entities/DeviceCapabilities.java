package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.DeviceType;
import com.zendavio.cocosoftrestapi.enums.VscAction;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * VO object for device capabilities like supported {@link VscAction}s and smartcard behavior.
 * 
 *
 */
public class DeviceCapabilities implements Serializable {

	/**
	 * Changing this id breaks previously serialized instances.
	 */
	private static final long serialVersionUID = -4457665500158280632L;

	private int deviceId;
	private ArrayList<VscAction> supportedVscActions;
	private boolean canUnlockSmartcard;
	private DeviceType deviceType;
	private String deviceFirmwareVersion;


	/**
	 * Returns the device's id.
	 * 
	 * @return device id
	 */
	public int getDeviceId() {
		return this.deviceId;
	}

	/**
	 * Returns the device's supported {@link VscAction}s.
	 * 
	 * @return list of supported {@link VscAction}s
	 */
	public ArrayList<VscAction> getSupportedVscActions() {
		return this.supportedVscActions;
	}

	/**
	 * Indicates whether the device can unlock smartcards.
	 * 
	 * @return <code>true</code> if the device can unlock smartcards; otherwise
	 *         <code>false</code>
	 */
	public boolean isCanUnlockSmartcard() {
		return this.canUnlockSmartcard;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public String getDeviceFirmwareVersion() {
		return this.deviceFirmwareVersion;
	}

	/**
	 * Identity is the deviceId alone. Capabilities or firmware that differ do not affect equality.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.deviceId;
		return result;
	}


	@Override
	public boolean equals( Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DeviceCapabilities other = (DeviceCapabilities) obj;
		if (this.deviceId != other.deviceId)
			return false;
		return true;
	}

	/**
	 * The device type and firmware version are left out of this text.
	 */
	@Override
	public String toString() {
		return "DeviceCapabilities [deviceId=" + this.deviceId + ", supportedVscActions=" + this.supportedVscActions + ", canUnlockSmartcard="
				+ this.canUnlockSmartcard + "]";
	}

}
