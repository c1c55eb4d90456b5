package com.torsavio.cloud;

import java.util.ArrayList;
import java.util.List;

/**
 * The shared list of data items. The list is also the lock of every reader and writer.
 * DataCount is -1 until a load has cleared the list (or an item was added), so callers can tell
 * "not loaded yet" from "empty".
 */
public class DataManager
{
	private static boolean _IsLoaded=false;
	
	/**
	 * The overridden clear marks the list as loaded, so a load that finds nothing turns DataCount
	 * from -1 to 0.
	 */
	protected static final List<AbstractObject.IDataItem> _DataList=new ArrayList<AbstractObject.IDataItem>()
	{
		@Override
		public void clear()
		{
			super.clear();
			_IsLoaded=true;
		}
	};
	
	protected DataManager()
	{}
	
	public static boolean Add(AbstractObject.IDataItem item)
	{
		try
		{
			synchronized(_DataList)
			{
				// A null item is not stored and does not mark the list as loaded; the result is
				// then false.
				if(item!=null)
				{
					_IsLoaded=true;
					return _DataList.add(item);
				}
			}
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
		return false;
	}
	
	public static AbstractObject.IDataItem Get(int index)
	{
		try
		{
			synchronized(_DataList)
			{
				// An index outside 0..size-1 gives null rather than throwing.
				if(index>=0 && index<_DataList.size())
					return _DataList.get(index);
			}
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
		return null;
	}
	
	public static int DataCount()
	{
		synchronized(_DataList)
		{
			return _IsLoaded ? _DataList.size() : -1;
		}
	}
}
