package com.torlenor.video.client;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity start(String address) {
        RuntimeEnvironment.getApplication().getSharedPreferences("torlenor-client", Context.MODE_PRIVATE)
                .edit().putString("apiBase", address).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    @Test
    public void notHttpsSiteRootShowsErrorScreen() {
        MainActivity activity = start("http://example.test");
        assertEquals(List.of("片库地址需要是 HTTP 或 HTTPS 站点根地址。", "重试", "服务设置"),
                texts(activity.findViewById(android.R.id.content)));
    }
}
