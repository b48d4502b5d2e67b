package eu.braralix.simplytaxi.x_base;

import java.io.Serializable;

/**
 * Base class for serializable objects, keyed by their canonical class name.
 *
 */
public class BaseSerializable implements Serializable {

	private static final long serialVersionUID = 3835097483173645957L;
	
	/**
	 * Every instance of a class shares this key.
	 */
	public String getKey() {
        return getClass().getCanonicalName();
    }
}
