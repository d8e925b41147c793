package bof.config;

/**
 * A system setting: its key, its value and its long text value.
 */
public interface ISystemConfig {
	/**
	 * This is the key the setting is looked up by.
	 */
	String getKey();

	String getValue();

	String getLongValue();
}
