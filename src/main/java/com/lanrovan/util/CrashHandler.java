/*
 * Installs a process-wide handler for uncaught exceptions that writes a diagnostic file to
 * external storage and then passes the crash to the handler that was installed before. init must
 * run first, because it stores the Context used for package info and records the previous handler.
 * On a crash, writeLogFile writes the app version, every Build field and a capped logcat dump.
 * logException can also be called on its own to print an exception and the current thread's stack
 * to logcat.
 */
package com.lanrovan.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/**
 * UncaughtException处理类 原理是,当程序发生Uncaught异常的时候,由该类来接管程序,并记录错误日志.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * The handler that was the default before init replaced it; it is null if none was set.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private static CrashHandler instance;
    private Context context;
    private final static String LOG_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/lanrovan/log/";

    /** 保证只有一个CrashHandler实例 */
    private CrashHandler() {
    }

    /** 获取CrashHandler实例 ,单例模式 */
    public static CrashHandler getInstance() {
        // Created on the first call and reused after that.
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public static void logException(Exception ex) {
        if (null != ex) {
            if (null != ex.getMessage()) {
                Log.e("exception:", ex.getMessage());
            }
            ex.printStackTrace();
        }
        Log.e("lanrovan", "call-stack-start");
        Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
        // Stack of the calling thread, which during a crash is the thread whose exception is being
        // handled.
        StackTraceElement[] callStack = stackTraces.get(Thread.currentThread());
        for (StackTraceElement element : callStack) {
            Log.e("lanrovan-stack", element.toString());
        }
        Log.e("lanrovan", "call-stack-end");
    }

    private static File writeLogFile(Context context) {
        String sdState = Environment.getExternalStorageState();
        // When external storage is not mounted, no file is written and null is returned.
        if (sdState.equalsIgnoreCase(Environment.MEDIA_MOUNTED) == false) {
            return null;
        }

        File logDir = new File(LOG_DIR);
        if (false == logDir.exists()) {
            logDir.mkdirs();
        }

        long curTime = System.currentTimeMillis();
        // The name combines SimpleDate.toDateNumber of the current time with the time in
        // milliseconds.
        String fileName = String.format("lanrovan-%d-%d.log", SimpleDate.toDateNumber(curTime), curTime);

        File oldFile = new File(logDir.getAbsolutePath(), fileName);
        if (oldFile.exists()) {
            oldFile.delete();
        }

        File logFile = new File(logDir.getAbsolutePath(), fileName);
        FileOutputStream logWriter = null;
        try {
            logWriter = new FileOutputStream(logFile);
        }
        catch (final FileNotFoundException e) {

        }
        // Opening the file can fail, for example when the directory could not be created; the
        // exception is dropped and null is returned.
        if (logWriter == null) {
            return null;
        }
        BufferedOutputStream outputStream = new BufferedOutputStream(logWriter);

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (info != null) {
                String msg = "versionName:" + info.versionName + "\n" + "versionCode:" + info.versionCode + "\n\n";
                outputStream.write(msg.getBytes());
            }
        }
        catch (final PackageManager.NameNotFoundException e) {
        }
        catch (final IOException e) {
        }

        // Build fields are read by reflection. One exception anywhere in the loop drops the whole
        // device-info block, because the write happens only after the loop finishes.
        Field[] fields = Build.class.getDeclaredFields();

        StringBuilder sb = new StringBuilder();
        try {
            for (Field field : fields) {
                field.setAccessible(true);
                sb.append(field.getName());
                sb.append(':');
                sb.append(field.get(null));
                sb.append('\n');
            }
            sb.append("#device info end --- \r\n\r\n");
            byte[] raw = sb.toString().getBytes();
            outputStream.write(raw);
        }
        catch (Exception e) {
        }

        // Prints the current call stack to logcat at error level just before the dump below, so it
        // appears in the captured output.
        logException(null);

        try {
            ArrayList<String> commandLine = new ArrayList<String>();
            commandLine.add("logcat");
            commandLine.add("-d");
            commandLine.add("-n");
            commandLine.add("1000");
            commandLine.add("-v");
            commandLine.add("time");
            commandLine.add("*:w");
            // logcat -d dumps the current buffer and exits, -v time adds timestamps, and *:w keeps
            // only warnings and above.
            Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line = bufferedReader.readLine();
            long fileSize = 0;
            // Copying stops at the end of the output or once about 128 * 1024 characters are
            // written, because fileSize counts characters rather than encoded bytes.
            while (line != null && fileSize < 128 * 1024) {
                line = line + "\n";
                byte[] raw = line.getBytes();
                outputStream.write(raw);
                fileSize += line.length();
                line = bufferedReader.readLine();
            }
        }
        catch (IOException e) {
        }
        finally {
            try {
                // Closing flushes the buffered stream. It runs even when the logcat step failed,
                // so the header and device info are kept.
                outputStream.close();
            }
            catch (IOException e) {
            }
        }
        return logFile;
    }

    /** 初始化,设置该CrashHandler为程序的默认处理器 */
    public void init(Context ctx) {
        this.context = ctx;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // 收集设备参数信息
        boolean handled = ex == null;
        // A null throwable skips both the log file and delegation.
        if (!handled) {
            writeLogFile(this.context);
        }

        // Passing the crash to the previous handler means it is not swallowed here: whatever that
        // handler does still happens after the file is written.
        if (!handled && defaultHandler != null) {
            // 交给原来的默认异常处理器继续处理
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
