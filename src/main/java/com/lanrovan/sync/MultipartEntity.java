/*
 * Streams the attachments of a TransferUploadTask as a multipart/form-data request body. For each
 * attachment with a file path, writeTo writes the text parts id, ftype and bizid, then the file
 * part header and the file bytes if the file opens, then a CRLF. After all attachments it writes a
 * closing line and closes the stream. The length is reported as unknown and getContent returns
 * null, so writeTo is the only way the body is produced.
 */
package com.lanrovan.sync;

import com.lanrovan.data.Attachment;
import com.lanrovan.data.DataRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

final class MultipartEntity extends AbstractHttpEntity {

    /**
     * Sent in the Content-Type header and written before every part.
     */
    private static final String boundary = "-----------BOUNDARY-----------";

    private TransferUploadTask task;

    MultipartEntity(TransferUploadTask task) {
        this.task = task;
    }

    public final Header getContentType() {
        return new BasicHeader(HTTP.CONTENT_TYPE, "multipart/form-data; boundary="
                + boundary);
    }

    public final long getContentLength() {
        // A negative length tells the HTTP client that the body size is unknown in advance.
        return -1;
    }

    private static void appendTextArg(String key, String value, StringBuffer sb) {
        sb.append("--");
        sb.append(boundary);
        sb.append("\r\n");

        sb.append("Content-Disposition: form-data; name=\"");
        sb.append(key);
        sb.append("\"\r\n");

        sb.append("Content-Type: text/plain; charset=UTF-8\r\n");
        sb.append("Content-Transfer-Encoding: 8bit\r\n");
        sb.append("\r\n");

        sb.append(value);
        sb.append("\r\n");
    }

    /**
     * Writes only the file part's header into sb and returns an open stream on the file, or null
     * when the file is missing; the caller must close the stream.
     */
    private static InputStream appendFilePart(Attachment att, StringBuffer sb) {
        sb.append("--");
        sb.append(boundary);
        sb.append("\r\n");

        sb.append("Content-Disposition: form-data; name=\"userfile\"; filename=\"");
        sb.append(att.getFileName());
        sb.append("\"\r\n");

        sb.append("Content-Type: image/jpeg\r\n");
        sb.append("Content-Transfer-Encoding: binary\r\n");
        sb.append("\r\n");

        InputStream in = null;
        try {
            in = new FileInputStream(new File(att.getFilePath()));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return in;
    }

    @Override
    public final boolean isRepeatable() {
        return false;
    }

    public final void writeTo(OutputStream outstream) throws IOException {
        if (outstream != null) {
            try {
                for (Attachment att : (ArrayList<Attachment>) task.attachments) {
                    // Entries that are null or have an empty path get no parts at all.
                    if (att == null || att.getFilePath().length() <= 0) {
                        continue;
                    }
                    StringBuffer sb = new StringBuffer(1024);
                    StringBuffer fileHeader = new StringBuffer(1024);
                    appendTextArg("id", att.getUuid(), sb);
                    appendTextArg("ftype", String.valueOf(att.getType()), sb);
                    // The value sent is the uuid column of the TBL_OUTGOINFO row found by the
                    // attachment's biz id, which is narrowed to int.
                    appendTextArg("bizid", DataRecord.queryStringById("TBL_OUTGOINFO",
                            "uuid", (int) att.getBizId()), sb);
                    InputStream in = appendFilePart(att, fileHeader);

                    // The text parts are always written; the file header and bytes follow only
                    // when the file opened.
                    outstream.write(sb.toString().getBytes());
                    if (in != null) {
                        outstream.write(fileHeader.toString().getBytes());
                        byte[] data = new byte[1024];
                        int length = 0;
                        // Copies 1024-byte chunks until read returns -1; a read of 0 just loops
                        // again.
                        while (length != -1) {
                            length = in.read(data, 0, 1024);
                            if (length > 0) {
                                outstream.write(data, 0, length);
                            }
                        }
                        in.close();
                    }
                    String crlf = "\r\n";
                    outstream.write(crlf.getBytes("utf-8"));
                }
                // Written once after every attachment, even when none produced parts.
                String end = "-------------BOUNDARY-------------\r\n";
                outstream.write(end.getBytes("utf-8"));
                outstream.flush();
            } finally {
                // The output stream is closed even when a write throws, so nothing may be written
                // to it afterwards.
                outstream.close();
            }
        }
    }

    public final boolean isStreaming() {
        return false;
    }

    @Override
    public final InputStream getContent() {
        return null;
    }

}
