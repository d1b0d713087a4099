/*
 * Shows a message through the outgo screen's shared Toast by setting its text and showing it; post
 * it to the UI thread.
 */
package com.lanrovan.takepic;

final class ShowToastTask implements Runnable {
    private String message;

    private OutgoRequestCallback owner;

    ShowToastTask(OutgoRequestCallback owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        owner.outgo.toast.setText(message);
        owner.outgo.toast.show();
    }
}
