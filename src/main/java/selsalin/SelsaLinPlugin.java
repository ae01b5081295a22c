package selsalin;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.gjt.sp.jedit.Buffer;
import org.gjt.sp.jedit.EBMessage;
import org.gjt.sp.jedit.EBPlugin;
import org.gjt.sp.jedit.jEdit;
import org.gjt.sp.jedit.msg.BufferUpdate;
import org.gjt.sp.jedit.msg.EditPaneUpdate;
import org.gjt.sp.util.Log;

public class SelsaLinPlugin extends EBPlugin
{
	public static final String NAME = "SelsaLin";
	public static final String MENU = "selsalin.menu";
	public static final String PROPERTY_PREFIX = "selsalin.SelsaLin.";
	public static final String OPTION_PREFIX = "options.selsalin.";

	private HashMap mBuffers = new HashMap();
	private static ActivationCountComparator sActivationCountComparator;
	private static ActivationTotalTimeComparator sActivationTotalTimeComparator;
	private static ActivationWhenComparator sActivationWhenComparator;

	private long mStartupTime;
	private String mLastActivePath;


	/*
	 * SelsaLinPlugin public methods
	 */

	public SelsaLinPlugin()
	{
		// The three comparators are created only once and kept in static fields, so every later
		// plugin instance reuses the same objects.
		if (sActivationCountComparator == null)
		{
			sActivationCountComparator = new ActivationCountComparator();
			sActivationTotalTimeComparator = new ActivationTotalTimeComparator();
			sActivationWhenComparator = new ActivationWhenComparator();
		}
	}

	public void start()
	{
		super.start();
		mStartupTime = System.currentTimeMillis();
	}

	public void stop()
	{
		super.stop();
		// History is dropped, so after a restart no earlier buffer is deactivated on the first
		// switch.
		mBuffers.clear();
		mLastActivePath = null;
	}

	/** Initializes the model with all buffers already open, activating the first one. */
	public void monitorOpenBuffers()
	{
		Buffer[] buffers = jEdit.getBuffers();
		for (int i = 0; i < buffers.length; i++)
			getUseStamp(buffers[i]).loaded();
		// The first buffer is counted as activated at startup, but mLastActivePath stays unset.
		getUseStamp(jEdit.getFirstBuffer()).activated();
	}

	/**
	 * The buffers are returned ordered by the number of times they've been visited, largest first.
	 * @return List of Buffers.
	 */
	public Buffer[] listBuffersByActivationFrequency()
	{
		Buffer[] buffers = jEdit.getBuffers();
		Arrays.sort(buffers, sActivationCountComparator);
		return buffers;
	}

	/**
	 * The buffers are returned ordered by the time of their last activation, most recent first.
	 * @return List of Buffers.
	 */
	public Buffer[] listBuffersByActivationOrder()
	{
		Buffer[] buffers = jEdit.getBuffers();
		Arrays.sort(buffers, sActivationWhenComparator);
		return buffers;
	}

	/**
	 * The buffers are returned ordered by the total time they've been active, largest first.
	 * @return List of Buffers.
	 */
	public Buffer[] listBuffersByActivationQuantity()
	{
		Buffer[] buffers = jEdit.getBuffers();
		Arrays.sort(buffers, sActivationTotalTimeComparator);
		return buffers;
	}

	/** Returns the time the given buffer was loaded (or last saved) in milliseconds. */
	public long whenLoaded(Buffer buffer)
	{
		long stamp = 0;
		UseStamp us = getUseStamp(buffer);
		if (us != null)
			stamp = us.loadedAt;
		return stamp;
	}

	/** Returns the time of the given buffer's last activation, in milliseconds. */
	public long whenLastActivated(Buffer buffer)
	{
		long stamp = 0;
		UseStamp us = getUseStamp(buffer);
		if (us != null)
			stamp = us.lastActivated;
		return stamp;
	}

	/** Returns number of times the given buffer has been activated (aka, made the Active Buffer). */
	public int countActivated(Buffer buffer)
	{
		int cnt = 0;
		UseStamp us = getUseStamp(buffer);
		if (us != null)
			cnt = us.activatedCount;
		return cnt;
	}

	/** Returns the most activation count for any one buffer. */
	public int mostActivatedCount()
	{
		Buffer[] buffers = jEdit.getBuffers();
		// This returns 0 when no buffer has been activated or none is open.
		int most = 0;
		for (int i = 0; i < buffers.length; i++)
		{
			UseStamp us = getUseStamp(buffers[i]);
			most = us.activatedCount > most ? us.activatedCount : most;
		}
		return most;
	}

	/** Returns the total time the given buffer has been active, in milliseconds. */
	public long activatedTime(Buffer buffer)
	{
		long time = 0;
		UseStamp us = getUseStamp(buffer);
		if (us != null)
			time = us.activatedTimeMS;
		return time;
	}

	/** Returns the longest activation time for any one buffer. */
	public long longestActivatedTime()
	{
		Buffer[] buffers = jEdit.getBuffers();
		long lgst = 0;
		for (int i = 0; i < buffers.length; i++)
		{
			UseStamp us = getUseStamp(buffers[i]);
			lgst = us.activatedTimeMS > lgst ? us.activatedTimeMS : lgst;
		}
		return lgst;
	}

	public void handleMessage(EBMessage message)
	{
		if (message instanceof BufferUpdate)
		{
			BufferUpdate bu = (BufferUpdate)message;
			Buffer buffer = bu.getBuffer();
			if (bu.getWhat() == BufferUpdate.LOADED)
			{
				// Emptiness is tested before getUseStamp, because getUseStamp inserts the new
				// entry. Only the first buffer loaded into an empty map is counted as activated.
				boolean first = mBuffers.size() == 0;
				UseStamp us = getUseStamp(buffer);
				us.loaded();
				Log.log(Log.DEBUG, this, "BUFFER: " + buffer.getPath() + " loaded");
				if (first)
					us.activated();
			}
			else if (bu.getWhat() == BufferUpdate.SAVED)
			{
				// A save restarts loadedAt, so whenLoaded reports the later of load and last save.
				getUseStamp(buffer).loaded();
			}
			else if (bu.getWhat() == BufferUpdate.CLOSED)
			{
				// The key is built the same way as in getUseStamp, so removal drops the matching
				// stamp.
				mBuffers.remove(new File(buffer.getPath()));
			}
		}
		else if (message instanceof EditPaneUpdate)
		{
			EditPaneUpdate epu = (EditPaneUpdate)message;
			if (epu.getWhat() == EditPaneUpdate.BUFFER_CHANGED)
			{
				Buffer buffer = epu.getEditPane().getBuffer();
				// The previous buffer is closed out before the new one is activated, which adds
				// its active span to that buffer's total.
				if (mLastActivePath != null)
					getUseStamp(mLastActivePath).deactivated();
				getUseStamp(buffer).activated();
				mLastActivePath = buffer.getPath();
			}
		}
	}


	/*
	 * SelsaLinPlugin private methods
	 */

	private UseStamp getUseStamp(Buffer buffer)
	{
		return getUseStamp(buffer.getPath());
	}

	/**
	 * This never returns null. An unknown path gets a fresh stamp with all fields zero, and that
	 * stamp is added to the map. Lookups and sorting therefore also record buffers never seen
	 * before.
	 */
	private UseStamp getUseStamp(String path)
	{
		// Stamps are keyed by File built from the path, so two calls with equal path strings share
		// one stamp.
		File file = new File(path);
		UseStamp us = (UseStamp)mBuffers.get(file);
		if (us == null)
		{
			mBuffers.put(file, us = new UseStamp());
		}
		return us;
	}


	/*
	 * Inner classes
	 */

	class UseStamp
	{
		long loadedAt;				// milliseconds since the epoch
		long lastActivated;
		int activatedCount;
		long activatedTimeMS;

		void loaded()
		{
			loadedAt = System.currentTimeMillis();
		}

		void activated()
		{
			lastActivated = System.currentTimeMillis();
			++activatedCount;
			Log.log(Log.DEBUG, this, "BUFFER: activated, count " + activatedCount);
		}

		void deactivated()
		{
			// For example, activated at 1000 and deactivated at 4500 adds 3500 ms. lastActivated
			// is not reset here.
			activatedTimeMS += System.currentTimeMillis() - lastActivated;
		}
	}

	private class ActivationCountComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			UseStamp us1 = getUseStamp((Buffer)o1);
			UseStamp us2 = getUseStamp((Buffer)o2);
			// Comparing the second argument with the first gives largest-first order. Arrays.sort
			// is stable for objects, so ties keep jEdit's buffer order.
			return new Long(us2.activatedCount).compareTo(new Long(us1.activatedCount));
		}

		public boolean equals(Object obj)
		{
			return obj instanceof Comparator;
		}
	}

	private class ActivationTotalTimeComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			UseStamp us1 = getUseStamp((Buffer)o1);
			UseStamp us2 = getUseStamp((Buffer)o2);
			return new Long(us2.activatedTimeMS).compareTo(new Long(us1.activatedTimeMS));
		}

		public boolean equals(Object obj)
		{
			return obj instanceof Comparator;
		}
	}

	private class ActivationWhenComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			UseStamp us1 = getUseStamp((Buffer)o1);
			UseStamp us2 = getUseStamp((Buffer)o2);
			return new Long(us2.lastActivated).compareTo(new Long(us1.lastActivated));
		}

		public boolean equals(Object obj)
		{
			return obj instanceof Comparator;
		}
	}
}
