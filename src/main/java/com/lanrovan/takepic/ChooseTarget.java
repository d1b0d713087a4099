package com.lanrovan.takepic;

/**
 * Declares no members; all behavior comes from LanrovanActivity.
 */
public class ChooseTarget extends LanrovanActivity {
}
