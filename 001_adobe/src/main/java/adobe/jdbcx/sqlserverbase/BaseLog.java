/*
 * Bridges the data source code to the spy logging classes through reflection. The static block
 * resolves SpyLoggerForDataSource and its init, println, sqlException and setOptions methods once.
 * GetSpyLoggerForDataSource builds a logger from them, and the other methods take that logger as a
 * plain Object. A null logger means logging is off, so each method passes its input through
 * unchanged. Exceptions from the logger are caught the same way and do not reach the caller.
 */
package adobe.jdbcx.sqlserverbase;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbcspysqlserver.SpyConnection;
import adobe.jdbcspysqlserver.SpyLogger;
import adobe.jdbcspysqlserver.SpyLoggerForDataSource;
import adobe.jdbcspysqlserver.SpyPooledConnection;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.PooledConnection;

class BaseLog {
   private static final String footprint = "$Revision: #4 $";
   /**
    * Type names passed to Class.forName so getMethod matches each method's exact parameter
    * signature.
    */
   static String dataSourceClassName = "javax.sql.DataSource";
   static String spyLoggerForDataSourceClassName = "adobe.jdbcspysqlserver.SpyLoggerForDataSource";
   static String stringClassName = "java.lang.String";
   static String throwableClassName = "java.lang.Throwable";
   static String propertiesClassName = "java.util.Properties";
   static String initMethodname = "init";
   static String spyLoggerForDataSourcePrintlnMethodname = "println";
   static String spyLoggerForDataSourceSqlExceptionMethodname = "sqlException";
   static String spyLoggerForDataSourceSetOptionsMethodname = "setOptions";
   /**
    * Filled in by the static block; any field not reached before a lookup failure stays null.
    */
   static java.lang.Class spyLoggerForDataSourceClass = null;
   static Method spyLoggerForDataSourceInitMethod = null;
   static Method spyLoggerForDataSourcePrintlnMethod = null;
   static Method spyLoggerForDataSourceSQLExceptionMethod = null;
   static Method spyLoggerForDataSourceSetOptionsMethod = null;

   /**
    * Instantiates the logger through its no-arg constructor and calls init with the data source.
    * If a lookup left the class or a method null, or any call throws, the result is null and
    * logging stays off.
    */
   static Object GetSpyLoggerForDataSource(BaseDataSource ds, String options) {
      Object logger = null;

      try {
         logger = spyLoggerForDataSourceClass.newInstance();
         Object[] argArray = new Object[]{ds};
         spyLoggerForDataSourceInitMethod.invoke(logger, argArray);
         // Null or empty options skip setOptions, so the logger keeps only what init configured.
         if(options != null && options.length() != 0) {
            // The option string is parsed into the Properties argument that setOptions was
            // resolved with.
            Object[] args = new Object[]{BaseConnection.parseOptions(options)};
            spyLoggerForDataSourceSetOptionsMethod.invoke(logger, args);
         }
      } catch (Exception ex) {
         logger = null;
      }

      return logger;
   }

   /**
    * Forwards one line to the logger's println; with a null logger, or when the call throws,
    * nothing happens.
    */
   static void Println(Object logger, String str) {
      if(logger != null) {
         try {
            Object[] args = new Object[]{str};
            spyLoggerForDataSourcePrintlnMethod.invoke(logger, args);
         } catch (Exception ex) {
            ;
         }

      }
   }

   /**
    * With no logger, or if the logger call fails, the original exception comes back unchanged.
    */
   static SQLException GetSqlException(Object logger, SQLException original) {
      if(logger == null) {
         return original;
      } else {
         SQLException sqlException = null;

         try {
            Object[] args = new Object[]{original};
            // The logger's sqlException receives the original and returns the exception to throw
            // instead; a null return also falls back to the original.
            sqlException = (SQLException)spyLoggerForDataSourceSQLExceptionMethod.invoke(logger, args);
         } catch (Exception ex) {
            ;
         }

         return sqlException != null ? sqlException : original;
      }
   }

   /**
    * Without a logger, or if the cast to SpyLogger or the wrapping fails, the real connection is
    * returned as is.
    */
   static Connection GetSpyConnection(Connection realConnection, Object logger) {
      if(logger == null) {
         return realConnection;
      } else {
         SpyConnection spyConnection = null;

         try {
            // The logger arrives as an Object from GetSpyLoggerForDataSource and must be a
            // SpyLogger to wrap a plain connection.
            SpyLogger spyLogger = (SpyLogger)logger;
            spyConnection = new SpyConnection(realConnection, spyLogger);
         } catch (Exception ex) {
            ;
         }

         return spyConnection != null ? spyConnection : realConnection;
      }
   }

   static PooledConnection GetSpyPooledConnection(PooledConnection realConnection, Object logger) {
      if(logger == null) {
         return realConnection;
      } else {
         SpyPooledConnection spyConnection = null;

         try {
            // The pooled variant needs the narrower SpyLoggerForDataSource type rather than
            // SpyLogger.
            SpyLoggerForDataSource dataSourceLogger = (SpyLoggerForDataSource)logger;
            spyConnection = new SpyPooledConnection(realConnection, dataSourceLogger);
         } catch (Exception ex) {
            ;
         }

         return spyConnection != null ? spyConnection : realConnection;
      }
   }

   // Look up the spy logger class and its methods reflectively.
   static {
      // Lookups run in order and stop at the first failure. The message is printed and the class
      // still loads, with the remaining Method fields left null.
      try {
         spyLoggerForDataSourceClass = Class.forName(spyLoggerForDataSourceClassName);
         Class paramType = Class.forName(dataSourceClassName);
         Class[] initParamTypes = new Class[]{paramType};
         spyLoggerForDataSourceInitMethod = spyLoggerForDataSourceClass.getMethod(initMethodname, initParamTypes);
         paramType = Class.forName(stringClassName);
         Class[] paramTypes = new Class[]{paramType};
         spyLoggerForDataSourcePrintlnMethod = spyLoggerForDataSourceClass.getMethod(spyLoggerForDataSourcePrintlnMethodname, paramTypes);
         paramType = Class.forName(throwableClassName);
         paramTypes = new Class[]{paramType};
         spyLoggerForDataSourceSQLExceptionMethod = spyLoggerForDataSourceClass.getMethod(spyLoggerForDataSourceSqlExceptionMethodname, paramTypes);
         paramType = Class.forName(propertiesClassName);
         Class[] setOptionsParamTypes = new Class[]{paramType};
         spyLoggerForDataSourceSetOptionsMethod = spyLoggerForDataSourceClass.getMethod(spyLoggerForDataSourceSetOptionsMethodname, setOptionsParamTypes);
      } catch (Exception ex) {
         System.out.println(ex.getMessage());
      }

   }
}
