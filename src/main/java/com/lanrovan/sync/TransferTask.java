/*
 * Sends the task's text content to the server's /transfer endpoint and stores the reply. doWork
 * builds a key from the credentials (buildAuth) and a POST whose body is the content zipped and
 * XORed in 4096-byte blocks (buildPost, buildZip). It then sends the request, retrying timeouts.
 * sendRequest checks connectivity and the HTTP status, and in modes 1 and 2 it reads result
 * headers. saveResponse streams the body to a temp file, then either unzips it into cacheFile, the
 * payload handed to the parent, or passes the file to an Attachment or builds a thumbnail. Errors
 * go into result with negative codes, and the first error recorded is kept.
 */
package com.lanrovan.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.lanrovan.FrameManager;
import com.lanrovan.UserInfo;
import com.lanrovan.data.Attachment;
import com.lanrovan.data.ImageRecord;
import com.lanrovan.data.ThumbnailCache;
import com.lanrovan.takepic.R;
import com.lanrovan.util.CodecUtils;
import com.lanrovan.util.CrashHandler;
import com.lanrovan.util.ImageFileUtils;
import com.lanrovan.util.NetworkUtil;
import com.lanrovan.util.TextCodec;
import com.lanrovan.util.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;

public class TransferTask extends BaseTask {

	private long month;
	private String username;
	private String password;
	private boolean anonymous;
	private String content;
	private long year;
	/**
	 * 0 is a plain transfer whose reply is unzipped, 1 downloads an attachment, and 2 downloads a
	 * thumbnail; sendRequest can drop 1 or 2 back to 0.
	 */
	private int mode;
	/**
	 * Unzipped reply of the last saved request. It is replaced on each save, deleted by onCancel,
	 * and returned as the payload.
	 */
	private File cacheFile = null;
	/**
	 * Expected to be an Attachment in mode 1 and an ImageRecord in mode 2.
	 */
	private Object target;

	/**
	 * Because toByteArray hands back the live buffer, buildZip's in-place XOR changes what the
	 * stream holds. buildPost's later toByteArray call therefore sends the encrypted bytes.
	 */
	private class ExposedByteStream extends ByteArrayOutputStream {
		public ExposedByteStream() {
			super();
		}

		// The backing array itself, cut to the bytes written, so changes to it reach the stream.
		@Override
        public synchronized byte[] toByteArray() {
			if (buf.length != count)
				buf = Arrays.copyOf(buf, count);
			return buf;
		}
	}
	
	/**
	 * Tasks built without an argument run on their own thread.
	 */
	public TransferTask() {
		this(true);
	}
	
	public TransferTask(Boolean async) {
		super(async);
	}

	/**
	 * Puts the content in a single zip entry, then XORs the zip bytes chunk by chunk. Each chunk
	 * is passed to CodecUtils.xorBytes separately with the same key. Example: 10000 bytes with
	 * buffSize 4096 gives rounds = 3, with chunks at offsets 0, 4096 and 8192 of lengths 4096,
	 * 4096 and 1808.
	 */
	private ByteArrayOutputStream buildZip(byte[] key, int buffSize) throws IOException {
		byte[] content = this.content.getBytes("utf-8");
		ByteArrayOutputStream storage = new ExposedByteStream();
		if (content != null) {
			ZipOutputStream zip = null;
			try {
				zip = new ZipOutputStream(storage);
				zip.putNextEntry(new ZipEntry("content"));
				zip.write(content);
				zip.flush();
			} finally {
				// Closing writes the zip's trailing directory, so it must happen before the bytes
				// are read out below.
				if (zip != null)
					zip.close();
			}
		}
		
		byte[] stream = storage.toByteArray();
		int rounds = (int)Math.ceil((double)stream.length/(double)buffSize);
		int i = 0;
		for (int left=0, inc=buffSize; i<rounds; i++, left+=inc) {
			int len = Math.min(buffSize, stream.length-i*buffSize);
			if (len > 0) {
				CodecUtils.xorBytes(stream, left, len, key);
			} else break;
		}
		
		return storage;
	}

	private boolean saveResponse(HttpResponse response, byte[] key) {
		boolean status = false;
		if (response == null)
			return status;
		// Any earlier reply is dropped before a new one is written.
		if (cacheFile != null)
			deleteCacheFile();

		File responseFile = null;
		InputStream in = null;
		FileOutputStream out = null;
		FileInputStream fi = null;
		try {
			in = response.getEntity().getContent();
			File dir = getCacheDir();
			UUID uuid = UUID.randomUUID();
			String randomName = uuid.toString();
			// The raw download gets the UUID with its last three characters replaced by "zp". This
			// keeps its name apart from the cacheFile made later from the full UUID.
			responseFile = File.createTempFile(randomName.substring(0, randomName.length() - 3) + "zp", ".txt", dir);
			out = new FileOutputStream(responseFile);
			byte[] buffer = new byte[4096];
			int received = 0;
			int read;

			// The buffer is written only when full, so mode-0 decryption is applied in whole
			// 4096-byte blocks, matching buildZip. Example: a 10000-byte reply is written as 4096
			// and 4096 here, and the last 1808 bytes after the loop.
			while (true) {
				read = in.read(buffer, received, buffer.length - received);
				if (read <= 0)
					break;

				// Only the start of the response, before anything is saved, can be a redirect page.
				if (received == 0 && read > 0 && responseFile.length() == 0 && isRedirected(buffer, read)) {
					// The finally block still closes the streams and deletes the partial file;
					// isRedirected has already filled in result.
					return false;
				}

				received += read;
				if (received >= buffer.length) {
					if (received > 0) {
						if (mode==0)
							CodecUtils.xorBytes(buffer, 0, received, key);
						out.write(buffer, 0, received);
						received = 0;
					}
				}
			}

			// 剩余的内容
			if (received > 0) {
				if (mode==0)
					CodecUtils.xorBytes(buffer, 0, received, key);
				out.write(buffer, 0, received);
			}

			// Closed here because out is reused for cacheFile below; the finally block then closes
			// that second stream.
			out.close();

			in.close();
			// In mode 0, or with no target, the decrypted download is a zip that is unpacked into
			// cacheFile. Otherwise the raw bytes are used as they are.
			if (mode==0 || target==null) {
				fi = new FileInputStream(responseFile);
				cacheFile = File.createTempFile(randomName, ".txt", dir);
				out = new FileOutputStream(cacheFile);
				try {
					ZipUtils.extractZip(fi, out);
				} catch (Exception e) {
					// Only the first error is recorded, so an earlier failure's code and note are
					// kept.
					if (result.success) {
						result.success = false;
						result.code = -12;
						result.note = FrameManager.getInstance().getContext().getString(R.string.txtCacheHttpError) + e.getMessage();
					}
					Log.e("HttpTask", "unZip failed:" + e.getMessage());
				}
			} else {
				Attachment att = (Attachment)target;
				if (mode == 1) {
					// A file that is not taken in is a failed download.
					if (!att.setSourcePath(responseFile.getPath())) {
						result.success = false;
						result.code = -1;
						result.note = FrameManager.getInstance().getContext().getString(R.string.attachmentDownloadError);
						return false;
					}
					att.save();
				} else if (mode == 2) {
					// Requires target to be an ImageRecord. The thumbnail cache stores a copy
					// scaled to the screen, at a path derived from the attachment's file path.
					Bitmap thumb = BitmapFactory.decodeFile(responseFile.getPath());
					((ImageRecord)att).setBitmap(thumb);
					ThumbnailCache.saveThumbnail(ThumbnailCache.thumbnailPathOf(att.getFilePath()),
							ImageFileUtils.scaleToScreen(thumb));
				} else {
					return false;
				}

				// After an attachment or thumbnail is saved, the parent and its ancestors are
				// flagged failed; a flagged task that is started afterwards skips its work.
				if (parent != null)
					parent.setFailed(true);
			}
			status = true;
		} catch (Exception e) {
			if (result.success) {
				result.success = false;
				result.code = -2;
				result.note = FrameManager.getInstance().getContext().getString(R.string.txtCacheHttpError) + e.getMessage();
				Log.e("ledgerly", "file:" + cacheFile);
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignored) {}
			}
			if (fi != null) {
				try {
					fi.close();
				} catch (Exception ignored) {}
			}
			// The raw download is always removed. Only cacheFile outlives this call.
			if (responseFile != null && responseFile.exists()) {
				responseFile.delete();
			}
		}

		return status;
	}

	private boolean sendRequest(HttpUriRequest request, byte[] key, int readTimeout) {
		boolean status = false;
		try
		{
			ConnectivityManager connMgr = (ConnectivityManager) FrameManager.getInstance().getContext().getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connMgr.getActiveNetworkInfo();
			// Raised as an HttpException so it is recorded as code -4, with the offline message as
			// the note.
			if (info==null || !info.isConnected()) {
				throw new HttpException(FrameManager.getInstance().getContext().getString(R.string.networkOffline));
			}

			// The request's relative path "/transfer" is sent to the host in
			// FrameManager.serverUrl.
			HttpResponse response = NetworkUtil.executeRequest(URI.create(FrameManager.serverUrl), request, readTimeout);
			// 服务器返回了错误
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				result.success = false;
				result.code = -3;
				result.note = FrameManager.getInstance().getContext().getString(R.string.netwrokConnectError);
				return false;
			}

			// With an X-Result header, a decoded value of "0" means the server has the file.
			// X-Filename must then be present, and in mode 1 it names the attachment. Any other
			// value fails with code -2 and leaves the note unchanged. With no usable header, the
			// reply is treated as a plain mode-0 transfer.
			if (mode == 1 || mode == 2) {
				Header header = response.getFirstHeader("X-Result");
				if (header != null && header.getName()!=null && header.getName().length() > 0) {
					if (new String(TextCodec.decode(header.getValue()==null? "" : header.getValue())).equals("0")) {
						String value = "";
						header = response.getFirstHeader("X-Filename");
						if (header==null || header.getName()==null || header.getName().length()<=0 || header.getValue()==null) {
							// 下载失败
							result.success = false;
							result.code = -1;
							result.note = FrameManager.getInstance().getContext().getString(R.string.attachmentDownloadError);
							return false;
						}

						if (mode == 1) {
							value = new String(TextCodec.decode(header.getValue()));
							((Attachment)target).setFileName(value);
						}
					} else {
						// 下载失败
						result.success = false;
						result.code = -2;
						return false;
					}
				} else {
					mode = 0;
					// The listener moves to the parent, so the parent, not this task, receives the
					// finish callback.
					if (parent != null && getListener() != null) {
						parent.setListener(getListener());
						setListener(null);
					}
				}
			}

			status = saveResponse(response, key);
		} catch (HttpException e) {
			// As in the other handlers, an existing failure is kept and the exception is logged
			// only for the first one.
			if (result.success) {
				result.success = false;
				result.code = -4;
				result.note = e.getMessage();
				CrashHandler.logException(e);
			}
			status = false;
		} catch (Exception e) {
			if (result.success) {
				result.success = false;
				String err = e.getMessage();
				// A message containing both "time" and "out", or the Chinese word for timeout,
				// counts as a timeout. Code -10 is what doWork retries on.
				if (err!=null && ((err.contains("time") && err.contains("out")) || err.contains("超时"))) {
					result.code = -10;
					result.note = FrameManager.getInstance().getContext().getString(R.string.networkTimeout);
				} else {
					Log.e("HttpTask", "send exception: " + err);
					result.code = -4;
					result.note = FrameManager.getInstance().getContext().getString(R.string.netwrokConnectError);
				}

				CrashHandler.logException(e);
			}
			status = false;
		}
		return status;
	}

	/**
	 * Any occurrence of "html", in any case, in the first chunk counts as a redirect page; for
	 * example "<!DOCTYPE HTML" matches. It sets code -8.
	 */
	private boolean isRedirected(byte[] buffer, int length) {
		try {
			String text = new String(buffer, 0, length, "utf-8");
			boolean match = text.toLowerCase().indexOf("html") >= 0;
			if (match) {
				result.success = false;
				result.code = -8;
				result.note = FrameManager.getInstance().getContext().getString(R.string.netRedirected);
				return true;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns null for a null key, for a request with no anonymous flag, no credentials and no
	 * uid, and for any exception while building. Credentials are sent as headers: the trimmed
	 * username prefixed with "===" after TextCodec encoding, and the trimmed password.
	 */
	protected HttpPost buildPost(byte[] key) {
		HttpPost post = null;
		if (key == null)
			return post;

		ByteArrayOutputStream output = null;
		try {
			post = new HttpPost("/transfer");
			post.setHeader("Connection", "Keep-Alive");
			post.setHeader("content-type", "application/octet-stream");
			post.setHeader("X-format", "1");
			post.setHeader("Accept-Encoding", "identity");
			String uid, userName, password;
			uid = UserInfo.getInstance().getUid();
			if (anonymous) {
				post.setHeader("anonymous", "1");
			} else {
				// Values set on the task override the stored user's.
				userName = (this.username != null)? this.username : UserInfo.getInstance().getUsername();
				password = (this.password != null)? this.password : UserInfo.getInstance().getPassword();				
				if (userName!=null && userName.length()>0 && password!=null && password.length()>0) {
					userName = userName.trim();
					password = password.trim();
					String token = new StringBuffer().append("===").append(TextCodec.encode(userName.getBytes("utf-8"))).toString();
					post.setHeader("Username", token);
					post.setHeader("Password", password);
				} else {
					if (uid != null && uid.length() > 0) {
						post.setHeader("uid", uid);
					}
					else {
						Log.e("HttpTask", "none of user & password & uid exception!");
						return null;
					}
				}
			}

			// The 4096 block size matches the one saveResponse uses to decrypt replies.
			output = buildZip(key, 4096);
			HttpEntity entity = new ByteArrayEntity(output.toByteArray());
			post.setEntity(entity);
		} catch (Exception e) {
			post = null;
		} finally {
			if (output != null)
			{
				try {
					output.close();
				} catch (Exception ignored) {}
			}
		}
		return post;
	}

	private void deleteCacheFile()
	{
		if (cacheFile!=null && cacheFile.exists()) {
			cacheFile.delete();
		}
	}


	/**
	 * Uses a "ledgerly" folder on external storage when it is mounted, otherwise the app data
	 * path. Any exception also falls back to the data path.
	 */
	private static File getCacheDir() {
		File dir = null;
		try {
			if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
				dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ledgerly");
				if (!dir.exists()) {
					dir.mkdirs();
				}
			} else {
				dir = new File(FrameManager.getDataPath(null));
			}
		} catch (Exception e) {
			dir = new File(FrameManager.getDataPath(null));
		}
		return dir;
	}

	/**
	 * The key source is "anonymous" for anonymous or uid-only users, and otherwise the trimmed
	 * username's UTF-8 bytes. Those bytes are XORed into the first bytes.length bytes of
	 * CodecUtils.getKey(), and the returned array becomes the key. Returns null when no identity
	 * is available or on any exception.
	 */
	private byte[] buildAuth()
	{
		byte[] bytes = null;
		try {			
			String uid = UserInfo.getInstance().getUid();
			if (anonymous) {
				bytes = "anonymous".getBytes("utf-8");
			} else {
				String userName = this.username;
				if (userName == null) {
					userName = UserInfo.getInstance().getUsername();
				}
				String password = this.password;
				if (password == null) {
					password = UserInfo.getInstance().getPassword();
				}
				
				if (userName != null && userName.length() > 0 && password != null && password.length() > 0) {
					userName = userName.trim();
					password = password.trim();
					StringBuffer token = new StringBuffer().append("===");
					bytes = userName.getBytes("utf-8");
					token.append(TextCodec.encode(bytes));
				} else {
					if (uid!=null && uid.length()>0) {
						bytes = "anonymous".getBytes("utf-8");
					} else {
						Log.e("HttpTask", "none of user & password & uid exception!");
						return null;	
					}
				}
			}
			
			byte[] key = CodecUtils.getKey();
			bytes = CodecUtils.xorBytes(key, 0, bytes.length, bytes);
		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.e("HttpTask", "getSpice exception = " + e.getMessage());
			bytes = null;
		}
		return bytes;
	}
	
	public final void setMode(int value) {
		mode = value;
	}
	
	public final void setYear(long value) {
		year = value;
	}
	
	/**
	 * A TaskListener becomes the listener instead of the target.
	 */
	public final void setTarget(Object object) {
		if (object instanceof TaskListener)
			setListener((TaskListener) object);
		else
			target = object;
	}
	
	public final void setContent(String content) {
		this.content = content;
	}
	
	public final void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

	/**
	 * If key or post is missing, the task fails with code -3; the trailing period marks the case
	 * where only the post failed. Timeouts are retried at most twice, and each retry adds 60 s: 60
	 * s, then 120 s, then 180 s. Between tries onCancel removes the cache file and result is
	 * reset, so the next attempt's error is recorded. The loop also ends once abort moves state
	 * off 1.
	 */
	@Override
	protected final boolean doWork() {
		byte[] key = buildAuth();
		HttpPost post = buildPost(key);
		if (key == null || post == null) {
			result.success = false;
			result.code = -3;
			result.note = "联网失败！请联系Ledgerly客服";
			if (key != null)
				result.note += ".";
			return false;
		}		

		int retriedCount = 0;
		int readTimeout = 60000;
		boolean status = false;

		while (state == 1) {
			status = sendRequest(post, key, readTimeout);
			if (status)
				break;

			if (result.code == -10 && retriedCount < 2) {
				onCancel();
				retriedCount++;
				readTimeout += 60000;
				result.success = true;
				result.code = 0;
				result.note = "";
				continue;
			}
			break;
		}
		
		return status;
	}
	
	public final void setMonth(long month) {
		this.month = month;
	}

	/**
	 * A child passes its payload here. A String becomes the content to send and a task becomes the
	 * parent. A File, which a child TransferTask passes, matches neither branch and is ignored.
	 */
	@Override
	public final void setPayload(Object object) {
		if (object instanceof String)
			content = (String)object;
		else if (object instanceof BaseTask)
			setParent((BaseTask) object);
	}
	
	public final void setUsername(final String username) {
        this.username = username;
    }
	
	public final boolean isAnonymous() {
		return anonymous;
	}
	
	public final String getUsername() {
		return username;
	}
	
	public final void setPassword(String password) {
        this.password = password;
    }
	
	public final String getPassword() {
		return password;
	}

	/**
	 * Runs after the listener's onStart, so content set there is seen. Empty content gives code -1
	 * and no network gives code -8.
	 */
	@Override
	protected boolean canRun() {
		if (!super.canRun())
			return false;
		if (content == null || content.length() <= 0) {
			result.success = false;
			result.code = -1;
			result.note = FrameManager.getInstance().getContext().getString(R.string.txtParamError);
			return false;
		}
		if (!NetworkUtil.isNetworkAvailable()) {
			result.success = false;
			result.code = -8;
			result.note = FrameManager.getInstance().getContext().getString(R.string.txtNoNetworkPrompt);
			return false;
		}
		return true;
	}


	@Override
	public final void onCancel() {
		deleteCacheFile();
		super.onCancel();
	}

	/**
	 * Null until a save has unpacked a reply.
	 */
	@Override
	protected final Object getPayload() {
		return cacheFile;
	}
}
