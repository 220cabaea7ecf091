// Stand-in of the JBuilder OpenTools API (host IDE, not served): marks nodes whose files are copied to the output path.
package com.borland.jbuilder.build;

public interface CopiedResource
{
}
