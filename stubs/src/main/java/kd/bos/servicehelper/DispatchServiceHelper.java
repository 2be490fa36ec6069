package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.exception.KDBizException;

/**
 * Stand-in for the platform's service dispatch (stubs/): calls, by reflection, a service that the
 * stand-in holds under its app and name; it holds one, the basedata app's ILicenseGrayService.
 */
public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("basedata/ILicenseGrayService", new LicenseGrayService());
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        Object service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            throw new KDBizException("no service " + appId + "/" + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(cause.getMessage());
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        throw new KDBizException("no method " + methodName + " in " + serviceName);
    }

    /**
     * The license gray-control service: reads a gray-control file from the classpath (of the
     * thread's context class loader) as properties and keeps what it read.
     */
    public static class LicenseGrayService {

        private final Map<String, Properties> parsed = new HashMap<>();

        public void parseLicenseGrayControlFile(String path) throws IOException {
            try (InputStream in = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream(path.replaceFirst("^/", ""))) {
                if (in == null) {
                    throw new KDBizException("gray-control file not found: " + path);
                }
                Properties properties = new Properties();
                properties.load(in);
                parsed.put(path, properties);
            }
        }
    }
}
