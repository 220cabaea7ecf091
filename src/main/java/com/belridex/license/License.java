package com.belridex.license;

import org.apache.commons.lang.StringUtils;
import com.belridex.util.Base16Encoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import serp.util.Localizer;

/**
 * A license key specifies capabilities and an expiration date.
 */
public final class License
{
    /**
     * Key dates are stored as whole days since the epoch; this converts between days and
     * milliseconds.
     */
    private static final long MILLIS_PER_DAY = 1000L * 60L * 60L * 24L;
    private static final Localizer _loc = Localizer.forPackage
        (License.class);

    private final String _license;
    /**
     * Expiration and maintenance use 0 for "no limit", and every check below treats 0 that way.
     */
    private final long _expiration;
    private final long _maint;
    private final int _cap;
    private final byte _entropy;
    private final Capabilities _capInfo;
    private final long _releaseDate;

    /**
     * Create a new License based on the given key and capability information.
     * If <code>license</code> is not a hex string, this will throw
     * a LicenseException.
     */
    public License (String license, Capabilities capInfo)
    {
        this (license, capInfo, null);
    }

    /**
     * Create a new License based on the given key and capability information.
     * If <code>license</code> is not a hex string, this will throw
     * a LicenseException.
     */
    public License (String license, Capabilities capInfo, Date releaseDate)
    {
        // A null release date becomes 0, which turns off the maintenance check in
        // assertMaintenanceNotExpired().
        _releaseDate = (releaseDate == null) ? 0 : releaseDate.getTime ();
        // The placeholder text is rejected just like an empty key.
        if (license == null || license.length () == 0
            || license.trim ().equalsIgnoreCase ("Enter License Key Here"))
            throw new LicenseException (_loc.get ("null-license"));
        StringBuffer check = new StringBuffer ();
        for (int i = 0; i < license.length (); i++)
        {
            char ch = license.charAt (i);
            // Only uppercase hex digits are accepted, so lowercase input is rejected. Dashes and
            // spaces are group separators and are dropped before decoding.
            if (ch == '-' || ch == ' ' || (ch >= '0' &&  ch <= '9')
                || (ch >= 'A' && ch <= 'F'))
            {
                // valid chars are ok
                if (ch != '-' && ch != ' ')
                    check.append (ch);
            }
            else
            {
	    	// This runs only once an invalid character is found. Keys starting with '3' that have
	    	// a dash at index 7 get the old-license message instead of bad-license.
	    	if (license.charAt (0) == '3'
		    && license.length() > 8
	            && license.charAt (7) == '-')
                    throw new LicenseException (_loc.get ("old-license",
                        license));
                throw new LicenseException (_loc.get ("bad-license", license));
            }
        }

        // The layout read here must match the writer: 1 entropy byte, a 2-byte expiration day, a
        // 2-byte maintenance day and 4 capability bytes, 9 in all. Too few bytes raise an
        // IOException and give bad-license. Extra trailing bytes, such as the hex padding, are
        // ignored.
        try
        {
            // decode hex string and unrotate to get info
            byte[] b = unrotate (Base16Encoder.decode (check.toString ()));
            DataInputStream dis = new DataInputStream (new ByteArrayInputStream
                (b));
            _entropy = dis.readByte ();
            // Day counts are signed shorts; a stored 0 decodes to 0 and means no limit.
            _expiration = (((long) dis.readShort ()) * MILLIS_PER_DAY);
            _maint = (((long) dis.readShort ()) * MILLIS_PER_DAY);
            _cap = dis.readInt ();
            dis.close ();
        }
        catch (IOException ioe)
        {
            throw new LicenseException (_loc.get ("bad-license", license), ioe);
        }

        _license = license;
        _capInfo = capInfo;
    }

    /**
     * Construct a known license.
     */
    public License (String license, int cap, Capabilities capInfo,
        Date release, Date expiration, Date maint)
    {
        _license = license;
        _cap = cap;
        // This key is not decoded, so the dates keep their milliseconds instead of being rounded
        // to days.
        _entropy = 0;
        _capInfo = capInfo;
        _releaseDate = (release == null) ? 0 : release.getTime ();
        _expiration = (expiration == null) ? 0 : expiration.getTime ();
        _maint = (maint == null) ? 0 : maint.getTime ();
    }

    /**
     * Create new license blob.
     */
    License (Date expiration, Date maint, int cap, Capabilities capInfo)
    {
        _releaseDate = 0;
        // The entropy byte is 0 to 126 and is the rotation key, so the same content yields
        // different key strings.
        _entropy = (byte) (Math.random () * 127);
        _expiration = (expiration == null) ? 0 : expiration.getTime ();
        _maint = (maint == null) ? 0 : maint.getTime ();
        _cap = cap;
        _capInfo = capInfo;

        // create byte[]
        byte[] bytes = null;
        try
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream ();
            DataOutputStream dout = new DataOutputStream (bout);
            dout.writeByte (_entropy);
            // A date is written as the next day number. An expiration partway through day 19000 is
            // written as 19001 and decodes to midnight starting day 19001, so a limit never moves
            // earlier. The day count must fit in a signed short.
            if (_expiration == 0)
                dout.writeShort ((short) 0);
            else
                dout.writeShort ((short) (int) (_expiration / MILLIS_PER_DAY) +
                    1);
            if (_maint == 0)
                dout.writeShort ((short) 0);
            else
                dout.writeShort ((short) (int) (_maint / MILLIS_PER_DAY) + 1);
            dout.writeInt (_cap);
            dout.close ();
            bytes = bout.toByteArray ();
            bout.close ();
        }
        catch (IOException ioe)
        {
            throw new LicenseException (ioe);
        }

        // rotate bytes and encode to hex
        String lic = Base16Encoder.encode (rotate (bytes));
        while (lic.length () % 4 != 0)
            lic += "0";

        // insert "-"s
        StringBuffer buf = new StringBuffer ();
        for (int i = 0; i < lic.length (); i++)
        {
            buf.append (lic.charAt (i));
            // A dash follows every fourth digit except the last, so a 20-digit key has five
            // groups.
            if (i % 4 == 3 && i != lic.length () - 1)
                buf.append ("-");
        }
        _license = buf.toString ();
    }

    /**
     * Return the license key string.
     */
    String getLicenseKey ()
    {
        return _license;
    }

    /**
     * Return the capabilities bitmap.
     */
    public int getCapabilities ()
    {
        return _cap;
    }

    /**
     * Return whether this license supports the given capabilities.
     */
    public boolean hasCapabilities (int cap)
    {
        // True when any one bit of cap is held, not all of them; 0 always gives false.
        return (_cap & cap) != 0;
    }

    /**
     * Check if the given capabilities are allowed by the given license, and
     * if not, throw a LicenseException.
     */
    public void assertCapabilities (int cap)
    {
        assertCapabilities (cap, null);
    }

    /**
     * Check if the given capabilities are allowed by the given license, and
     * if not, throw a LicenseException.
     */
    public void assertCapabilities (int cap, String msg)
    {
        // Expiry and maintenance are checked first, so an expired license fails even for
        // capabilities it holds.
        assertNotExpired ();
        if (!hasCapabilities (cap))
            if (msg != null)
                throw new LicenseException (_loc.get ("no-capability-msg", _license, msg));
            else
                throw new LicenseException (_loc.get ("no-capability", _license, 
                    StringUtils.join (_capInfo.getDescription (cap), ",")));
    }


    /**
     * Return the expiration date.
     */
    public Date getExpiration ()
    {
        return (_expiration == 0) ? null : new Date (_expiration);
    }

    /**
     * Throw an exception if the license is expired.
     *
     * @see #isExpired
     */
    public void assertNotExpired ()
    {
        if (isExpired ())
            throw new LicenseException (_loc.get ("expired", _license, 
                getExpiration ()));
        assertMaintenanceNotExpired ();
    }

    /**
     * Whether the license is expired.
     */
    public boolean isExpired ()
    {
        // A license expires only once the stored instant has passed; 0 never expires.
        return _expiration != 0 && _expiration < System.currentTimeMillis ();
    }


    /**
     * Return the maintenance expiration date.
     */
    public Date getMaintenanceExpiration ()
    {
        return (_maint == 0) ? null : new Date (_maint);
    }

    /**
     * Throw an exception if the maintenance expiration is before the given
     * date.
     */
    public void assertMaintenanceNotExpired (Date release)
    {
        // release must not be null.
        assertMaintenanceNotExpired (release.getTime ());
    }

    /**
     * Throw an exception if the maintenance expiration is before the given
     * date.
     */
    private void assertMaintenanceNotExpired (long release)
    {
        // Maintenance is compared with a release date, not the current time. A license whose
        // maintenance ran out still passes for releases dated before then.
        if (_maint != 0 && _maint < release)
            throw new LicenseException (_loc.get ("maint-expired", _license, 
                getMaintenanceExpiration (), new Date (release)));
    }

    /**
     * Throw an exception if the maintenance expiration is before the passed in
     * release date, if any.
     */
    public void assertMaintenanceNotExpired ()
    {
        // With no release date the maintenance check is skipped.
        if (_releaseDate != 0)
            assertMaintenanceNotExpired  (_releaseDate); 
    }

    /**
     * Return a string representation.
     */
    public String toString ()
    {
        Object exp = "-";
        if (_expiration != 0)
            exp = new Date (_expiration);
        Object maint = "-";
        if (_maint != 0)
            maint = new Date (_maint);

        return _loc.get ("license-desc", new Object[]{
            StringUtils.join (_capInfo.getDescription (_cap), ","),
            exp, maint
        });
    }

    /**
     * Rotates the given byte[] using the first value as a key: every byte
     * after the first is shifted upward by its index plus the first byte,
     * wrapping around.
     */
    private static byte[] rotate (byte[] b)
    {
        // Byte 0 is the key and is left unchanged, so unrotate can read it back.
        for (int i = 1; i < b.length; i++)
            b[i] = rotate (b[i], b[0], i);
        return b;
    }

    /**
     * Rotate the given byte upward by n + i steps, wrapping around.
     */
    private static final byte rotate (byte b, byte n, int i)
    {
        // This adds n + i modulo 256. With n = 5, byte 1 moves up by 6, so 0x10 becomes 0x16. If n
        // + i is negative, the byte is left unchanged both here and in unrotate.
        for (int j = 0; j < n + i; j++)
            b = (b == Byte.MAX_VALUE) ? Byte.MIN_VALUE : (byte) (b + 1);
        return b;
    }

    /**
     * Reverses rotate.
     *
     * @see #rotate
     */
    private static byte[] unrotate (byte[] b)
    {
        for (int i = 1; i < b.length; i++)
            b[i] = unrotate (b[i], b[0], i);
        return b;
    }

    /**
     * Reverses rotate.
     *
     * @see #rotate
     */
    private static final byte unrotate (byte b, byte n, int i)
    {
        // This must step back by the same n + i as rotate. Byte 0 is never changed, so it is the
        // key for every index.
        for (int j = 0; j < n + i; j++)
            b = (b == Byte.MIN_VALUE) ? Byte.MAX_VALUE : (byte) (b - 1);
        return b;
    }
}
