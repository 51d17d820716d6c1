/*
 * Holds one batch-download job. Factory fills in the id, url and type, and the rest carries what
 * the download produced: the model, the rows, the completion flag and the runnable for when it
 * finishes.
 */
package com.zalralor.batchdownload;

import com.zalralor.models.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * One url of a batch download, with what its feed gave and what runs once it has.
 */
public class Transaction {

	private int id;
	private String url;
	private Type type = Type.DataFeed;
	private String feedType;
	/**
	 * Volatile, so a flag set on one thread is seen on others without locking.
	 */
	private volatile boolean complete;
	private Runnable finishedRunnable;
	private Object dataModel;
	/**
	 * Starts empty, and getResults returns this list itself, not a copy, so changes made through
	 * it show here.
	 */
	private final List<DataRow> results = new ArrayList<>();

	public int getId() {
		return id;
	}

	/**
	 * Package-private, like setType, so only batchdownload classes such as Factory assign it.
	 */
	void setId(int id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Type getType() {
		return type;
	}

	void setType(Type type) {
		this.type = type;
	}

	public String getFeedType() {
		return feedType;
	}

	public void setFeedType(String feedType) {
		this.feedType = feedType;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public Runnable getFinishedRunnable() {
		return finishedRunnable;
	}

	public void setFinishedRunnable(Runnable finishedRunnable) {
		this.finishedRunnable = finishedRunnable;
	}

	public Object getDataModel() {
		return dataModel;
	}

	public void setDataModel(Object dataModel) {
		this.dataModel = dataModel;
	}

	public List<DataRow> getResults() {
		return results;
	}
}
