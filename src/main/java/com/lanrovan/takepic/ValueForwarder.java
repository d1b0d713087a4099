/*
 * Stores the selected value as PhotoEditFragment's selectedId and passes it to the fragment's
 * listener; when no listener is set, the value is dropped and selectedId stays unchanged.
 */
package com.lanrovan.takepic;

final class ValueForwarder implements ValueListener
{
    private PhotoEditFragment owner;
    ValueForwarder(PhotoEditFragment host)
    {
        owner = host;
    }

    public final void onValueSelected(long value)
    {
        if(owner.listener != null)
        {
            owner.selectedId = value;
            owner.listener.onTypeSelected(value);
        }
    }
}
