package com.belridex.license;

/**
 * An interface that knows about capabilities and bundles of capabilities
 * for a set of licensed features. Each capability is an integer by which
 * it is known; the intent is for each class of features to come up with
 * a set of integer keys in the same way as you would a typesafe enumeration.
 * Use the powers of 2 when defining the constants so that combinations of
 * capabilitiies can be created by OR'ing the constants together.
 */
public interface Capabilities
{
    /**
     * Return an English description of the given capabilities, or, if
     * -1 is passed in as the capabilities, all descriptions.
     */
    public String[] getDescription (int cap);

    /**
     * Return the capability that matches the given description, or -1 if there
     * is no such cabability.
     */
    public int fromDescription (String desc);

    /**
     * Return the names of all of the available capability bundles.
     */
    public String[] getBundles ();

    /**
     * Return the capabilities associated with the given bundle,
     * or -1 if there is no such bundle.
     */
    public int fromBundle (String bundle);
}
