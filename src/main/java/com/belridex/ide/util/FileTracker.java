package com.belridex.ide.util;

import com.belridex.ide.IdeManager;
import com.belridex.ide.ShutdownListener;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import serp.util.ReferenceCollection;
import serp.util.ReferenceMap;
import serp.util.ThreadLock;

/**
 * <p>Watches {@link File}s for changes to their last modified times.</p>
 *
 * <p>We only hold garbage-collectable references to listeners, so they can
 * be collected but will sometimes receive notification of a file change
 * after they are expected to have gone away.</p>
 *
 * @see FileListener
 */
public class FileTracker
    implements ShutdownListener
{
    /**
     * Guards the two maps. Listeners are called after the lock is released, so a listener may call
     * track or stopTracking without deadlock.
     */
    private final ThreadLock _lock = new ThreadLock();
    /**
     * Maps each file to a set of listeners held weakly, so a listener that is collected drops out
     * of the set.
     */
    private final Map _tracked = new ReferenceMap(2, 0);
    private final Map _info = new ReferenceMap(2, 0);
    private final Worker _worker;

    /**
     * Constructs this notifier with a monitor thread that wakes up at
     * the given <em>interval</em> in milliseconds.
     */
    public FileTracker(long interval, IdeManager ide)
    {
	_worker = new Worker(this, interval);
	if (ide != null)
	    ide.addShutdownListener(this);
    }

    /**
     * Adds the given file and listener to the tracking list.
     */
    public void track(File f, FileListener listener)
    {
	_lock.lock();
	try
	{
	    Collection listeners = (Collection) _tracked.get(f);
	    if (listeners == null)
	    {
		listeners = new ReferenceCollection(2, new HashSet());
		_tracked.put(f, listeners);
	    }

	    listeners.add(listener);
	    // Re-tracking a file resets its baseline modified time, so a change made before this call
	    // is not reported.
	    _info.put(f, new FileInfo(f));
	    // The worker is started only once; after halt, isAlive is false but a second start throws,
	    // so tracking does not resume.
	    if (!_worker.isAlive())
		_worker.start();
	}
	finally
	{
	    _lock.unlock();
	}
    }

    /**
     * Stops tracking the given file for the given listener.
     */
    public void stopTracking(File f, FileListener listener)
    {
	_lock.lock();
	try
	{
	    Collection listeners = (Collection) _tracked.get(f);
	    if (listeners != null) {
		listeners.remove(listener);
            }

	    // The file is dropped once its last listener is gone, and also when it was never tracked.
	    if (listeners == null || listeners.size() == 0)
	    {
		_tracked.remove(f);
		_info.remove(f);
	    }
	}
	finally
	{
	    _lock.unlock();
	}
    }

    public boolean shutdownStarting()
    {
	// we don't need to prevent IDE shutdown.
	return true;
    }

    public void shutdownStarted()
    {
	// Only the listener map is cleared; a checkFiles already past its lock can still deliver its
	// collected updates.
	_tracked.clear();

	if (_worker.isAlive())
	    _worker.halt();
    }

    /**
     * Checks tracked files and fires any relevant listener notifications.
     */
    public void checkFiles()
    {
	Collection updates = new LinkedList();

	// check for updates
	_lock.lock();
	try
	{
	    File track;
	    List toRemove = new LinkedList();
	    for (Iterator i = _tracked.keySet().iterator(); i.hasNext();)
	    {
		track = (File) i.next();
		Collection listeners = (Collection) _tracked.get(track);

		// An empty set may come from collected listeners; it is removed after the loop so the key
		// iterator is not changed mid-walk.
		if (listeners.size() == 0)
		    toRemove.add(track);

		FileInfo info = (FileInfo) _info.get(track);
		if (info != null && info.update(track))
		{
		    // file has been updated, notify listeners
		    for (Iterator j = listeners.iterator(); j.hasNext();)
			updates.add(new Update(track, (FileListener)
				j.next()));
		}
	    }

	    // clear up properties from the removal list
	    for (Iterator i = toRemove.iterator(); i.hasNext();)
	    {
		track = (File) i.next();
		_tracked.remove(track);
		_info.remove(track);
	    }
	}
	finally
	{
	    _lock.unlock();
	}

	// run updates
	Iterator itr = updates.iterator();
	while (itr.hasNext())
	    ((Update) itr.next()).update();
    }

    private class Update
    {
	private File _file = null;
	private FileListener _listener = null;

	Update(File file, FileListener listener)
	{
	    _file = file;
	    _listener = listener;
	}

	void update()
	{
	    _listener.fileEvent(_file);
	    // References are cleared after delivery so that a used Update keeps nothing alive.
	    _listener = null;
	    _file = null;
	}
    }

    private class FileInfo
    {
	private long _lastModified = 0;
	private String _path = "";

	FileInfo(File f)
	{
	    _lastModified = f.lastModified();
	    _path = f.getAbsolutePath();
	}

	boolean update(File f)
	{
	    boolean different = false;
	    // A missing file counts as changed on every poll, so listeners are told again each
	    // interval until it comes back.
	    if (!f.exists())
		different = true;
	    else if (!_path.equals(f.getAbsolutePath()))
		different = true;
	    else if (_lastModified != f.lastModified())
	    {
		different = true;
		// The baseline moves forward, so each modification is reported once.
		_lastModified = f.lastModified();
	    }
	    return different;
	}
    }

    private static class Worker
	extends Thread
    {
	private final long _interval;
	private volatile boolean _run;
	private final FileTracker tracker;

	Worker(FileTracker fileTracker, long interval)
	{
	    tracker = fileTracker;
	    _run = false;
	    _interval = interval;
	    setPriority(MIN_PRIORITY);
	    setDaemon(true);
	}

	void halt()
	{
	    _run = false;
	    interrupt();
	}

	public void run()
	{
	    // Guards against running the loop twice in one thread.
	    if (_run)
		throw new IllegalStateException();
	    _run = true;

	    while (_run)
	    {
		try
		{
		    sleep(_interval);
		}
		catch (InterruptedException ie)
		{
		    // An interrupt ends the loop, but one last check still runs before the thread exits.
		    halt();
		}
		tracker.checkFiles();
	    }
	}
    }
}
