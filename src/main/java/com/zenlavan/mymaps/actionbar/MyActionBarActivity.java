/*
 * Gives activities a custom title bar that holds a stretching title and a row of image buttons.
 * Subclasses register buttons with addActionItem, typically in onCreate, and onPostCreate builds
 * the bar from them. Clicks go to onActionItemSelected with the button's id. Buttons registered
 * after onPostCreate are kept in the map but never shown, since the bar is built only once.
 */
package com.zenlavan.mymaps.actionbar;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavan.mymaps.R;

import java.util.LinkedHashMap;

/**
 * 带自定义 actionbar 的 Activity
 */
public class MyActionBarActivity extends FragmentActivity {
    /**
     * Insertion order sets the left-to-right button order. Putting an existing id again replaces
     * the button but keeps its first position.
     */
    private LinkedHashMap<Integer, ImageButton> mActionItems;
    /**
     * Holds this activity so the anonymous click listener can dispatch to it.
     */
    private MyActionBarActivity             mActivity;
    
    public MyActionBarActivity() {
        mActivity    = this;
        mActionItems = new LinkedHashMap<Integer, ImageButton>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// 启用 activity title 的自定义模式
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // The window feature is requested before super.onCreate so that it comes before any
        // content view is set; Android throws if it is requested after.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // 为 activity windows title 指定一个 layout
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar);
        // Runs after onCreate, so it sees every button registered there.
        setupActionBar();
    }

    // 构建 actionbar
    private void setupActionBar() {
    	/**
         * 对于 id 属性来说，可以使用 android.view.View 类的 findViewById() 或 
         * android.app.Activity（Activity 的父类）的 findViewById(int id) 找到各自的 View 对象
         * LayoutParams是ViewGroup的，而ViewGroup是View的。
         */
        ViewGroup actionBar = findViewById(R.id.actionbar);
        
        // 使用参数布局 android:layout_weight="1.0" 和 android:layout_width="fill_parent"
        LinearLayout.LayoutParams springLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                                        LinearLayout.LayoutParams.FILL_PARENT,
                                                                        1.0f);
        
        // 实例化自定义title
        TextView titleText = new TextView(this, null, R.attr.actionbarTitleStyle);
        // This id is how onTitleChanged finds the view later.
        titleText.setId(R.id.actionbar_title);
        // A weight of 1.0 makes the title take all spare width, pushing the buttons to the right
        // end.
        titleText.setLayoutParams(springLayoutParams);
        titleText.setText(getTitle());
        actionBar.addView(titleText);

        // 添加所有的操作按钮
        for (Integer id : mActionItems.keySet()) {
            // Buttons follow the title in map order, e.g. ids registered as 5, 2 appear as 5 then
            // 2.
            actionBar.addView(mActionItems.get(id));
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        TextView titleView = findViewById(R.id.actionbar_title);
        // The title can change before setupActionBar has created this view; it is null then, and
        // setupActionBar picks the title up later through getTitle.
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    
    /**
     * @param id 按钮ID
     * @param icon 图标的ID
     */
    public void addActionItem(final int id, int icon) {
        // 实例化一个按钮
        ImageButton actionButton = new ImageButton(this, null, R.attr.actionbarItemStyle);
        
        /**
         * 软件如何获取SharedPreferences对象实例
         * PreferenceManager.getDefaultSharedPreferences(Context)获取系统默认的SharedPreferences对象
         * ApplicationContext.getSharedPreferences(String name, int mode)
         * 根据用户给定的name来获取（或创建）SharedPreferences对象，其中mode表示访问权限
         * Activity的getSharedPreferences(String name, int mode)能直接获取SharedPreferences对象
         */
        // 读取是否使用小号 actionbar 的设置
        boolean isSmallActionBar =
            PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getBoolean(
                    getString(R.string.SETTINGS_KEY_SMALL_ACTIONBAR),
                    false);
        
        // The setting is read once per button, so changing it affects only buttons created
        // afterwards.
        int width_ref = isSmallActionBar? R.dimen.small_actionbar_button_width:
                                          R.dimen.large_actionbar_button_width;

        // 根据资源计算其设备定制大小
        ViewGroup.LayoutParams lp =
            new ViewGroup.LayoutParams(
                (int)getResources().getDimension(width_ref),
                ViewGroup.LayoutParams.FILL_PARENT);

        // getDimension returns pixels as a float; the cast truncates, e.g. 48.75 becomes 48.
        actionButton.setLayoutParams(lp);  // 设置大小
        actionButton.setImageResource(icon);  // 设置图标
        // FIT_CENTER 按比例缩放图像
        actionButton.setScaleType(ImageView.ScaleType.FIT_CENTER);  // 居中
        actionButton.setId(id);  // 设置其ID为用户定义的任意数
        actionButton.setOnClickListener(
            new View.OnClickListener() {
                // 谨记，当该按钮被点击时，调用 onActionItemSelected()
                @Override
                public void onClick(View v) {
                    // The view's id equals the map key, so subclasses switch on the ids they
                    // registered.
                    mActivity.onActionItemSelected(v.getId());
                }
            });

        mActionItems.put(id, actionButton);
    }
    
    /**
     * 设置动作按钮的可见性
     * @param id 按钮ID
     * @param visibility 可见性
     */
    public void setActionItemVisibility(int id, int visibility) {
        // An id that was never registered gives null from the map, so this throws
        // NullPointerException.
        mActionItems.get(id).setVisibility(visibility);
    }

    // 子类重写本方法以处理操作按钮的点击
    public void onActionItemSelected(int id) { }
}
