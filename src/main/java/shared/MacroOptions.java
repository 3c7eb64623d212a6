package shared;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class takes a string and parses it for command name and optional parameters separated by '='. Command names can
 * be listed as an enum in T.
 * eg. "-option-1=test -option-2=0.6 -option-3=10"
 *
 * <pre>{@code private static enum MacroOptions implements MacroOption<MacroOptions> {
 *    OPTION1("-option-1", "Option 1", String.class), OPTION2("-option-2", "Option 2", double.class),
 *    OPTION3("-option-3", "Option 3", int.class);
 *
 *        private final String command;
 *        private final String label;
 *        private final Class<?> clazz;
 *
 *        private MacroOptions(String command, String label, Class<?> clazz) {
 *            this.command = command;
 *            this.label = label;
 *            this.clazz = clazz;
 *        }
 *
 *        public String getCommand() {
 *            return command;
 *        }
 *
 *        public String getLabel() {
 *            return label;
 *        }
 *
 *        public Class<?> getParameterClass() {
 *            return clazz;
 *        }
 *    }
 * }</pre>
 *
 */
public class MacroOptions<T extends Enum<T> & MacroOption<T>> {

    /** Used for finding string arguments in brackets that must be protected before splitting (ie. they contain spaces) */
    private static final Pattern BRACKET_PATTERN = Pattern.compile("(\\[.+?\\])");
    /**
     * Spaces inside a bracketed value are swapped for this token before splitting on spaces, then
     * restored, so a value such as "[my image]" stays one argument.
     */
    private static final String protection = "###";

    /**
     * The parsed map stays null when the single-argument constructor is used; every accessor
     * treats a null map as "nothing configured".
     */
    private final Class<T> c;
    private final Set<T> all;
    private EnumMap<T, Object> map;
    private IJLogger log;

    /**
     * Create a new empty instance
     *
     * @param options The list of supported options
     */
    public MacroOptions(Class<T> options) {
        c = options;
        all = Collections.unmodifiableSet(EnumSet.allOf(c));
    }

    /**
     * Create a new instance parsing the provided options
     *
     * @param options   the list of supported options
     * @param arguments the arguments string
     * @param log       the log for output messages
     */
    public MacroOptions(Class<T> options, String arguments, IJLogger log) {
        this(options);
        // The map is created only here, so only an instance built from an arguments string can
        // hold values.
        map = new EnumMap<>(options);
        this.log = log;

        // Protect arguments surrounded by braces []
        Matcher m = BRACKET_PATTERN.matcher(arguments);
        String protectedArguments = arguments;
        while (m.find()) {
            // For example, "-name=[a b]" becomes "-name=[a###b]", which survives the split below
            // as one token.
            String str = m.group(1).replace(" ", protection);
            protectedArguments = protectedArguments.replace(m.group(1), str);
        }

        // split options
        for (String arg : protectedArguments.split(" ")) {

            // e.g "[ join ]" -> " join ".replaceAll("\\[(.*)\\]", "$1")
            arg = arg.replaceAll(protection, " ").replaceAll("\\[(.*)\\]", "$1");

            // Parse '=' separated key/value pairs
            String[] split = arg.split("=");
            // The value must contain no '='. A value with one splits into more than two parts and
            // is rejected as malformed below.
            T option = getForCommand(split[0].trim());

            if (option == null) {
                log.warning("Ignoring unknown marco argument '" + split[0] + "'");
            } else if (split.length == 1 && option.getParameterClass() == boolean.class) {
                map.put(option, Boolean.TRUE);
            } else if (split.length == 2) {
                Object parameter = parseParameter(option, split[1].trim());
                // A value that failed to parse leaves the option unset, so the typed getters
                // return null, or false for booleans.
                if (parameter != null) {
                    map.put(option, parameter);
                }
            } else {
                log.warning("Ignoring malformed command '" + arg + "'");
            }
        }
    }

    /**
     * Check if the option has been configured
     *
     * @param option The option
     * @return true if configured
     */
    public boolean contains(T option) {
        return map != null && map.containsKey(option);
    }

    /**
     * Get the set of all supported options
     *
     * @return the set of options
     */
    public Set<T> getAll() {
        return all;
    }

    /**
     * Get the set of all supported options in a simple array form
     *
     * @return the set of options
     */
    public T[] getAllAsArray() {
        // Constants come back in enum declaration order, unlike getAll() and getCommands().
        return c.getEnumConstants();
    }

    /**
     * Get the set of all the commands
     *
     * @return the commands
     */
    public Set<String> getCommands() {
        Set<String> set = new HashSet<>(all.size());
        for (T option : all) {
            set.add(option.getCommand());
        }
        return set;
    }

    /**
     * Get the option for the given command string
     * <p>
     * This should only be used when the command string is compared to the command string from this object using {@link
     * #getCommands()}.
     *
     * @param command The string command
     * @return The option or null if not found
     */
    public T getForCommand(String command) {
        // Linear search. If two options share a command, the first in declaration order wins.
        for (T option : all) {
            if (option.getCommand().equals(command)) {
                return option;
            }
        }
        return null;
    }

    /**
     * Get the option for the given label
     *
     * @param label The string label
     * @return The option or null if not found
     */
    public T getForLabel(String label) {
        for (T option : all) {
            if (option.getLabel().equals(label)) {
                return option;
            }
        }
        return null;
    }

    /**
     * Gets the parameter for the option.
     *
     * @param option The option
     * @return The parameter (or null)
     */
    public Object getParameter(T option) {
        return map == null ? null : map.get(option);
    }

    /**
     * Gets the parameter for the option as a string.
     *
     * @param option The option
     * @return The string parameter (or null)
     */
    public String getString(T option) {
        if (map == null) {
            return null;
        }
        Object value = map.get(option);
        return (value == null) ? null : value.toString();
    }

    /**
     * Gets the parameter for the option as boolean. This will return false if the option is boolean class and not
     * configured (i.e. missing from the map).
     * <p>
     * Care must be taken to ensure the map configuration is prepared with the default values so that this option can
     * return null if the value was not parsed (i.e. it is a bad value of incorrect class).
     *
     * @param option The option
     * @return The boolean parameter or null
     */
    public Boolean getBoolean(T option) {
        // Three outcomes: false when a boolean option is absent, null when the stored value is not
        // a Boolean, and null for any non-boolean option.
        if (map != null && option.getParameterClass() == boolean.class) {
            if (!map.containsKey(option)) {
                return false;
            }
            Object value = map.get(option);
            if (!(value instanceof Boolean)) {
                return null;
            }
            return (Boolean) value;
        }
        return null;
    }

    /**
     * Gets the parameter for the option as integer.
     * <p>
     * If the option is not configured (i.e. missing from the map) this will return null. Care must be taken to ensure
     * the map configuration is prepared with the default values so this method can be used. If the option is configured
     * with an incorrect class then null is returned.
     *
     * @param option The option
     * @return The integer parameter or null
     */
    public Integer getInteger(T option) {
        if (map != null && option.getParameterClass() == int.class) {
            // An absent option gives null here, which fails instanceof, so absent and mistyped
            // values both return null.
            Object value = map.get(option);
            if (!(value instanceof Integer)) {
                return null;
            }
            return (Integer) value;
        }
        return null;
    }

    /**
     * Gets the parameter for the option as double.
     * <p>
     * If the option is not configured (i.e. missing from the map) this will return null. Care must be taken to ensure
     * the map configuration is prepared with the default values so this method can be used. If the option is configured
     * with an incorrect class then null is returned.
     *
     * @param option The option
     * @return The double parameter or null
     */
    public Double getDouble(T option) {
        if (map != null && option.getParameterClass() == double.class) {
            Object value = map.get(option);
            if (!(value instanceof Double)) {
                return null;
            }
            return (Double) value;
        }
        return null;
    }

    /**
     * Returns a string that can be used as an argument line, e.g. for recordable macro-options.
     *
     * @return Returns a concatenated string of all options that have been set. True boolean options are written as
     * the command only, without a value, and false ones as "command=false".
     */
    public String toCommandLine() {
        StringBuilder sb = new StringBuilder();
        if (map != null && !map.isEmpty()) {
            // EnumMap iterates in declaration order, so the generated line is stable for the same
            // settings.
            for (T option : map.keySet()) {
                Class<?> c = option.getParameterClass();
                sb.append(option.getCommand());
                if (c != boolean.class || !(Boolean) map.get(option)) {
                    sb.append("=");

                    // Get the parameter as a string
                    String param;
                    // Enum constants are written as their command string, the same form
                    // parseParameter matches when reading them back; a value that matched no
                    // constant was stored as text and is written as it is.
                    if (map.get(option) instanceof MacroOption) {
                        MacroOption m = (MacroOption) map.get(option);
                        param = m.getCommand();
                    } else {
                        param = map.get(option).toString();
                    }
                    boolean hasSpaces = false;

                    // String values with spaces are wrapped in brackets so the parsing constructor
                    // can read them back as one argument, e.g. "-title=[my image]".
                    if (c == String.class && param.contains(" ")) {
                        hasSpaces = true;
                        sb.append("[");
                    }
                    sb.append(param);
                    if (hasSpaces) {
                        sb.append("]");
                    }
                }
                sb.append(" ");
            }
            // Removes the trailing separator. This only runs when at least one option was
            // appended.
            sb.delete(sb.length() - 1, sb.length());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<");
        sb.append(c.getSimpleName());
        sb.append(">");
        if (map != null && !map.isEmpty()) {
            sb.append("{");
            for (T option : map.keySet()) {
                sb.append(option.name());
                sb.append("=");
                sb.append(map.get(option));
                sb.append(", ");
            }
            // Removes the trailing ", " left by the loop.
            sb.delete(sb.length() - 2, sb.length());
            sb.append("}");
        }
        return sb.toString();
    }

    private Object parseParameter(T option, String str) {
        Class<?> c = option.getParameterClass();
        if (c == String.class) {
            return str;
        }

        if (c == boolean.class) {
            // Any text other than "true" (case-insensitive) parses as false.
            return Boolean.parseBoolean(str);
        }

        // Support enum interfaces: use the marker interface
        if (c.isEnum() && Arrays.asList(c.getInterfaces()).contains(MacroOption.class)) {
            Enum[] enums = (Enum[]) c.getEnumConstants();
            for (Enum e : enums) {
                @SuppressWarnings("rawtypes") MacroOption m = (MacroOption) e;
                if (m.getCommand().equals(str)) {
                    return m;
                }
            }
        }

        // A number that will not parse is logged and gives null, so the option is not stored.
        try {
            if (c == int.class) {
                return Integer.parseInt(str);
            }

            if (c == double.class) {
                return Double.parseDouble(str);
            }
        } catch (NumberFormatException nfe) {
            log.warning("Cannot convert '" + str + "' into a number");
            return null;
        }

        // A class without a specific parser keeps the raw string as the value.
        log.warning("Unsupported parameter class '" + c.getSimpleName() + "' in option " + option +
                ". Will store value as object");
        return str;
    }
}
