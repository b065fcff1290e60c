/*
 * A ListView for the profile contents that ignores touch scrolling until made not rigid. When
 * pulled down past the top, it asks its ProfileActivity to move the lower part down.
 */
package com.synetia.mc.Profile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

// This list view presents the profile's contents; info, title, texts, details.
public class ProfileContentListView extends ListView
{
    /**
     * Starts true, so touches are refused until makeNotRigid is called.
     */
    private boolean isRigid = true;

    public ProfileActivity parent;

    public ProfileContentListView(Context context, AttributeSet attrs)
    {
        super(context,attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isRigid) {
            return false;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean overScrollBy(int deltaX,int deltaY,int scrollX,int scrollY,int scrollRangeX,int scrollRangeY,int maxOverScrollX,int maxOverScrollY,boolean isTouchEvent)
    {
        // Pulled down while at the top of the list
        if (deltaY < 0 && scrollY < 1) {
            if (parent != null) {
                parent.moveLowerPartDown();
            }
        }
        // The normal overscroll still runs after the callback.
        return super.overScrollBy(deltaX,deltaY,scrollX,scrollY,scrollRangeX,scrollRangeY,maxOverScrollX,maxOverScrollY,isTouchEvent);
    }

    public void makeRigid() { isRigid = true; }

    public void makeNotRigid() { isRigid = false; }
}
