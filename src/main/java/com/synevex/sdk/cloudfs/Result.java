/*
 * Holds one job's running totals, error count, failed page numbers, start and end times, target
 * path and log file name. add and addErrorPage lock on a per-instance monitor so several threads
 * can report into the same object, while the getters and setters take no lock.
 */
package com.synevex.sdk.cloudfs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Result {
	/**
	 * Built with new so each instance gets its own lock object rather than a shared interned
	 * string.
	 */
	private String syc = new String("");
	
	private long total = 0;
	
	private long error = 0;
	
	private Date start = new Date();
	
	private Date end;
	
	private List<Integer> errorPages = new ArrayList<Integer>();
	
	private String targetPath;
	
	private String logFile;

	public void add(int totalUp, int errorUp) {
		synchronized (syc) {
			total += totalUp;
			error += errorUp;
		}
	}
	
	public void addErrorPage(int errorPage) {
		synchronized (syc) {
			errorPages.add(errorPage);
		}
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public long getError() {
		return error;
	}

	public void setError(long error) {
		this.error = error;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public String getTargetPath() {
		return targetPath;
	}

	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}

	public String getLogFile() {
		return logFile;
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}

}
