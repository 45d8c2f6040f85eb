/*
 * Builds a pop-up menu entirely in code: callers chain addOption calls to fill mMenuOptions, then
 * show() wraps a rounded LinearLayout holding a RecyclerView in an AlertDialog. The inner adapter
 * reads that same list when binding rows, so options should be added before show() is called.
 * Tapping a row runs that option's listener, if any, and then dismisses the dialog. The style
 * fields are fixed dp or colour values, and dp values are turned into pixels by dp2px from the
 * context's display metrics when the views are built.
 */
package com.galdetor.uitl;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 代码生成的弹出菜单弹窗
 */
public class ExpandMenuDialog  {

    // 内部类：菜单项选项
    public static class MenuOption {
        /**
         * Stored and returned by getId only; the menu never reads it, so it is there for the
         * listener to tell options apart.
         */
        private int id;
        private String title;
        /**
         * Stays null for text-only options, and a null icon makes the bound row hide its
         * ImageView.
         */
        private Drawable icon;
        /**
         * May stay null; a tapped row still dismisses the dialog without calling anything.
         */
        private OnOptionClickListener clickListener;

        /**
         * Text-only option: icon is left null, so its row shows only the title.
         */
        public MenuOption(int id, String title) {
            this.id = id;
            this.title = title;
        }

        public MenuOption(int id, String title, Drawable icon) {
            this.id = id;
            this.title = title;
            this.icon = icon;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public Drawable getIcon() {
            return icon;
        }

        public OnOptionClickListener getClickListener() {
            return clickListener;
        }

        public void setClickListener(OnOptionClickListener clickListener) {
            this.clickListener = clickListener;
        }

        // 菜单项点击监听器
        public interface OnOptionClickListener {
            /**
             * Receives the tapped option itself, on the UI thread, before the dialog is dismissed.
             */
            void onOptionClick(MenuOption option);
        }
    }

    // 上下文
    private Context mContext;
    // 菜单选项列表
    private List<MenuOption> mMenuOptions = new ArrayList<>();
    // 对话框
    private AlertDialog mDialog;

    // 样式
    private int dialogCornerRadius = 16; // 圆角（dp）
    private int menuItemHeight = 50; // 菜单项高度（dp）
    /**
     * Converted in show(); for example, 280 dp on a screen with density 2.0 gives a window 560 px
     * wide.
     */
    private int dialogWidth = 280; // 弹窗宽度（dp）
    private int textColor = Color.parseColor("#333333"); // 文字颜色
    private int iconColor = Color.parseColor("#666666"); // 图标颜色
    private int bgColor = Color.parseColor("#FFFFFF"); // 背景颜色
    private int dividerColor = Color.parseColor("#EEEEEE"); // 分隔线颜色

    // 构造方法
    public ExpandMenuDialog(Context context) {
        this.mContext = context;
    }

    // 添加纯文本选项
    public ExpandMenuDialog addOption(int optionId, String title, MenuOption.OnOptionClickListener listener) {
        MenuOption option = new MenuOption(optionId, title);
        option.setClickListener(listener);
        mMenuOptions.add(option);
        return this;
    }

    // 添加带图标的选项
    public ExpandMenuDialog addOption(int optionId, String title, Drawable icon, MenuOption.OnOptionClickListener listener) {
        MenuOption option = new MenuOption(optionId, title, icon);
        option.setClickListener(listener);
        mMenuOptions.add(option);
        return this;
    }

    // 显示弹窗
    public void show() {
        // 创建AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Each call builds a new view tree, adapter and dialog and replaces mDialog, so dismiss()
        // only reaches the most recently shown dialog.
        builder.setView(createMenuLayout());
        mDialog = builder.create();

        // 设置对话框属性（圆角、宽度）
        mDialog.setCanceledOnTouchOutside(true);
        Window window = mDialog.getWindow();
        if (window != null) {
            // Without a transparent window background the default dialog frame would show behind
            // the rounded corners of the root layout's shape.
            window.setBackgroundDrawable(new ColorDrawable(0)); // 透明背景
            WindowManager.LayoutParams params = window.getAttributes();
            // The window attributes are changed after create() but before show(), so the first
            // display already uses this pixel width.
            params.width = dp2px(dialogWidth);
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
        }

        mDialog.show();
    }

    // 创建菜单布局
    private LinearLayout createMenuLayout() {
        LinearLayout rootLayout = new LinearLayout(mContext);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // The corners and bgColor live on the root layout's background, which the transparent
        // window lets show through.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(bgColor);
        shape.setCornerRadius(dp2px(dialogCornerRadius)); // 圆角
        rootLayout.setBackground(shape);


        // 创建RecyclerView菜单列表
        RecyclerView recyclerView = new RecyclerView(mContext);
        LinearLayout.LayoutParams recyclerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        recyclerView.setLayoutParams(recyclerParams);
        // An 8 dp inset keeps the first and last rows away from the rounded edges.
        int padding = dp2px(8);
        recyclerView.setPadding(padding, padding, padding, padding);

        // 设置布局管理器
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // 添加分隔线
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);
        // A ColorDrawable has no height of its own, so the divider is a shape one pixel high.
        GradientDrawable divider = new GradientDrawable();
        divider.setColor(dividerColor);
        // The width is 0 because the decoration stretches the divider across the list; only the 1
        // px height sets its thickness.
        divider.setSize(0, 1);
        dividerItemDecoration.setDrawable(divider);
        recyclerView.addItemDecoration(dividerItemDecoration);
        // 设置适配器
        MenuAdapter adapter = new MenuAdapter();
        recyclerView.setAdapter(adapter);

        rootLayout.addView(recyclerView);
        return rootLayout;
    }

    // 菜单适配器
    private class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

        /**
         * Builds one row: a horizontal layout of fixed height menuItemHeight with 16 dp side
         * padding, holding the 24 dp icon as child 0 and the 15 sp title as child 1;
         * MenuViewHolder depends on that child order.
         */
        @NonNull
        @Override
        public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // 创建菜单项布局（代码生成，无需XML）
            LinearLayout itemLayout = new LinearLayout(mContext);
            itemLayout.setOrientation(LinearLayout.HORIZONTAL);
            itemLayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp2px(menuItemHeight)
            ));
            itemLayout.setGravity(Gravity.CENTER_VERTICAL);
            int itemPadding = dp2px(16);
            itemLayout.setPadding(itemPadding, 0, itemPadding, 0);

            // 图标ImageView
            ImageView iconIv = new ImageView(mContext);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    dp2px(24),
                    dp2px(24)
            );
            iconParams.setMargins(0, 0, dp2px(12), 0);
            iconIv.setLayoutParams(iconParams);
            iconIv.setColorFilter(iconColor); // 图标颜色
            // Generated ids are unique within the process, so the ViewHolder can find each child
            // by id even though several rows share a parent.
            iconIv.setId(View.generateViewId());
            itemLayout.addView(iconIv);

            // 标题TextView
            TextView titleTv = new TextView(mContext);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            titleTv.setLayoutParams(titleParams);
            titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            titleTv.setTextColor(textColor);
            titleTv.setId(View.generateViewId());
            itemLayout.addView(titleTv);

            // 存储控件引用
            return new MenuViewHolder(itemLayout);
        }

        /**
         * Recycled rows are rebound here, so the click listener is replaced on every bind and
         * always captures the option at the current position.
         */
        @Override
        public void onBindViewHolder(@NonNull MenuViewHolder holder, int position) {
            MenuOption option = mMenuOptions.get(position);
            // 设置标题
            holder.titleTv.setText(option.getTitle());
            // 设置图标
            if (option.getIcon() != null) {
                holder.iconIv.setVisibility(View.VISIBLE);
                holder.iconIv.setImageDrawable(option.getIcon());
            } else {
                // GONE rather than INVISIBLE removes the icon's 24 dp plus 12 dp margin, so the
                // title starts at the left padding.
                holder.iconIv.setVisibility(View.GONE);
            }
            // 设置点击事件
            holder.itemView.setOnClickListener(v -> {
                // 触发回调
                if (option.getClickListener() != null) {
                    // The listener runs before dismiss(), so it still sees the dialog as showing.
                    option.getClickListener().onOptionClick(option);
                }
                // 关闭弹窗
                dismiss();
            });
        }

        @Override
        public int getItemCount() {
            // The count is read from the live list each time the RecyclerView asks.
            return mMenuOptions.size();
        }

        // ViewHolder
        class MenuViewHolder extends RecyclerView.ViewHolder {
            ImageView iconIv;
            TextView titleTv;

            /**
             * Casts to LinearLayout and takes child 0 as the icon and child 1 as the title, so
             * rows must come from onCreateViewHolder; looking up a child's own id returns that
             * same child.
             */
            public MenuViewHolder(@NonNull View itemView) {
                super(itemView);
                LinearLayout layout = (LinearLayout) itemView;
                iconIv = itemView.findViewById(layout.getChildAt(0).getId());
                titleTv = itemView.findViewById(layout.getChildAt(1).getId());
            }
        }
    }

    // 关闭弹窗
    private void dismiss() {
        // The guard lets dismiss run safely when show() was never called or the dialog is already
        // closed.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    // dp转px工具方法
    private int dp2px(int dp) {
        // applyDimension multiplies dp by the screen density and the cast truncates; for example,
        // 7 dp at density 1.5 is 10.5 and becomes 10 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
    }
}
