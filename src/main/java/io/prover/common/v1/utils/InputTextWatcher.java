/*
 * Runs a validation callback once typing pauses, when the text becomes empty, or when the field
 * loses focus. It also clears the TextInputLayout's error while the user edits. Each text change
 * records a timestamp and posts waitRunnable on the main looper. Only a run that finds no newer
 * change within minPauseTime calls the listener.
 */
package io.prover.common.v1.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

/**
 * "懒人"双向绑定实现，界面输入数据后稍作停顿就会进行数据校验，显示错误信息
 */
public class InputTextWatcher implements TextWatcher, View.OnFocusChangeListener {

    /**
     * 最小暂停值（毫秒）
     */
    final long minPauseTime;
    /**
     * 事件处理器
     */
    final OnInputPausedListener listener;
    /**
     * 计时器
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 停顿足够久后触发输入事件
     */
    private final Runnable waitRunnable = new Runnable() {
        @Override
        public void run() {
            // Earlier posts are never removed, so each keystroke schedules its own run, and stale
            // runs fail this check. Example: with a 500 ms pause and keys at 0 and 300 ms, the run
            // at 500 sees 300 + 500 > 500 and skips, while the run at 800 calls onInput(false).
            if (latestEventTimestamp + minPauseTime <= System.currentTimeMillis()) {
                listener.onInput(false);
            }
        }
    };

    /**
     * 界面上要显示错误消息的控件
     */
    private final TextInputLayout textInputLayout;

    /**
     * 最后输入时间
     */
    long latestEventTimestamp;

    /**
     * 安装事件处理器到界面上的控件
     *
     * @param targetView    界面上要显示错误消息的控件
     * @param minPauseTime  最小暂停值（毫秒）
     * @param listener      事件处理器
     */
    public InputTextWatcher(TextInputLayout targetView, long minPauseTime,
                            OnInputPausedListener listener) {
        this.textInputLayout = targetView;
        this.minPauseTime = minPauseTime;
        this.listener = listener;
        // 将自身注册为输入框的监听器
        EditText editText = textInputLayout.getEditText();
        if (editText != null) {
            editText.addTextChangedListener(this);
            // This replaces any focus listener the EditText already had.
            editText.setOnFocusChangeListener(this);
        }
    }

    /**
     * 焦点变化后就会进行输入控件的数据校验
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // 失去焦点时肯定要进行数据校验
        if (!hasFocus) {
            listener.onInput(true);
        }
        // 获得焦点后清除错误提示
        if (hasFocus) textInputLayout.setErrorEnabled(false);
    }

    /**
     * @param s 输入数据变化后会进行相应的处理
     */
    @Override
    public void afterTextChanged(Editable s) {
        // 输入过程中就清除错误提示
        textInputLayout.setErrorEnabled(false);
        latestEventTimestamp = System.currentTimeMillis();
        // Empty text is validated at once instead of waiting for a pause.
        if (s.length() == 0) {
            listener.onInput(false);
        } else {
            handler.postDelayed(waitRunnable, minPauseTime);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    /**
     * 事件处理接口
     */
    public interface OnInputPausedListener {

        /**
         * 输入事件发生时
         *
         * @param focusChanged 是否是焦点变化时触发
         */
        void onInput(boolean focusChanged);
    }
}
