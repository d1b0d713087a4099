/*
 * Base for popups: a shown flag set by show and cleared by dismiss, plus a height subclasses
 * report.
 */
package com.lanrovan.takepic.widget;

public abstract class PopupBase
{
    private boolean shown;

    public void show()
    {
        this.shown = true;
    }

    public void updateSelection(long id)
    {
        ;
    }

    public void dismiss(boolean animated)
    {
        this.shown = false;
    }

    public abstract int getHeight();
}
