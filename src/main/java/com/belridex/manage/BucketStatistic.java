package com.belridex.manage;

import java.util.Collections;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

/**
 * A statistic that gathers changes into time buckets and sends one
 * sample per bucket, when the first change after the bucket's end comes.
 * The sample is the change of the value over the bucket for
 * {@link #TYPE_DELTA}, or the value at its end for {@link #TYPE_LAST}.
 */
public class BucketStatistic
    extends NotificationBroadcasterSupport
    implements Statistic {

    public static final int TYPE_DELTA = 1;
    public static final int TYPE_LAST = 2;

    private final String _name;
    private final String _desc;
    private final String _ordinate;
    private final int _type;
    private final long _bucketMillis;
    private int _drawStyle;

    private double _value = 0;
    private double _bucketValue = 0;
    /**
     * -1 means no change has come yet; the first setValue only opens the first bucket and sends
     * nothing.
     */
    private long _bucketStart = -1;
    private long _seq = 0;

    public BucketStatistic (String name, String description,
        String ordinateDescription, int drawStyle, int type,
        long bucketMillis) {
        _name = name;
        _desc = description;
        _ordinate = ordinateDescription;
        _drawStyle = drawStyle;
        _type = type;
        _bucketMillis = bucketMillis;
    }

    public String getName () {
        return _name;
    }

    public String getDescription () {
        return _desc;
    }

    public String getOrdinateDescription () {
        return _ordinate;
    }

    public int getDrawStyle () {
        return _drawStyle;
    }

    public void setDrawStyle (int drawStyle) {
        _drawStyle = drawStyle;
    }

    public synchronized double getValue () {
        return _value;
    }

    public synchronized void setValue (double value) {
        long now = System.currentTimeMillis ();
        if (_bucketStart < 0)
            _bucketStart = now;
        else if (now - _bucketStart >= _bucketMillis) {
            // _value is still the value before this change, so the sample covers only the closed
            // bucket. Example: bucket starts at 10, value 16 at its end, new value 20: the delta
            // sample is 6 and the last sample is 16.
            double sample = (_type == TYPE_DELTA) ? _value - _bucketValue
                : _value;
            Notification n = new Notification (_name, _name, ++_seq, now,
                _desc);
            n.setUserData (Collections.singletonList (new Number[]{
                new Long (now), new Double (sample) }));
            sendNotification (n);
            // The next bucket starts at this change, not at the old start plus _bucketMillis, so
            // bucket edges follow arrival times.
            _bucketStart = now;
            _bucketValue = _value;
        }
        _value = value;
    }

    public synchronized void increment (double amount) {
        // Read and write happen under one lock, so concurrent increments are not lost.
        setValue (_value + amount);
    }

    public synchronized void decrement (double amount) {
        setValue (_value - amount);
    }

    public MBeanNotificationInfo[] getNotificationInfo () {
        String desc = "Statistic:Description=" + clean (_desc)
            + ",OrdinateDescription=" + clean (_ordinate)
            + ",DrawStyle=" + _drawStyle;
        return new MBeanNotificationInfo[]{ new MBeanNotificationInfo
            (new String[]{ _name }, Notification.class.getName (), desc) };
    }

    /**
     * Blank the characters that an object name value may not hold.
     */
    private static String clean (String s) {
        // String.valueOf turns null into "null", so a missing description does not throw.
        return String.valueOf (s).replaceAll ("[,=:\"*?\n]", " ");
    }
}
