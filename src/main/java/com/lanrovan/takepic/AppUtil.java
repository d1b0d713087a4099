/*
 * Static helpers shared by the app's screens. Money values go to DataRecord for conversion and
 * formatting, and input text is checked with regular expressions. Dialogs are built with
 * AlertDialog.Builder and notifications with NotificationManager. Storage helpers build paths
 * under appDir and the DCIM folder. The storage checks feed the toast helper:
 * isExternalStorageMounted turns a non-mounted state into a message shown through
 * playAnimationByResId, and ensureStorageDir calls it before creating appDir.
 * playAnimationAndToast and checkNetwork take their Context from FrameManager, so that singleton
 * must hold one before they run.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrovan.FrameManager;
import com.lanrovan.UserInfo;
import com.lanrovan.UserProfileDao;
import com.lanrovan.data.DataRecord;
import com.lanrovan.data.MemberShare;
import com.lanrovan.data.NewsRecord;
import com.lanrovan.data.TransactionRecord;
import com.lanrovan.util.NetworkUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AppUtil {
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat shortDateFormat = new SimpleDateFormat("yy-MM-dd");
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Both paths are built once, when the class loads, as the external storage root plus
     * "/lanrovan" or "/DCIM"; appDir is public and not final, so other code can repoint it.
     */
    public static String appDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/lanrovan";
    private static String dcimDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM";

    public static double toAmount(long amount) {
        return DataRecord.toAmount(amount);
    }
    /**
     * Always returns a new MemberShare for tx with its member id set to targetId. Only the share
     * money is copied, from the first non-null member whose id matches, so later duplicates are
     * ignored. A null member list or no match leaves the money as the MemberShare(tx) constructor
     * set it.
     */
    public static MemberShare findMatchingItem(TransactionRecord tx, int targetId) {
        MemberShare rs = new MemberShare(tx);
        rs.setMemberId(targetId);

        ArrayList<MemberShare> items = tx.getMembers();
        if (items != null) {
            int total = items.size();
            for (int i = 0; i < total; i++) {
                MemberShare entry = items.get(i);
                if (entry != null && entry.getMemberId() == targetId) {
                    rs.setShareMoney(entry.getShareMoney());
                    return rs;
                }
            }
        }

        return rs;
    }
    public static Intent newIntent(Context context, Class claz) {
        Intent intent = new Intent(context, claz);
        // FLAG_ACTIVITY_NO_USER_ACTION marks the launch as not started by the user, so the
        // activity being left does not get onUserLeaveHint.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        return intent;
    }
    public static Intent newActionIntent(String action) {
        Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        return intent;
    }
    /**
     * Builds a progress notification from the syncing_progress layout, with a PendingIntent over a
     * blank Intent as its content intent. Nothing is posted here: the notification, context and
     * manager go to the returned SyncProgressHandler.
     */
    public static Handler createSyncHandler(Context context) {
        String notice = context.getResources().getString(R.string.txtSyncing);
        Notification progress = new Notification(R.drawable.ic_notification, notice, System.currentTimeMillis());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.syncing_progress);
        progress.contentView = remoteViews;
        progress.contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);

        return new SyncProgressHandler(progress, context, nm);
    }
    /**
     * A resId of 0 means no toast. Any other id is resolved to text here and passed on with the
     * other arguments unchanged.
     */
    public static Animation playAnimationByResId(Context context, Animation animation, int animId, View view, int resId) {
        String txtToast;
        if (resId != 0) {
            txtToast = context.getResources().getText(resId).toString();
        } else {
            txtToast = null;
        }
        return playAnimationAndToast(animation, animId, view, txtToast);
    }
    /**
     * With a null view only the toast can happen. When a view is given but no animation, an animId
     * of 0 or less falls back to R.anim.shake, so (null, 0, view, text) shakes the view. The
     * return value is the animation that was started, or the animation passed in when the view is
     * null.
     */
    public static Animation playAnimationAndToast(Animation animation, int animId, View view, String txtToast) {
        Context context = FrameManager.getInstance().getContext();
        Animation animationToPlay = animation;
        if (view != null) {
            if (animation == null) {
                if (animId <= 0) {
                    animId = R.anim.shake;
                }

                animationToPlay = AnimationUtils.loadAnimation(context, animId);
            }

            view.startAnimation(animationToPlay);
        }
        if (txtToast != null && txtToast.length() != 0) {
            Toast.makeText(context, txtToast, Toast.LENGTH_SHORT).show();
        }
        return animationToPlay;
    }
    /**
     * Returns a string resource explaining why storage is not usable, or -1 when it is mounted or
     * the state is not in the table.
     */
    public static int getStorageErrorResId() {
        String state = Environment.getExternalStorageState();

        if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            // The two arrays are parallel: the state at index i pairs with resIds[i]. For example
            // MEDIA_REMOVED sits at index 4 and gives Alert_MEDIA_REMOVED, so any new entry must
            // go in at the same index in both.
            String mediaStorageStates[] = {Environment.MEDIA_SHARED, Environment.MEDIA_UNMOUNTED, Environment.MEDIA_UNMOUNTABLE,
                    Environment.MEDIA_BAD_REMOVAL, Environment.MEDIA_REMOVED,
                    Environment.MEDIA_NOFS, Environment.MEDIA_CHECKING, Environment.MEDIA_MOUNTED_READ_ONLY};
            int resIds[] = {R.string.Alert_MEDIA_SHARED, R.string.Alert_MEDIA_UNMOUNTED, R.string.Alert_MEDIA_UNMOUNTABLE, R.string.Alert_MEDIA_BAD_REMOVAL,
                    R.string.Alert_MEDIA_REMOVED, R.string.Alert_MEDIA_NOFS, R.string.Alert_MEDIA_CHECKING, R.string.Alert_MEDIA_MOUNTED_READ_ONLY
            };
            for (int i = 0; i < mediaStorageStates.length; i++) {
                if (state.equalsIgnoreCase(mediaStorageStates[i])) {
                    return resIds[i];
                }
            }
        }

        return -1;
    }
    /**
     * Same state table as getStorageErrorResId, but the matching message is shown as a toast. Any
     * state other than mounted returns false, including a read-only mount; a state missing from
     * the table returns false with no toast.
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            String mediaStorageStates[] = {Environment.MEDIA_SHARED, Environment.MEDIA_UNMOUNTED, Environment.MEDIA_UNMOUNTABLE,
                    Environment.MEDIA_BAD_REMOVAL, Environment.MEDIA_REMOVED,
                    Environment.MEDIA_NOFS, Environment.MEDIA_CHECKING, Environment.MEDIA_MOUNTED_READ_ONLY};
            int resIds[] = {R.string.Alert_MEDIA_SHARED, R.string.Alert_MEDIA_UNMOUNTED, R.string.Alert_MEDIA_UNMOUNTABLE, R.string.Alert_MEDIA_BAD_REMOVAL,
                    R.string.Alert_MEDIA_REMOVED, R.string.Alert_MEDIA_NOFS, R.string.Alert_MEDIA_CHECKING, R.string.Alert_MEDIA_MOUNTED_READ_ONLY
            };
            for (int i = 0; i < mediaStorageStates.length; i++) {
                if (state.equalsIgnoreCase(mediaStorageStates[i])) {
                    AppUtil.playAnimationByResId(MyApp.appContext, null, 0, null, resIds[i]);
                    break;
                }
            }

            return false;
        }

        return true;
    }

    /**
     * When the user is not logged in, opens SettingUserMgr for a result with request code 2 and
     * returns false, so the caller should stop. The caller's onActivityResult then receives code
     * 2.
     */
    public static boolean requireLogin(Activity activity) {
        if (!isLoggedIn()){
            Intent intent = new Intent(activity, SettingUserMgr.class);
            activity.startActivityForResult(intent, 2);
            return false;
        }
        return true;
    }
    public static String formatBalance(long amount) {
        return DataRecord.formatCents(amount);
    }

    /**
     * The cents value is first turned into an amount by toAmount, then formatted with the same
     * flag.
     */
    public static String formatAmountFromCents(long amount, int flag) {
        return formatAmount(toAmount(amount), flag);
    }

    public static String formatAmount(double amount, int flag) {
        return DataRecord.formatDouble(amount, flag);
    }

    public static boolean isValidEmail(String target) {
        if (target == null)
            return false;

        Pattern pattern = Pattern.compile("[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+", Pattern.CASE_INSENSITIVE);
        Matcher m = pattern.matcher(target);

        return m.matches();
    }

    /**
     * matches() needs the whole string to be non-whitespace, so this is true only for a non-empty
     * string with no spaces at all: "ab" passes, while "a b" and "" fail.
     */
    public static boolean isNonBlank(String target) {
        if (target == null)
            return false;

        Pattern pattern = Pattern.compile("\\S+", Pattern.CASE_INSENSITIVE);
        Matcher m = pattern.matcher(target);
        return m.matches();

    }

    /**
     * True only for a non-empty string of letters, digits and underscores: "ab_1" passes, "ab-c"
     * and "" fail.
     */
    public static boolean isWordText(String target) {
        if (target == null)
            return false;

        Pattern pattern = Pattern.compile("\\w+", Pattern.CASE_INSENSITIVE);
        Matcher m = pattern.matcher(target);
        return m.matches();

    }

    /**
     * ACTION_VIEW with the package-archive MIME type hands the file to whichever activity installs
     * packages. NEW_TASK starts it in its own task.
     */
    public static void installApk(File apkFile, Activity activity) {
        Intent intent = new Intent();
        // 执行动作
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // 执行的数据类型
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");

        activity.startActivity(intent);
    }
    /**
     * A button is added only when its id is not 0. Both buttons share one listener, which must
     * tell them apart by the which argument. A back press or outside tap goes to a
     * CancelNegativeDialogListener wrapping the same listener. A null context shows nothing.
     */
    public static void showConfirmDialog(Context context, int titleId, int msgid, int btnPositiveId, int btnNegativeId,
                                         android.content.DialogInterface.OnClickListener listener) {
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(titleId);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setMessage(msgid);
            if (btnPositiveId != 0)
                builder.setPositiveButton(btnPositiveId, listener);
            if (btnNegativeId != 0)
                builder.setNegativeButton(btnNegativeId, listener);
            builder.setCancelable(true);
            builder.setOnCancelListener(new CancelNegativeDialogListener(listener));
            builder.show();
        }
    }

    /**
     * Same as showConfirmDialog with literal title and message. A null context, title or message
     * shows nothing, and a cancel is wrapped in CancelNegativeDismissListener.
     */
    public static void showDialogWithTitle(Context context, String titleTxt, String msgtxt, int btnPositiveId, int btnNegativeId,
                                           android.content.DialogInterface.OnClickListener listener) {
        if (context != null && titleTxt != null && msgtxt != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(titleTxt);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setMessage(msgtxt);
            if (btnPositiveId != 0)
                builder.setPositiveButton(btnPositiveId, listener);
            if (btnNegativeId != 0)
                builder.setNegativeButton(btnNegativeId, listener);
            builder.setCancelable(true);
            builder.setOnCancelListener(new CancelNegativeDismissListener(listener));
            builder.show();
        }
    }

    /**
     * One OK button, and the cancel is wrapped in CancelPositiveDialogListener. A null context,
     * title or message shows nothing.
     */
    public static void showOkDialog(Context context, String title, String msg, android.content.DialogInterface.OnClickListener listener) {
        if (context != null && msg != null && title != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.txtOK, listener);
            builder.setCancelable(true);
            builder.setOnCancelListener(new CancelPositiveDialogListener(listener));
            builder.show();
        }
    }
    /**
     * No OnCancelListener is set, so a back press closes the dialog without calling the listener.
     * The context is used without a null check.
     */
    public static void showAlertDialog(Context context, int msgid, int btnPositiveId, int btnNegativeId,
                                       android.content.DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.txtAlertTitleInfo);
        builder.setMessage(msgid);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(true);
        if (btnNegativeId != 0)
            builder.setNegativeButton(btnNegativeId, listener);
        if (btnPositiveId != 0)
            builder.setPositiveButton(btnPositiveId, listener);
        // 设置属性完成,显示出来
        builder.show();
    }

    /**
     * The dialog always has Cancel and OK, both sent to the listener, and a cancel is wrapped in
     * CancelNegativeListener. A null context shows nothing.
     */
    public static void showAlertWithCancel(Context context, int msgid, android.content.DialogInterface.OnClickListener listener) {
        if (context != null) {
            String message = context.getString(msgid);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.txtAlertTitleInfo);
            builder.setMessage(message);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.txtCancel, listener);
            builder.setPositiveButton(R.string.txtOK, listener);
            builder.setOnCancelListener(new CancelNegativeListener(listener));
            builder.show();
        }
    }
    /**
     * Fills the view with the "name" column of row id in tableName. The text is left as it was
     * when the id is 0 or less, the table name is empty, or no name is found.
     */
    public static void setNameText(String tableName, long id, TextView textView) {
        if (id > 0 && textView != null && tableName != null && tableName.length() > 0) {
            String text = DataRecord.queryStringById(tableName, "name", (int) id);
            if (text != null && text.length() > 0)
                textView.setText(text);
        }
    }

    /**
     * Only tag 2 fills in a ticker, text and a tap target that opens SettingPasswordMgr, under the
     * fixed id set below. Any other tag still posts a notification with id 0, the app name as
     * title, empty text and no intent.
     */
    public static void showPasswordResetNotice(Context context, int tag) {
        int icon = R.drawable.icon;
        PendingIntent contentIntent = null;
        long when = System.currentTimeMillis();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence contentTitle = context.getResources().getString(R.string.app_name);

        long msgId = 0;
        String tickerText = "";
        String contentText = "";
        switch (tag) {
            case 2: {
                tickerText = context.getResources().getString(R.string.PSWReset);
                contentTitle = tickerText;
                contentText = context.getResources().getString(R.string.PSWResetWithoutTitle);
                Intent resetInt = new Intent(context, SettingPasswordMgr.class);
                contentIntent = PendingIntent.getActivity(context, 0, resetInt, 0);
                msgId = 2131296382L;
            }
            break;
        }
        Notification notification = new Notification(icon, tickerText, when);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        // Cancelling the same id before notify removes any earlier notice, so the new one is
        // posted afresh instead of updating it in place.
        nm.cancel((int) msgId);
        nm.notify((int) msgId, notification);
    }
    /**
     * False, with a toast, when there is no network.
     */
    public static boolean checkNetwork() {
        if (NetworkUtil.isNetworkAvailable())
            return true;
        // The view is null, so no animation plays; only the no-network toast shows.
        playAnimationByResId(FrameManager.getInstance().getContext(), null, 0, null, R.string.alert_no_network);
        return false;
    }

    /**
     * A saved login starts a sync unless the user profile's "AutoSync" is 0.
     */
    public static boolean isAutoSyncEnabled() {
        // A missing property reads as the default 1, so auto sync stays on until the profile
        // stores 0.
        return UserProfileDao.getLongProperty("AutoSync", 1) != 0;
    }

    /**
     * Only checks that the UserInfo singleton holds a non-empty username and password; the server
     * is not contacted.
     */
    public static boolean isLoggedIn() {
        UserInfo profile = UserInfo.getInstance();
        return profile != null && profile.getUsername() != null && profile.getUsername().length() > 0 && profile.getPassword() != null
                && profile.getPassword().length() > 0;
    }

    /**
     * Returns false, after the storage toast, when storage is not mounted. Otherwise it returns
     * true whatever mkdirs reports.
     */
    public static boolean ensureStorageDir() {
        if (!isExternalStorageMounted())
            return false;

        File f = new File(appDir);
        if (!f.exists())
            f.mkdirs();
        return true;
    }

    /**
     * Returns null for a null or empty name. Otherwise it creates the DCIM folder if needed and
     * returns a File for the name there, without creating the file itself.
     */
    public static File getDcimFile(String fileName) {
        File ret = null;
        if (fileName != null && fileName.length() > 0) {
            File f = new File(dcimDir);
            if (!f.exists())
                f.mkdirs();

            ret = new File(dcimDir, fileName);
        }
        return ret;
    }

    /**
     * A new formatter is made on each call. A picture taken at 14:05:09 gets a name ending in
     * "140509.jpg", so two calls in the same second return the same name.
     */
    public static String timestampFileName() {
        Date cdate = new Date(System.currentTimeMillis());
        SimpleDateFormat dateKeyFmt = new SimpleDateFormat("yyyyMMddHHmmss");
        return dateKeyFmt.format(cdate) + ".jpg";
    }

    /**
     * date is an integer laid out as yyyymmdd. /10000 keeps the year, /100%100 keeps the two month
     * digits and %100 keeps the day. Any dmy outside 1 to 4, or a null context, gives "".
     */
    public static String formatDate(Context context, long date, int dmy) {
        if (context == null)
            return "";

        long year = date / 10000;
        long month = (date / 100) % 100;
        long day = date % 100;

        String text = "";
        // 1:yyyy-MM,2:dd,3:MM-dd,4:yyyy-MM-dd
        switch (dmy) {
            case 1:
                text = context.getString(R.string.yearAndMonth, year, month);
                break;
            case 2:
                text = context.getString(R.string.dayOnly, day);
                break;
            case 3:
                text = context.getString(R.string.monthAndDay, month, day);
                break;
            case 4:
                text = context.getString(R.string.yearMonthAndDay, year, month, day);
                break;
        }

        return text;
    }

    // 隐藏键盘
    public static void hideKeyboard(Activity activity, EditText textElement) {
        if (activity == null || textElement == null)
            return;

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the field's window token, so the field must be attached
        // to a window.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(textElement.getWindowToken(), 0);
        }
    }

    // 显示新闻通知消息
    public static void showNewsNotification(Context context, NewsRecord result) {
        // The title is both the ticker and the heading, and the comments are the body. Tapping
        // opens SettingNews.
        int icon = R.drawable.icon;
        CharSequence tickerText = result.getTitle();
        long when = System.currentTimeMillis();

        CharSequence contentTitle = tickerText;
        CharSequence contentText = result.getComments();

        Intent notificationIntent = new Intent(context, SettingNews.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        Notification notification = new Notification(icon, tickerText, when);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every news notice uses id 0, so a new one replaces the last. Id 0 is also what
        // showPasswordResetNotice uses for tags other than 2.
        nm.notify(0, notification);
    }
}
