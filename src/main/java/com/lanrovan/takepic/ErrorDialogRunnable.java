/*
 * Runnable that shows a response's note through AppUtil.playAnimationAndToast, passing null and 0
 * for the other arguments, or "null result!" when no result was given.
 */
package com.lanrovan.takepic;

import com.lanrovan.sync.ResultInfo;

final class ErrorDialogRunnable  implements Runnable
{
	private OutgoResponseListener owner;
	private ResultInfo result;
    ErrorDialogRunnable(OutgoResponseListener host, ResultInfo info)
    {
        owner = host;
        result = info;
    }
	
    public final void run()
    {
        AppUtil.playAnimationAndToast(null, 0, null, result == null ? "null result!" : result.note);
    }
}
