package ch.dorlavo.speedtest2.ui;

import ch.dorlavo.speedtest2.db.SpeedTestDBAccess;
import ch.dorlavo.speedtest2.db.SpeedTestDBContentProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;

/**
 * The native version's Application in its Robolectric tests (Robolectric takes Test + the manifest's
 * class name when it exists). Robolectric keeps statics between tests, and work that an earlier test
 * left running may query the database after Robolectric's reset: that registers the content provider
 * anew, bound to the earlier test's database. Before each test the provider and the database access
 * are bound to this test's database.
 */
public class TestDorlavoSpeedTestApp extends DorlavoSpeedTestApp implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
        try {
            Field instances = SpeedTestDBAccess.class.getDeclaredField("instances");
            instances.setAccessible(true);
            ((Map<?, ?>) instances.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Robolectric.setupContentProvider(SpeedTestDBContentProvider.class, SpeedTestDBContentProvider.class.getName());
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
    }
}
