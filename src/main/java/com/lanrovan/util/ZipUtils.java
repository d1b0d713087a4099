/*
 * Decompresses a ZIP stream into an output stream, copying only the first file entry it finds.
 * Directory entries are skipped, and a stream with no file entries raises an IOException.
 */
package com.lanrovan.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 压缩包工具类
 */
public abstract class ZipUtils {
    /**
     * 解压缩输入流，输出到输出流中
     * 
     * @param inputStream
     *            将要被解压缩的输入流
     * @param outputStream
     *            将要输出解压缩后数据的输出流
     * @throws IOException
     *             装载解压缩包时出错
     */
    public static void extractZip(InputStream inputStream,
                                  OutputStream outputStream) throws IOException {
        // Null streams are ignored without any error.
        if (inputStream == null || outputStream == null) {
            return;
        }
        // 启动解压对象
        ZipInputStream zipInput = null;
        try {
            zipInput = new ZipInputStream(inputStream);
            // 解出压缩输入流下的每一个ZipEntry
            ZipEntry entry;
            // 一个读写缓冲区，理论上可以解决任一大的文件解压缩
            byte[] buf = new byte[1024 * 4];
            while ((entry = zipInput.getNextEntry()) != null) {
                // 跳过目录
                if (entry.isDirectory()) {
                    continue;
                }
                int count;
                // Reads the current entry until read signals its end, then the method returns
                // after this single entry.
                while ((count = zipInput.read(buf)) > 0) {
                    // 将读入缓冲区的数据写入到输出文件中
                    outputStream.write(buf, 0, count);
                }
                // 从OpenSteam里解出了Zip后，此处过一遍，只解压第一个文件
                // 故直接返回即可
                // 如果要解压缩多个文件，该步骤不应该有
                return;
            }
            // Reached only when no entry other than a directory exists, including an empty stream.
            throw new IOException("数据包错误！");
        }
        finally {
            // Flushes on every path. Closing zipInput below also closes the caller's inputStream,
            // while outputStream is left open for the caller.
            outputStream.flush();
            if (null != zipInput) {
                try {
                    zipInput.close();
                }
                catch (Exception e) {
                    Log.e("ZipWrapper", "close zip exception" + e.getMessage());
                }
            }
        }
    }
}
