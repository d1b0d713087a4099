/*
 * Hands out the stream's internal buffer uncopied, so the array may be longer than size().
 */
package com.lanrovan.sync;

import java.io.ByteArrayOutputStream;

final class ExposedByteStream extends ByteArrayOutputStream 
{
	private TransferTask task;

	ExposedByteStream(TransferTask task)
	{
		this.task = task;
	}

	@Override
	public synchronized byte[] toByteArray()
	{
		return buf;
	}
}
