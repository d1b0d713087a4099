package com.lanrovan.sync;

/**
 * Public callback that receives a ResultInfo; the task listeners next to it are package-private.
 */
public interface SyncResultListener{

	/**
	 * 同步过程返回
	 * 
	 * @param result
	 *            同步结果对象,包括状态码和信息
	 */
	public void onResult(ResultInfo result);


}
