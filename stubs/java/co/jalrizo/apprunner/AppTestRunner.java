package co.jalrizo.apprunner;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Stand-in for the device's start-up of the app: a RobolectricTestRunner that also creates the
 * ContentProviders declared in AndroidManifest.xml before Application.onCreate(), as a device does
 * (Robolectric 4.18 leaves this off). This is what starts ProcessLifecycleOwner.
 * Like a new process, the next test also starts without the FirebaseApp and the Parse set-up that the
 * previous test's application left in the shared JVM: a second initialisation of either throws.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            ClassLoader loader = bootstrappedMethod.getDeclaringClass().getClassLoader();
            loader.loadClass("com.google.firebase.FirebaseApp").getMethod("clearInstancesForTest").invoke(null);
            for (String reset : new String[] {"destroy", "disableLocalDatastore"}) {
                Method m = loader.loadClass("com.parse.Parse").getDeclaredMethod(reset);
                m.setAccessible(true);
                m.invoke(null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.afterTest(method, bootstrappedMethod);
    }
}
