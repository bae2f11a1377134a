/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.framework.services;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A configuration service: name -> values, read from <name>.properties on the class path when it is
 * there. A change of configuration makes it read its values again.
 */
public class GenericConfigService implements IConfigService, IConfigChangeListener {
    private static final Logger LOGGER = Logger.getLogger(GenericConfigService.class.getName());
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    protected String cProvider;
    protected Map<String, String[]> parameters = new HashMap<String, String[]>();
    /** Whether comma-separated values are split; not for blob services. */
    protected boolean cParseValues;

    public GenericConfigService(String name) {
        this(name, false);
    }

    public GenericConfigService(String name, boolean isPrivateFile) {
        cProvider = name;
        cParseValues = !(this instanceof IBlobConfigService);
        initialize();
        configServiceParameters();
    }

    protected void initialize() {
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(cProvider + ".properties");
        if (in == null) {
            if (failOnNoConfigFile()) throw new IllegalStateException("Missing configuration file " + cProvider + ".properties");
            return;
        }
        try (InputStream stream = in) {
            Properties props = new Properties();
            props.load(stream);
            for (String key : props.stringPropertyNames()) {
                String value = props.getProperty(key);
                parameters.put(key, cParseValues ? value.split(",") : new String[] { value });
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected boolean failOnNoConfigFile() {
        return true;
    }

    protected void configServiceParameters() {
        for (Map.Entry<String, String[]> p : parameters.entrySet()) {
            LOGGER.log(Level.FINE, "{0}: {1} = {2}", new Object[] { cProvider, p.getKey(), String.join(",", p.getValue()) });
        }
    }

    /** Replaces each ${x} by the system property x. */
    protected String resolveVariables(String value) {
        Matcher m = VARIABLE.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(System.getProperty(m.group(1), m.group())));
        }
        return m.appendTail(sb).toString();
    }

    public String getString(String name) {
        String[] values = parameters.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    public String getString(String name, String defaultValue) {
        String value = getString(name);
        return value == null ? defaultValue : value;
    }

    public String[] getStrings(String name) {
        return parameters.get(name);
    }

    public void configChanged() {
        parameters.clear();
        initialize();
    }
}
