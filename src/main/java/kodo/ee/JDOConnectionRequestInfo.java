package kodo.ee;

import org.apache.commons.lang.StringUtils;

import javax.resource.cci.ConnectionSpec;
import javax.resource.spi.ConnectionRequestInfo;

/**
 * <P>A simple implementation of the <code>ConnectionRequestInfo</code>
 * interface holding the user name and password of a connection request.</P>
 * 
 */
public class JDOConnectionRequestInfo implements ConnectionRequestInfo
{
    private ConnectionSpec connectionSpec;
    private String username;
    private String password;

    /**
     * Creates a new instance of this <code>JDOConnectionRequestInfo.</code>
     * 
     * @param connectionSpec the JDO-specific connection spec given by the 
     *  user to refine their connection request
     */
    public JDOConnectionRequestInfo(ConnectionSpec connectionSpec)
    {
        this.connectionSpec = connectionSpec;
    }
    
    /**
     * <P>Sets the username.</P>
     */
    public void setUserName(String username)
    {
        this.username = username;
    }
    
    /**
     * <P>Returns the username.</P>
     * 
     * @return the user's name to use on the event of a re-login
     */
    public String getUserName()
    {
        return username;
    }
    
    /**
     * <P>Sets the password.</P>
     */
    public void setPassword(String password)
    {
        this.password = password;
    }
        
    /**
     * <P>Returns the password associated with this request info.</P>
     * 
     * @return the password used more in re-logins
     */
    public String getPassword()
    {
        return password;
    }
        
    /** 
     * <P>Overrides {@link Object#equals}. We are equal only to
     *  another <code>JDOConnectionRequestInfo</code> that contains values
     *  which match ours.</P>
     * 
     * <P>Contract: User names and passwords should both be independently
     *  considered meaningful parts of this equality comparison.</P>
     */    
    public boolean equals(Object other)
    {       
        if (other == this)
            return true;        
        
        if (!(other instanceof JDOConnectionRequestInfo))
            return false;
        
        JDOConnectionRequestInfo jcri = (JDOConnectionRequestInfo) other;
        
        // Both fields take part, and a null matches only another null.
        return StringUtils.equals(jcri.password, password)
            && StringUtils.equals(jcri.username, username);
    }
    
    /** 
     * <P>Overrides {@link Object#hashCode}.</P>
     */
    public int hashCode()
    {
        // Two nulls hash to 0, which equal objects share. The modulo leaves any sum below
        // Integer.MAX_VALUE unchanged and maps exactly MAX_VALUE to 0. It does not make the hash
        // non-negative, since an overflowed sum stays negative.
        return ((username == null ? 0 : username.hashCode())
            + (password == null ? 0 : password.hashCode()))
            % Integer.MAX_VALUE;
    }
}
