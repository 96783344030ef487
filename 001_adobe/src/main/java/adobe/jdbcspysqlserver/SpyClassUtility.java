package adobe.jdbcspysqlserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

/**
 * Wraps JDBC objects so that their calls are logged. A connection gets a SpyConnection; the
 * statements, result sets and metadata it hands out get a logging proxy of their interface, and
 * so do the objects those hand out in turn.
 */
public class SpyClassUtility
{
    private static String footprint = "$Revision: #1 $";

    /** the interfaces whose objects are wrapped, most specific first */
    private static final Class[] WRAPPED = { CallableStatement.class, PreparedStatement.class,
            Statement.class, ResultSet.class, DatabaseMetaData.class, ResultSetMetaData.class };

    public static Connection wrap(Connection connection, SpyLoggerForDriver logger)
    {
        return new SpyConnection(connection, logger);
    }

    /**
     * Returns a logging proxy of object for the interface type, or object itself when it is null
     * or type is not one that is wrapped.
     */
    public static Object wrap(Object object, Class type, SpyLogger logger)
    {
        if (object == null || Proxy.isProxyClass(object.getClass()))
            return object;
        for (int i = 0; i < WRAPPED.length; i++)
        {
            if (type != Object.class && type.isAssignableFrom(WRAPPED[i])
                    && WRAPPED[i].isInstance(object))
            {
                return Proxy.newProxyInstance(SpyClassUtility.class.getClassLoader(),
                        new Class[] { WRAPPED[i] }, new Handler(object, WRAPPED[i], logger));
            }
        }
        logger.println("OK (" + object + ")");
        return object;
    }

    /** Logs each call of a proxy and passes it on. */
    private static final class Handler implements InvocationHandler
    {
        private final Object target;

        private final Class type;

        private final SpyLogger logger;

        Handler(Object target, Class type, SpyLogger logger)
        {
            this.target = target;
            this.type = type;
            this.logger = logger;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            if (method.getDeclaringClass() == Object.class)
            {
                if (method.getName().equals("equals"))
                    return Boolean.valueOf(proxy == args[0]);
                if (method.getName().equals("hashCode"))
                    return Integer.valueOf(System.identityHashCode(proxy));
                return type.getSimpleName() + "[" + target + "]";
            }
            logger.println(type.getSimpleName() + "." + method.getName() + "("
                    + (args == null ? "" : Arrays.deepToString(args).replaceAll("^\\[|\\]$", ""))
                    + ")");
            Object result;
            try
            {
                result = method.invoke(target, args);
            }
            catch (InvocationTargetException e)
            {
                Throwable cause = e.getCause();
                if (cause instanceof SQLException)
                    throw logger.sqlException(cause);
                throw cause;
            }
            if (method.getReturnType() == void.class)
                return null;
            return wrap(result, method.getReturnType(), logger);
        }
    }
}
