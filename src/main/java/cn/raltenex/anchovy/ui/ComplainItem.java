/*
 * Plain data holder for one complaint record, plus a static loader that copies rows from the
 * cursor supplied by the application object into a list. The loader fills only recordKey, content
 * and the five problem and occurrence text fields. Every other public field keeps its Java default
 * of 0, 0.0 or null.
 */
package cn.raltenex.anchovy.ui;

import android.database.Cursor;

import cn.raltenex.anchovy.apricot.TheApp1;

import java.util.ArrayList;
import java.util.List;

public class ComplainItem {
	public String textHint;
	public int category;
	public int typeCode;
	public int subTypeCode;
	public int count;
	public int unitCount;
	public int valueCount;
	public int status;
	public int statusCode;
	public int reportSource;
	public int priority;
	public int rating;
	public int stateCode;
	public int priorityLevel;
	public int resultCode;
	public int recordKey;
	public String problemType;
	public String problemKind;
	public String problemSubType;
	public String occurTime;
	public String occurSpot;
	public double longitude;
	public double latitude;
	public String extraNote;
	public String detailText;
	public int channel;
	public int flags;
	public int severity;
	public int reserved1;
	public int reserved2;
	public int weight;
	public long createdAt;
	public long timestamp;
	public int level;
	public String content;
	
	public static List<ComplainItem> loadComplainItems() {
		// The returned list is never null; it is empty when there are no rows.
		List<ComplainItem> ret=new ArrayList<ComplainItem>();
		Cursor contentCursor=TheApp1.getApricot().getComplainCursor();
		// A null cursor or a cursor with no rows returns the empty list, and a non-null cursor is
		// closed before returning.
		if (contentCursor==null||contentCursor.getCount()==0)	{
		if (contentCursor!=null) contentCursor.close();
		return ret;
		}
		// moveToNext starts from the position before the first row, so each row is visited once
		// and becomes one item in cursor order.
		while (contentCursor.moveToNext()) {
			ComplainItem item=new ComplainItem();
			item.recordKey=contentCursor.getInt(contentCursor
					.getColumnIndex("_id"));
			item.content=contentCursor.getString(contentCursor.getColumnIndex("CONTENT"));
			
			item.problemType=contentCursor.getString(contentCursor.getColumnIndex("ProblemType"));
			item.problemKind=contentCursor.getString(contentCursor.getColumnIndex("ProblemKind"));
			item.problemSubType=contentCursor.getString(contentCursor.getColumnIndex("ProbemSubType"));
			item.occurTime=contentCursor.getString(contentCursor.getColumnIndex("OccurTime"));
			item.occurSpot=contentCursor.getString(contentCursor.getColumnIndex("OccurSpot"));
			ret.add(item);
		}
		// The cursor is closed here, after all rows are copied, so callers never receive or close
		// it themselves.
		contentCursor.close();
		return ret;
	}
	
}
