/*
 * Handles refresh results for MonthlyDetailTab on the thread that created it, reading and writing
 * that screen's fields directly. A refresh message ends the loading state, updates the pull
 * header's month title and shows a one-time first-download alert. It then either reloads the list
 * or shows a hint and a toast. An item-update message reloads the thumbnails of the visible rows.
 */
package com.lanrovan.takepic;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.lanrovan.UserProfileDao;
import com.lanrovan.sync.ResultInfo;

/**
 * Bound to the looper of the creating thread. msgRefresh carries a ResultInfo in obj, and
 * msgItemUpdate loads the visible thumbnails.
 */
final class DetailHandler extends Handler {
    private MonthlyDetailTab activity;

    DetailHandler(MonthlyDetailTab activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case MonthlyDetailTab.msgRefresh:
                // The loading flag is cleared first, so the swipe arrows in PullRefreshCallback
                // can show again.
                activity.callback.onLoadEnd();
                activity.loading = false;
                // date_range.startYmd is yyyymmdd: /10000 gives the year, and %10000/100 gives the month.
                activity.monthTitle =
                    activity.getLastModifiedText(activity.date_range.startYmd / 10000, (activity.date_range.startYmd % 10000) / 100);
                activity.listView.setLastUpdatedText(activity.monthTitle);
                activity.listView.hideHeader();

                ResultInfo resultInfo = (ResultInfo) msg.obj;

                // The alert shows only while the property is missing or empty. Setting it to 1
                // first stops it from showing on later refreshes.
                String fstPromptSetup = UserProfileDao.getProperty("DetailFstDownload");
                if (fstPromptSetup == null || "".equals(fstPromptSetup)) {
                    UserProfileDao.setLongProperty("DetailFstDownload", 1L);
                    AppUtil.showAlertDialog(activity.context, R.string.alert_detail_fst_download, R.string.txtOK, 0, new RetryClickListener(this));
                }

                if (resultInfo != null && resultInfo.success) {
                    activity.startDataLoad();
                } else {// 如果有数据，就不显示提示信息，而显示提示toast
                    // The hint replaces the list only when there are no rows. The failure note is
                    // still shown as a toast either way.
                    if (activity.adapter == null || activity.adapter.getCount() <= 0) {
                        activity.hintView.setText(R.string.hint_detail);
                        activity.hintView.setVisibility(View.VISIBLE);
                    }

                    // A null result still produces a toast, with the fixed text "null result!".
                    String note = resultInfo == null ? "null result!" : resultInfo.note;
                    AppUtil.playAnimationAndToast(null, 0, null, note);
                }
                break;
            case MonthlyDetailTab.msgItemUpdate:
                MonthlyDetailTab.loadVisibleThumbnails(activity);
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
