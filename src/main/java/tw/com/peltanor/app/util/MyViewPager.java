/*
 * ViewPager whose swiping can be switched off. While the flag is false, both touch hooks return
 * false without reaching the pager. Page changes then come only from code such as setCurrentItem.
 */
package tw.com.peltanor.app.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

// 可關閉左右滑動的 ViewPager
public class MyViewPager extends ViewPager {

    private boolean swipable = true;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsSwipable(boolean swipable) {
        this.swipable = swipable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipable && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipable && super.onTouchEvent(event);
    }
}
