package com.belridex.manage;

import javax.management.NotificationBroadcaster;

/**
 * A measured value that reports its samples as notifications. The
 * notification type is the statistic's name; the user data is a list of
 * samples, each a Number[] of the time in milliseconds and the value as a
 * Double. The description of the notification info is an object name in
 * the "Statistic" domain with the keys Description, OrdinateDescription
 * and DrawStyle.
 */
public interface Statistic
    extends NotificationBroadcaster {

    /**
     * Also the type of every sample notification; dispatch by type cannot tell apart two
     * statistics with the same name.
     */
    public String getName ();

    public String getDescription ();

    /**
     * The description of the value's unit, for the axis of a chart.
     */
    public String getOrdinateDescription ();

    /**
     * How to draw the samples: 1 joins them with lines, 2 holds each
     * value until the next sample.
     */
    public int getDrawStyle ();

    /**
     * The current value.
     */
    public double getValue ();
}
