package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import co.jalrizo.apprunner.AppTestRunner;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class CodecScreensTest {

    @Test
    public void dragAndDropReordersAndTicksTheScreensOwnListOfTheProfile() {
        Profile p = new Profile();
        p.completeCodecs();
        SIPAccount.tmpProfile = p;
        ActivityController<Codec3GActivity> controller = Robolectric.buildActivity(Codec3GActivity.class).setup();
        Codec3GActivity screen = controller.get();
        ShadowLooper.idleMainLooper();
        DragNDropListView list = screen.findViewById(R.id.draglist);

        // GSM (row 0) is dragged by its handle, at the right-hand edge, onto row 2
        float x = list.getWidth() - 5;
        touch(list, MotionEvent.ACTION_DOWN, x, middle(list.getChildAt(0)));
        touch(list, MotionEvent.ACTION_MOVE, x, middle(list.getChildAt(2)));
        touch(list, MotionEvent.ACTION_UP, x, middle(list.getChildAt(2)));
        assertEquals("iLBC G711U GSM G711A G722 G729A", names(p.Codecs3GArray));
        assertEquals("G722 G711U G711A GSM iLBC G729A", names(p.CodecsWifiArray));

        ShadowLooper.idleMainLooper();
        ((CheckBox) list.getChildAt(5).findViewById(R.id.chkbox)).performClick();
        assertTrue(p.Codecs3GArray.get(5).second);

        // Leaves the app in the background, as the next test expects the process to start from
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static float middle(View row) {
        return (row.getTop() + row.getBottom()) / 2f;
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static String names(ArrayList<SerializablePair> list) {
        StringBuilder sb = new StringBuilder();
        for (SerializablePair pair : list)
            sb.append(sb.length() == 0 ? "" : " ").append(pair.first);
        return sb.toString();
    }
}
