package kodo.conf;

import com.belridex.conf.Configuration;
import com.belridex.conf.Configurations;
import com.belridex.conf.PluginValue;
import com.belridex.remote.StreamDecorator;
import com.belridex.remote.Transport;

import java.util.Iterator;

import serp.util.Options;

/**
 * A transport plugin, such as <code>tcp(Port=5637)</code>. The property
 * <code>Decorators</code> names the stream decorator plugins, as in
 * <code>tcp(Decorators="my.Zip, my.Crypt(Key=x)")</code>.
 */
public class TransportValue
    extends PluginValue
{
    private static final String DECORATORS = "Decorators";

    public TransportValue(String prop) {
        super(prop);
        // The name "tcp" stands for the full class name.
        setAliases(new String[]{ "tcp", "com.belridex.remote.TCPTransport" });
    }

    /**
     * Create and configure the transport, or return null if none is set.
     */
    public Transport instantiateTransport(Configuration conf) {
        Options opts = Configurations.parseProperties(getProperties());
        // Decorators is removed so the transport is not configured with a property read only by
        // instantiateDecorators.
        opts.remove(DECORATORS);
        StringBuffer props = new StringBuffer();
        // Rebuilds the rest as "key=value" pairs joined by ", ": tcp(Port=5637,
        // Decorators="my.Zip") passes "Port=5637".
        for (Iterator itr = opts.keySet().iterator(); itr.hasNext();) {
            String key = (String) itr.next();
            if (props.length() > 0)
                props.append(", ");
            props.append(key).append("=").append(opts.getProperty(key));
        }
        return (Transport) Configurations.newInstance(getClassName(),
            Transport.class, conf, props.toString());
    }

    /**
     * Create and configure the stream decorators, in order.
     */
    public StreamDecorator[] instantiateDecorators(Configuration conf) {
        // Each entry is its own plugin string with a class name and properties, as in
        // my.Crypt(Key=x); the array keeps their order.
        String[] plugins = Configurations.splitPlugins(Configurations.
            parseProperties(getProperties()).getProperty(DECORATORS));
        StreamDecorator[] decs = new StreamDecorator[plugins.length];
        for (int i = 0; i < plugins.length; i++)
            decs[i] = (StreamDecorator) Configurations.newInstance
                (Configurations.getClassName(plugins[i]),
                StreamDecorator.class, conf,
                Configurations.getProperties(plugins[i]));
        return decs;
    }
}
