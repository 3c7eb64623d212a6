package shared;

/**
 * Implemented by enums whose constants each carry a command name, label, description and optional
 * parameter class.
 */
public interface MacroOption<T extends Enum<?>> {
	/**
	 * Gets this MacroOption's command name.
	 * 
	 * @return This MacroOption's command name.
	 */
	public String getCommand();
	
	/**
	 * Gets this MacroOption's label.
	 * @return The label to present the MacroOption to the user.
	 */
	public String getLabel();
	
	/**
	 * Gets this MacroOption's parameter class or null if this MacroOption does
	 * not need a parameter.
	 * @return The parameter class or null.
	 */
	public Class<?> getParameterClass();
	
	/**
	 * Gets this MacroOption's description.
	 * @return The option's description.
	 */
	public String getDescription();
}
