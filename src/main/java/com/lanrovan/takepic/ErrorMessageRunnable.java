/*
 * Runnable that shows a network check's ResultInfo note through AppUtil.playAnimationAndToast, or
 * "null result!" when the result is null.
 */
package com.lanrovan.takepic;

import com.lanrovan.sync.ResultInfo;

final class ErrorMessageRunnable implements Runnable
{
	private NetCheckListener owner;
	private ResultInfo result;
    ErrorMessageRunnable(NetCheckListener host, ResultInfo info)
    {
        owner = host;
        result = info;
    }
	
    public final void run()
    {
        AppUtil.playAnimationAndToast(null, 0, null, result == null ? "null result!" : result.note);
    }
}
