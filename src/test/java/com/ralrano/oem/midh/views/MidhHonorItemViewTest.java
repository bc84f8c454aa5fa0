package com.ralrano.oem.midh.views;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MidhHonorItemViewTest {

    @Test
    public void readsNameFromStyleableAndShowsCountAboveFiveFlowers() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.name, "Star seller").build();
        MidhHonorItemView item = new MidhHonorItemView(RuntimeEnvironment.getApplication(), attrs);
        TextView name = (TextView) item.findViewById(R.id.mh_item_name);
        TextView count = (TextView) item.findViewById(R.id.mh_item_count);
        assertEquals("Star seller", name.getText().toString());

        item.setItemFlowerCount(7);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("7", count.getText().toString());
        assertEquals(View.INVISIBLE, item.findViewById(R.id.mh_two_img).getVisibility());

        item.setItemFlowerCount(3);
        assertEquals(View.GONE, count.getVisibility());
        assertEquals(View.VISIBLE, item.findViewById(R.id.mh_two_img).getVisibility());
    }
}
