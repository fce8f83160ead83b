/*
 * Configures Log4j2 at runtime from LogConfig. It sets one level on the org.prineza logger and the
 * root, attaches a size-rolled error file, and optionally attaches a second file for less severe
 * events. Instances only wrap an SLF4J logger per class. setLogLevel changes the levels of every
 * org.prineza logger afterwards.
 */
package org.prineza.classes;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.LevelRangeFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.prineza.websocketServer.configs.LogConfig;

public class MyLog {
    private final Logger mLogger;

    public static void init(LogConfig config) {
        String errorDir;
        if (config.errorDir != null) {
            // A trailing slash is stripped, e.g. "/tmp/logs/" becomes "/tmp/logs", so the joined
            // paths hold a single separator.
            errorDir = config.errorDir.endsWith("/") ? config.errorDir.substring(0, config.errorDir.length() - 1) : config.errorDir;
        } else {
            // Without a configured directory, the location depends on the operating system
            // reported by Util.
            if (Util.isWindows())
                errorDir = "D:/java";
            else
                errorDir = "/var/log/prineza-log";
        }
        Level level;
        if (config.level != null) {
            // The configured name is looked up among defined Log4j levels, such as "INFO".
            level = Level.getLevel(config.level);
        } else {
            level = Level.ERROR;
        }

        // The cast needs log4j-core as the Log4j backend. getContext(false) returns the context
        // for the calling class loader.
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration configuration = context.getConfiguration();
        LoggerConfig loggerConfig = configuration.getLoggerConfig("org.prineza");
        loggerConfig.setLevel(level);
        configuration.getRootLogger().setLevel(level);

        // Each file rolls at 20 MB and at most 5 rolled files are kept, error1.log through
        // error5.log, where %i is the roll index.
        TriggeringPolicy policy = SizeBasedTriggeringPolicy.createPolicy("20 MB");
        DefaultRolloverStrategy strategy = DefaultRolloverStrategy.newBuilder().withMax("5").build();

        // Create error log file with filter for ERROR level
        LevelRangeFilter errorFilter = LevelRangeFilter.createFilter(null, Level.ERROR, Filter.Result.ACCEPT, Filter.Result.DENY);
        // The error layout includes the short logger name (%c{1}); the info layout omits it.
        PatternLayout errorLayout = PatternLayout.newBuilder().withPattern("[%level] %d{yyyy-MM-dd HH:mm:ss.SSS} %c{1} - %msg%n").build();
        PatternLayout infoLayout = PatternLayout.newBuilder().withPattern("[%level] %d{yyyy-MM-dd HH:mm:ss.SSS} - %msg%n").build();
        RollingFileAppender errorAppender = RollingFileAppender.newBuilder().withFilePattern(errorDir + "/error%i.log").withFileName(errorDir + "/error.log").setLayout(errorLayout).withPolicy(policy).withStrategy(strategy).setFilter(errorFilter).setName("errorFile").build();
        errorAppender.start();
        configuration.addAppender(errorAppender);
        // Registering the appender at ERROR passes it only ERROR and FATAL events from this
        // logger.
        loggerConfig.addAppender(errorAppender,Level.ERROR, null);

        // Create info log file with filter for WARN and less severe levels

        if (config.infoDir != null) {
            String infoDir = config.infoDir.endsWith("/") ? config.infoDir.substring(0, config.infoDir.length() - 1) : config.infoDir;
            LevelRangeFilter infoFilter = LevelRangeFilter.createFilter(Level.WARN, Level.ALL, Filter.Result.ACCEPT, Filter.Result.DENY);
            // Each appender gets its own triggering policy, while the rollover strategy is shared.
            RollingFileAppender infoAppender = RollingFileAppender.newBuilder().withFilePattern(infoDir + "/info%i.log").withFileName(infoDir + "/info.log").setLayout(infoLayout).withPolicy(SizeBasedTriggeringPolicy.createPolicy("20 MB")).withStrategy(strategy).setFilter(infoFilter).setName("infoFile").build();
            infoAppender.start();
            configuration.addAppender(infoAppender);
            // The TRACE reference lets the filter alone choose events, but the logger level set
            // above still applies. With the default ERROR level, only ERROR and FATAL reach this
            // appender, and the WARN-or-less-severe filter rejects both, so the file stays empty.
            loggerConfig.addAppender(infoAppender,Level.TRACE, null);
        }

        // updateLoggers applies the changed configuration to loggers that already exist.
        context.updateLoggers();
    }

    /**
     * The SLF4J logger is named after the class, so classes under org.prineza pick up the level
     * and appenders set by init.
     */
    public MyLog(Class<?> cls) {
        this.mLogger = LoggerFactory.getLogger(cls);
    }

    /**
     * set log level for all org.prineza loggers
     *
     * @param level new log level
     */
    public static void setLogLevel(Level level) {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // setAllLevels changes org.prineza and every descendant logger.
        Configurator.setAllLevels("org.prineza", level);

        Configuration configuration = context.getConfiguration();
        RollingFileAppender appender = (RollingFileAppender) configuration.getAppender("errorFile");
    }

    public Logger getLogger() {
        return mLogger;
    }
}
