/*
 * Mutable outcome shared by sync tasks: success, code, note, retry flag and modification time.
 */
package com.lanrovan.sync;

public final class ResultInfo {
    public boolean success = true;

    public String note = "";

    public int code = 0;

    public boolean retryable = false;

    public long lastModifyTime;
}
