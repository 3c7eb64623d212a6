/*
 * Defines the two macro options, the source and destination directories, each taking a String, and
 * exposes their command key, label, parameter type and description through the MacroOption
 * accessors.
 */
package segmentation;

import shared.MacroOption;

enum Arguments implements MacroOption<Arguments> {
    
    SOURCE("source", "Source", String.class, "Source directory"),
    DESTINATION("destination", "Destination", String.class, "Destination directory");
    
    private final String command;
    private final String label;
    private final String description;
    private final Class<?> parameterClass;

    /**
     * The description comes last in the argument list, after the parameter class, unlike the field
     * order.
     */
    Arguments(String command, String label, Class<?> parameterClass,
            String description) {
        this.command = command;
        this.label = label;
        this.description = description;
        this.parameterClass = parameterClass;
    }
    
    @Override
    public String getCommand() {
        return command;
    }
    
    @Override
    public String getLabel() {
        return label;
    }
    
    @Override
    public Class<?> getParameterClass() {
        return parameterClass;
    }
    
    @Override
    public String getDescription() {
        return description;
    }
}
