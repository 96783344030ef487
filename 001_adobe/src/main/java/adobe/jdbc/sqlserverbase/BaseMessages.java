package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.ResourceBundle;

/**
 * Looks up each message first in the driver's own bundle, then in the shared bundle, which is
 * loaded once per class.
 */
public final class BaseMessages {
    /** Localized messages shared by all drivers. */
    private static BaseLocalMessages sharedMessages;

    /*
     * static initializer to load the shared message resources.
     */
    static {
        // Load the messages resource bundles
        ResourceBundle resources =
                ResourceBundle.getBundle("adobe.jdbc.sqlserverbase.BaseLocal");
        // If the shared bundle is missing, getBundle throws above and the class fails to
        // initialize.
        sharedMessages = new BaseLocalMessages();
        sharedMessages.setBundle(resources);
    }

    // Driver-specific prefix added to every message.
    private String prefix = "";

    // Name of the driver this instance is used with.
    private String driverName;

    // Localized list of driver-specific messages.
    private BaseLocalMessages localMessages;

    /** Create a Messages object and read the correct driver-specific LocalMessages resource. */
    public BaseMessages(String driverName) throws SQLException {
        this.driverName = driverName;

        // Three names get fixed prefixes. Any other name, for example "Abc", gives "[Abc JDBC
        // Driver]".
        if (driverName.equals("DDCloud")) {
            prefix = "[JDBC Cloud driver]";
        } else if (driverName.equals("DDForge")) {
            prefix = "[JDBC Forge driver]";
        } else if (driverName.equals("DDHybrid")) {
            prefix = "[JDBC Hybrid driver]";
        } else {
            prefix = "[" + driverName + " JDBC Driver]";
        }

        loadResources();
    }

    /**
     * Uses the shared bundle as the driver-specific one, with an empty driver name.
     */
    public BaseMessages() throws SQLException {
        this.driverName = "";
        String baseCoreMessagesName;

        baseCoreMessagesName = "adobe.jdbc.sqlserverbase.BaseLocal";
        try {
            ResourceBundle resources = ResourceBundle
                    .getBundle(baseCoreMessagesName);
            localMessages = (BaseLocalMessages) Class.forName(
                    baseCoreMessagesName + "Messages").newInstance();
            localMessages.setBundle(resources);
        } catch (Exception exception) {
            throw new SQLException(exception.getMessage());
        }
    }

    /**
     * For driver "Abc" this loads bundle adobe.jdbc.abc.AbcLocal and class
     * adobe.jdbc.abc.AbcLocalMessages. Only the package part is lowercased. Any failure is
     * rethrown as an SQLException that keeps only the message text.
     */
    private final void loadResources() throws SQLException {
        String packagePath = "adobe.jdbc."
                + driverName.toLowerCase() + "." + driverName;
        String localName = packagePath + "Local";

        // Cache the bundle.
        try {
            ResourceBundle resources = ResourceBundle.getBundle(localName);
            localMessages = (BaseLocalMessages) Class.forName(
                    localName + "Messages").newInstance();
            localMessages.setBundle(resources);
        } catch (Exception exception) {
            throw new SQLException(exception.getMessage());
        }
    }

    /** Returns the shared localized messages. */
    public final BaseLocalMessages getSharedMessages() {
        return sharedMessages;
    }

    /**
     * Retrieve the driver-specific message for the specified string index.
     */
    public String getMessage(int index, String[] arguments, boolean include) {
        // Never throws for an unknown index. A message missing from both bundles yields
        // placeholder text.
        String message = null;

        if (localMessages != null) {
            try {
                message = localMessages.getMessage(index, arguments);
            } catch (java.util.MissingResourceException exception1) {
                // If message resource not found then missing in the
                // driver specific messages.
            }
        }

        // If message not found in the driver-specific message files then look in the shared messages.
        if (message == null) {
            try {
                message = sharedMessages.getMessage(index, arguments);
            } catch (java.util.MissingResourceException exception2) {
                // The message resources cannot be found.  These should always be here.
                message = "(Internal Error) Message " + index + " not found.";
                // Null arguments make formatMessage skip MessageFormat.
                arguments = null;
            }
        }

        // Return the formatted message.
        return formatMessage(message, arguments, include);
    }

    /** Prefixes the message and fills in its arguments. */
    protected String formatMessage(String message, String[] arguments, boolean includeDriverName) {
        // The label is prepended before formatting, so MessageFormat parses it too. An apostrophe
        // or brace in the prefix or driver name is read as format syntax. With include set, the
        // driver name is added again in brackets.
        String baseMessageLabel = "[Examplesoft]" + prefix;

        if (includeDriverName) {
            baseMessageLabel = baseMessageLabel + "[" + driverName + "]";
        }

        message = baseMessageLabel + message;

        // Without arguments the text is returned as is, so quote escapes in it stay unprocessed.
        return (arguments != null) ? java.text.MessageFormat.format(message, arguments)
                : message;
    }
}
