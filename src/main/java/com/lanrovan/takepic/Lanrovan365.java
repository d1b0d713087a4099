/*
 * Main tabbed screen: tabIndex picks one of four tabs, which are built lazily, cached and attached
 * one at a time into baseLayout while the title bar is set up for that tab. Startup either shows a
 * welcome view and runs SplashTask, or runs a task chain through startupChecker, which request
 * code 27 later resumes or cancels. Activity results are forwarded to the visible tab, and some
 * results drop the cached tabs so they are rebuilt. Back must be pressed twice within two seconds
 * to leave, and destroying the screen clears notifications and calls MyApp.exit.
 */
package com.lanrovan.takepic;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

public class Lanrovan365 extends LanrovanActivity implements View.OnClickListener {

    private HomeTab homeFragment;

    MonthlyDetailTab detailFragment;

    private SettingsTab settingFragment;

    StatOutgoFragment statementFragment;

    /**
     * Any code may set this to 1; onResume then drops the detail and statement tabs and resets it
     * to 0.
     */
    public static int resetFlag = 0;

    Button btnRight;

    TextView tvTitle;

    RadioButton rbHome;

    RadioButton rbStatement;

    RadioButton rbSetting;

    RadioButton rbDetail;

    ProgressBar loadingBar;

    private LinearLayout subTitleLayout;

    private LinearLayout titleLayout;

    /**
     * When true, the detail tab shows loadingBar instead of the download button on entry.
     */
    boolean downloading;

    /**
     * Selects the tab that showTab builds: 0 home, 1 statement, 2 detail, 3 settings; any other
     * value makes showTab do nothing.
     */
    int tabIndex;

    /**
     * Starts as an empty manager and is replaced by the startup chain in onCreate when the welcome
     * view is skipped.
     */
    UiTaskManager startupChecker = new UiTaskManager();

    NetCheckReceiver netCheckReceiver;

    final void initViews() {
        setContentView(R.layout.mainscreen);
        rbHome = (RadioButton) findViewById(R.id.rbHome);
        rbStatement = (RadioButton) findViewById(R.id.rbStatement);
        rbDetail = (RadioButton) findViewById(R.id.rbDetail);
        rbSetting = (RadioButton) findViewById(R.id.rbSetting);
        baseLayout = (LinearLayout) findViewById(R.id.baselayout);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        titleLayout = (LinearLayout) findViewById(R.id.title);
        subTitleLayout = (LinearLayout) findViewById(R.id.subTitle);
        btnRight = (Button) findViewById(R.id.btnRight);
        loadingBar = (ProgressBar) findViewById(R.id.progressBar);
        // The first tab is shown and its radio button checked before the checked-change listeners
        // are attached, so this initial check does not reach TabCheckedListener.
        showTab(true);

        rbHome.setOnCheckedChangeListener(checkedListener);
        rbStatement.setOnCheckedChangeListener(checkedListener);
        rbDetail.setOnCheckedChangeListener(checkedListener);
        rbSetting.setOnCheckedChangeListener(checkedListener);
    }

    /**
     * The tab currently attached; showTab compares its class so it can skip rebuilding the tab
     * already shown.
     */
    TabBase currentFragment = null;

    private LinearLayout baseLayout = null;

    /**
     * Sets up the title bar for tabIndex, picks or creates that tab, optionally checks its radio
     * button, then attaches the tab and shows its title. It returns with no change when the chosen
     * tab's class already matches currentFragment, so selecting the same tab twice does not
     * reattach it.
     */
    final void showTab(boolean select) {
        RadioButton rb = null;
        switch (tabIndex) {
        case 0:
            if (!HomeTab.class.isInstance(currentFragment)) {
                if (homeFragment == null)
                    homeFragment = new HomeTab();
                tvTitle.setVisibility(View.GONE);
                titleLayout.setVisibility(View.VISIBLE);
                subTitleLayout.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
                btnRight.setVisibility(View.GONE);
                currentFragment = homeFragment;
                rb = rbHome;
            } else
                return;
            break;
        case 1:
            if (!StatOutgoFragment.class.isInstance(currentFragment)) {
                if (statementFragment == null)
                    statementFragment = new StatOutgoFragment();
                statementFragment.setListener(new MainTitleUpdater(this));
                tvTitle.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.GONE);
                subTitleLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
                btnRight.setVisibility(View.GONE);
                currentFragment = statementFragment;
                rb = rbStatement;

            } else
                return;
            break;
        case 2:
            if (!MonthlyDetailTab.class.isInstance(currentFragment)) {
                if (detailFragment == null)
                    detailFragment = new MonthlyDetailTab();
                detailFragment.setTitleListener(new TotalTextUpdater(this));
                tvTitle.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.GONE);
                subTitleLayout.setVisibility(View.GONE);
                detailFragment.setCallback(new ViewToggleListener(this));
                // Only this tab sets a click listener on btnRight, and a fresh one is set on each
                // entry.
                if (downloading) {
                    loadingBar.setVisibility(View.VISIBLE);
                    btnRight.setVisibility(View.GONE);
                } else {
                    btnRight.setVisibility(View.VISIBLE);
                    btnRight.setBackgroundResource(R.drawable.btn_download);
                }
                btnRight.setOnClickListener(new ToolbarClickListener(this));
                currentFragment = detailFragment;
                rb = rbDetail;
            } else
                return;
            break;
        case 3:
            if (!SettingsTab.class.isInstance(currentFragment)) {
                if (settingFragment == null)
                    settingFragment = new SettingsTab();
                tvTitle.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.GONE);
                subTitleLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
                btnRight.setVisibility(View.GONE);
                currentFragment = settingFragment;
                rb = rbSetting;
            } else
                return;
            break;
        default:
            return;
        }
        // With select true the tab's radio button is checked as well, so the bottom bar matches
        // the shown tab.
        if (select && rb != null)
            rb.setChecked(true);
        if (currentFragment != null) {
            // The activity is passed twice, and the tab is attached into baseLayout each time it
            // becomes current.
            currentFragment.attach(baseLayout, this, this);
            tvTitle.setText(currentFragment.getTitle());
        }

    }

    /**
     * Drops all four cached tabs. currentFragment still points at the old tab, so the shown tab
     * stays until another one is chosen, and each later visit builds a new instance.
     */
    private void resetFragments() {
        this.homeFragment = null;
        this.detailFragment = null;
        this.statementFragment = null;
        this.settingFragment = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
        // Code 27 belongs to the startup chain: OK resumes it and returns before the tab is told.
        // Any other result cancels the chain and finishes, and the result is still passed on
        // below.
        case 27:
            if (resultCode == RESULT_OK) {
                startupChecker.resume();
                return;
            }
            startupChecker.cancel();
            finish();
            break;
        }

        // Every result except an OK for code 27 reaches the current tab first.
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }

        switch (requestCode) {
        // OK results for codes 42 and 14 clear the cached tabs after the current tab has handled
        // the result.
        case 42:
            if (resultCode == RESULT_OK) {
                resetFragments();
            }
            break;
        case 14:
            if (resultCode == RESULT_OK) {
                resetFragments();
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {

        // No view ids are handled, so every click is ignored.
        switch (v.getId()) {
        default:
            break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asked for again after the base class does so; it must come before any setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The showWelcome path shows the welcome view and runs SplashTask. Otherwise startup runs
        // as an async task chain.
        if (MyApp.showWelcome) {
            // Only this path sets up the views and tab listeners inside onCreate.
            initViews();
            findViewById(R.id.welcomeView).setVisibility(View.VISIBLE);
            new SplashTask(this).execute();
        } else {
            // The chain gets this activity, -1 and a BackgroundTask for this activity, and it
            // replaces the startupChecker built with the object.
            startupChecker = LocationUtil.buildTasks(this, -1, new BackgroundTask(this));
            startupChecker.startAsync();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered only if one was stored; then every notification this app
        // posted is cleared.
        if (netCheckReceiver != null)
            unregisterReceiver(netCheckReceiver);
        NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.cancelAll();
        if (MyApp.isInitialized())
            MyApp.exit();
    }

    /**
     * Time of the last Back press in milliseconds; 0 means there has been no press yet.
     */
    private long lastBackTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            bRet = true;
            long curTime = new java.util.Date().getTime();
            // Example: a press at time t records t and shows the exit prompt. Another press at
            // t+1500 finishes, while one at t+2500 only records the new time and prompts again.
            // Back is always consumed.
            if (0 != lastBackTime && 2000 >= curTime - lastBackTime)
                this.finish();
            else {
                lastBackTime = curTime;
                AppUtil.playAnimationByResId(this, null, 0, null, R.string.txtExitPromt);
            }
        } else {
            bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }

    /**
     * The last step of the startup chain: the welcome view gives way to the main screen.
     */
    static void hideWelcomeView(Lanrovan365 owner) {
        owner.findViewById(R.id.welcomeView).setVisibility(View.GONE);
    }

    /**
     * Created together with the activity object, so it exists before initViews attaches it.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new TabCheckedListener(this);

    @Override
    protected void onResume() {
        super.onResume();

        // The current tab's onPause is called whenever this activity resumes.
        if (currentFragment != null) {
            currentFragment.onPause();
        }

        // The two tabs are dropped so the next visit to them builds new ones, and the flag goes
        // back to 0 so this happens once for each time it is set.
        if (resetFlag == 1) {
            detailFragment = null;
            statementFragment = null;
            resetFlag = 0;
        }
    }

}
