package com.lanrovan.sync;

import com.lanrovan.FrameManager;
import com.lanrovan.UserInfo;
import com.lanrovan.takepic.R;
import com.lanrovan.util.TextCodec;
import com.lanrovan.util.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpPost;

public final class TransferUploadTask extends TransferTask{

	ArrayList attachments = new ArrayList();

	/**
	 * async defaults to true.
	 */
	public TransferUploadTask(){
		this(true);
	}

	public TransferUploadTask(Boolean async){
		super(async);
	}

	@Override
	protected HttpPost buildPost(byte[] key){
		// A null key builds no request and leaves result untouched.
		if (key == null){
			return null;
		}
		try{
			HttpPost post = new HttpPost("/transfer");
			post.setHeader("Connection", "Keep-Alive");
			post.setHeader("content-type", "application/octet-stream");
			post.setHeader("X-format", "1");
			post.setHeader("Accept-Encoding", "identity");

			// getUsername() and getPassword() take precedence over the stored username and password
			// when they are non-null.
			String username = (getUsername() != null) ? getUsername() : UserInfo
					.getInstance().getUsername();
			String password = (getPassword() != null) ? getPassword()
					: UserInfo.getInstance().getPassword();

			// Null or empty credentials set code -11 with the illegalUser message and return null.
			if (username != null && username.length() > 0 && password != null
					&& password.length() > 0){
				username = username.trim();
				password = password.trim();
				// The username's UTF-8 bytes go through TextCodec with a === prefix; the
				// password is sent trimmed only.
				username = "===" + TextCodec.encode(username.getBytes("utf-8"));
				post.setHeader("Username", username);
				post.setHeader("Password", password);
			}
			else{
				// 用户非法
				result.success = false;
				result.code = -11;
				result.note = FrameManager.getInstance().getContext().getString(R.string.illegalUser);
				return null;
			}

			// setHeader matches header names ignoring case, so this replaces the octet-stream
			// content-type set above.
			post.setHeader("Content-Type", String.format(
					"Multipart/form-data; boundary=%s",
					"-----------BOUNDARY-----------"));
			post.setHeader("X-ftype", "1");
			post.setHeader("X-btype", "O");

			post.setEntity(new MultipartEntity(this));

			return post;
		}catch (IOException e){}
		return null;
	}

	@Override
	protected boolean canRun(){
		// 未检测到网络
		if (!NetworkUtil.isNetworkAvailable()){
			// With no network, code is -8 with the no-network message.
			result.success = false;
			result.code = -8;
			result.note = FrameManager.getInstance().getContext().getString(R.string.txtNoNetworkPrompt);
			return false;
		}

		return true;
	}

	/**
	 * Returns the list itself, so callers share it.
	 */
	public ArrayList getAttachments(){
		return attachments;
	}
}
