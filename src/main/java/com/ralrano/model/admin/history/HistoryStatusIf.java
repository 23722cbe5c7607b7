/*
 * Callback contract for a history detail screen: the implementer supplies a detail id and an
 * expired flag, which HistoryUtils.getHttpUrl reads, and receives the per-status counts that
 * HistoryUtils.setModelCountCallback routes to it.
 */
package com.ralrano.model.admin.history;

public interface HistoryStatusIf {

	public String getDetailId();
	public boolean isExpired();
	
	public void finishCountCallback(int finishNum);
	public void unFinishCountCallback(int unFinishNum);
	public void unFetchCountCallback(int unFetchNum);
	public void unStartCountCallback(int unStartNum);
	public void onGoingCountCallback(int onGoingNum);
	public void hasReadCountCallback(int hasReadNum);
	public void unReadCountCallback(int unReadNum);
	public void expireCountCallback(int expireNum);

	public void unPassCountCallback(int unPassNum);
	public void passedCountCallback(int passedNum);
	
	public void submitCountCallback(int submitNum);
	public void unSubmitCountCallback(int unSubmitNum);
}
