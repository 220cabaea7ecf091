/*
 * Pairs a graph node with the top-left point where it is drawn, plus a settable user object;
 * equals compares identity hash codes, never coordinates.
 */
package com.belridex.ide.visual;

import java.awt.Point;

public class ActorInfo
    extends Point
{
    final Object actor;
    Object _userObject;

    public ActorInfo(Object actor)
    {
	this.actor = actor;
    }

    public Object getActor()
    {
	return actor;
    }

    public Object getUserObject()
    {
	return _userObject;
    }

    public void setUserObject(Object o)
    {
	_userObject = o;
    }
    
    public boolean equals(Object o)
    {
	return System.identityHashCode(o) == System.identityHashCode(this);
    }
}
