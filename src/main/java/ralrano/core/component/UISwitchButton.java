/*
 * Keeps all CheckBox behaviour and checked state, and only swaps the button drawable for the
 * switch image.
 */
package ralrano.core.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import ralrano.core.R;

/**
 * On/off switch of the settings screens: a CheckBox drawn as a sliding switch (checked = on).
 */
public class UISwitchButton extends CheckBox {

    public UISwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(R.drawable.ui_switch_button);
    }
}
