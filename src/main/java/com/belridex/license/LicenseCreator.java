package com.belridex.license;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import serp.util.Options;
import serp.util.Strings;

/**
 * Static tool for generating licenses.
 */
public class LicenseCreator
{
    /**
     * Each usage line ends with the platform line separator.
     */
    private static final String CR = System.getProperty ("line.separator");

    private final Capabilities _capInfo;

    /**
     * Construct creator.
     */
    public LicenseCreator (Capabilities capInfo)
    {
        // Null capability info is rejected here instead of failing later on a description lookup.
        if (capInfo == null)
            throw new LicenseException ("No capability information given.");
        _capInfo = capInfo;
    }

    /**
     * Return the capabilities this creator manages.
     */
    public Capabilities getCapabilities ()
    {
        return _capInfo;
    }

    /**
     * Add a bundle or set of capabilities to the given license String.
     *
     * @param license the license String as currently known
     * @param bundle the bundle of capabilities to add, or null
     * @param descs the capabilities to add, or null
     * @throws LicenseException if there are no such capabilities or
     *  capability bundles
     */
    public License add (String license, String bundle, String[] descs)
    {
        return add (license, getCapabilities (bundle, descs));
    }

    /**
     * Add a capability bundle.
     *
     * @param license the license String as currently known
     * @param capabilities the capability bundle to add
     */
    public License add (String license, int capabilities)
    {
        // The old key must decode. Its expiration, maintenance and capabilities carry over, with
        // the new bits OR'ed in. A fresh entropy byte is drawn, so the key string changes even
        // when no bit is added.
        License old = new License (license, _capInfo);
        License added = new License (old.getExpiration (), old.
            getMaintenanceExpiration (), old.getCapabilities () | capabilities,
            _capInfo);
        return added;
    }

    /**
     * Create a new license.
     *
     * @param expiration the expiration date, or null
     * @param bundle the capability bundle, as a name from
     * {@link Capabilities#getBundles}, or null to use only the
     * given strings
     * @param descs the capability names to allow, from
     * {@link Capabilities#getDescription}, or null to use only the
     * bundle
     * @throws LicenseException if there are no such capabilities or
     *  capability bundles
     */
    public License create (Date expiration, Date maintExpiration, String bundle, String[] descs)
    {
        return create (expiration, maintExpiration, getCapabilities (bundle, 
            descs));
    }

    /**
     * Create a new license.
     *
     * @param expiration the expiration date, or null
     * @param capabilities the capability bundle to allow
     */
    public License create (Date expiration, Date maintExpiration, int capabilities)
    {
        // Dates are rounded to day numbers when encoded; see the License constructor.
        return new License (expiration, maintExpiration, capabilities, _capInfo);
    }

    /**
     * Return the capabilities associated with the given information.
     */
    private int getCapabilities (String bundle, String[] descs)
    {
        // If both bundle and descs are null the result is 0, a license with no capabilities, and
        // no error is raised.
        int cap = 0;
        if (bundle != null)
        {
            cap = _capInfo.fromBundle (bundle);
            // -1 is the not-found sentinel, so a bundle or capability whose value is -1 cannot be
            // used.
            if (cap == -1)
                throw new LicenseException ("Bundle \"" + bundle + "\" does "
                    + "not exist for product capabilities " + _capInfo);
        }

        for (int i = 0; descs != null && i < descs.length; i++)
        {
            int next = _capInfo.fromDescription (descs[i]);
            if (next == -1)
                throw new LicenseException ("Capability \"" + descs[i]
                    + "\" does not exist for product capabilities "
                    + _capInfo);
            // The bundle and individual capabilities are combined by OR, so listing a bit twice
            // changes nothing.
            cap |= next;
        }
        return cap;
    }

    /**
     * Prints a generated license key as configured by command line options.
     */
    public static void main (String[] args)
        throws ParseException, IllegalAccessException, InstantiationException
    {
        // create capabilities and creator
        Options opts = new Options ();
        args = opts.setFromCmdLine (args);
        String capInfoName = opts.getProperty ("product");
        if (capInfoName == null)
            throw new LicenseException ("You must supply a -product flag " 
                + "specifying the full class name of the Capabilities " 
                + "interface implementation for the licensed product. Ex: "
                + "-product kodo.jdbc.conf.JDBCCapabilities");
        // The named class needs an accessible no-argument constructor and must implement
        // Capabilities, or instantiation or the cast fails.
        Capabilities capInfo = (Capabilities) Strings.toClass (
            capInfoName, null).newInstance ();
        LicenseCreator creator = new LicenseCreator (capInfo);

        // look up options information
        String bundle = opts.getProperty ("bundle");
        String[] descs = null;
        if (opts.containsKey ("capabilities"))
            descs = Strings.split (opts.getProperty ("capabilities"), ",", 0);

        // determine operation we want to perform.
        if (opts.getBooleanProperty ("list"))
        {
            // list available capabilities
            System.out.println ("Available capabilities:");
            // Passing -1 asks for every description.
            String[] caps = capInfo.getDescription (-1);
            for (int i = 0; i < caps.length; i++)
                System.out.println ("\t" + caps[i]);

            // list available bundles
            System.out.println ("Available bundles:");
            String[] bundles = capInfo.getBundles ();
            for (int i = 0; i < bundles.length; i++)
                System.out.println ("\t" + bundles[i]);
        }
        else if (opts.getBooleanProperty ("create"))
        {
            // create a new license from the given bundle and capabilities,
            // and the given expiration date
            Date expiration = toDate (opts.getProperty ("expiration"));
            // Without -maintenance, maintenance ends 365 days from now; without -expiration the
            // license never expires.
            Date maintExpiration = toDate (opts.getProperty 
                ("maintenance", "365"));
            System.out.println (creator.create (expiration, maintExpiration,
                bundle, descs).getLicenseKey ());
        }
        else if (opts.getBooleanProperty ("info"))
        {
            // determine info about the given license
            System.out.println (new License (opts.getProperty ("license"), 
                capInfo));
        }
        else if (opts.getBooleanProperty ("add"))
        {
            // add the given capabilities and bundle to the given license key
            System.out.println (creator.add (opts.getProperty ("license"),
                bundle, descs).getLicenseKey ());
        }
        else
        {
           // The flags are checked in the order -list, -create, -info, -add, and only the first
           // one set runs. This branch is reached when none is set.
           System.err.println (usage ());
        }
    }

    /**
     * Return a usage string.
     */
    private static String usage ()
    {
        StringBuffer usage = new StringBuffer ();
        usage.append ("Usage: java ")
            .append (LicenseCreator.class.getName ()).append (CR);
        usage.append (" -product <capabilities class name>").append (CR);
        usage.append (" -<list, create, add, info>").append (CR);
        usage.append (" -license <license string> ")
            .append ("(required for -info or -add)").append (CR);
        usage.append (" -bundle <bundle name>").append (CR);
        usage.append (" -capabilities <csv of capability names>").append (CR);
        usage.append (" -expiration <expiration date or days, blank for" +
            " never>").append (CR);
        usage.append (" -maintenance <maintenance expiration date or "+
            "days, blank for 365>").append (CR).append (CR);
        usage.append ("Examples:").append (CR).append (CR);
        usage.append ("licensetool -create -bundle standard").append (CR);
        usage.append ("licensetool -add -license \"4D4E-4F80-7F52-5362-6100\"")
            .append (" -capabilities \"Statement Batching,Query Extensions\"")
            .append (CR);
        return usage.toString ();
    }

    /**
     * Parse a date string from options.
     */
    private static Date toDate (String opt)
        throws ParseException
    {
        // A null option means no date, which the license stores as no limit.
        if (opt == null)
            return null;

        // may be a number of days
        try
        {
            // A whole number up to 32767 is a day offset from now, and a negative one points to
            // the past. For example, "30" is 30 days ahead. Larger numbers fall through to date
            // parsing.
            short days = Short.parseShort (opt);
            return new Date (System.currentTimeMillis ()
                + (days * 1000L * 60L * 60L * 24L));
        }
        catch (NumberFormatException nfe)
        {
            // some other format (today, a date, etc)
            if ("today".equals (opt))
                return new Date ();
            // Other text is parsed with the default locale's date format and throws ParseException
            // if it doesn't match.
            return DateFormat.getDateInstance ().parse (opt);
        }
    }
}
